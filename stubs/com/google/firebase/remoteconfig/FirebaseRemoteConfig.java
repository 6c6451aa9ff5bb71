// Stand-in for the Firebase Remote Config SDK: flags from system properties firebase.remoteconfig.<key>.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfig {

    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public boolean getBoolean(String key) {
        return Boolean.parseBoolean(System.getProperty("firebase.remoteconfig." + key));
    }
}
