/*
 * Finds which followers have left the signed-in account since the last check and offers coin
 * screens to earn or buy coins. Pressing update reads the follower ID set saved in
 * SharedPreferences under the session username. FetchFollowers then downloads the current
 * followers, saves them as the new baseline and takes the set difference. FillUsersProfileData
 * replaces the placeholder rows with usernames and pictures, stamps the update time and saves the
 * unfollower IDs, which FillLastUnfollowersData reloads on the next launch. The shared lists and
 * sets are fields of the activity, and each task reads or appends to them.
 */
package com.selmefen.whoviewedmyprofile;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.selmefen.whoviewedmyprofile.adapters.MyUnfollowerListAdapter;
import com.selmefen.whoviewedmyprofile.beans.MyInstagramUser;
import com.selmefen.whoviewedmyprofile.managers.FirebaseManager;
import com.selmefen.whoviewedmyprofile.managers.FirebaseUserOperator;
import com.selmefen.whoviewedmyprofile.managers.IABItemsManager;
import com.selmefen.whoviewedmyprofile.util.IabHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.postaddict.instagramscraper.model.Account;

/**
 * Only one panel shows at a time. rlWhole holds the list, rlEarnCoins and rlBuyCoins replace it,
 * and onBackPressed swaps them back using the two open flags.
 */
