// Stand-in for the Firebase Realtime Database (see FirebaseDatabase): the value at a path.
package com.google.firebase.database;

public class DataSnapshot {

    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    /** A node under the path is a Map, as Firebase gives it; null where nothing is stored. */
    public Object getValue() {
        return value;
    }
}
