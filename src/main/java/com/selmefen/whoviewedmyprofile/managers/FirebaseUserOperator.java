/*
 * Keeps the signed-in user's record in memory and sends changes to the database and to every open
 * coin counter. earnCoin, spendCoin and setPromoted first change the in-memory record, then write
 * only the changed field as a one-entry map under the user's path. The counters switch to progress
 * bars before the write and show the in-memory balance once it ends, whether it succeeded or
 * failed. setDatabaseUser must have been given a non-null record before any of these methods run,
 * since each of them reads databaseUser directly.
 */
package com.selmefen.whoviewedmyprofile.managers;

import android.util.Log;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.selmefen.whoviewedmyprofile.MainActivity;
import com.selmefen.whoviewedmyprofile.MyApp;
import com.selmefen.whoviewedmyprofile.NonFollowersActivity;
import com.selmefen.whoviewedmyprofile.UnfollowersActivity;
import com.selmefen.whoviewedmyprofile.WhoViewedActivity;
import com.selmefen.whoviewedmyprofile.beans.MyDatabaseUser;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the signed-in user's record. The most recently constructed instance becomes the static one.
 * Every change is written under users/<encoded email> and then shown on the open screens' coin counters.
 */
public class FirebaseUserOperator {

    private static FirebaseUserOperator mInstance;
    /**
     * Null until setDatabaseUser is called. The change methods modify this object in place rather
     * than replacing it.
     */
    private MyDatabaseUser databaseUser;

    public FirebaseUserOperator() {
        mInstance = this;
    }

    public static FirebaseUserOperator getInstance() {
        return mInstance;
    }

    public FirebaseUser getFirebaseUser() {
        return FirebaseAuth.getInstance().getCurrentUser();
    }

    public MyDatabaseUser getDatabaseUser() {
        return databaseUser;
    }
    public void setDatabaseUser(MyDatabaseUser databaseUser) {
        this.databaseUser = databaseUser;
    }

    /**
     * Adds to the in-memory balance before writing. For example, 7 coins plus earnCoin(6) writes
     * coins = 13.
     */
    public void earnCoin(int amount) {
        databaseUser.setCoins(databaseUser.getCoins() + amount);
        writeCoins();
    }

    /**
     * The balance is not checked against the amount, so 7 coins minus spendCoin(10) stores -3.
     */
    public void spendCoin(int amount) {
        databaseUser.setCoins(databaseUser.getCoins() - amount);
        writeCoins();
    }

    /**
     * Sends only the promoted value, but the counters still go through a progress and refresh
     * cycle showing the current balance.
     */
    public void setPromoted(boolean promoted) {
        databaseUser.setPromoted(promoted);
        Map<String, Object> map = new HashMap<>();
        map.put("promoted", promoted);
        writeToUserRecord(map);
    }

    /**
     * The map carries only the coins value. writeToUserRecord supplies the path.
     */
    private void writeCoins() {
        Map<String, Object> map = new HashMap<>();
        map.put("coins", databaseUser.getCoins());
        writeToUserRecord(map);
    }

    private void writeToUserRecord(Map<String, Object> map) {
        showCoinProgressBars();
        FirebaseManager.getInstance().writeMapToDatabase(map, "users/" + MyApp.encodeEmail(getFirebaseUser().getEmail()), new FirebaseManager.MyCallback() {
            @Override
            public void onSuccess() {
                // Shows the balance read when the write finishes, not a value passed in.
                updateCoinUIs(String.valueOf(databaseUser.getCoins()));
            }

            @Override
            public void onFailed(String msg) {
                Log.d(MyApp.TAG, "writeToUserRecord:onFailed: " + msg);
                // After a failed write the counters still show the in-memory balance, which can
                // then differ from the stored value.
                updateCoinUIs(String.valueOf(databaseUser.getCoins()));
            }
        });
    }

    // Each screen has its own try, so a screen that is not open does not skip the others.
    private void showCoinProgressBars() {
        try {
            MainActivity.getInstance().showCoinProgressBar();
        } catch (Exception e) {
        }
        try {
            WhoViewedActivity.getInstance().showCoinProgressBar();
        } catch (Exception e) {
        }
        try {
            UnfollowersActivity.getInstance().showCoinProgressBar();
        } catch (Exception e) {
        }
        try {
            NonFollowersActivity.getInstance().showCoinProgressBar();
        } catch (Exception e) {
        }
    }

    /**
     * Each screen has its own catch, as in showCoinProgressBars, so a screen that throws does not
     * stop the later updates.
     */
    private void updateCoinUIs(String coins) {
        try {
            MainActivity.getInstance().updateCoinUI(coins);
        } catch (Exception e) {
        }
        try {
            WhoViewedActivity.getInstance().updateCoinUI(coins);
        } catch (Exception e) {
        }
        try {
            UnfollowersActivity.getInstance().updateCoinUI(coins);
        } catch (Exception e) {
        }
        try {
            NonFollowersActivity.getInstance().updateCoinUI(coins);
        } catch (Exception e) {
        }
    }
}
