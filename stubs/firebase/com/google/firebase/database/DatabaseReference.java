// Stand-in for the Firebase Realtime Database (see FirebaseDatabase): a path in the in-memory tree.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class DatabaseReference {

    private final FirebaseDatabase db;
    private final String path;

    DatabaseReference(FirebaseDatabase db, String path) {
        this.db = db;
        this.path = path;
    }

    public DatabaseReference child(String name) {
        // Firebase throws on names with '.', '#', '$', '[' or ']'; this stub takes any.
        return new DatabaseReference(db, path.isEmpty() ? name : path + "/" + name);
    }

    /** Fires once with the current value, then on every write at this path or below it. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        synchronized (db) {
            db.listeners.computeIfAbsent(path, p -> new ArrayList<>()).add(listener);
        }
        // This is called at once on this thread; Firebase delivers it later on the main thread.
        listener.onDataChange(new DataSnapshot(value(path)));
        return listener;
    }

    /** The back office's write: stores the value and tells the listeners of this path and above. */
    @SuppressWarnings("unchecked")
    public void setValue(Object value) {
        ArrayList<ValueEventListener[]> avisar = new ArrayList<>();
        ArrayList<String> caminhos = new ArrayList<>();
        synchronized (db) {
            Map<String, Object> node = db.root;
            String[] parts = path.split("/");
            for (int i = 0; i < parts.length - 1; i++) {
                Object next = node.get(parts[i]);
                if (!(next instanceof Map)) node.put(parts[i], next = new LinkedHashMap<String, Object>());
                node = (Map<String, Object>) next;
            }
            node.put(parts[parts.length - 1], value);
            for (Map.Entry<String, java.util.List<ValueEventListener>> e : db.listeners.entrySet()) {
                if (path.equals(e.getKey()) || path.startsWith(e.getKey() + "/") || e.getKey().isEmpty()) {
                    avisar.add(e.getValue().toArray(new ValueEventListener[0]));
                    caminhos.add(e.getKey());
                }
            }
        }
        // Listeners below this path are not told, unlike Firebase.
        for (int i = 0; i < avisar.size(); i++) {
            for (ValueEventListener l : avisar.get(i)) l.onDataChange(new DataSnapshot(value(caminhos.get(i))));
        }
    }

    @SuppressWarnings("unchecked")
    private Object value(String at) {
        synchronized (db) {
            Object node = db.root;
            if (at.isEmpty()) return node;
            for (String part : at.split("/")) {
                if (!(node instanceof Map)) return null;
                node = ((Map<String, Object>) node).get(part);
            }
            return node;
        }
    }
}
