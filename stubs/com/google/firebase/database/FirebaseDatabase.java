// Stands in for Firebase Realtime Database: the online server cannot be had, so this is one in-memory tree of
// values (maps are child nodes, anything else a leaf) that DatabaseReference writes and reads.
package com.google.firebase.database;

import java.util.LinkedHashMap;
import java.util.Map;

public final class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();
    final Map<String, Object> root = new LinkedHashMap<>();

    private FirebaseDatabase() {}

    /**
     * Needs no FirebaseApp set up first, unlike the real getInstance.
     */
    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    // The tree already lives only in this process, so there is no disk cache to turn on.
    public void setPersistenceEnabled(boolean enabled) {}

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, path);
    }
}
