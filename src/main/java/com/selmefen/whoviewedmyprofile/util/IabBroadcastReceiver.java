package com.selmefen.whoviewedmyprofile.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Tells the listener that the Play Store changed the purchases (bought outside the app).
public class IabBroadcastReceiver extends BroadcastReceiver {

    public interface IabBroadcastListener {
        void receivedBroadcast();
    }

    private final IabBroadcastListener mListener;

    public IabBroadcastReceiver(IabBroadcastListener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        mListener.receivedBroadcast();
    }
}
