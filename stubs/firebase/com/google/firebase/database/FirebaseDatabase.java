// Stand-in for the Firebase Realtime Database, which no package registry serves: an in-memory
// tree in this process, with only the members the app calls and the write the back office does.
package com.google.firebase.database;

import java.util.LinkedHashMap;
import java.util.Map;

public class FirebaseDatabase {

    private static FirebaseDatabase instance;
    final Map<String, Object> root = new LinkedHashMap<>();
    final Map<String, java.util.List<ValueEventListener>> listeners = new LinkedHashMap<>();

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) instance = new FirebaseDatabase();
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }
}
