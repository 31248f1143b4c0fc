// Stands in for Firebase's DatabaseError: the in-memory database never fails, so none is ever made; it only
// types ValueEventListener.onCancelled.
package com.google.firebase.database;

public final class DatabaseError {
    private DatabaseError() {}
}
