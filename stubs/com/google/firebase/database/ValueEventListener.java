// Stands in for Firebase's ValueEventListener: receives a node's snapshot from the in-memory DatabaseReference.
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
