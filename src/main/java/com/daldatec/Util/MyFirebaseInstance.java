/*
 * Receives push messages and turns their data map into JSON. When the "atualiza" field is true, it
 * posts message 0 to a Handler that calls FormPedidos.refresh.
 */
package com.daldatec.Util;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.daldatec.Activitys.FormPedidos;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;

public class MyFirebaseInstance extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {

    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // Data payload keys and values arrive as strings and are wrapped in a JSON object so
        // actions can read them.
        actions(new JSONObject(remoteMessage.getData()).toString());
    }

    /**
     * Built without a Looper argument, so it uses the Looper of the thread that creates the
     * service, and the refresh runs there rather than on the delivering thread.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            try {
                int opc = msg.what;
                if (opc == 0) FormPedidos.refresh();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private void actions(final String msg){
        try {
            JSONObject json = new JSONObject(msg);
            // Accepts true/false or the strings "true"/"false"; a missing or other value throws
            // and is shown as a toast.
            boolean atualiza = json.getBoolean("atualiza");

            if(atualiza){
                handler.sendEmptyMessage(0);
            }
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
