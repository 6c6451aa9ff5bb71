package com.selmefen.whoviewedmyprofile;

import android.app.Application;

import com.selmefen.whoviewedmyprofile.managers.FirebaseManager;
import com.selmefen.whoviewedmyprofile.managers.FirebaseUserOperator;
import com.selmefen.whoviewedmyprofile.managers.IABItemsManager;

import me.postaddict.instagramscraper.Instagram;

public class MyApp extends Application {

    public static final String TAG = "WhoViewed";
    public static Instagram myInstagram;
    private static MyApp mInstance;
    // The publisher's Play key is not part of this code base, so the signature check refuses every purchase.
    public String base64EncodedPublicKey = "";

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        myInstagram = new Instagram();
        new FirebaseManager();
        new FirebaseUserOperator();
        new IABItemsManager(this);
    }

    public static MyApp getInstance() {
        return mInstance;
    }

    // A Firebase key can't hold '.'.
    public static String encodeEmail(String email) {
        return email.replace(".", ",");
    }
}
