// Stands in for Firebase's DatabaseReference: a path into FirebaseDatabase's in-memory tree. setValue writes
// (maps and lists become child nodes, null removes), and single-value listeners get the node's snapshot on the
// main thread.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DatabaseReference {
    private final FirebaseDatabase db;
    private final String path;

    DatabaseReference(FirebaseDatabase db, String path) {
        this.db = db;
        this.path = path;
    }

    public DatabaseReference child(String child) {
        // Any key is taken; Firebase rejects paths holding '.', '#', '$', '[' or ']'.
        return new DatabaseReference(db, path + "/" + child);
    }

    private List<String> keys() {
        List<String> keys = new ArrayList<>();
        for (String k : path.split("/")) if (!k.isEmpty()) keys.add(k);
        return keys;
    }

    @SuppressWarnings("unchecked")
    public void setValue(Object value) {
        List<String> keys = keys();
        Object tree = toTree(value);
        synchronized (db.root) {
            if (keys.isEmpty()) {
                db.root.clear();
                if (tree instanceof Map) db.root.putAll((Map<String, Object>) tree);
                return;
            }
            Map<String, Object> node = db.root;
            for (String k : keys.subList(0, keys.size() - 1)) {
                Object next = node.get(k);
                if (!(next instanceof Map)) node.put(k, next = new LinkedHashMap<String, Object>());
                node = (Map<String, Object>) next;
            }
            String last = keys.get(keys.size() - 1);
            if (tree == null) node.remove(last);
            else node.put(last, tree);
        }
    }

    private static Object toTree(Object value) {
        Map<String, Object> node = new LinkedHashMap<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                Object child = toTree(e.getValue());
                if (child != null) node.put(String.valueOf(e.getKey()), child);
            }
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) {
                Object child = toTree(list.get(i));
                if (child != null) node.put(String.valueOf(i), child);
            }
        } else {
            // Any other object, a POJO included, is stored as it is; Firebase would store its
            // properties as child nodes.
            return value;
        }
        return node.isEmpty() ? null : node;
    }

    private Object read() {
        synchronized (db.root) {
            Object node = db.root;
            for (String k : keys()) {
                if (!(node instanceof Map)) return null;
                node = ((Map<?, ?>) node).get(k);
            }
            return node;
        }
    }

    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(new DataSnapshot(read()));
            }
        });
    }
}
