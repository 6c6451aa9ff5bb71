package com.google.firebase.database;

/** A reference whose reads the database refuses, as it does a read that its rules deny. */
public class RefusedReference extends DatabaseReference {

    public RefusedReference() {
        super("");
    }

    @Override
    public DatabaseReference child(String pathString) {
        return this;
    }

    @Override
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        listener.onCancelled(new DatabaseError("Permission denied"));
    }
}
