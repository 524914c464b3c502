/*
 * Holds one RFCOMM Bluetooth socket to the device at the given MAC address and uses it to ask the
 * device for a weight reading. openConnection must run first and blocks until connected. getWeight
 * then writes a request byte on a background thread, collects the reply bytes and posts them with
 * the card number to FormBalance's handler. Failures show up either as toasts or as failed
 * messages to that handler.
 */
package com.daldatec.Util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Message;

import com.daldatec.Activitys.FormBalance;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Random;
import java.util.UUID;

public class BluetoothConnect {
    private final String macAddress;
    /**
     * Null until openConnection runs, and not reset after a failed connect or closeConnection, so
     * callers should test isConnection rather than null.
     */
    private BluetoothSocket bluetoothSocket;
    private final Activity activity;
    /**
     * Service record UUID passed to createRfcommSocketToServiceRecord; the remote device must
     * offer a service under this UUID or connect fails.
     */
    private final String myUUID = "00001101-0000-1000-8000-00805F9B34FB";

    public BluetoothConnect(Activity activity, String macAddress) {
        this.macAddress = macAddress;
        this.activity = activity;
    }

    @SuppressLint("MissingPermission")
    public void openConnection() {
        try {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            // A malformed MAC address throws here, and a device without Bluetooth gives a null
            // adapter; both end in the catch below as a toast.
            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(this.macAddress);
            this.bluetoothSocket = device.createRfcommSocketToServiceRecord(UUID.fromString(myUUID));

            // Discovery is stopped first because an ongoing scan slows or disrupts the connection
            // attempt.
            bluetoothAdapter.cancelDiscovery();
            // Blocks the calling thread until connected or an exception is thrown. A failure closes
            // the socket and is shown as a toast with the exception message.
            this.bluetoothSocket.connect();
            Util.toast(this.activity, "Conectado com sucesso!");
        } catch (Exception e) {
            try {
                if (this.bluetoothSocket != null) this.bluetoothSocket.close();
            } catch (IOException ignored) {
            }
            Util.toast(this.activity, e.getMessage());
        }
    }

    public void connectionTest() {
        try {
            this.bluetoothSocket.getOutputStream().write(new byte[]{0x04});

            this.bluetoothSocket.getInputStream();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * If openConnection never ran, the null socket throws, and that or any close error is shown as
     * a toast.
     */
    public void closeConnection() {
        try {
            this.bluetoothSocket.close();
        } catch (Exception e) {
            Util.toast(this.activity, e.getMessage());
        }
    }

    /**
     * False when no socket exists or it is not connected; isConnected reflects the last known
     * state, not a live probe of the link.
     */
    public boolean isConnection() {
        boolean result = false;
        try {
            result = this.bluetoothSocket != null && this.bluetoothSocket.isConnected() ? true : false;
        } catch (Exception e) { }

        return result;
    }

    /**
     * Returns at once; the reading or its failure reaches FormBalance.handler later, from a new
     * thread, through sendData.
     */
    public void getWeight(String cardNumber){
        Runnable task = () -> {
            try {
                if(this.bluetoothSocket == null || !this.bluetoothSocket.isConnected()){
                    sendData(false, "Socket não está conectado!", null, null);
                    return;
                }

                OutputStream outputStream = this.bluetoothSocket.getOutputStream();
                outputStream.write(new byte[]{0x04});
                outputStream.flush();
                // Gives the device half a second to reply before available() is checked; a slower
                // reply reads as empty or cut short.
                Thread.sleep(500);

                InputStream inputStream = this.bluetoothSocket.getInputStream();
                int bytesRead = 0;
                // The reply is capped at 56 bytes, and anything beyond stays in the stream for the
                // next read.
                byte[] buffer = new byte[56];
                // Each chunk goes after the bytes already read, so a reply in several pieces stays whole.
                while (inputStream.available() > 0 && bytesRead < buffer.length){
                    bytesRead += inputStream.read(buffer, bytesRead, buffer.length - bytesRead);
                }

                // Trims to the bytes received; if nothing was available this is an empty array,
                // still sent as a success.
                byte[] bytes = Arrays.copyOfRange(buffer, 0, bytesRead);
                sendData(true, "Sucesso", bytes, cardNumber);

            }
            catch (IOException ioe){
                sendData(false, ioe.getMessage(), null, null);
            }catch (Exception e) {
                Util.toast(this.activity, e.getMessage());
            }
        };

        Thread thread = new Thread(task);
        thread.start();
    }

    String randomWeight(){
        String[] pesos = {"", "1,053", "3,003", "1,019", "0,753", "0,063", "0,000", "0,013", "0,093", "0,083", "2,063", "1,263", "0,963", "0,563", "1,000"};
        return pesos[new Random().nextInt(15)];
    }

    /**
     * Posts to the static FormBalance.handler a bundle with the success flag, type "weight", the
     * message, the raw bytes (null on failure) and the card number. Any error while posting is
     * dropped.
     */
    private void sendData(boolean sucesso, String message, byte[] data, String cardNumber){
        try{
            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putBoolean("sucess", sucesso);
            bundle.putString("type", "weight");
            bundle.putString("message", message);
            bundle.putByteArray("data", data);
            bundle.putString("cardNumber", cardNumber);

            msg.setData(bundle);
            FormBalance.handler.sendMessage(msg);
        }catch (Exception e){ }
    }
}
