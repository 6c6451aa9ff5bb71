/*
 * Shows three tabs (day, month, year), each listing up to eight accounts picked from the people
 * who liked the session user's posts, plus panels for earning and buying the coins that pay for
 * refreshing a list or revealing its hidden entries. onCreate reads per-user flags from shared
 * preferences, and loadViewersFromPrefs hands the stored usernames to FillLastViewers, which
 * resolves them off the main thread into the tab lists. An update button spends coins and starts
 * FetchMediaLikers, which gathers unique likers, picks eight with get8LikersFromWholeLikersList,
 * stores their usernames and resets that tab's hidden flag. The three lists, adapters and hidden
 * flags are activity fields shared by the pager adapter, both tasks and the click handlers. The
 * tab views exist only after the pager creates its pages, so
 * DemoCollectionPagerAdapter.finishUpdate looks them up again each time and most view calls sit
 * inside try blocks.
 */
package com.selmefen.whoviewedmyprofile;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.util.ArraySet;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.selmefen.whoviewedmyprofile.adapters.MyCustomListAdapter;
import com.selmefen.whoviewedmyprofile.beans.MyInstagramUser;
import com.selmefen.whoviewedmyprofile.managers.FirebaseManager;
import com.selmefen.whoviewedmyprofile.managers.FirebaseUserOperator;
import com.selmefen.whoviewedmyprofile.managers.IABItemsManager;
import com.selmefen.whoviewedmyprofile.util.IabHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import me.postaddict.instagramscraper.model.Account;
import me.postaddict.instagramscraper.model.Media;

public class WhoViewedActivity extends AppCompatActivity {

    /**
     * Request code passed to startActivityForResult by onInviteClicked; onActivityResult compares
     * against it to tell invite results apart from in-app purchase results.
     */
    private static final int REQUEST_INVITE = 2121;
    /**
     * The tab buttons (update and open-hiddens for each period) are null until finishUpdate finds
     * them inside the pager pages; the coin-panel buttons are found in onCreate.
     */
    Button btnEarnCoin, btnBuyCoin, btnPromote, btnDoReview, btnInvite, btnUpdateDaily, btnUpdateMonthly, btnUpdateYearly, btnDailyOpenHiddens, btnMonthlyOpenHiddens, btnYearlyOpenHiddens;
    ProgressBar pbWhoViewed, pbCoins;
    /**
     * rlWhole is the main content; rlEarnCoins and rlBuyCoins replace it while open, and the three
     * rl*ing rows are options inside the earn panel.
     */
    RelativeLayout rlWhole, rlEarnCoins, rlBuyCoins, rlReviewing, rlPromoting, rlInviting;
    TextView tvCoinAmount;
    /**
     * These two flags record which overlay currently replaces rlWhole, so onBackPressed can close
     * the overlay instead of leaving the screen.
     */
    private boolean isEarnCoinOpen = false;
    private boolean isBuyCoinOpen = false;
    /**
     * Set in onCreate to the newest instance; getInstance returns it and the purchase and
     * analytics calls use it as their Activity or Context.
     */
    private static WhoViewedActivity mInstance;
    /**
     * Loaded from keys of the form "viewer<Tab>HiddensOpened:<session username>"; when a tab's
     * value is 0 its entries from index 3 onward are hidden and the reveal button is shown, and
     * any other value hides that button.
     */
    int dailyHiddensOpen, monthlyHiddensOpen, yearlyHiddensOpen;//1 opened, 0 closed, -1 nothing stored
    TabLayout tabLayout;

    /**
     * Seven purchase buttons, each bound in buyingButtonsOnClicks to one product id, with a
     * matching price label below.
     */
    Button btnFirstOption, btnSecondOption, btnThirdOption, btnForthOption, btnFifthOption, btnSixthOption, btnSeventhOption;
    TextView tvFirstOptionPrice, tvSecondOptionPrice, tvThirdOptionPrice, tvForthOptionPrice, tvFifthOptionPrice, tvSixthOptionPrice, tvSeventhOptionPrice;

    /**
     * Pager adapter for the three tabs; its finishUpdate also binds the per-tab views each time
     * the pager settles.
     */
    DemoCollectionPagerAdapter mDemoCollectionPagerAdapter;
    ViewPager mViewPager;

    /**
     * Per-tab spinners that showProgressBar(String) swaps with the tab's update button while a
     * fetch runs.
     */
    ProgressBar pbDaily, pbMonthly, pbYearly;
    /**
     * The "aa" preference file holds every per-user value; each key ends with ":" plus the session
     * username, so several signed-in accounts keep separate data.
     */
    SharedPreferences sharedPrefs;
    /**
     * Shared editor field; every writer calls edit() again before putting values, so no handler
     * depends on an earlier handler's editor.
     */
    SharedPreferences.Editor sharedPrefsEditor;

    /**
     * New adapters are built over the same list objects on every finishUpdate, so the lists must
     * be changed in place (clear, addAll, setHidden) and never replaced.
     */
    MyCustomListAdapter adapterDaily, adapterMonthly, adapterYearly;
    List<MyInstagramUser> listDaily, listMonthly, listYearly;
    /**
     * Usernames read from preferences, eight slots per tab with "" for a missing slot; only
     * FillLastViewers reads them.
     */
    List<String> listDailyUsernames, listMonthlyUsernames, listYearlyUsernames;
    RecyclerView lvDaily, lvMonthly, lvYearly;

