/*
 * Lists Bluetooth devices in a RecyclerView, one row per DeviceBluetooth showing its name and
 * address. A row gets a paired marker when its address matches the address given at construction,
 * and tapping a row hands that device to the static FormListDevices.messageConfirmDevice.
 */
package com.daldatec.Adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.daldatec.Activitys.FormListDevices;
import com.daldatec.Model.DeviceBluetooth;
import com.daldatec.R;

import java.util.ArrayList;

public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.MyViewHolder> {

    /**
     * Held by reference, not copied; getItemCount reads its current size, so changes made
     * elsewhere appear after the owner calls a notify method.
     */
    private ArrayList<DeviceBluetooth> devices;
    private String macPaired;
    public DeviceAdapter(ArrayList<DeviceBluetooth> devices, String macPaired) {
        this.devices = devices;
        this.macPaired = macPaired;
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder {

        private TextView tvName, tvMac, tvPaired;
        private ConstraintLayout clDevice;
        public MyViewHolder(View view) {
            super(view);
            tvName = view.findViewById(R.id.tv_name_device);
            tvMac = view.findViewById(R.id.tv_mac_device);
            tvPaired = view.findViewById(R.id.tv_mac_paired);
            clDevice = view.findViewById(R.id.cl_device);
        }
    }



    @Override
    public DeviceAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemLista = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_devices, parent, false);
        return new MyViewHolder(itemLista);
    }

    @Override
    public void onBindViewHolder(DeviceAdapter.MyViewHolder holder, final int position) {

        try {
            DeviceBluetooth deviceBluetooth = devices.get(position);
            holder.tvName.setText(deviceBluetooth.getName());
            holder.tvMac.setText(deviceBluetooth.getAddress());
            // String.equals is case-sensitive and false for a null macPaired, so with no paired
            // address every marker stays GONE; setting VISIBLE or GONE on each bind also clears
            // the state a recycled holder carried from its previous row.
            holder.tvPaired.setVisibility(deviceBluetooth.getAddress().equals(macPaired) ? View.VISIBLE:View.GONE);
            // The lambda captures this row's device object rather than the position, so the click
            // reports exactly the device bound here.
            holder.clDevice.setOnClickListener(view -> FormListDevices.messageConfirmDevice(deviceBluetooth));
        }catch (Exception e){

        }

    }

    @Override
    public int getItemCount() {
        return devices.size();
    }
}
