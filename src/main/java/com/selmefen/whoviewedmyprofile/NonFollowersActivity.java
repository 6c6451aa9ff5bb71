/*
 * Shows which accounts the signed-in Instagram user follows that do not follow them back, twenty
 * at a time, and lets the user earn or buy coins. A refresh runs FetchFollowers in the background
 * to pull both follow lists and take the difference of their IDs. It seeds the first twenty rows
 * and hands them to FillUsersProfileData, which looks up each profile, stamps the update time and
 * stores the full ID set in shared preferences. At start and on each "next 20" press,
 * FillLastNonFollowersData reads that stored set and loads one page of profiles instead. The
 * lists, adapter and page bounds are shared activity state used by the click handlers and the
 * tasks, and the running instance is also exposed through a static getter.
 */
package com.selmefen.whoviewedmyprofile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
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

public class NonFollowersActivity extends AppCompatActivity {


    /**
     * Request code that onActivityResult matches to recognise the result of the invitation screen
     * started by onInviteClicked; results with any other code go only to the billing helper.
     */
    private static final int REQUEST_INVITE = 2121;
    /**
     * Set in onCreate and returned by getInstance; it is also passed as the activity to each
     * purchase flow and used as the context for toasts.
     */
    private static NonFollowersActivity mInstance;
    /**
     * These two flags record which overlay panel is showing, so onBackPressed can close it and
     * restore the main layout instead of leaving the activity.
     */
    private boolean isEarnCoinOpen = false;
    private boolean isBuyCoinOpen = false;
    RelativeLayout rlWhole;
    RelativeLayout rlEarnCoins, rlBuyCoins, rlReviewing, rlInviting, rlPromoting;
    TextView tvLastUpdateTime, tvLastUpdateValue, tvCoinAmount;
    ProgressBar pbLinearNonfollower, pbCoins;
    RecyclerView rvNonfollowers;
    Button btnUpdate, btnFirstOption, btnSecondOption, btnThirdOption, btnForthOption, btnFifthOption, btnSixthOption, btnSeventhOption,
            btnNext20, btnEarnCoin, btnBuyCoin, btnDoReview, btnInvite, btnPromote;
    TextView tvFirstOptionPrice, tvSecondOptionPrice, tvThirdOptionPrice, tvForthOptionPrice, tvFifthOptionPrice, tvSixthOptionPrice,
            tvSeventhOptionPrice;
    /**
     * lastUpdatedNonfollowers holds the IDs saved by the last full refresh and is null until one
     * has been saved; updatedFollows and updatedFollowers collect the IDs fetched by
     * FetchFollowers before they are differenced.
     */
    Set<String> lastUpdatedNonfollowers, updatedFollows, updatedFollowers;
    MyUnfollowerListAdapter adapter;
    /**
     * The rows shown on screen; each adapter is built over this list, and the tasks append to it
     * or change its items in place.
     */
    List<MyInstagramUser> nonfollowers;
    /**
     * Every non-follower ID from the latest refresh; only the first twenty become rows right away,
     * but the whole list is saved for later paging.
     */
    List<String> nonfollowersIDs;
    /**
     * Both fields open the same preferences file, so a key written through one is read through the
     * other, e.g. the promoted flag written via sharedPrefs in the promote handler is read via
     * sharedPreferences in checkIfPromoted.
     */
    SharedPreferences sharedPrefs, sharedPreferences;
    SharedPreferences.Editor sharedPrefsEditor;
    /**
     * Half-open page bounds [startPoint, finishPoint) into the saved ID list; each next-20 press
     * shifts both by twenty, so the second page covers indexes 20 to 39.
     */
    private int startPoint = 0, finishPoint = 20;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_non_followers);
        // Stored before any other setup so that code reached during setup can already find this
        // activity through getInstance.
        mInstance = this;
        sharedPrefs = getSharedPreferences("aa", Context.MODE_PRIVATE);
        sharedPreferences = getSharedPreferences("aa", Context.MODE_PRIVATE);
        initViews();
        // The support toolbar is tried first; if that throws, the same view ID is looked up as a
        // framework toolbar, which can only be installed as the action bar from Lollipop on.
        try {
            Toolbar toolbar = findViewById(R.id.toolbar_nonfollowers);
            setSupportActionBar(toolbar);
        } catch (Exception e) {
            android.widget.Toolbar toolbar = findViewById(R.id.toolbar_nonfollowers);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                setActionBar(toolbar);
            }
        }


        // These collections must exist before the adapter is built and before any task starts,
        // because the adapter wraps nonfollowers and the tasks read and fill the rest.
        lastUpdatedNonfollowers = new HashSet<>();
        nonfollowers = new ArrayList<>();
        nonfollowersIDs = new ArrayList<>();
        updatedFollows = new HashSet<>();
        updatedFollowers = new HashSet<>();
        adapter = new MyUnfollowerListAdapter(NonFollowersActivity.this, nonfollowers);

        // Zero is the default when no refresh has ever been stored for this user, and in that case
        // the label keeps its layout text.
        Long oldDate = sharedPreferences.getLong("lastNonFollowersUpdateDate:" + MyApp.myInstagram.sessionUsername, 0);
        if (oldDate != 0) {
            tvLastUpdateValue.setText(getDate(oldDate, "dd/MM/yyyy  HH:mm:ss"));
        }
        rvNonfollowers.setLayoutManager(new LinearLayoutManager(NonFollowersActivity.this));
        rvNonfollowers.setHasFixedSize(true);
        rvNonfollowers.setAdapter(adapter);


        // Loads the saved ID set before the first task reads it; when nothing has been saved, the
        // field becomes null and the task adds no rows.
        retrieveLastUpdatedNonFollowers();

        // The first page needs at most twenty profile lookups, and each lookup advances the bar by
        // one.
        pbLinearNonfollower.setMax(20);

        // Loads profiles for saved indexes 0 to 19; with fewer saved IDs, the task lowers the
        // upper bound to the set's size.
        new FillLastNonFollowersData().execute(startPoint, finishPoint);


        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle params = new Bundle();
                FirebaseAnalytics.getInstance(NonFollowersActivity.this).logEvent("btnUpdateNonFollowers", params);

                // A full refresh starts from empty collections and a fresh adapter, so rows from
                // an earlier page do not mix with the new results, and paging resets to the first
                // twenty.
                showProgressBar();
                updatedFollows.clear();
                updatedFollowers.clear();
                nonfollowers.clear();
                nonfollowersIDs.clear();
                adapter = new MyUnfollowerListAdapter(NonFollowersActivity.this, nonfollowers);
                rvNonfollowers.setAdapter(adapter);
                startPoint = 0;
                finishPoint = 20;
                // Only the profile lookups in FillUsersProfileData advance this bar, one step per
                // row.
                pbLinearNonfollower.setMax(320);
                // On success, FetchFollowers chains FillUsersProfileData for rows 0 to 19; on
                // failure, it restores the buttons and shows a toast.
                new FetchFollowers().execute();
            }
        });
        btnNext20.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle params = new Bundle();
                FirebaseAnalytics.getInstance(NonFollowersActivity.this).logEvent("btnNext20", params);

                // updatedFollowers is left as it is; paging only reads the saved ID set, which is
                // reloaded before the bounds move.
                updatedFollows.clear();
                nonfollowers.clear();
                nonfollowersIDs.clear();
                adapter = new MyUnfollowerListAdapter(NonFollowersActivity.this,nonfollowers);
                rvNonfollowers.setAdapter(adapter);
                showProgressBar();
                retrieveLastUpdatedNonFollowers();
                // Example: after the first page, the bounds go from 0–20 to 20–40, so saved IDs 20
                // through 39 are looked up; if only 25 are saved, the task stops at index 24.
                startPoint += 20;
                finishPoint += 20;
                pbLinearNonfollower.setMax(20);
                new FillLastNonFollowersData().execute(startPoint, finishPoint);
            }
        });
        btnEarnCoin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle params = new Bundle();
                FirebaseAnalytics.getInstance(NonFollowersActivity.this).logEvent("btnEarnCoin", params);

                // The review offer is shown only when no review is recorded locally or on the
                // database user, and even then only if remote config allows it.
                if (!checkIfReviewed()) {
                    setReviewingVisibility();
                } else {
                    rlReviewing.setVisibility(View.GONE);
                }
                // The promote offer appears unless the local flag or the database user marks the
                // account as promoted.
                if (!checkIfPromoted()) {
                    rlPromoting.setVisibility(View.VISIBLE);
                } else {
                    rlPromoting.setVisibility(View.GONE);
                }
                rlWhole.setVisibility(View.GONE);
                rlEarnCoins.setVisibility(View.VISIBLE);
                isEarnCoinOpen = true;
            }
        });
        btnBuyCoin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle params = new Bundle();
                FirebaseAnalytics.getInstance(NonFollowersActivity.this).logEvent("btnBuyCoin", params);

                rlBuyCoins.setVisibility(View.VISIBLE);
                rlWhole.setVisibility(View.GONE);
                isBuyCoinOpen = true;
            }
        });
        btnDoReview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle params = new Bundle();
                FirebaseAnalytics.getInstance(NonFollowersActivity.this).logEvent("btnDoReview", params);

                // The reward needs both a signed-in Firebase user and a loaded database user;
                // without them the click only logs the analytics event.
                if (FirebaseUserOperator.getInstance().getFirebaseUser() != null && FirebaseUserOperator.getInstance().getDatabaseUser() != null) {
                    // The local flag is written with commit, which saves synchronously, before the
                    // store opens, so checkIfReviewed hides the offer on the next visit even if
                    // the database user still says otherwise.
                    sharedPrefsEditor = sharedPreferences.edit();
                    sharedPrefsEditor.putBoolean("reviewed:" + MyApp.myInstagram.sessionUsername, true);
                    sharedPrefsEditor.commit();
                    final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
                    // The store app link is tried first; when no activity can handle it, the web
                    // page for the same package is opened instead.
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                    } catch (android.content.ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                    } finally {
                        rlEarnCoins.setVisibility(View.GONE);
                        rlWhole.setVisibility(View.VISIBLE);
                        FirebaseUserOperator.getInstance().earnCoin(3);
                    }
                }


            }
        });
        btnPromote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle params = new Bundle();
                FirebaseAnalytics.getInstance(NonFollowersActivity.this).logEvent("btnPromote", params);

                if (FirebaseUserOperator.getInstance().getFirebaseUser() != null && FirebaseUserOperator.getInstance().getDatabaseUser() != null) {
                    // Same flow as the review button: the flag is saved locally, another app's
                    // store page opens, and then two coins are granted and the promoted state is
                    // sent to the database user.
                    sharedPrefsEditor = sharedPrefs.edit();
                    sharedPrefsEditor.putBoolean("promoted:" + MyApp.myInstagram.sessionUsername, true);
                    sharedPrefsEditor.commit();
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.globalboosting.socialmanagement")));
                    } catch (
                            android.content.ActivityNotFoundException anfe) {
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
            public void onClick(View v) {
                onInviteClicked();
            }
        });
        // The database user may not be loaded yet; the resulting exception is caught and reported
        // as a slow connection, and the coin amount is not filled in.
        try {
            updateCoinUI(String.valueOf(FirebaseUserOperator.getInstance().getDatabaseUser().getCoins()));
        } catch (Exception e) {
            Toast.makeText(mInstance, R.string.error_connection_slow, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sets the shown balance and swaps the coin spinner for the amount text.
     */
    public void updateCoinUI(String amount) {
        tvCoinAmount.setText(amount);
        hideCoinProgressBar();
    }

    /**
     * Returns true when a review is recorded locally, otherwise the database user's flag; when no
     * database user is loaded it also returns true, which keeps the review offer hidden.
     */
    public Boolean checkIfReviewed() {
        if (sharedPreferences.getBoolean("reviewed:" + MyApp.myInstagram.sessionUsername, false)) {
            return true;
        }
        if (FirebaseUserOperator.getInstance().getDatabaseUser() != null) {
            return FirebaseUserOperator.getInstance().getDatabaseUser().isReviewed();
        } else {
            return true;
        }
    }

    /**
     * Checks the local flag first and then the database user's flag; unlike checkIfReviewed, a
     * missing database user gives false, so the promote offer is still shown.
     */
    public Boolean checkIfPromoted() {
        if (sharedPreferences.getBoolean("promoted:" + MyApp.myInstagram.sessionUsername, false)) {
            return true;
        }
        if (FirebaseUserOperator.getInstance().getDatabaseUser() != null) {
            return FirebaseUserOperator.getInstance().getDatabaseUser().isPromoted();
        } else {
            return false;
        }
    }

    /**
     * Every field lookup happens here before onCreate uses the views; the purchase listeners and
     * price texts are set last, once all of their buttons and labels are bound.
     */
    private void initViews() {
        btnPromote = findViewById(R.id.btn_nonfollowers_earn_coin_promote);

        rlWhole = findViewById(R.id.rl_nonfollowers_whole);
        rlEarnCoins = findViewById(R.id.rl_nonfollowers_earn_coins);
        btnUpdate = findViewById(R.id.btn_nonfollowers_update);
        rlBuyCoins = findViewById(R.id.rl_nonfollowers_buy_coins);
        rvNonfollowers = findViewById(R.id.rv_nonfollowers);
        tvLastUpdateTime = findViewById(R.id.tv_nonfollowers_lastupdatetime);
        tvLastUpdateValue = findViewById(R.id.tv_last_update_value_nonfollowers);
        pbLinearNonfollower = findViewById(R.id.pb_linear_nonfollowers);
        pbLinearNonfollower.getProgressDrawable().setColorFilter(
                Color.parseColor("#ec5b8a"), android.graphics.PorterDuff.Mode.OVERLAY);
        btnEarnCoin = findViewById(R.id.btn_nonfollowers_earn_coin);
        btnBuyCoin = findViewById(R.id.btn_nonfollowers_buy_coin);
        tvCoinAmount = findViewById(R.id.tv_nonfollowers_coin_amount);
        pbCoins = findViewById(R.id.pb_nonfollowers_coins);
        btnDoReview = findViewById(R.id.btn_nonfollowers_earn_coins_review);
        btnInvite = findViewById(R.id.btn_nonfollowers_earn_coin_invite);
        btnNext20 = findViewById(R.id.btn_nonfollowers_next20);
        pbCoins.getIndeterminateDrawable().setColorFilter(
                Color.parseColor("#f96695"), android.graphics.PorterDuff.Mode.SRC_IN);

        tvFirstOptionPrice = findViewById(R.id.tv_nonfollowers_buy_coin_first_option_price);
        tvSecondOptionPrice = findViewById(R.id.tv_nonfollowers_buy_coin_second_option_price);
        tvThirdOptionPrice = findViewById(R.id.tv_nonfollowers_buy_coin_third_option_price);
        tvForthOptionPrice = findViewById(R.id.tv_nonfollowers_buy_coin_forth_option_price);
        tvFifthOptionPrice = findViewById(R.id.tv_nonfollowers_buy_coin_fifth_option_price);
        tvSixthOptionPrice = findViewById(R.id.tv_nonfollowers_buy_coin_sixth_option_price);
        tvSeventhOptionPrice = findViewById(R.id.tv_nonfollowers_buy_coin_seventh_option_price);

        btnFirstOption = findViewById(R.id.btn_nonfollowers_buy_coin_first_option);
        btnSecondOption = findViewById(R.id.btn_nonfollowers_buy_coin_second_option);
        btnThirdOption = findViewById(R.id.btn_nonfollowers_buy_coin_third_option);
        btnForthOption = findViewById(R.id.btn_nonfollowers_buy_coin_forth_option);
        btnFifthOption = findViewById(R.id.btn_nonfollowers_buy_coin_fifth_option);
        btnSixthOption = findViewById(R.id.btn_nonfollowers_buy_coin_sixth_option);
        btnSeventhOption = findViewById(R.id.btn_nonfollowers_buy_coin_seventh_option);

        rlReviewing = findViewById(R.id.rl_nonfollowers_earn_coins_review);
        rlInviting = findViewById(R.id.rl_nonfollowers_earn_coins_invite);
        rlPromoting = findViewById(R.id.rl_nonfollowers_earn_coins_promote);

        buyingButtonsOnClicks();
        fillBuyingScreenPrices();

    }

    /**
     * The review panel's visibility follows the remote config boolean "reviewing"; any exception
     * is only logged and leaves the visibility unchanged.
     */
    public void setReviewingVisibility() {
        Log.d(MyApp.TAG, "setReviewingVisibility: ");

        try {
            FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

            if (mFirebaseRemoteConfig.getBoolean("reviewing")) {
                rlReviewing.setVisibility(View.VISIBLE);
            } else {
                rlReviewing.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Log.d(MyApp.TAG, "setReviewingVisibility: " + e);
        }

    }

    /**
     * Fills the seven price labels from the billing manager, from the smallest coin pack to the
     * largest; an exception stops at the label that failed and is ignored, so the remaining labels
     * keep their layout text.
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
     * Each of the seven buttons logs its own analytics event and starts a purchase of one product
     * ID with an empty payload, passing the static instance as the activity whose onActivityResult
     * gets the billing result. If another billing operation is still running, the in-progress
     * exception is only logged and no purchase starts.
     */
    private void buyingButtonsOnClicks() {
        btnFirstOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle params = new Bundle();
                FirebaseAnalytics.getInstance(NonFollowersActivity.this).logEvent("btnFirstOption", params);

                String payload = "";
                try {
                    IABItemsManager.getInstance().purchaseFlow(NonFollowersActivity.mInstance, "2_coins", payload);

                } catch (IabHelper.IabAsyncInProgressException e) {
                    Log.d(MyApp.TAG, "onClick: " + e);
                }


            }
        });
        btnSecondOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle params = new Bundle();
                FirebaseAnalytics.getInstance(NonFollowersActivity.this).logEvent("btnSecondOption", params);

                String payload = "";
                try {
                    IABItemsManager.getInstance().purchaseFlow(NonFollowersActivity.mInstance, "6_coins", payload);

                } catch (IabHelper.IabAsyncInProgressException e) {
                    Log.d(MyApp.TAG, "onClick: " + e);
                }

            }
        });
        btnThirdOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle params = new Bundle();
                FirebaseAnalytics.getInstance(NonFollowersActivity.this).logEvent("btnThirdOption", params);

                String payload = "";
                try {
                    IABItemsManager.getInstance().purchaseFlow(NonFollowersActivity.mInstance, "13_coin", payload);

                } catch (IabHelper.IabAsyncInProgressException e) {
                    Log.d(MyApp.TAG, "onClick: " + e);
                }
            }
        });
        btnForthOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle params = new Bundle();
                FirebaseAnalytics.getInstance(NonFollowersActivity.this).logEvent("btnForthOption", params);

                String payload = "";
                try {
                    IABItemsManager.getInstance().purchaseFlow(NonFollowersActivity.mInstance, "25_coins", payload);

                } catch (IabHelper.IabAsyncInProgressException e) {
                    Log.d(MyApp.TAG, "onClick: " + e);
                }

            }
        });
        btnFifthOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle params = new Bundle();
                FirebaseAnalytics.getInstance(NonFollowersActivity.this).logEvent("btnFifthOption", params);

                String payload = "";
                try {
                    IABItemsManager.getInstance().purchaseFlow(NonFollowersActivity.mInstance, "40_coins", payload);

                } catch (IabHelper.IabAsyncInProgressException e) {
                    Log.d(MyApp.TAG, "onClick: " + e);
                }
            }
        });
        btnSixthOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle params = new Bundle();
                FirebaseAnalytics.getInstance(NonFollowersActivity.this).logEvent("btnSixthOption", params);

                String payload = "";
                try {
                    IABItemsManager.getInstance().purchaseFlow(NonFollowersActivity.mInstance, "70_coins", payload);

                } catch (IabHelper.IabAsyncInProgressException e) {
                    Log.d(MyApp.TAG, "onClick: " + e);
                }

            }
        });
        btnSeventhOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle params = new Bundle();
                FirebaseAnalytics.getInstance(NonFollowersActivity.this).logEvent("btnSeventhOption", params);

                String payload = "";
                try {
                    IABItemsManager.getInstance().purchaseFlow(NonFollowersActivity.mInstance, "120_coins", payload);

                } catch (IabHelper.IabAsyncInProgressException e) {
                    Log.d(MyApp.TAG, "onClick: " + e);
                }

            }
        });
    }

    /**
     * Returns the most recently created instance, or null before any onCreate has run.
     */
    public static NonFollowersActivity getInstance() {
        return mInstance;
    }

    /**
     * Adds to the bar's current value instead of setting it; the profile tasks call it once per
     * row, and hideProgressBar resets it to zero.
     */
    public void addProgressBar(int progress) {
        pbLinearNonfollower.setProgress(pbLinearNonfollower.getProgress() + progress);
    }

    /**
     * Replaces the field with the stored set for the current user, or null if none has been saved,
     * then hides the refresh buttons while loading.
     */
    private void retrieveLastUpdatedNonFollowers() {
        Log.d(MyApp.TAG, "retrieveLastUpdatedNonFollowers: ");
        lastUpdatedNonfollowers = sharedPreferences.getStringSet("lastUpdatedNonFollowers:" + MyApp.myInstagram.sessionUsername, null);
        showProgressBar();
    }

    /**
     * Stored under the per-user key that retrieveLastUpdatedNonFollowers reads; apply writes the
     * change asynchronously.
     */
    private void saveNonFollowers(Set<String> nonfollowers) {
        sharedPreferences
                .edit()
                .putStringSet("lastUpdatedNonFollowers:" + MyApp.myInstagram.sessionUsername, nonfollowers)
                .apply();

    }

    /**
     * Copies minuend and removes every element of subtrahend, so neither argument changes; e.g.
     * follows {1,2,3} minus followers {2,4} gives {1,3}, the accounts followed that do not follow
     * back.
     */
    public static Set<String> missingNames(Set<String> minuend, Set<String> subtrahend) {
        Set<String> result = new HashSet<>(minuend);
        result.removeAll(subtrahend); // Set operation that computes the relative complement
        return result;
    }

    /**
     * Both buttons stay hidden while a task runs, so no new refresh or page request can start on
     * the shared lists until hideProgressBar shows them again.
     */
    public void showProgressBar() {
        pbLinearNonfollower.setVisibility(View.VISIBLE);
        btnUpdate.setVisibility(View.INVISIBLE);
        btnNext20.setVisibility(View.INVISIBLE);
    }

    /**
     * Resetting progress to zero lets the next task's increments start from an empty bar.
     */
    public void hideProgressBar() {
        pbLinearNonfollower.setVisibility(View.INVISIBLE);
        pbLinearNonfollower.setProgress(0);
        btnUpdate.setVisibility(View.VISIBLE);
        btnNext20.setVisibility(View.VISIBLE);
    }


    /**
     * Formats in the device's default time zone and locale; with "dd/MM/yyyy  HH:mm:ss", the
     * output is day, month and year, two spaces, then the 24-hour time.
     */
    public static String getDate(long milliSeconds, String dateFormat) {
        // Create a DateFormatter object for displaying date in specified format.
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);

        // Create a calendar object that will convert the date and time value in milliseconds to date.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);
        return formatter.format(calendar.getTime());
    }

    /**
     * The toolbar's home arrow goes through onBackPressed, so an open coin panel is closed first.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Re-attaching the current adapter makes the list bind its rows again; nothing happens until
     * both the view and the adapter exist.
     */
    public void updateList() {
        if (rvNonfollowers != null && adapter != null) {
            rvNonfollowers.setAdapter(adapter);
        }
    }

    /**
     * Back first closes the earn-coins panel, then the buy-coins panel, and leaves the activity
     * with a slide animation only when neither panel is open.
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

    public void hideCoinProgressBar() {
        tvCoinAmount.setVisibility(View.VISIBLE);
        pbCoins.setVisibility(View.INVISIBLE);
    }

    /**
     * Opposite of hideCoinProgressBar; updateCoinUI switches back once a balance is shown.
     */
    public void showCoinProgressBar() {
        tvCoinAmount.setVisibility(View.INVISIBLE);
        pbCoins.setVisibility(View.VISIBLE);
    }

    /**
     * Builds an app invitation with title, message, deep link, image and call-to-action text taken
     * from string resources, and starts it for a result under REQUEST_INVITE.
     */
    private void onInviteClicked() {
        Bundle params = new Bundle();
        FirebaseAnalytics.getInstance(NonFollowersActivity.getInstance()).logEvent("onInviteClicked", params);

        Intent intent = new AppInviteInvitation.IntentBuilder(getString(R.string.invitation_title))
                .setMessage(getString(R.string.invitation_message))
                .setDeepLink(Uri.parse(getString(R.string.invitation_deep_link)))
                .setCustomImage(Uri.parse(getString(R.string.invitation_custom_image)))
                .setCallToActionText(getString(R.string.invitation_cta))
                .build();
        startActivityForResult(intent, REQUEST_INVITE);
    }

    /**
     * Handles two kinds of result: invitation results matched by REQUEST_INVITE, and billing
     * results, since any result is also offered to the billing helper when one exists.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(MyApp.TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        if (requestCode == REQUEST_INVITE) {
            if (resultCode == RESULT_OK) {

                // Each sent invitation ID is mapped to the current username, and the whole map is
                // written in one call under "/invites/"; with no IDs, the map stays empty and the
                // "inviteSent" event is not logged.
                String[] ids = AppInviteInvitation.getInvitationIds(resultCode, data);
                if (ids.length > 0) {
                    Bundle params = new Bundle();
                    FirebaseAnalytics.getInstance(NonFollowersActivity.getInstance()).logEvent("inviteSent", params);

                }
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
                    public void onFailed(String errorMessage) {
                        Log.d(MyApp.TAG, "onFailed:invitation:writeMapToDatabase: " + errorMessage);
                    }
                });


                // The confirmation toast appears for every OK result, whatever the number of IDs.
                Toast.makeText(mInstance, R.string.invitation_sent_toast, Toast.LENGTH_SHORT).show();
            }
        }
        // The superclass handler runs only when a billing helper exists and that helper declines
        // the result.
        if (IABItemsManager.getInstance().getmHelper() != null) {
            // Pass on the activity result to the helper for handling
            if (!IABItemsManager.getInstance().getmHelper().handleActivityResult(requestCode, resultCode, data)) {
                // not handled by the billing helper, so pass it on
                super.onActivityResult(requestCode, resultCode, data);
            } else {
                Log.d(MyApp.TAG, "onActivityResult handled by IABUtil.");
            }
        }
    }


    /**
     * Loads one page of profiles for the saved non-follower IDs; bounds[0] and bounds[1] form a
     * half-open index range, and the upper bound is capped at the set's size.
     */
    private class FillLastNonFollowersData extends AsyncTask<Integer, Void, String> {

        private Exception exception;
        private String resultText;
        private List<String> nonfollowersIdList = new ArrayList<>();
        private List<MyInstagramUser> users = new ArrayList<>();
        private Integer start = 0, finish = 20;
        private Account user = new Account();

        @Override
        protected String doInBackground(Integer... bounds) {

            // With no saved set the loop is skipped, and onPostExecute adds no rows.
            if (lastUpdatedNonfollowers != null) {
                start = bounds[0];
                finish = bounds[1];
                // Example: bounds 20 and 40 with 25 saved IDs give indexes 20 to 24; a start at or
                // past the size adds no rows.
                if (finish > lastUpdatedNonfollowers.size()) {
                    finish = lastUpdatedNonfollowers.size();
                }
                // The set is copied into a list so it can be read by index; the page order follows
                // the set's iteration order.
                nonfollowersIdList = new ArrayList<>(lastUpdatedNonfollowers);
                for (int i = start; i < finish; i++) {
                    try {
                        // The bar advances before the lookup, so failed lookups still count toward
                        // progress.
                        addProgressBar(1);
                        user = MyApp.myInstagram.getAccountLittleById(Long.parseLong(nonfollowersIdList.get(i)));
                        // The last constructor argument is true only when the viewer neither
                        // follows nor has requested to follow the account.
                        if (!user.requested_by_viewer && !user.followed_by_viewer) {
                            //User isn't followed & not requested
                            users.add(new MyInstagramUser(String.valueOf(user.id), user.profilePicUrl, user.username, false, true));
                        } else {
                            users.add(new MyInstagramUser(String.valueOf(user.id), user.profilePicUrl, user.username, false, false));
                        }
                    } catch (Exception e) {
                        exception = e;
                        Log.d(MyApp.TAG, "doInBackground:error2: " + e);
                    }
                }
            }
            resultText = "";


            return resultText;
        }

        /**
         * Runs on the main thread: appends the page to the shared list, restores the buttons and
         * rebuilds the adapter over the whole list, so earlier pages stay above the new one.
         */
        protected void onPostExecute(String response) {
            nonfollowers.addAll(users);
            try {
                hideProgressBar();
                adapter = new MyUnfollowerListAdapter(NonFollowersActivity.this, nonfollowers.subList(0, nonfollowers.size()));
                adapter.updateList(nonfollowers.subList(0, nonfollowers.size()));
                rvNonfollowers.setAdapter(adapter);
            } catch (Exception e) {
                Log.d(MyApp.TAG, "onPostExecute: " + e);
            }

        }


    }

    /**
     * Completes, in place, the placeholder rows made by FetchFollowers: for each index in the
     * capped range, it fetches the profile and sets the username, the picture and whether the
     * account can be followed.
     */
    private class FillUsersProfileData extends AsyncTask<Integer, Void, String> {

        private Exception exception;
        private String resultText;
        private Integer start = 0, finish = 20;
        private Account user = new Account();

        @Override
        protected String doInBackground(Integer... bounds) {
            Log.d(MyApp.TAG, "doInBackground: FillUsersProfileData:size:" + nonfollowers.size());


            start = bounds[0];
            finish = bounds[1];
            // Example: with 12 rows, the range 0–20 shrinks to 0–12.
            if (finish > nonfollowers.size()) {
                finish = nonfollowers.size();
            }
            for (int i = start; i < finish; i++) {
                try {
                    addProgressBar(1);
                    user = MyApp.myInstagram.getAccountLittleById(Long.parseLong(nonfollowers.get(i).getId()));
                    nonfollowers.get(i).setUsername(user.username);
                    nonfollowers.get(i).setProfilePictureURL(user.profilePicUrl);
                    if (!user.requested_by_viewer && !user.followed_by_viewer) {
                        //User isn't followed & not requested
                        nonfollowers.get(i).setCanBeFollowed(true);
                    } else {
                        nonfollowers.get(i).setCanBeFollowed(false);
                    }
                } catch (Exception e) {
                    exception = e;
                    Log.d(MyApp.TAG, "doInBackground:error1: " + e);
                }
            }
            resultText = "";


            return resultText;
        }

        /**
         * Records the current time as the last update, both on screen and under the per-user key
         * that onCreate reads back.
         */
        protected void onPostExecute(String response) {
            Log.d(MyApp.TAG, "onPostExecute:FillUsersProfileData: ");
            Long date = System.currentTimeMillis();
            tvLastUpdateValue.setText(getDate(date, "dd/MM/yyyy  HH:mm:ss"));
            sharedPreferences
                    .edit()
                    .putLong("lastNonFollowersUpdateDate:" + MyApp.myInstagram.sessionUsername, date)
                    .apply();
            try {
                hideProgressBar();
                adapter = new MyUnfollowerListAdapter(NonFollowersActivity.this, nonfollowers.subList(0, nonfollowers.size()));
                adapter.updateList(nonfollowers.subList(0, nonfollowers.size()));
                rvNonfollowers.setAdapter(adapter);
                // An empty result shows an explanatory dialog and logs an analytics event.
                if (nonfollowers.size() == 0) {
                    new MaterialDialog.Builder(NonFollowersActivity.this)
                            .content(R.string.error_nonfollowers_count_zero)
                            .positiveText(R.string.okay).positiveColorRes(R.color.colorPinkMain)
                            .title(R.string.error_nonfollowers_count_zero_title).build().show();
                    Bundle params = new Bundle();
                    FirebaseAnalytics.getInstance(NonFollowersActivity.this).logEvent("getNoNonFollowersAlert", params);
                }
            } catch (Exception e) {
                Log.d(MyApp.TAG, "onPostExecute: " + e);
            }
            // Saves every ID found, not only the twenty shown, so the next-20 button can later
            // page through them from preferences.
            saveNonFollowers(new HashSet<>(nonfollowersIDs));
        }


    }

    /**
     * Looks up the session user's account, then fetches the full lists of accounts it follows and
     * that follow it, using the counts on that account as the number to fetch.
     */
    private class FetchFollowers extends AsyncTask<String, Void, String> {

        private Exception exception;
        private String resultText;
        private List<Account> follows = new ArrayList<>();
        private List<Account> followers = new ArrayList<>();


        @Override
        protected String doInBackground(String... username_url) {
            try {
                Account me = MyApp.myInstagram.getAccountByUsername(MyApp.myInstagram.sessionUsername);
                follows = MyApp.myInstagram.getFollowsByUserId(me.id, me.followsCount);
                followers = MyApp.myInstagram.getFollowersByUserId(me.id, me.followedByCount);
                resultText = "";
            } catch (Exception e) {
                // Any failure leaves exception set, and onPostExecute stops after restoring the
                // buttons.
                exception = e;
            }
            return resultText;
        }

        protected void onPostExecute(String response) {
            if (exception != null) {
                hideProgressBar();
                Toast.makeText(NonFollowersActivity.this, R.string.error_connection_slow, Toast.LENGTH_SHORT).show();
                return;
            }
            // IDs are compared as strings, the same form used by the saved preference set and by
            // the row objects.
            for (Account curr : follows) {
                updatedFollows.add(String.valueOf(curr.id));
            }
            for (Account curr : followers) {
                updatedFollowers.add(String.valueOf(curr.id));
            }
            try {
                // Example: follows {1,2,3} and followers {2} add IDs 1 and 3.
                nonfollowersIDs.addAll(missingNames(updatedFollows, updatedFollowers));
                Log.d(MyApp.TAG, "onPostExecute:nonfollowers:size " + nonfollowersIDs.size());
                // The first twenty IDs become placeholder rows that use the ID as username; with
                // fewer IDs, get throws when the list runs out, the catch ends the loop, and the
                // rows made so far are kept.
                for (int i = 0; i < 20; i++) {
                    nonfollowers.add(new MyInstagramUser(nonfollowersIDs.get(i), "", nonfollowersIDs.get(i), false));
                }
                Log.d(MyApp.TAG, "onPostExecute: ");
            } catch (Exception e) {
                Log.d(MyApp.TAG, "onPostExecute: " + e);
            }
            // Chained here so profile lookups start only after the placeholder rows exist; it runs
            // even when the difference step threw, and then finds only the rows that were made.
            new FillUsersProfileData().execute(0, 20);
        }
    }

    /**
     * Fetches only the list of accounts the session user follows; onPostExecute does nothing with
     * the result.
     */
    private class FetchFollows extends AsyncTask<String, Void, String> {

        private Exception exception;
        private String resultText;
        private List<Account> follows = new ArrayList<>();
        private List<Account> followers = new ArrayList<>();


        @Override
        protected String doInBackground(String... username_url) {
            try {
                Account me = MyApp.myInstagram.getAccountByUsername(MyApp.myInstagram.sessionUsername);
                follows = MyApp.myInstagram.getFollowsByUserId(me.id, me.followsCount);
                resultText = "";
            } catch (Exception e) {
                exception = e;
            }
            return resultText;
        }

        @Override
        protected void onPostExecute(String s) {
        }
    }

}
