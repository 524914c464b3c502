/*
 * Watches the Realtime Database node "cardapio/<authKey>_<idLoja>", with both keys read from
 * DBConfig. Whenever the value there differs from the refresh value saved locally, it calls
 * FormPedidos.refresh and then saves the new value back to the config.
 */
package com.daldatec.Util;

import android.content.Context;
import android.util.Log;

import com.daldatec.Activitys.FormPedidos;
import com.daldatec.Bancos.DBConfig;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class Firebase {

    public static void changeMenu(final Context context) {
        try {
            DBConfig db = new DBConfig(context);
            db.open();
            // Both keys are read once, so the listener stays on this node even if they later
            // change in the config.
            String authKey = db.Fields.Authkey;
            String idLoja = db.Fields.IdLoja;
            db.close();

            FirebaseDatabase database = FirebaseDatabase.getInstance();
            // Each call adds another listener. It fires once with the current value and again on
            // every change.
            database.getReference().child("cardapio").child(authKey + "_" + idLoja).addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    DBConfig db = new DBConfig(context);
                    try {
                        db.open();
                        // A node with no value throws here; the exception is only logged and the
                        // saved value is left unchanged.
                        String data = dataSnapshot.getValue().toString();
                        // Takes the text after the first "=" and drops the last character, so a
                        // snapshot printed as "{x=42}" gives "42".
                        String newRefresh = data.substring(data.indexOf("=") + 1, data.length() - 1);

                        // On the first delivery, the list is refreshed only if the stored value
                        // differs from the one saved last time.
                        if (!newRefresh.equals(db.Fields.Refresh)) {
                            FormPedidos.refresh();
                        }

                        db.Fields.Refresh = newRefresh;
                        db.update(1L);
                        db.close();
                    } catch (Exception e) {
                        db.close();
                        Log.w("erro bitmenu", e);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
        } catch (Exception e) {
            Log.w("erro bitmenu", e.getMessage());
        }
    }

}
