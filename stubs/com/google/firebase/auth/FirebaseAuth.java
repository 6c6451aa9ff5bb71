// Stand-in for the Firebase Authentication SDK: the signed-in user comes from system property firebase.user.email.
package com.google.firebase.auth;

public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    // Null when nobody is signed in (property unset or empty).
    public FirebaseUser getCurrentUser() {
        String email = System.getProperty("firebase.user.email", "");
        return email.isEmpty() ? null : new FirebaseUser(email);
    }
}