public class UnfollowersActivity extends AppCompatActivity {
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor sharedPrefsEditor;
    /**
     * IDs saved by the previous update, loaded in retrieveLastUpdatedUnfollowers; it stays null
     * when nothing was ever saved for this username.
     */
    Set<String> lastUpdatedUnfollowers;
    /**
     * Baseline follower IDs from the previous update. It is reloaded on every update click before
     * the fetch starts, so the diff compares against the old snapshot even though FetchFollowers
     * overwrites the stored copy first.
     */
    Set<String> lastUpdatedFollowers;
    /**
     * Follower IDs from the current fetch, cleared on each update click and then filled by
     * FetchFollowers.onPostExecute.
     */
    Set<String> updatedFollowers;
    RecyclerView rvUnfollowers;
    MyUnfollowerListAdapter adapter;
    /**
     * Backing list handed to the adapter; the tasks append to it and edit its items rather than
     * replacing it, so the adapter keeps seeing the same list.
     */
    List<MyInstagramUser> unfollowers;
    /**
     * IDs found by the latest diff; FillUsersProfileData saves this list, not the enriched user
     * objects.
     */
    List<String> unfollowersIDs;
    RelativeLayout rlBuyCoins;
    TextView tvLastUpdateTime, tvFirstOptionPrice, tvSecondOptionPrice, tvThirdOptionPrice, tvForthOptionPrice, tvLastUpdateValue;
    TextView tvFifthOptionPrice, tvSixthOptionPrice, tvSeventhOptionPrice, tvCoinAmount;
    ProgressBar pbLinearUnfollower, pbCoins;
    Button btnBuyCoin, btnFirstOption, btnSecondOption, btnThirdOption;
    Button btnForthOption, btnUpdate, btnDoReview, btnEarnCoin, btnPromote;
    Button btnFifthOption, btnSixthOption, btnSeventhOption, btnInvite;
    RelativeLayout rlWhole, rlEarnCoins, rlReviewing, rlInviting, rlPromoting;
    /**
     * Set in onCreate and used as the Context for toasts and purchase flows; it points to the most
     * recently created instance.
     */
    private static UnfollowersActivity mInstance;
    /**
     * Only one of these is set at a time by the earn and buy buttons; onBackPressed checks earn
     * before buy.
     */
    private boolean isEarnCoinOpen = false, isBuyCoinOpen = false;
    /**
     * Request code that lets onActivityResult tell the invite result apart from billing results,
     * which go to the billing helper.
     */
    private final static int REQUEST_INVITE = 2121;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unfollowers);
        // Assigned before initViews, because the purchase button listeners bound there pass
        // mInstance to purchaseFlow.
        mInstance = this;
        // Every key in this file adds ":" plus the session username, so each Instagram account
        // keeps its own followers, unfollowers, date and reward flags.
        sharedPreferences = this.getSharedPreferences("aa", Context.MODE_PRIVATE);


        // initViews must run before anything below touches tvLastUpdateValue, rvUnfollowers or the
        // buttons, or those fields are still null.
        initViews();

        // If the layout's toolbar is not the support Toolbar, the assignment throws. The catch
        // then looks it up as the framework Toolbar, which can be set as the action bar only on
        // Lollipop and later.
        try {
            Toolbar toolbar = findViewById(R.id.toolbar_unfollowers);
            setSupportActionBar(toolbar);
        } catch (Exception e) {
            android.widget.Toolbar toolbar = findViewById(R.id.toolbar_unfollowers);


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                setActionBar(toolbar);
            }
        }

        lastUpdatedUnfollowers = new HashSet<>();
        lastUpdatedFollowers = new HashSet<>();
        unfollowers = new ArrayList<>();
        unfollowersIDs = new ArrayList<>();
        updatedFollowers = new HashSet<>();
        adapter = new MyUnfollowerListAdapter(this, unfollowers);
        // Zero is the default for a missing key, meaning no update was ever finished for this
        // account, so the label keeps its layout text.
        Long oldDate = sharedPreferences.getLong("lastUpdateDate:" + MyApp.myInstagram.sessionUsername, 0);
        if (oldDate != 0)
            tvLastUpdateValue.setText(getDate(oldDate, "dd/MM/yyyy  HH:mm:ss"));

        rvUnfollowers.setLayoutManager(new LinearLayoutManager(this));
        rvUnfollowers.setHasFixedSize(true);
        rvUnfollowers.setAdapter(adapter);


        // Loads the saved unfollower IDs and starts the background task that turns them into list
        // rows.
        retrieveLastUpdatedUnfollowers();

        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The update sequence is: show progress, reload the old baseline, empty the three
                // result collections, then fetch. The baseline has to be read before
                // FetchFollowers saves the new set over it.
                FirebaseAnalytics.getInstance(UnfollowersActivity.this).logEvent("btnUpdateUnfollowers", new Bundle());
                UnfollowersActivity.this.showProgressBar();

                UnfollowersActivity.this.retrieveLastUpdatedFollowers();
                updatedFollowers.clear();
                unfollowers.clear();
                unfollowersIDs.clear();
                // Re-setting the adapter makes the RecyclerView redraw from the now-empty list, so
                // stale rows disappear while the fetch runs.
                rvUnfollowers.setAdapter(adapter);
                // The bar's maximum is the follower count reported by MainActivity; addProgressBar
                // moves progress toward it, and hideProgressBar resets it to 0.
                pbLinearUnfollower.setMax(MainActivity.getInstance().getNumberOfFollowedBy());


                new FetchFollowers().execute();

            }
        });

        btnEarnCoin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FirebaseAnalytics.getInstance(UnfollowersActivity.this).logEvent("btnEarnCoin", new Bundle());
                // The review row is hidden once the review is recorded locally or on the database
                // user. If it is not recorded, remote config still decides whether the row is
                // shown.
                if (!checkIfReviewed())
                    setReviewingVisibility();
                else
                    rlReviewing.setVisibility(View.GONE);
                // checkIfPromoted returns false when no database user is loaded, so the promote
                // row stays visible in that case.
                if (!checkIfPromoted()) {
                    rlPromoting.setVisibility(View.VISIBLE);
                } else
                    rlPromoting.setVisibility(View.GONE);
                rlWhole.setVisibility(View.GONE);
                rlEarnCoins.setVisibility(View.VISIBLE);
                isEarnCoinOpen = true;
            }
        });

        btnBuyCoin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FirebaseAnalytics.getInstance(UnfollowersActivity.this).logEvent("btnBuyCoin", new Bundle());
                rlBuyCoins.setVisibility(View.VISIBLE);
                rlWhole.setVisibility(View.GONE);
                isBuyCoinOpen = true;
            }
        });

        btnDoReview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FirebaseAnalytics.getInstance(UnfollowersActivity.this).logEvent("btnDoReview", new Bundle());
                // Rewards are given only when both a Firebase user and its database record are
                // loaded; otherwise the click does nothing beyond the analytics event.
                if (FirebaseUserOperator.getInstance().getFirebaseUser() != null && FirebaseUserOperator.getInstance().getDatabaseUser() != null) {
                    // The local flag is committed synchronously before leaving for the store, so
                    // checkIfReviewed is true even if the database write from earnCoin has not
                    // finished.
                    sharedPrefsEditor = sharedPreferences.edit();
                    sharedPrefsEditor.putBoolean("reviewed:" + MyApp.myInstagram.sessionUsername, true);
                    sharedPrefsEditor.commit();
                    String appPackageName = getPackageName();
                    // The market: URI needs a store app. Without one, ActivityNotFoundException
                    // falls back to the web listing.
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                    } finally {
                        // The finally block closes the earn panel and grants 3 coins whichever of
                        // the two intents was started.
                        rlEarnCoins.setVisibility(View.GONE);
                        rlWhole.setVisibility(View.VISIBLE);
                        FirebaseUserOperator.getInstance().earnCoin(3);
                    }
                }
            }
        });

        btnPromote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FirebaseAnalytics.getInstance(UnfollowersActivity.this).logEvent("btnPromote", new Bundle());
                // Same guard and same store-then-web fallback as the review button, but for
                // another app's listing. It is worth 2 coins and also sets the promoted flag on
                // the database user.
                if (FirebaseUserOperator.getInstance().getFirebaseUser() != null && FirebaseUserOperator.getInstance().getDatabaseUser() != null) {
                    sharedPrefsEditor = sharedPreferences.edit();
                    sharedPrefsEditor.putBoolean("promoted:" + MyApp.myInstagram.sessionUsername, true);
                    sharedPrefsEditor.commit();
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.globalboosting.socialmanagement")));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.globalboosting.socialmanagement")));
                    } finally {

                        rlEarnCoins.setVisibility(View.GONE);
                        rlWhole.setVisibility(View.VISIBLE);
                        FirebaseUserOperator.getInstance().earnCoin(2);
                        FirebaseUserOperator.getInstance().setPromoted(true);
                    }
                }
            }
        });

        btnInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onInviteClicked();
            }
        });

        // getDatabaseUser can be null before the user record loads; the resulting exception is
        // shown as a slow-connection toast, and the coin spinner stays visible.
        try {
            updateCoinUI(String.valueOf(FirebaseUserOperator.getInstance().getDatabaseUser().getCoins()));
        } catch (Exception e) {
            Toast.makeText(mInstance, R.string.error_connection_slow, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the coin count and swaps the spinner out for the text.
     */
    public void updateCoinUI(String coinData) {
        tvCoinAmount.setText(coinData);
        hideCoinProgressBar();
    }

    /**
     * The local preference wins. Next comes the database user's flag, and with no database user
     * the answer is true, which hides the review option.
     */
    public Boolean checkIfReviewed() {
        if (sharedPreferences.getBoolean("reviewed:" + MyApp.myInstagram.sessionUsername, false))
            return true;
        else {
            if (FirebaseUserOperator.getInstance().getDatabaseUser() != null) {
                return FirebaseUserOperator.getInstance().getDatabaseUser().isReviewed();
            } else {
                return true;
            }
        }
    }

    /**
     * Same lookup order as checkIfReviewed, but the fallback with no database user is false, which
     * keeps the promote option visible.
     */
    public Boolean checkIfPromoted() {
        if (sharedPreferences.getBoolean("promoted:" + MyApp.myInstagram.sessionUsername, false))
            return true;
        else {
            if (FirebaseUserOperator.getInstance().getDatabaseUser() != null) {
                return FirebaseUserOperator.getInstance().getDatabaseUser().isPromoted();
            } else {
                return false;
            }
        }
    }

    /**
     * Binds every view field, then attaches the purchase listeners and fills in prices. Those last
     * two calls depend on the option buttons and price labels bound above them.
     */
    private void initViews() {
        btnPromote = findViewById(R.id.btn_unfollowers_earn_coin_promote);
        rlWhole = findViewById(R.id.rl_unfollowers_whole);
        rlEarnCoins = findViewById(R.id.rl_unfollowers_earn_coins);
        btnUpdate = findViewById(R.id.btn_unfollowers_update);
        rlBuyCoins = findViewById(R.id.rl_unfollowers_buy_coins);
        rvUnfollowers = findViewById(R.id.rv_unfollowers);
        tvLastUpdateTime = findViewById(R.id.tv_unfollowers_lastupdatetime);
        tvLastUpdateValue = findViewById(R.id.tv_last_update_value);
        pbLinearUnfollower = findViewById(R.id.pb_linear_unfollower);
        // Tints the determinate update bar; the coin spinner below is tinted separately through
        // its indeterminate drawable.
        pbLinearUnfollower.getProgressDrawable().setColorFilter(Color.parseColor("#ec5b8a"), PorterDuff.Mode.OVERLAY);
        btnEarnCoin = findViewById(R.id.btn_unfollowers_earn_coin);
        btnBuyCoin = findViewById(R.id.btn_unfollowers_buy_coin);
        tvCoinAmount = findViewById(R.id.tv_unfollowers_coin_amount);
        pbCoins = findViewById(R.id.pb_unfollowers_coins);
        btnDoReview = findViewById(R.id.btn_unfollowers_earn_coins_review);
        btnInvite = findViewById(R.id.btn_unfollowers_earn_coin_invite);
        pbCoins.getIndeterminateDrawable().setColorFilter(Color.parseColor("#f96695"), PorterDuff.Mode.SRC_IN);
        tvFirstOptionPrice = findViewById(R.id.tv_unfollowers_buy_coin_first_option_price);
        tvSecondOptionPrice = findViewById(R.id.tv_unfollowers_buy_coin_second_option_price);
        tvThirdOptionPrice = findViewById(R.id.tv_unfollowers_buy_coin_third_option_price);
        tvForthOptionPrice = findViewById(R.id.tv_unfollowers_buy_coin_forth_option_price);
        tvFifthOptionPrice = findViewById(R.id.tv_unfollowers_buy_coin_fifth_option_price);
        tvSixthOptionPrice = findViewById(R.id.tv_unfollowers_buy_coin_sixth_option_price);
        tvSeventhOptionPrice = findViewById(R.id.tv_unfollowers_buy_coin_seventh_option_price);
        btnFirstOption = findViewById(R.id.btn_unfollowers_buy_coin_first_option);
        btnSecondOption = findViewById(R.id.btn_unfollowers_buy_coin_second_option);
        btnThirdOption = findViewById(R.id.btn_unfollowers_buy_coin_third_option);
        btnForthOption = findViewById(R.id.btn_unfollowers_buy_coin_forth_option);
        btnFifthOption = findViewById(R.id.btn_unfollowers_buy_coin_fifth_option);
        btnSixthOption = findViewById(R.id.btn_unfollowers_buy_coin_sixth_option);
        btnSeventhOption = findViewById(R.id.btn_unfollowers_buy_coin_seventh_option);
        rlReviewing = findViewById(R.id.rl_unfollowers_earn_coins_review);
        rlInviting = findViewById(R.id.rl_unfollowers_earn_coins_invite);
        rlPromoting = findViewById(R.id.rl_unfollowers_earn_coins_promote);

        buyingButtonsOnClicks();
        fillBuyingScreenPrices();
    }

    /**
     * The review row shows only when the remote config boolean "reviewing" is true; if the lookup
     * throws, it is logged and visibility is left unchanged.
     */
    public void setReviewingVisibility() {
        Log.d(MyApp.TAG, "setReviewingVisibility: ");
        try {
            if (FirebaseRemoteConfig.getInstance().getBoolean("reviewing"))
                rlReviewing.setVisibility(View.VISIBLE);
            else
                rlReviewing.setVisibility(View.GONE);
        } catch (Exception e) {
            Log.d(MyApp.TAG, "setReviewingVisibility: " + e);
        }
    }

    /**
     * Prices come from IABItemsManager. If any getter throws, the remaining labels keep their
     * layout text, because the empty catch skips the rest.
     */
    public void fillBuyingScreenPrices() {
        try {
            tvFirstOptionPrice.setText(IABItemsManager.getInstance().getCoins2price());
            tvSecondOptionPrice.setText(IABItemsManager.getInstance().getCoins6price());
            tvThirdOptionPrice.setText(IABItemsManager.getInstance().getCoins13price());
            tvForthOptionPrice.setText(IABItemsManager.getInstance().getCoins25price());
            tvFifthOptionPrice.setText(IABItemsManager.getInstance().getCoins40price());
            tvSixthOptionPrice.setText(IABItemsManager.getInstance().getCoins70price());
            tvSeventhOptionPrice.setText(IABItemsManager.getInstance().getCoins120price());
        } catch (Exception e) {
        }
    }

    /**
     * Each of the seven buttons starts an in-app purchase for its own product ID, after logging an
     * analytics event.
     */
    private void buyingButtonsOnClicks() {
        btnFirstOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FirebaseAnalytics.getInstance(UnfollowersActivity.this).logEvent("btnFirstOption", new Bundle());
                String payload = "";
                try {
                    // IabAsyncInProgressException means another billing operation is still
                    // running; the click is then only logged, and no purchase starts.
                    IABItemsManager.getInstance().purchaseFlow(mInstance, "2_coins", payload);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    Log.d(MyApp.TAG, "onClick: " + e);
                }
            }
        });

        btnSecondOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FirebaseAnalytics.getInstance(UnfollowersActivity.this).logEvent("btnSecondOption", new Bundle());
                String payload = "";
                try {
                    IABItemsManager.getInstance().purchaseFlow(mInstance, "6_coins", payload);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    Log.d(MyApp.TAG, "onClick: " + e);
                }
            }
        });

        btnThirdOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FirebaseAnalytics.getInstance(UnfollowersActivity.this).logEvent("btnThirdOption", new Bundle());
                String payload = "";
                try {
                    IABItemsManager.getInstance().purchaseFlow(mInstance, "13_coin", payload);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    Log.d(MyApp.TAG, "onClick: " + e);
                }
            }
        });

        btnForthOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FirebaseAnalytics.getInstance(UnfollowersActivity.this).logEvent("btnForthOption", new Bundle());
                String payload = "";
                try {
                    IABItemsManager.getInstance().purchaseFlow(mInstance, "25_coins", payload);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    Log.d(MyApp.TAG, "onClick: " + e);
                }
            }
        });

        btnFifthOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FirebaseAnalytics.getInstance(UnfollowersActivity.this).logEvent("btnFifthOption", new Bundle());
                String payload = "";
                try {
                    IABItemsManager.getInstance().purchaseFlow(mInstance, "40_coins", payload);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    Log.d(MyApp.TAG, "onClick: " + e);
                }
            }
        });

        btnSixthOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FirebaseAnalytics.getInstance(UnfollowersActivity.this).logEvent("btnSixthOption", new Bundle());
                String payload = "";
                try {
                    IABItemsManager.getInstance().purchaseFlow(mInstance, "70_coins", payload);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    Log.d(MyApp.TAG, "onClick: " + e);
                }
            }
        });

        btnSeventhOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FirebaseAnalytics.getInstance(UnfollowersActivity.this).logEvent("btnSeventhOption", new Bundle());
                String payload = "";
                try {
                    IABItemsManager.getInstance().purchaseFlow(mInstance, "120_coins", payload);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    Log.d(MyApp.TAG, "onClick: " + e);
                }
            }
        });

    }

    /**
     * Returns the activity last created, or null if onCreate has not run yet.
     */
    public static UnfollowersActivity getInstance() {
        return mInstance;
    }

    /**
     * Adds i to the current progress of the update bar; the bar's maximum is set to the follower
     * count when the update starts.
     */
    public void addProgressBar(int i) {
        pbLinearUnfollower.setProgress(pbLinearUnfollower.getProgress() + i);
    }

    private void retrieveLastUpdatedFollowers() {
        Log.d(MyApp.TAG, "retrieveLastUpdatedFollowers: ");
        // getStringSet returns null when no baseline exists, for example on the first update for
        // an account. missingNames then throws, the exception is caught in FetchFollowers, and no
        // unfollowers are listed for that run.
        lastUpdatedFollowers = sharedPreferences.getStringSet("lastUpdatedFollowers:" + MyApp.myInstagram.sessionUsername, null);
    }

    private void retrieveLastUpdatedUnfollowers() {
        Log.d(MyApp.TAG, "retrieveLastUpdatedUnfollowers: ");
        lastUpdatedUnfollowers = sharedPreferences.getStringSet("lastUpdatedUnfollowers:" + MyApp.myInstagram.sessionUsername, null);
        // Starts the task right away, so the saved unfollowers fill the list without pressing
        // update.
        new FillLastUnfollowersData().execute();
    }

    /**
     * apply() writes in the background, so the next read in this process already sees the new set.
     */
    private void saveFollowers(Set<String> followers) {
        sharedPreferences.edit().putStringSet("lastUpdatedFollowers:" + MyApp.myInstagram.sessionUsername, followers).apply();
    }

    /**
     * The set holds IDs only; names and pictures are fetched again on the next launch.
     */
    private void saveUnfollowers(Set<String> unfollowers) {
        sharedPreferences.edit().putStringSet("lastUpdatedUnfollowers:" + MyApp.myInstagram.sessionUsername, unfollowers).apply();
    }


    // Returns the entries of minuend that are not in subtrahend
    public static Set<String> missingNames(Set<String> minuend, Set<String> subtrahend) {
        // The copy leaves minuend unchanged. For example, old {"1","2","3"} minus new
        // {"2","3","4"} gives {"1"}: a follower who left, while the new follower "4" is ignored.
        Set<String> result = new HashSet<String>(minuend);
        result.removeAll(subtrahend);
        return result;
    }

    /**
     * The update button is hidden while the progress bar shows, so it cannot be pressed again
     * during a fetch.
     */
    public void showProgressBar() {
        pbLinearUnfollower.setVisibility(View.VISIBLE);
        btnUpdate.setVisibility(View.INVISIBLE);
    }

    public void hideProgressBar() {
        pbLinearUnfollower.setVisibility(View.INVISIBLE);
        // Resets progress so the next update starts from an empty bar.
        pbLinearUnfollower.setProgress(0);
        btnUpdate.setVisibility(View.VISIBLE);
    }

    /**
     * Formats the epoch milliseconds with the device's default locale and time zone. With the
     * pattern used here, the result has two spaces between date and time.
     */
    public static String getDate(long milliSeconds, String dateFormat) {
        // Create a DateFormatter object for displaying date in specified format.
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);

        // Create a calendar object that will convert the date and time value in milliseconds to date.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);
        return formatter.format(calendar.getTime());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle presses on the action bar items
        if (item.getItemId() == android.R.id.home) {
            // Treats the toolbar's up arrow as a back press, so the panel-closing rules in
            // onBackPressed apply to it as well.
            this.onBackPressed();
        }
        return super.onOptionsItemSelected(item);

    }


    /**
     * Re-setting the same adapter makes the RecyclerView rebind every row; it is skipped when the
     * views or the adapter are not created yet.
     */
    public void updateList() {
        if (rvUnfollowers != null) {
            if (adapter != null) {
                rvUnfollowers.setAdapter(adapter);
            }
        }
    }

    /**
     * Back first closes an open earn or buy panel and returns to the list. Only when neither is
     * open does it leave the activity with the slide animation.
     */
    @Override
    public void onBackPressed() {
        if (isEarnCoinOpen) {
            rlEarnCoins.setVisibility(View.GONE);
            rlWhole.setVisibility(View.VISIBLE);
            isEarnCoinOpen = false;
        } else if (isBuyCoinOpen) {
            rlBuyCoins.setVisibility(View.GONE);
            rlWhole.setVisibility(View.VISIBLE);
            isBuyCoinOpen = false;
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.slide_out_right, R.anim.slide_in_right);

        }
    }

    /**
     * Shows the coin count text and hides the spinner; showCoinProgressBar does the reverse.
     */
    public void hideCoinProgressBar() {
        tvCoinAmount.setVisibility(View.VISIBLE);
        pbCoins.setVisibility(View.INVISIBLE);
    }

    public void showCoinProgressBar() {
        tvCoinAmount.setVisibility(View.INVISIBLE);
        pbCoins.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the invite intent from string resources. The result comes back to onActivityResult
     * under REQUEST_INVITE.
     */
    private void onInviteClicked() {
        FirebaseAnalytics.getInstance(getInstance()).logEvent("onInviteClicked", new Bundle());
        Intent intent = new AppInviteInvitation.IntentBuilder(getString(R.string.invitation_title))
                .setMessage(getString(R.string.invitation_message))
                .setDeepLink(Uri.parse(getString(R.string.invitation_deep_link)))
                .setCustomImage(Uri.parse(getString(R.string.invitation_custom_image)))
                .setCallToActionText(getString(R.string.invitation_cta))
                .build();
        startActivityForResult(intent, REQUEST_INVITE);
    }

    /**
     * Handles invite results first, then offers every result to the billing helper. If that helper
     * is null the method returns without calling super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(MyApp.TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        if (requestCode == REQUEST_INVITE) {
            if (resultCode == RESULT_OK) {
                // Get the invitation IDs of all sent messages
                String[] ids = AppInviteInvitation.getInvitationIds(resultCode, data);
                // The "inviteSent" event is logged only when at least one invitation ID came back.
                if (ids.length > 0) {
                    FirebaseAnalytics.getInstance(getInstance()).logEvent("inviteSent", new Bundle());
                }
                // Maps each invitation ID to the sender's session username and writes the whole
                // map under "/invites/". The outcome is only logged, and the toast appears whether
                // the write succeeds or fails.
                HashMap<String, Object> inviteMap = new HashMap<>();
                for (String id : ids) {
                    Log.d(MyApp.TAG, "onActivityResult: sent invitation " + id);
                    inviteMap.put(id, MyApp.myInstagram.sessionUsername);
                }

                FirebaseManager.getInstance().writeMapToDatabase(inviteMap, "/invites/", new FirebaseManager.MyCallback() {
                    @Override
                    public void onSuccess() {
                        Log.d(MyApp.TAG, "onSuccess:invitation:writeMapToDatabase: ");
                    }

                    @Override
                    public void onFailed(String message) {
                        Log.d(MyApp.TAG, "onFailed:invitation:writeMapToDatabase: " + message);
                    }
                });
                Toast.makeText(mInstance, R.string.invitation_sent_toast, Toast.LENGTH_SHORT).show();
            }
        }

        // Until billing is set up there is no helper, and results not handled above are dropped
        // here.
        if (IABItemsManager.getInstance().getmHelper() == null) return;

        // Pass on the activity result to the helper for handling
        if (!IABItemsManager.getInstance().getmHelper().handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.d(MyApp.TAG, "onActivityResult handled by IABUtil.");
        }
    }

    /**
     * Rebuilds rows for the unfollower IDs saved by the previous update. Each saved ID needs one
     * network lookup in the background.
     */
    private class FillLastUnfollowersData extends AsyncTask<String, Void, String> {
        List<String> unfollowersIdList;
        /**
         * Rows collected off the main thread, then handed over to the shared list in
         * onPostExecute.
         */
        List<MyInstagramUser> users = new ArrayList<>();
        private Account user;
        private Exception exception;

        FillLastUnfollowersData() {
            super();
            user = new Account();
            unfollowersIdList = new ArrayList<>();
        }

        @Override
        protected String doInBackground(String... urls) {
            // No saved set means no rows; onPostExecute still runs and appends the empty list.
            if (lastUpdatedUnfollowers == null)
                return "";
            unfollowersIdList = new ArrayList<>(lastUpdatedUnfollowers);
            try {
                for (String unfollowerId :
                        unfollowersIdList) {
                    // One full account lookup per saved ID. canBeFollowed (the last argument) is
                    // true only when the viewer neither follows nor has requested to follow the
                    // account.
                    user = MyApp.myInstagram.getAccountById(Long.parseLong(unfollowerId));
                    if (!user.requested_by_viewer && !user.followed_by_viewer)
                        users.add(new MyInstagramUser
                                (String.valueOf(user.id), user.profilePicUrl,
                                        user.username, false, true));
                    else
                        users.add(new MyInstagramUser
                                (String.valueOf(user.id), user.profilePicUrl,
                                        user.username, false, false));

                }

                return "";
            } catch (Exception e) {
                this.exception = e;
                Log.d(MyApp.TAG, "doInBackground:error: " + e);

                // A failed lookup stops the loop; rows built before it are still shown, because
                // onPostExecute ignores the result.
                return null;
            }
        }


        @Override
        protected void onPostExecute(String result) {
            // Appends to the shared list rather than replacing it, then gives the adapter the same
            // list.
            unfollowers.addAll(users);
            try {
                adapter.updateList(unfollowers);
                rvUnfollowers.setAdapter(adapter);
            } catch (Exception e) {
                Log.d(MyApp.TAG, "onPostExecute: " + e);
            }
        }
    }

    /**
     * Fills in usernames, pictures and follow state for the placeholder rows that FetchFollowers
     * added. It then records the update time and saves the unfollower IDs.
     */
    private class FillUsersProfileData extends AsyncTask<String, Void, String> {

        private Account user;
        private Exception exception;

        FillUsersProfileData() {
            super();
            user = new Account();
        }

        @Override
        protected String doInBackground(String... urls) {
            Log.d(MyApp.TAG, "doInBackground: FillUsersProfileData");
            try {
                // Edits the shared rows in place. If a lookup throws, the rest keep their
                // placeholder ID as username and have no picture.
                for (int i = 0; i < unfollowers.size(); i++) {
                    user = MyApp.myInstagram.getAccountLittleById(Long.parseLong(unfollowers.get(i).getId()));
                    unfollowers.get(i).setUsername(user.username);
                    unfollowers.get(i).setProfilePictureURL(user.profilePicUrl);
                    // A row can be followed only when the viewer neither follows nor has requested
                    // to follow that account.
                    if (!user.requested_by_viewer && !user.followed_by_viewer)
                        unfollowers.get(i).setCanBeFollowed(true);
                    else
                        unfollowers.get(i).setCanBeFollowed(false);

                }
                return "";
            } catch (Exception e) {
                this.exception = e;
                Log.d(MyApp.TAG, "doInBackground:error: " + e);

                return null;
            }
        }


        @Override
        protected void onPostExecute(String result) {
            Log.d(MyApp.TAG, "onPostExecute:FillUsersProfileData: ");
            // Runs even when the lookups failed: the time is shown and stored as the last update,
            // and it is read back in onCreate.
            Long currentDate = System.currentTimeMillis();
            tvLastUpdateValue.setText(getDate(currentDate, "dd/MM/yyyy  HH:mm:ss"));
            sharedPreferences.edit().putLong("lastUpdateDate:" + MyApp.myInstagram.sessionUsername, currentDate).apply();
            try {
                hideProgressBar();
                rvUnfollowers.setAdapter(adapter);
                // An empty list gets an explanatory dialog and an analytics event. This includes a
                // first run, where no previous baseline existed to compare against.
                if (unfollowers.size() == 0) {
                    new MaterialDialog.Builder(UnfollowersActivity.this)
                            .content(R.string.error_unfollowers_count_zero)
                            .positiveText(R.string.okay)
                            .positiveColorRes(R.color.colorPinkMain)
                            .title(R.string.error_unfollowers_count_zero_title)
                            .build()
                            .show();
                    FirebaseAnalytics.getInstance(UnfollowersActivity.this).logEvent("getNoFollowersAlert", new Bundle());
                }
                // Saves the diff's IDs; FillLastUnfollowersData reloads them on the next launch.
                saveUnfollowers(new HashSet<>(unfollowersIDs));
            } catch (Exception e) {
                Log.d(MyApp.TAG, "onPostExecute: " + e);
            }
        }
    }

    /**
     * Downloads the account's current follower list, then computes unfollowers against the
     * baseline loaded when update was clicked.
     */
    private class FetchFollowers extends AsyncTask<String, Void, String> {

        List<Account> followers;
        private Exception exception;

        FetchFollowers() {
            super();
            followers = new ArrayList<>();
        }

        @Override
        protected String doInBackground(String... urls) {

            try {
                // Looks up the session user by username to get the numeric ID and follower count
                // that the follower request needs.
                Account me = MyApp.myInstagram.getAccountByUsername(MyApp.myInstagram.sessionUsername);
                followers = MyApp.myInstagram.getFollowersByUserId(me.id, me.followedByCount);
                return "";
            } catch (Exception e) {
                this.exception = e;
                return null;
            }
        }


        @Override
        protected void onPostExecute(String result) {
            // On a network failure, the baseline and the list are left as they were; only the
            // progress bar is reset and a toast is shown.
            if (exception != null) {
                hideProgressBar();
                Toast.makeText(mInstance, R.string.error_connection_slow, Toast.LENGTH_SHORT).show();
                return;
            }
            // Account IDs are stored as strings, so they can be compared with the string set kept
            // in SharedPreferences.
            for (Account acc : followers) {
                updatedFollowers.add(String.valueOf(acc.id));
            }

            // The new baseline is saved before the diff. The diff uses lastUpdatedFollowers, read
            // earlier, so the save does not change this result.
            saveFollowers(updatedFollowers);
            try {
                // If lastUpdatedFollowers is null, the HashSet copy in missingNames throws here
                // and the loop below is skipped.
                unfollowersIDs.addAll(missingNames(lastUpdatedFollowers, updatedFollowers));


                for (String name :
                        unfollowersIDs) {
                    // Placeholder row: the ID fills both the ID and username slots, and the
                    // picture is empty until FillUsersProfileData replaces them.
                    unfollowers.add(new MyInstagramUser(name, "", name, false));
                }

                Log.d(MyApp.TAG, "onPostExecute: ");

            } catch (Exception e) {
                Log.d(MyApp.TAG, "onPostExecute: " + e);

            }
            // we call the profile data
            new FillUsersProfileData().execute();

        }
    }
}
