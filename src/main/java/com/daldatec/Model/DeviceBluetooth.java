/*
 * Plain bean holding a device's name and address as strings; both stay null until their setters
 * are called.
 */
package com.daldatec.Model;

/**
 * A paired Bluetooth device.
 */
public class DeviceBluetooth {

    private String name;
    private String address;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
