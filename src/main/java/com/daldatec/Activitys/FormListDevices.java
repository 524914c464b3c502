/*
 * Lists the phone's paired Bluetooth devices and lets the user choose one whose address is saved
 * in DBConfig. components reads the saved MAC address, passes it with util.deviceList() to
 * DeviceAdapter, and shows an empty-list text when no devices come back. messageConfirmDevice and
 * registreMac are static and work through the static activity and config fields, so components
 * must have run first. On confirmation, registreMac stores the chosen address, sets result 1 if no
 * address was saved before or 2 if one is replaced, and closes the screen.
 */
package com.daldatec.Activitys;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daldatec.Adapter.DeviceAdapter;
import com.daldatec.Bancos.DBConfig;
import com.daldatec.Model.DeviceBluetooth;
import com.daldatec.R;
import com.daldatec.Util.Util;

public class FormListDevices extends AppCompatActivity {

    /**
     * Static so the static confirm and save methods can reach the current screen and database;
     * each onCreate overwrites them.
     */
    private static Activity activity;
    private static DBConfig config;
    private static Util util;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_list_devices);
        components();
    }

    void components() {
        try {
            activity = this;
            util = new Util(getBaseContext(), activity);
            config = new DBConfig(activity);
            config.open();
            // Read while the database is open and kept in a local, because it is closed again
            // before the adapter is built.
            String macAddress = config.Fields.MacAddress;
            config.close();
            Toolbar toolbar = findViewById(R.id.toolbar_devices_paired);
            toolbar.setTitle("Dispositivos pareados");
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            RecyclerView rvDeviceList = findViewById(R.id.rv_devices);
            DeviceAdapter adapter = new DeviceAdapter(util.deviceList(), macAddress);
            try {
                TextView tvNotDevice = findViewById(R.id.tv_not_device);
                // deviceList() is called a second time here; an empty result makes the text
                // visible and a non-empty one hides it.
                tvNotDevice.setVisibility(util.deviceList().size() == 0 ? View.VISIBLE : View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }
            rvDeviceList.setLayoutManager(new LinearLayoutManager(this));
            rvDeviceList.setAdapter(adapter);
        } catch (Exception erro) {
            Toast.makeText(this, erro.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    public static void messageConfirmDevice(DeviceBluetooth device) {
        try {
            AlertDialog.Builder alert = new AlertDialog.Builder(activity);
            alert.setTitle(R.string.confirmar).setMessage("Deseja conectar no dispositivo " + device.getName() + "?")
                    .setPositiveButton(R.string.confirmar, (dialog, which) -> registreMac(device.getAddress()))
                    .setNegativeButton(R.string.cancelar, null).show();
        } catch (Exception erro) {
        }
    }

    static void registreMac(String macAddress) {
        try {
            config.open();
            // The result is chosen before the field is overwritten: an empty saved address gives 1
            // (first pairing), any other saved value gives 2.
            activity.setResult(config.Fields.MacAddress.equals("") ? 1 : 2);
            config.Fields.MacAddress = macAddress;
            // Writes the changed field back before finish, so the caller sees the new address when
            // its result arrives.
            config.update(1L);
            activity.finish();
        } catch (Exception erro) {
            Util.toast(activity, erro.getMessage());
        } finally {
            // Closes the database on success and on failure alike.
            config.close();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow goes through the same path as the back key.
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