    List<String> mediaIDsDaily, mediaIDsMonthly, mediaIDsYearly;
    /**
     * Per-tab sets of liker ids used by FetchMediaLikers to drop duplicates; each fetch clears its
     * set first.
     */
    Set<String> likersIDsDaily, likersIDsMonthly, likersIDsYearly;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_who_viewed);
        mInstance = this;
        // Private preference file shared by every per-user key in this class.
        sharedPrefs = getSharedPreferences("aa", MODE_PRIVATE);
        // Uses the support Toolbar first; if that throws, the framework Toolbar is set, which only
        // works on Lollipop and newer, so older devices then have no action bar.
        try {
            Toolbar toolbar = findViewById(R.id.toolbar_who_viewed);
            setSupportActionBar(toolbar);
        } catch (Exception e) {
            // We need to use a different API for compatibility
            android.widget.Toolbar toolbar = findViewById(R.id.toolbar_who_viewed);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                setActionBar(toolbar);
        }
        // A default of -1 means no list has ever been fetched for that tab; loadViewersFromPrefs
        // skips such tabs and the reveal buttons stay hidden.
        dailyHiddensOpen = sharedPrefs.getInt("viewerDailyHiddensOpened:" + MyApp.myInstagram.sessionUsername, -1);
        monthlyHiddensOpen = sharedPrefs.getInt("viewerMonthlyHiddensOpened:" + MyApp.myInstagram.sessionUsername, -1);
        yearlyHiddensOpen = sharedPrefs.getInt("viewerYearlyHiddensOpened:" + MyApp.myInstagram.sessionUsername, -1);
        // The lists must exist before the pager adapter builds list adapters over them and before
        // loadViewersFromPrefs or the tasks fill them.
        listDaily = new ArrayList<>();
        listMonthly = new ArrayList<>();
        listYearly = new ArrayList<>();
        listDailyUsernames = new ArrayList<>();
        listMonthlyUsernames = new ArrayList<>();
        listYearlyUsernames = new ArrayList<>();
        mediaIDsDaily = new ArrayList<>();
        mediaIDsMonthly = new ArrayList<>();
        mediaIDsYearly = new ArrayList<>();
        likersIDsDaily = new ArraySet<>();
        likersIDsMonthly = new ArraySet<>();
        likersIDsYearly = new ArraySet<>();
        tabLayout = findViewById(R.id.sliding_tabs);
        // The adapter is attached to the pager further down, after the buttons and prices are
        // wired.
        mDemoCollectionPagerAdapter = new DemoCollectionPagerAdapter(
                getSupportFragmentManager());
        mViewPager = findViewById(R.id.viewpager);
        pbWhoViewed = findViewById(R.id.pb_who_viewed);
        pbWhoViewed.getIndeterminateDrawable().setColorFilter(Color.parseColor("#ec5b8a"), PorterDuff.Mode.SRC_IN);
        btnPromote = findViewById(R.id.btn_who_viewed_earn_coin_promote);
        btnEarnCoin = findViewById(R.id.btn_who_viewed_earn_coin);
        btnBuyCoin = findViewById(R.id.btn_who_viewed_buy_coin);
        rlBuyCoins = findViewById(R.id.rl_who_viewed_buy_coins);
        tvCoinAmount = findViewById(R.id.tv_who_viewed_coin_amount);
        pbCoins = findViewById(R.id.pb_who_viewed_coins);
        rlWhole = findViewById(R.id.rl_who_viewed_whole);
        rlEarnCoins = findViewById(R.id.rl_who_viewed_earn_coins);
        btnDoReview = findViewById(R.id.btn_who_viewed_earn_coins_review);
        btnInvite = findViewById(R.id.btn_who_viewed_earn_coin_invite);
        pbCoins.getIndeterminateDrawable().setColorFilter(Color.parseColor("#f96695"), PorterDuff.Mode.SRC_IN);

        tvFirstOptionPrice = findViewById(R.id.tv_who_viewed_buy_coin_first_option_price);
        tvSecondOptionPrice = findViewById(R.id.tv_who_viewed_buy_coin_second_option_price);
        tvThirdOptionPrice = findViewById(R.id.tv_who_viewed_buy_coin_third_option_price);
        tvForthOptionPrice = findViewById(R.id.tv_who_viewed_buy_coin_forth_option_price);
        tvFifthOptionPrice = findViewById(R.id.tv_who_viewed_buy_coin_fifth_option_price);
        tvSixthOptionPrice = findViewById(R.id.tv_who_viewed_buy_coin_sixth_option_price);
        tvSeventhOptionPrice = findViewById(R.id.tv_who_viewed_buy_coin_seventh_option_price);

        btnFirstOption = findViewById(R.id.btn_who_viewed_buy_coin_first_option);
        btnSecondOption = findViewById(R.id.btn_who_viewed_buy_coin_second_option);
        btnThirdOption = findViewById(R.id.btn_who_viewed_buy_coin_third_option);
        btnForthOption = findViewById(R.id.btn_who_viewed_buy_coin_forth_option);
        btnFifthOption = findViewById(R.id.btn_who_viewed_buy_coin_fifth_option);
        btnSixthOption = findViewById(R.id.btn_who_viewed_buy_coin_sixth_option);
        btnSeventhOption = findViewById(R.id.btn_who_viewed_buy_coin_seventh_option);

        rlReviewing = findViewById(R.id.rl_who_viewed_earn_coins_review);
        rlInviting = findViewById(R.id.rl_who_viewed_earn_coins_invite);
        rlPromoting = findViewById(R.id.rl_who_viewed_earn_coins_promote);
        // Both run after every purchase button and price label has been found, because they use
        // those fields directly.
        buyingButtonsOnClicks();
        fillBuyingScreenPrices();
        mViewPager.setAdapter(mDemoCollectionPagerAdapter);
        tabLayout.setupWithViewPager(mViewPager);
        // Runs before the pager has created its pages, so its reveal-button updates usually throw
        // and are swallowed; finishUpdate later sets the same visibility from the same flags.
        loadViewersFromPrefs();
        // The review row is left to remote config only when the user has not reviewed; the promote
        // row shows only when not promoted. The earn panel then replaces rlWhole until back is
        // pressed.
        btnEarnCoin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(WhoViewedActivity.this);
                mFirebaseAnalytics.logEvent("btnEarnCoin", new Bundle());
                if(!checkIfReviewed()){
                    setReviewingVisibility();
                }else{
                    rlReviewing.setVisibility(View.GONE);
                }
                if(!checkIfPromoted()){
                    rlPromoting.setVisibility(View.VISIBLE);
                }else{
                    rlPromoting.setVisibility(View.GONE);
                }
                rlWhole.setVisibility(View.GONE);
                rlEarnCoins.setVisibility(View.VISIBLE);
                isEarnCoinOpen = true;
            }
        });

        // Opens the purchase panel over the main content; onBackPressed closes it through
        // isBuyCoinOpen.
        btnBuyCoin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(WhoViewedActivity.this);
                mFirebaseAnalytics.logEvent("btnBuyCoin", new Bundle());
                rlBuyCoins.setVisibility(View.VISIBLE);
                rlWhole.setVisibility(View.GONE);
                isBuyCoinOpen = true;
            }
        });
        // Does nothing until both a signed-in user and its database record are loaded. The
        // reviewed flag is committed synchronously before leaving the app, so checkIfReviewed sees
        // it at once.
        btnDoReview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(WhoViewedActivity.this);
                mFirebaseAnalytics.logEvent("btnDoReview", new Bundle());
                if (FirebaseUserOperator.getInstance().getFirebaseUser() != null && FirebaseUserOperator.getInstance().getDatabaseUser() != null) {
                    sharedPrefsEditor = sharedPrefs.edit();
                    sharedPrefsEditor.putBoolean("reviewed:" + MyApp.myInstagram.sessionUsername, true);
                    sharedPrefsEditor.commit();
                    String appPackageName = getPackageName();
                    // Tries the store app through a market URI and falls back to the web listing
                    // when no activity handles it; the finally block closes the panel and grants 3
                    // coins whichever launch was used.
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

        // Same flow as the review button, but for another app's store listing by fixed package
        // name; it grants 2 coins and also records the promoted flag on the user record.
        btnPromote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(WhoViewedActivity.this);
                mFirebaseAnalytics.logEvent("btnPromote", new Bundle());
                if (FirebaseUserOperator.getInstance().getFirebaseUser() != null && FirebaseUserOperator.getInstance().getDatabaseUser() != null) {
                    sharedPrefsEditor = sharedPrefs.edit();
                    sharedPrefsEditor.putBoolean("promoted:" + MyApp.myInstagram.sessionUsername, true);
                    sharedPrefsEditor.commit();
                    String appPackageName = "com.globalboosting.socialmanagement";
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                    } catch (android.content.ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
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
        // getDatabaseUser may still be null while data loads, so the call can throw; the toast is
        // then shown, the coin spinner stays visible, and updateCoinUI can be called later from
        // outside.
        try {
            updateCoinUI(String.valueOf(FirebaseUserOperator.getInstance().getDatabaseUser().getCoins()));
        } catch (Exception e) {
            Toast.makeText(mInstance, R.string.error_connection_slow, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the review row only when the remote config boolean "reviewing" is true; any error from
     * the config is logged and the row keeps its current visibility.
     */
    public void setReviewingVisibility() {
        Log.d(MyApp.TAG, "setReviewingVisibility: ");
        try {
            //Visibility of the review option depends on the "reviewing" flag in Firebase Remote Config.
            FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
            boolean isReviewing = remoteConfig.getBoolean("reviewing");
            if (isReviewing) {
                rlReviewing.setVisibility(View.VISIBLE);
            } else {
                rlReviewing.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Log.d(MyApp.TAG, "setReviewingVisibility: " + e);
        }
    }

    /**
     * Copies the seven localized prices from IABItemsManager into the labels; if any lookup
     * throws, the rest keep their layout text. Public so it can be called again once prices are
     * loaded.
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
     * Each button logs an analytics event and starts a purchase for one product id with an empty
     * payload; if another purchase flow is running, IabAsyncInProgressException is only logged and
     * nothing is bought.
     */
    private void buyingButtonsOnClicks() {
        btnFirstOption.setOnClickListener(new View.OnClickListener() {
            @Override

            public void onClick(View view) {
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(WhoViewedActivity.this);
                mFirebaseAnalytics.logEvent("btnFirstOption", new Bundle());
                String payload = "";
                try {
                    // The product id string is passed as it stands; the purchase result comes back
                    // through onActivityResult to the helper.
                    IABItemsManager.getInstance().purchaseFlow(mInstance, "2_coins", payload);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    Log.d(MyApp.TAG, "onClick: " + e);
                }
            }
        });
        btnSecondOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(WhoViewedActivity.this);
                mFirebaseAnalytics.logEvent("btnSecondOption", new Bundle());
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
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(WhoViewedActivity.this);
                mFirebaseAnalytics.logEvent("btnThirdOption", new Bundle());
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
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(WhoViewedActivity.this);
                mFirebaseAnalytics.logEvent("btnForthOption", new Bundle());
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
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(WhoViewedActivity.this);
                mFirebaseAnalytics.logEvent("btnFifthOption", new Bundle());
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
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(WhoViewedActivity.this);
                mFirebaseAnalytics.logEvent("btnSixthOption", new Bundle());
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
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(WhoViewedActivity.this);
                mFirebaseAnalytics.logEvent("btnSeventhOption", new Bundle());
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
     * Shows the balance text and swaps the coin spinner for it.
     */
    public void updateCoinUI(String coinData) {
        tvCoinAmount.setText(coinData);
        hideCoinProgressBar();
    }

    /**
     * Three pages: index 0 today, 1 this month, 2 this year; the index order matches the tab names
     * used throughout.
     */
    public class DemoCollectionPagerAdapter extends FragmentStatePagerAdapter {
        public DemoCollectionPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            // Each page is a new fragment told its index through ARG_OBJECT, which picks its
            // layout.
            Fragment fragment = new DemoObjectFragment();
            Bundle args = new Bundle();
            args.putInt(DemoObjectFragment.ARG_OBJECT, i);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles follow the same index order as the fragment layouts.
            return (position == 0 ? getString(R.string.today) : (position == 1 ? getString(R.string.this_month) : getString(R.string.this_year)));
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            super.finishUpdate(container);
            try {
                pbDaily = findViewById(R.id.pb_who_viewed_update_button_daily);
                pbDaily.getIndeterminateDrawable().setColorFilter(Color.parseColor("#ec5b8a"), PorterDuff.Mode.SRC_IN);
                lvDaily = findViewById(R.id.lv_who_viewed_daily);
                adapterDaily = new MyCustomListAdapter(WhoViewedActivity.this, listDaily);
                lvDaily.setLayoutManager(new LinearLayoutManager(WhoViewedActivity.this));
                lvDaily.setHasFixedSize(true);
                lvDaily.setAdapter(adapterDaily);
                btnUpdateDaily = findViewById(R.id.btn_who_viewed_update_daily);
                btnDailyOpenHiddens = findViewById(R.id.btn_who_viewed_daily_hiddens_open);
                // Same rule as loadViewersFromPrefs: the reveal button shows only when the flag is
                // 0.
                if (dailyHiddensOpen == 0) {
                    btnDailyOpenHiddens.setVisibility(View.VISIBLE);
                } else {
                    btnDailyOpenHiddens.setVisibility(View.INVISIBLE);
                }
                btnUpdateDaily.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(WhoViewedActivity.this);
                        mFirebaseAnalytics.logEvent("btnUpdateDaily", new Bundle());
                        try {
                            // The check is strict, so a balance of exactly 3 is refused. The 3
                            // coins are spent before the fetch starts; FetchMediaLikers returns
                            // them if the fetch throws.
                            if (FirebaseUserOperator.getInstance().getDatabaseUser().getCoins() > 3) {
                                FirebaseUserOperator.getInstance().spendCoin(3);
                                requestMediaInfo("Daily");
                            } else {
                                Toast.makeText(WhoViewedActivity.this, R.string.not_enough_coin, Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            Toast.makeText(mInstance, R.string.error_connection_slow, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                btnDailyOpenHiddens.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(WhoViewedActivity.this);
                        mFirebaseAnalytics.logEvent("btnDailyOpenHiddens", new Bundle());
                        try {
                            // Reveal costs 8 with the same strict comparison; openHiddens stores
                            // the opened flag and unhides entries from index 3, with no refund
                            // path.
                            if (FirebaseUserOperator.getInstance().getDatabaseUser().getCoins() > 8) {
                                FirebaseUserOperator.getInstance().spendCoin(8);
                                openHiddens("Daily");
                            } else {
                                Toast.makeText(WhoViewedActivity.this, R.string.not_enough_coin, Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            Toast.makeText(mInstance, R.string.error_connection_slow, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            } catch (Exception e) {
            }
            try {
                pbMonthly = findViewById(R.id.pb_who_viewed_update_button_monthly);
                pbMonthly.getIndeterminateDrawable().setColorFilter(Color.parseColor("#ec5b8a"), PorterDuff.Mode.SRC_IN);
                lvMonthly = findViewById(R.id.lv_who_viewed_monthly);
                adapterMonthly = new MyCustomListAdapter(WhoViewedActivity.this, listMonthly);
                lvMonthly.setLayoutManager(new LinearLayoutManager(WhoViewedActivity.this));
                lvMonthly.setHasFixedSize(true);
                lvMonthly.setAdapter(adapterMonthly);
                btnUpdateMonthly = findViewById(R.id.btn_who_viewed_update_monthly);
                btnMonthlyOpenHiddens = findViewById(R.id.btn_who_viewed_monthly_hiddens_open);
                if (monthlyHiddensOpen == 0) {
                    btnMonthlyOpenHiddens.setVisibility(View.VISIBLE);
                } else {
                    btnMonthlyOpenHiddens.setVisibility(View.INVISIBLE);
                }
                btnUpdateMonthly.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(WhoViewedActivity.this);
                        mFirebaseAnalytics.logEvent("btnUpdateMonthly", new Bundle());
                        try {
                            // Monthly refresh costs 40 (balance must exceed 40), the amount
                            // FetchMediaLikers refunds on failure.
                            if (FirebaseUserOperator.getInstance().getDatabaseUser().getCoins() > 40) {
                                FirebaseUserOperator.getInstance().spendCoin(40);
                                requestMediaInfo("Monthly");
                            } else {
                                Toast.makeText(WhoViewedActivity.this, R.string.not_enough_coin, Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            Toast.makeText(mInstance, R.string.error_connection_slow, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                btnMonthlyOpenHiddens.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(WhoViewedActivity.this);
                        mFirebaseAnalytics.logEvent("btnMonthlyOpenHiddens", new Bundle());
                        try {
                            // Monthly reveal costs 30, balance must exceed 30.
                            if (FirebaseUserOperator.getInstance().getDatabaseUser().getCoins() > 30) {
                                FirebaseUserOperator.getInstance().spendCoin(30);
                                openHiddens("Monthly");
                            } else {
                                Toast.makeText(WhoViewedActivity.this, R.string.not_enough_coin, Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            Toast.makeText(mInstance, R.string.error_connection_slow, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            } catch (Exception e) {
            }
            try {
                pbYearly = findViewById(R.id.pb_who_viewed_update_button_yearly);
                pbYearly.getIndeterminateDrawable().setColorFilter(Color.parseColor("#ec5b8a"), PorterDuff.Mode.SRC_IN);
                lvYearly = findViewById(R.id.lv_who_viewed_yearly);
                adapterYearly = new MyCustomListAdapter(WhoViewedActivity.this, listYearly);
                lvYearly.setLayoutManager(new LinearLayoutManager(WhoViewedActivity.this));
                lvYearly.setHasFixedSize(true);
                lvYearly.setAdapter(adapterYearly);
                btnUpdateYearly = findViewById(R.id.btn_who_viewed_update_yearly);
                btnYearlyOpenHiddens = findViewById(R.id.btn_who_viewed_yearly_hiddens_open);
                if (yearlyHiddensOpen == 0) {
                    btnYearlyOpenHiddens.setVisibility(View.VISIBLE);
                } else {
                    btnYearlyOpenHiddens.setVisibility(View.INVISIBLE);
                }
                btnUpdateYearly.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(WhoViewedActivity.this);
                        mFirebaseAnalytics.logEvent("btnUpdateYearly", new Bundle());
                        try {
                            // Yearly refresh costs 80 (balance must exceed 80), matching the
                            // yearly refund amount.
                            if (FirebaseUserOperator.getInstance().getDatabaseUser().getCoins() > 80) {
                                FirebaseUserOperator.getInstance().spendCoin(80);
                                requestMediaInfo("Yearly");
                            } else {
                                Toast.makeText(WhoViewedActivity.this, R.string.not_enough_coin, Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            Toast.makeText(mInstance, R.string.error_connection_slow, Toast.LENGTH_SHORT).show();
                        }

                    }
                });
                btnYearlyOpenHiddens.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(WhoViewedActivity.this);
                        mFirebaseAnalytics.logEvent("btnYearlyOpenHiddens", new Bundle());
                        try {
                            // Yearly reveal costs 50, balance must exceed 50.
                            if (FirebaseUserOperator.getInstance().getDatabaseUser().getCoins() > 50) {
                                FirebaseUserOperator.getInstance().spendCoin(50);
                                openHiddens("Yearly");
                            } else {
                                Toast.makeText(WhoViewedActivity.this, R.string.not_enough_coin, Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            Toast.makeText(mInstance, R.string.error_connection_slow, Toast.LENGTH_SHORT).show();
                        }

                    }
                });
            } catch (Exception e) {
            }
        }
    }

    /**
     * Page fragment that only inflates the layout for its index; views inside it are reached from
     * the activity with findViewById.
     */
    public static class DemoObjectFragment extends Fragment {
        public static final String ARG_OBJECT = "object";

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView;
            Bundle args = getArguments();
            // Arguments are always set by getItem; any index other than 0 or 1 gets the yearly
            // layout.
            if (args.getInt(ARG_OBJECT) == 0) {
                rootView = inflater.inflate(R.layout.fragment_who_viewed_daily, container, false);
            } else if (args.getInt(ARG_OBJECT) == 1) {
                rootView = inflater.inflate(R.layout.fragment_who_viewed_monthly, container, false);
            } else {
                rootView = inflater.inflate(R.layout.fragment_who_viewed_yearly, container, false);
            }
            return rootView;
        }
    }

    /**
     * Fetches likers for one tab off the main thread and, back on the main thread, replaces that
     * tab's list with up to eight of them. The tab name must be "Daily", "Monthly" or "Yearly",
     * because every lookup below maps only those names.
     */
    private class FetchMediaLikers extends AsyncTask<String, Void, String> {

        List<MyInstagramUser> listUsers;
        /**
         * Unique likers in first-seen order, built in doInBackground and read in onPostExecute.
         */
        List<MyInstagramUser> wholeList = new ArrayList<>();
        RecyclerView recyclerView;
        MyCustomListAdapter myCustomListAdapter;
        Set<String> likersIDs;
        String whichTab;
        /**
         * Set when the fetch throws; onPostExecute checks this field, not the returned string.
         */
        private Exception exception;
        Account myInstagramAccount = new Account();

        protected String doInBackground(String... tabs) {
            // The tab lookups read activity fields from the worker thread; they are null if
            // finishUpdate has not bound that tab yet, and the checks below then end the task with
            // an empty result.
            whichTab = tabs[0];
            listUsers = getListUsers(whichTab);
            recyclerView = WhoViewedActivity.this.getRecyclerView(whichTab);
            myCustomListAdapter = WhoViewedActivity.this.getAdapter(whichTab);
            likersIDs = WhoViewedActivity.this.getLikersIDsSet(whichTab);
            // Emptied so ids from a previous fetch for this tab do not block likers from being
            // added again.
            likersIDs.clear();
            if (listUsers == null) {
                return "";
            }
            if (recyclerView == null) {
                return "";
            }
            if (myCustomListAdapter == null) {
                return "";
            }
            if (likersIDs == null) {
                return "";
            }
            try {
                // Number of media requested per tab: 4 for Daily, 6 for Monthly, 10 for Yearly.
                int mediaCount = 0;
                if (whichTab.equals("Daily")) {
                    mediaCount = 4;
                } else if (whichTab.equals("Monthly")) {
                    mediaCount = 6;
                } else if (whichTab.equals("Yearly")) {
                    mediaCount = 10;
                }

                // The session account is fetched so its own id can be left out of the likers.
                myInstagramAccount = MyApp.myInstagram.getAccountByUsername(MyApp.myInstagram.sessionUsername);
                List<Media> medias = MyApp.myInstagram.getMedias(MyApp.myInstagram.sessionUsername, mediaCount);
                Log.d(MyApp.TAG, "doInBackground:medias.size()); " + medias.size());
                for (Media media : medias) {
                    // Media with no likes are skipped, which saves one liker request each.
                    if (media.likesCount != 0) {
                        // Asks for as many likers as the media reports likes.
                        List<Account> likers = MyApp.myInstagram.getLikersByMediaCode(media.shortcode, media.likesCount);
                        Log.d(MyApp.TAG, "doInBackground:likers.size(): " + likers.size());
                        for (Account liker : likers) {
                            // skip the own account and likers already collected
                            if (liker.id != myInstagramAccount.id) {
                                // Set.add returns false for an id already seen, so someone who
                                // liked several of the posts enters wholeList only once.
                                if (likersIDs.add(String.valueOf(liker.id))) {
                                    wholeList.add(new MyInstagramUser(String.valueOf(liker.id), liker.profilePicUrl, liker.username, false));
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Returning null leaves wholeList partly filled, but onPostExecute takes the
                // refund path because exception is set.
                this.exception = e;
                return null;
            }
            return "";
        }

        protected void onPostExecute(String result) {
            List<MyInstagramUser> newList;
            if (exception != null) {
                // nothing was fetched: the coins spent on it come back
                hideProgressBar(whichTab);
                // Refunds the same amount the tab's update button spent: 3 for Daily, 40 for
                // Monthly, 80 for any other name.
                FirebaseUserOperator.getInstance().earnCoin(whichTab.equals("Daily") ? 3 : whichTab.equals("Monthly") ? 40 : 80);
                Toast.makeText(WhoViewedActivity.this, R.string.error_connection_slow, Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                // Picks up to eight entries, with a selection that stays the same within the
                // current day, month or year, and marks those from index 3 onward hidden.
                newList = get8LikersFromWholeLikersList(wholeList, getRandomizingInteger(whichTab));

                // Changed in place so the adapters built over this list keep seeing it.
                listUsers.clear();
                listUsers.addAll(newList);
                sharedPrefsEditor = sharedPrefs.edit();
                // Stores each shown username under "viewer<Tab><i>:<user>" so loadViewersFromPrefs
                // can rebuild the list on the next launch.
                for (int i = 0; i < listUsers.size(); i++) {
                    sharedPrefsEditor.putString("viewer" + whichTab + i + ":" + MyApp.myInstagram.sessionUsername, listUsers.get(i).getUsername());

                }
                // Removes the slots past the new size, so a shorter list leaves no stale names;
                // e.g. 8 old entries and 5 new ones remove slots 5 to 7.
                for (int i = listUsers.size(); i < 8; i++) {
                    sharedPrefsEditor.remove("viewer" + whichTab + i + ":" + MyApp.myInstagram.sessionUsername);
                }
                // Every refresh sets the tab's flag to 0 in memory and in storage, so entries from
                // index 3 are hidden again until paid for once more.
                sharedPrefsEditor.putInt("viewer" + whichTab + "HiddensOpened:" + MyApp.myInstagram.sessionUsername, resetHiddensOpen(whichTab));
                sharedPrefsEditor.apply();
                hideProgressBar(whichTab);
                // Setting the adapter again makes the RecyclerView redraw from the changed list.
                recyclerView.setAdapter(myCustomListAdapter);
            } catch (Exception e) {
                // On failure here the update button stays hidden, because hideProgressBar runs
                // only after the stores succeed.
                Log.d(MyApp.TAG, "onPostExecute: ", e);
                return;
            }
            // All three reveal buttons are refreshed from their flags; each has its own try
            // because a button whose page was never bound is null.
            try {
                if (dailyHiddensOpen != 0) {
                    btnDailyOpenHiddens.setVisibility(View.INVISIBLE);
                } else {
                    btnDailyOpenHiddens.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {

            }
            try {
                if (monthlyHiddensOpen != 0) {
                    btnMonthlyOpenHiddens.setVisibility(View.INVISIBLE);
                } else {
                    btnMonthlyOpenHiddens.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {

            }
            try {
                if (yearlyHiddensOpen != 0) {
                    btnYearlyOpenHiddens.setVisibility(View.INVISIBLE);
                } else {
                    btnYearlyOpenHiddens.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
            }

        }
    }

    /**
     * The spinner replaces the update button first, so the button cannot be pressed again while
     * this fetch runs.
     */
    private void requestMediaInfo(String whichTab) {
        showProgressBar(whichTab);
        new FetchMediaLikers().execute(whichTab);
    }

    /**
     * Maps a tab name to its field; any other name gives null. The three getters below follow the
     * same mapping.
     */
    private Set<String> getLikersIDsSet(String whichTab) {
        if (whichTab.equals("Daily")) {
            return likersIDsDaily;
        } else if (whichTab.equals("Monthly")) {
            return likersIDsMonthly;
        } else if (whichTab.equals("Yearly")) {
            return likersIDsYearly;
        }
        return null;
    }

    private RecyclerView getRecyclerView(String whichTab) {
        if (whichTab.equals("Daily")) {
            return lvDaily;
        } else if (whichTab.equals("Monthly")) {
            return lvMonthly;
        } else if (whichTab.equals("Yearly")) {
            return lvYearly;
        }
        return null;
    }

    private MyCustomListAdapter getAdapter(String whichTab) {
        if (whichTab.equals("Daily")) {
            return adapterDaily;
        } else if (whichTab.equals("Monthly")) {
            return adapterMonthly;
        } else if (whichTab.equals("Yearly")) {
            return adapterYearly;
        }
        return null;
    }

    private List<MyInstagramUser> getListUsers(String whichTab) {
        if (whichTab.equals("Daily")) {
            return listDaily;
        } else if (whichTab.equals("Monthly")) {
            return listMonthly;
        } else if (whichTab.equals("Yearly")) {
            return listYearly;
        }
        return null;
    }

    /**
     * Returns the instance stored by the latest onCreate, or null before any has run.
     */
    public static WhoViewedActivity getInstance() {
        return mInstance;
    }

    /**
     * Re-binds each bound adapter so its RecyclerView redraws; tabs not yet bound are skipped.
     */
    public void updateLists() {
        if (lvDaily != null && adapterDaily != null)
            lvDaily.setAdapter(adapterDaily);
        if (lvMonthly != null && adapterMonthly != null)
            lvMonthly.setAdapter(adapterMonthly);
        if (lvYearly != null && adapterYearly != null)
            lvYearly.setAdapter(adapterYearly);
    }

    /**
     * Screen-wide spinner shown while stored lists are restored; the try absorbs a call before
     * onCreate has found it.
     */
    public void showProgressBar() {
        try {
            pbWhoViewed.setVisibility(View.VISIBLE);
        } catch (Exception e) {
        }
    }

    public void hideProgressBar() {
        try {
            pbWhoViewed.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
        }
    }

    /**
     * Swaps the tab's update button for its spinner; both are null until finishUpdate finds them,
     * so the try ignores calls for an unbound tab.
     */
    public void showProgressBar(String whichTab) {
        if (whichTab.equals("Daily")) {
            try {
                pbDaily.setVisibility(View.VISIBLE);
                btnUpdateDaily.setVisibility(View.INVISIBLE);
            } catch (Exception e) {
            }
        } else if (whichTab.equals("Monthly")) {
            try {
                pbMonthly.setVisibility(View.VISIBLE);
                btnUpdateMonthly.setVisibility(View.INVISIBLE);
            } catch (Exception e) {

            }
        } else if (whichTab.equals("Yearly")) {
            try {
                pbYearly.setVisibility(View.VISIBLE);
                btnUpdateYearly.setVisibility(View.INVISIBLE);
            } catch (Exception e) {

            }
        }
    }

    /**
     * Reverse of showProgressBar(String): spinner hidden, update button shown again.
     */
    public void hideProgressBar(String whichTab) {
        if (whichTab.equals("Daily")) {
            try {
                pbDaily.setVisibility(View.INVISIBLE);
                btnUpdateDaily.setVisibility(View.VISIBLE);
            } catch (Exception e) {
            }
        } else if (whichTab.equals("Monthly")) {
            try {
                pbMonthly.setVisibility(View.INVISIBLE);
                btnUpdateMonthly.setVisibility(View.VISIBLE);
            } catch (Exception e) {

            }
        } else if (whichTab.equals("Yearly")) {
            try {
                pbYearly.setVisibility(View.INVISIBLE);
                btnUpdateYearly.setVisibility(View.VISIBLE);
            } catch (Exception e) {

            }
        }
    }

    /**
     * Picks count = min(size, 8) entries at indices (i * cutter + r) % size for i from 1 to count,
     * with cutter = size / 8 but at least 1. Since count * cutter never exceeds size, the indices
     * never repeat. Example: 20 likers and r = 15 give cutter 2 and indices 17, 19, 1, 3, 5, 7, 9,
     * 11. An empty list gives an empty result without dividing by zero, because the loop does not
     * run.
     */
    private List<MyInstagramUser> get8LikersFromWholeLikersList(List<MyInstagramUser> wholeList, int randomizingInteger) {
        int cutter = wholeList.size() / 8;
        if (cutter == 0) {
            cutter = 1;
        }
        List<MyInstagramUser> newList = new ArrayList<>();
        int count;
        if (wholeList.size() < 9) {
            count = wholeList.size();
        } else {
            count = 8;
        }
        for (int i = 1; i < count + 1; i++) {
            newList.add(wholeList.get((i * cutter + randomizingInteger) % wholeList.size()));
        }
        // Entries from index 3 on are hidden, so at most five are hidden; setHidden changes the
        // same objects held in wholeList.
        for (int i = 3; i < count; i++) {
            newList.get(i).setHidden(true);
        }
        return newList;
    }

    /**
     * The offset for get8LikersFromWholeLikersList: day of month (1 to 31) for Daily, zero-based
     * month (0 to 11) for Monthly, and years since 2000 for any other tab, e.g. 24 in 2024. It
     * stays the same for the whole period, so refreshing the same likers within a period gives the
     * same picks.
     */
    private int getRandomizingInteger(String whichTab) {
        int value = 0;
        Calendar rightNow = Calendar.getInstance();
        switch (whichTab) {
            case "Daily":
                value = rightNow.get(Calendar.DAY_OF_MONTH);
                break;
            case "Monthly":
                value = rightNow.get(Calendar.MONTH);
                break;
            default:
                value = rightNow.get(Calendar.YEAR) - 2000;
                break;
        }
        return value;
    }

    /**
     * For each tab that has a stored flag, reads its eight stored username slots and sets the
     * reveal button; if at least one tab was read, FillLastViewers resolves the names and hides
     * the spinner when it finishes, otherwise the spinner is hidden here.
     */
    private void loadViewersFromPrefs() {
        showProgressBar();
        int openedCount = 0;
        if (dailyHiddensOpen != -1) {
            openedCount++;
            for (int i = 0; i < 8; i++) {
                try {
                    // getString throws if a value of another type is stored under the key; the
                    // catch adds "" so the tab still gets eight slots.
                    listDailyUsernames.add(sharedPrefs.getString("viewerDaily" + i + ":" + MyApp.myInstagram.sessionUsername, ""));
                } catch (Exception e) {
                    listDailyUsernames.add("");
                }
            }
            try {
                if (dailyHiddensOpen == 1) {
                    btnDailyOpenHiddens.setVisibility(View.INVISIBLE);
                } else {
                    btnDailyOpenHiddens.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
            }
        }
        if (monthlyHiddensOpen != -1) {
            openedCount++;
            for (int i = 0; i < 8; i++) {
                try {
                    listMonthlyUsernames.add(sharedPrefs.getString("viewerMonthly" + i + ":" + MyApp.myInstagram.sessionUsername, ""));
                } catch (Exception e) {
                    listMonthlyUsernames.add("");
                }
            }
            try {
                if (monthlyHiddensOpen == 1) {
                    btnMonthlyOpenHiddens.setVisibility(View.INVISIBLE);
                } else {
                    btnMonthlyOpenHiddens.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
            }
        }
        if (yearlyHiddensOpen != -1) {
            openedCount++;
            for (int i = 0; i < 8; i++) {
                try {
                    listYearlyUsernames.add(sharedPrefs.getString("viewerYearly" + i + ":" + MyApp.myInstagram.sessionUsername, ""));
                } catch (Exception e) {
                    listYearlyUsernames.add("");
                }
            }
            try {
                if (yearlyHiddensOpen == 1) {
                    btnYearlyOpenHiddens.setVisibility(View.INVISIBLE);
                } else {
                    btnYearlyOpenHiddens.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
            }
        }

        if (openedCount > 0) {
            new FillLastViewers().execute();
        } else {
            hideProgressBar();
        }
    }

    /**
     * Turns stored usernames back into list entries by looking up each account on the worker
     * thread. When a tab's flag is 0, slots past index 2 become hidden, the same cut-off
     * get8LikersFromWholeLikersList uses; otherwise nothing is hidden.
     */
    private class FillLastViewers extends AsyncTask<String, Void, String> {

        private Exception exception;
        private List<MyInstagramUser> dailyList = new ArrayList<>(), monthlyList = new ArrayList<>(), yearlyList = new ArrayList<>();

        protected String doInBackground(String... urls) {
            // One try covers all three loops, so a failed lookup stops every remaining lookup; the
            // lists keep what was gathered and onPostExecute still adds it.
            try {
                Log.d(MyApp.TAG, "doInBackground: dailyListcount:" + listDailyUsernames.size());
                for (int i = 0; i < listDailyUsernames.size(); i++) {
                    // Empty slots are skipped; the slot index still sets the hidden state, which
                    // matches because slots are stored in order from 0.
                    if (!listDailyUsernames.get(i).isEmpty()) {
                        Account user = MyApp.myInstagram.getAccountByUsername(listDailyUsernames.get(i));
                        Log.d(MyApp.TAG, "doInBackground: dailyListcount2:" + listDailyUsernames.get(i));
                        if (dailyHiddensOpen == 0) {
                            if (i > 2) {
                                dailyList.add(new MyInstagramUser(String.valueOf(user.id), user.profilePicUrl, user.username, true));
                            } else {
                                dailyList.add(new MyInstagramUser(String.valueOf(user.id), user.profilePicUrl, user.username, false));
                            }
                        } else {
                            dailyList.add(new MyInstagramUser(String.valueOf(user.id), user.profilePicUrl, user.username, false));
                        }
                    }
                }
                Log.d(MyApp.TAG, "doInBackground: monthlyListCount:" + listMonthlyUsernames.size());
                for (int i = 0; i < listMonthlyUsernames.size(); i++) {
                    if (!listMonthlyUsernames.get(i).isEmpty()) {
                        Account user = MyApp.myInstagram.getAccountByUsername(listMonthlyUsernames.get(i));
                        if (monthlyHiddensOpen == 0) {
                            if (i > 2) {
                                monthlyList.add(new MyInstagramUser(String.valueOf(user.id), user.profilePicUrl, user.username, true));
                            } else {
                                monthlyList.add(new MyInstagramUser(String.valueOf(user.id), user.profilePicUrl, user.username, false));
                            }
                        } else {
                            monthlyList.add(new MyInstagramUser(String.valueOf(user.id), user.profilePicUrl, user.username, false));
                        }
                    }
                }
                Log.d(MyApp.TAG, "doInBackground: yearlyListCount:" + listYearlyUsernames.size());
                for (int i = 0; i < listYearlyUsernames.size(); i++) {
                    if (!listYearlyUsernames.get(i).isEmpty()) {
                        Account user = MyApp.myInstagram.getAccountByUsername(listYearlyUsernames.get(i));
                        if (yearlyHiddensOpen == 0) {
                            if (i > 2) {
                                yearlyList.add(new MyInstagramUser(String.valueOf(user.id), user.profilePicUrl, user.username, true));
                            } else {
                                yearlyList.add(new MyInstagramUser(String.valueOf(user.id), user.profilePicUrl, user.username, false));
                            }
                        } else {
                            yearlyList.add(new MyInstagramUser(String.valueOf(user.id), user.profilePicUrl, user.username, false));
                        }
                    }
                }
            } catch (Exception e) {
                Log.d(MyApp.TAG, "doInBackground: FillLastUnfollowersData:e:" + e);
            }
            return "";
        }

        /**
         * Appends to the shared lists on the main thread, then re-binds the adapters that exist so
         * the tabs redraw.
         */
        protected void onPostExecute(String result) {
            getListUsers("Daily").addAll(dailyList);
            getListUsers("Monthly").addAll(monthlyList);
            getListUsers("Yearly").addAll(yearlyList);
            try {
                if (lvDaily != null)
                    lvDaily.setAdapter(adapterDaily);
                if (lvMonthly != null)
                    lvMonthly.setAdapter(adapterMonthly);
                if (lvYearly != null)
                    lvYearly.setAdapter(adapterYearly);
            } catch (Exception e) {
                Log.d(MyApp.TAG, "onPostExecute: " + e);
            }
            // Always hides the screen-wide spinner, even when every lookup failed.
            hideProgressBar();
        }
    }

    /**
     * True if the local flag is set; otherwise the database user's reviewed flag. With no database
     * user loaded it returns true, so the earn panel hides the review row.
     */
    public Boolean checkIfReviewed() {
        if (sharedPrefs.getBoolean("reviewed:" + MyApp.myInstagram.sessionUsername, false)) {
            return true;
        } else {
            if(FirebaseUserOperator.getInstance().getDatabaseUser() != null){
                return FirebaseUserOperator.getInstance().getDatabaseUser().isReviewed();
            }else{
                return true;
            }
        }
    }

    /**
     * Same order as checkIfReviewed, but with no database user it returns false, so the promote
     * row is shown.
     */
    public Boolean checkIfPromoted() {
        if (sharedPrefs.getBoolean("promoted:" + MyApp.myInstagram.sessionUsername, false)) {
            return true;
        } else {
            if(FirebaseUserOperator.getInstance().getDatabaseUser() != null){
                return FirebaseUserOperator.getInstance().getDatabaseUser().isPromoted();
            }else{
                return false;
            }
        }
    }

    /**
     * Sets the tab's in-memory flag to 0 and returns it for storing; any name other than Daily or
     * Monthly resets the yearly flag.
     */
    private int resetHiddensOpen(String whichTab) {
        switch (whichTab) {
            case "Daily":
                dailyHiddensOpen = 0;
                return dailyHiddensOpen;
            case "Monthly":
                monthlyHiddensOpen = 0;
                return monthlyHiddensOpen;
            default:
                yearlyHiddensOpen = 0;
                return yearlyHiddensOpen;
        }
    }

    /**
     * Stores 1 for the tab, hides its reveal button, updates the field, then unhides entries from
     * index 3 and re-binds. The preference write runs before the button is touched, so a null
     * button still leaves the stored flag at 1 while the field keeps its old value.
     */
    private void openHiddens(String whichTab) {
        sharedPrefsEditor = sharedPrefs.edit();
        switch (whichTab) {
            case "Daily":
                try {
                    sharedPrefsEditor.putInt("viewerDailyHiddensOpened:" + MyApp.myInstagram.sessionUsername, 1);
                    sharedPrefsEditor.apply();
                    btnDailyOpenHiddens.setVisibility(View.INVISIBLE);
                    dailyHiddensOpen = 1;
                } catch (Exception e) {

                }
                break;
            case "Monthly":
                try {
                    sharedPrefsEditor.putInt("viewerMonthlyHiddensOpened:" + MyApp.myInstagram.sessionUsername, 1);
                    sharedPrefsEditor.apply();
                    btnMonthlyOpenHiddens.setVisibility(View.INVISIBLE);
                    monthlyHiddensOpen = 1;
                } catch (Exception e) {

                }
                break;
            default:
                try {
                    sharedPrefsEditor.putInt("viewerYearlyHiddensOpened:" + MyApp.myInstagram.sessionUsername, 1);
                    sharedPrefsEditor.apply();
                    btnYearlyOpenHiddens.setVisibility(View.INVISIBLE);
                    yearlyHiddensOpen = 1;
                } catch (Exception e) {

                }
                break;
        }
        // Without a bound list, view or adapter there is nothing to redraw; the stored flag
        // already set still applies when FillLastViewers rebuilds the list.
        List<MyInstagramUser> listUsers = getListUsers(whichTab);
        if (listUsers == null) {
            return;
        }
        if (getRecyclerView(whichTab) == null) {
            return;
        }
        if (getAdapter(whichTab) == null) {
            return;
        }
        // Index 3 is where both list builders start hiding.
        for (int i = 3; i < listUsers.size(); i++) {
            listUsers.get(i).setHidden(false);
        }
        getRecyclerView(whichTab).setAdapter(getAdapter(whichTab));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow takes the same path as the back key, so it closes an open panel
        // first.
        if (item.getItemId() == android.R.id.home) {
            // back button is pressed, just move back
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Closes at most one panel per press, checking the earn panel before the purchase panel;
        // the screen is left only when neither is open.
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
            // Custom exit animation played with the normal finish.
            overridePendingTransition(R.anim.slide_out_right, R.anim.slide_in_right);
        }
    }

    /**
     * Called by updateCoinUI once a balance is known.
     */
    public void hideCoinProgressBar() {
        tvCoinAmount.setVisibility(View.VISIBLE);
        pbCoins.setVisibility(View.INVISIBLE);
    }

    /**
     * Hides the balance while it is being refreshed; hideCoinProgressBar reverses it.
     */
    public void showCoinProgressBar() {
        tvCoinAmount.setVisibility(View.INVISIBLE);
        pbCoins.setVisibility(View.VISIBLE);
    }

    /**
     * Builds a Firebase app-invite intent from string resources and starts it for a result under
     * REQUEST_INVITE.
     */
    private void onInviteClicked() {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(WhoViewedActivity.getInstance());
        mFirebaseAnalytics.logEvent("onInviteClicked", new Bundle());
        Intent intent = new AppInviteInvitation.IntentBuilder(getString(R.string.invitation_title))
                .setMessage(getString(R.string.invitation_message))
                .setDeepLink(Uri.parse(getString(R.string.invitation_deep_link)))
                .setCustomImage(Uri.parse(getString(R.string.invitation_custom_image)))
                .setCallToActionText(getString(R.string.invitation_cta))
                .build();
        startActivityForResult(intent, REQUEST_INVITE);
    }

    /**
     * Invite results on RESULT_OK are stored; afterwards every result, an invite one included, is
     * offered to the in-app purchase helper.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(MyApp.TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        if (requestCode == REQUEST_INVITE) {
            if (resultCode == RESULT_OK) {
                // Get the invitation IDs of all sent messages
                String[] ids = AppInviteInvitation.getInvitationIds(resultCode, data);
                // The analytics event is sent only when at least one invitation id came back; the
                // toast below still shows on RESULT_OK even with none.
                if (ids.length > 0) {
                    FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(WhoViewedActivity.getInstance());
                    mFirebaseAnalytics.logEvent("inviteSent", new Bundle());
                }
                HashMap<String, Object> inviteMap = new HashMap<>();
                for (String id : ids) {
                    Log.d(MyApp.TAG, "onActivityResult: sent invitation " + id);
                    // Each invitation id maps to the session username, written under "/invites/";
                    // write success or failure is only logged.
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
                // Sending succeeded
                Toast.makeText(mInstance, R.string.invitation_sent_toast, Toast.LENGTH_SHORT).show();
            }
        }
        // super.onActivityResult runs only when a helper exists and declines the result; with no
        // helper nothing else handles it.
        if (IABItemsManager.getInstance().getmHelper() != null) {
            // Pass on the activity result to the helper for handling
            if (!IABItemsManager.getInstance().getmHelper().handleActivityResult(requestCode, resultCode, data)) {
                // Not handled by the in-app purchase helper, so handle other activity results...
                super.onActivityResult(requestCode, resultCode, data);
            } else {
                Log.d(MyApp.TAG, "onActivityResult handled by IABUtil.");
            }
        }
    }
}
