/*
 * Builds the home screen: it shows the Instagram username, the coin balance and three buttons,
 * each of which starts one of the list screens. onCreate stores the activity in a static field,
 * starts billing setup, fetches the account on a background AsyncTask and loads the user's
 * database record. If there is no record, it writes a new one with the signed-in email. The coin
 * counter stays hidden behind a progress bar from showCoinProgressBar until updateCoinUI sets the
 * number. Purchase-change broadcasts ask the billing manager to fill the item details again.
 * onDestroy unregisters the manager's receiver and disposes its billing helper.
 */
package com.selmefen.whoviewedmyprofile;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.selmefen.whoviewedmyprofile.beans.MyDatabaseUser;
import com.selmefen.whoviewedmyprofile.managers.FirebaseManager;
import com.selmefen.whoviewedmyprofile.managers.FirebaseUserOperator;
import com.selmefen.whoviewedmyprofile.managers.IABItemsManager;
import com.selmefen.whoviewedmyprofile.util.IabBroadcastReceiver;
import com.selmefen.whoviewedmyprofile.util.IabHelper;

import me.postaddict.instagramscraper.model.Account;

public class MainActivity extends AppCompatActivity implements IabBroadcastReceiver.IabBroadcastListener {

    /**
     * Set on each onCreate, so getInstance returns the most recently created home screen, or null
     * before the first one.
     */
    private static MainActivity mInstance;
    TextView tvUsername, tvCoinAmount;
    ProgressBar pbCoins;
    Button btnWhoViewed, btnUnfollowers, btnNonFollowers;
    /**
     * Filled by FetchAccount. It stays 0 until that task succeeds and keeps its last value if a
     * fetch fails.
     */
    private int numberOfFollowedBy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Stored before the billing and database work starts, because FirebaseUserOperator finds
        // this screen through getInstance when it refreshes the coin counters.
        mInstance = this;
        tvUsername = findViewById(R.id.tv_main_username);
        tvCoinAmount = findViewById(R.id.tv_main_coin_amount);
        pbCoins = findViewById(R.id.pb_main_coins);
        btnWhoViewed = findViewById(R.id.btn_main_who_viewed);
        btnUnfollowers = findViewById(R.id.btn_main_unfollowers);
        btnNonFollowers = findViewById(R.id.btn_main_nonfollowers);
        btnWhoViewed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, WhoViewedActivity.class));
            }
        });
        btnUnfollowers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, UnfollowersActivity.class));
            }
        });
        btnNonFollowers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, NonFollowersActivity.class));
            }
        });

        IABItemsManager.getInstance().setupIabHelper();
        // The account is read off the main thread, and its result is applied in onPostExecute on
        // the main thread.
        new FetchAccount().execute();
        // The counter stays hidden until onSuccess calls updateCoinUI. onFailed only shows a
        // toast, so in that case the progress bar stays visible.
        showCoinProgressBar();
        // The callback does not receive the record as an argument. It reads it from
        // FirebaseUserOperator, so getUserFromDatabase has to store the record there (or null)
        // before onSuccess runs.
        FirebaseManager.getInstance().getUserFromDatabase(new FirebaseManager.MyCallback() {
            @Override
            public void onSuccess() {
                MyDatabaseUser user = FirebaseUserOperator.getInstance().getDatabaseUser();
                if (user == null) {
                    // No record yet: a new one starts with 0 coins.
                    user = new MyDatabaseUser();
                    // getFirebaseUser returns FirebaseAuth's current user, so this step needs a
                    // signed-in user to build the new record.
                    user.setEmail(FirebaseUserOperator.getInstance().getFirebaseUser().getEmail());
                    FirebaseManager.getInstance().writeUserToDatabase(user);
                }
                // The balance is shown as plain digits, for example a record with 7 coins shows
                // "7".
                updateCoinUI(String.valueOf(user.getCoins()));
            }

            @Override
            public void onFailed(String msg) {
                Toast.makeText(MainActivity.this, R.string.error_connection_slow, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static MainActivity getInstance() {
        return mInstance;
    }

    /**
     * Returns 0 until FetchAccount has finished successfully.
     */
    public int getNumberOfFollowedBy() {
        return numberOfFollowedBy;
    }

    // Hands the prices on to the open screens' buying panels.
    public void fillBuyingScreenPrices() {
        // Each screen has its own catch, so if one screen's lookup or panel update throws, the
        // later screens still get their prices.
        try {
            WhoViewedActivity.getInstance().fillBuyingScreenPrices();
        } catch (Exception e) {
        }
        try {
            UnfollowersActivity.getInstance().fillBuyingScreenPrices();
        } catch (Exception e) {
        }
        try {
            NonFollowersActivity.getInstance().fillBuyingScreenPrices();
        } catch (Exception e) {
        }
    }

    @Override
    public void receivedBroadcast() {
        Log.d(MyApp.TAG, "receivedBroadcast: purchases updated");
        try {
            IABItemsManager.getInstance().fillIabItemsDetails();
        } catch (IabHelper.IabAsyncInProgressException e) {
            Log.d(MyApp.TAG, "receivedBroadcast: " + e);
        }
    }

    /**
     * The text is shown exactly as passed, and then the counter replaces the progress bar.
     */
    public void updateCoinUI(String coinData) {
        tvCoinAmount.setText(coinData);
        hideCoinProgressBar();
    }

    /**
     * INVISIBLE rather than GONE keeps each view's space, so the counter and the bar can swap
     * without the layout moving.
     */
    public void hideCoinProgressBar() {
        tvCoinAmount.setVisibility(View.VISIBLE);
        pbCoins.setVisibility(View.INVISIBLE);
    }

    public void showCoinProgressBar() {
        tvCoinAmount.setVisibility(View.INVISIBLE);
        pbCoins.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver is unregistered only when the manager holds one.
        if (IABItemsManager.getInstance().getmBroadcastReceiver() != null) {
            unregisterReceiver(IABItemsManager.getInstance().getmBroadcastReceiver());
        }
        try {
            // dispose throws while a billing operation is running. The exception is logged and the
            // helper stays bound.
            IABItemsManager.getInstance().disposeTheHelper();
        } catch (Exception e) {
            Log.d(MyApp.TAG, "onDestroy: " + e);
        }
    }

    // Reads the signed-in account: its name and follower count.
    private class FetchAccount extends AsyncTask<String, Void, Account> {

        @Override
        protected Account doInBackground(String... strings) {
            try {
                // Any exception is logged and turned into null, which onPostExecute treats as
                // "nothing to show".
                return MyApp.myInstagram.getAccountByUsername(MyApp.myInstagram.sessionUsername);
            } catch (Exception e) {
                Log.d(MyApp.TAG, "FetchAccount: " + e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(Account account) {
            // A null account leaves the username text and the follower count unchanged.
            if (account != null) {
                tvUsername.setText(account.username);
                numberOfFollowedBy = account.followedByCount;
            }
        }
    }
}
