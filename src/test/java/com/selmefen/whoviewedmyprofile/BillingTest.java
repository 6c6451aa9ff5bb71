/*
 * Robolectric tests of coin buying, run through the app's screens and through IabHelper directly.
 * The tests drive the app with Host, reading owned purchases and buy results from its billing
 * object and stored records through its read call. buy() opens a screen's buy panel, checks all
 * seven prices, optionally taps one option and returns the request it started. The tests check
 * that cancelled purchases and signature-refused purchases leave the balance at 7, both in the
 * record and on the counter. They also check that late prices reach all three panels and that the
 * helper refuses a second operation and reports a cancellation.
 */
package com.selmefen.whoviewedmyprofile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.selmefen.whoviewedmyprofile.beans.MyDatabaseUser;
import com.selmefen.whoviewedmyprofile.managers.IABItemsManager;
import com.selmefen.whoviewedmyprofile.util.IabHelper;
import com.selmefen.whoviewedmyprofile.util.IabResult;
import com.selmefen.whoviewedmyprofile.util.Purchase;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    private static final String EMAIL = "maya@example.com";
    /**
     * The three arrays are parallel: index i gives the id word, the SKU and the expected price of
     * the i-th buy option. For example, index 3 gives ORDINALS[3], 25_coins and $6.99.
     */
    private static final String[] ORDINALS = {"first", "second", "third", "forth", "fifth", "sixth", "seventh"};
    private static final String[] SKUS = {"2_coins", "6_coins", "13_coin", "25_coins", "40_coins", "70_coins", "120_coins"};
    private static final String[] PRICES = {"$0.99", "$1.99", "$3.99", "$6.99", "$9.99", "$14.99", "$19.99"};

    private static View view(Activity activity, String name) {
        // Views are found by resource name, so ids are built as strings. An unknown name gives id
        // 0 and a null view.
        return activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
    }

    private static String text(Activity activity, String name) {
        return ((TextView) view(activity, name)).getText().toString();
    }

    /** Opens the buy panel, checks the seven prices, taps option i (-1: none), closes it with Back. */
    private static ShadowActivity.IntentSenderRequest buy(Activity activity, String screen, int option) {
        // For example, screen "who_viewed" clicks btn_who_viewed_buy_coin.
        view(activity, "btn_" + screen + "_buy_coin").performClick();
        assertEquals(View.VISIBLE, view(activity, "rl_" + screen + "_buy_coins").getVisibility());
        assertEquals(View.GONE, view(activity, "rl_" + screen + "_whole").getVisibility());
        for (int i = 0; i < 7; i++) {
            assertEquals(PRICES[i], text(activity, "tv_" + screen + "_buy_coin_" + ORDINALS[i] + "_option_price"));
        }
        ShadowActivity.IntentSenderRequest request = null;
        // With -1 the method only checks the prices and closes the panel, and it returns null.
        if (option >= 0) {
            view(activity, "btn_" + screen + "_buy_coin_" + ORDINALS[option] + "_option").performClick();
            // Robolectric records the last IntentSender the activity started, which for a purchase
            // is the buy intent from launchPurchaseFlow.
            request = shadowOf(activity).getLastIntentSenderRequest();
        }
        activity.onBackPressed();
        // After Back the panel must be gone and the rest of the screen visible again.
        assertEquals(View.GONE, view(activity, "rl_" + screen + "_buy_coins").getVisibility());
        assertEquals(View.VISIBLE, view(activity, "rl_" + screen + "_whole").getVisibility());
        return request;
    }

    /** The SKU the buy screen was opened for. */
    private static String sku(ShadowActivity.IntentSenderRequest request) {
        // The chosen SKU is read back from the "sku" extra of the intent behind the buy intent's
        // PendingIntent.
        PendingIntent pendingIntent = ((RoboIntentSender) request.intentSender).getPendingIntent();
        return shadowOf(pendingIntent).getSavedIntent().getStringExtra("sku");
    }

    private static void assertCoins(Activity activity, String screen, int coins) {
        // Checks both the stored record and the counter text, so a balance that reached only one
        // of them fails the test.
        assertEquals(coins, Host.read("users/maya@example,com", MyDatabaseUser.class).getCoins());
        assertEquals(String.valueOf(coins), text(activity, "tv_" + screen + "_coin_amount"));
    }

    private static ArrayList<String> owned() {
        // Asks Host.billing for owned product ids directly, without the helper and its signature
        // check.
        return Host.billing.getPurchases(3, RuntimeEnvironment.getApplication().getPackageName(), "inapp", null)
                .getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
    }

    @Test
    public void eachBuyOptionStartsThePurchaseOfItsPackAndACanceledBuyEarnsNothing() throws Exception {
        // The balance checks below expect 7, the value given here.
        MainActivity main = Host.start(EMAIL, 7, null);
        WhoViewedActivity screen = Host.open(main, R.id.btn_main_who_viewed, WhoViewedActivity.class);
        for (int i = 0; i < 7; i++) {
            ShadowActivity.IntentSenderRequest request = buy(screen, "who_viewed", i);
            assertEquals(SKUS[i], sku(request));
            // Each purchase is cancelled, so handleActivityResult reports -1005 and no coins are
            // earned.
            shadowOf(screen).callOnActivityResult(request.requestCode, Activity.RESULT_CANCELED, Host.billing.buyResult());
            // Lets any posted work finish before the balance is read.
            Host.idle();
            assertCoins(screen, "who_viewed", 7);
        }
    }

    @Test
    public void pricesThatArriveAfterTheScreensOpenedReachAllThreeBuyPanels() throws Exception {
        final MainActivity main = Host.start(EMAIL, 7, null);
        // Prices are cleared so the panels start empty, which the next assertion checks on the
        // seventh price.
        IABItemsManager.getInstance().setCoinsPrices(null, null, null, null, null, null, null);
        final Activity[] screens = {Host.open(main, R.id.btn_main_who_viewed, WhoViewedActivity.class),
                Host.open(main, R.id.btn_main_unfollowers, UnfollowersActivity.class),
                Host.open(main, R.id.btn_main_nonfollowers, NonFollowersActivity.class)};
        String[] names = {"who_viewed", "unfollowers", "nonfollowers"};
        assertEquals("", text(screens[2], "tv_nonfollowers_buy_coin_seventh_option_price"));
        // Sent as the Play Store does when purchases change. The wait ends once the seventh price
        // shows on the third screen.
        main.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        Host.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return PRICES[6].equals(text(screens[2], "tv_nonfollowers_buy_coin_seventh_option_price"));
            }
        });
        for (int i = 0; i < 3; i++) {
            // Every panel must then show all seven prices.
            buy(screens[i], names[i], -1);
        }
    }

    @Test
    public void aPaidPurchaseIsRefusedByTheSignatureCheckAndNeverConsumed() throws Exception {
        MainActivity main = Host.start(EMAIL, 7, null);
        final UnfollowersActivity screen = Host.open(main, R.id.btn_main_unfollowers, UnfollowersActivity.class);
        // Sets Host.billing so that the buy below comes back as a paid purchase.
        Host.billing.paid = true;
        ShadowActivity.IntentSenderRequest request = buy(screen, "unfollowers", 3);
        // Even with RESULT_OK, verification refuses the purchase, so the balance stays at 7.
        shadowOf(screen).callOnActivityResult(request.requestCode, Activity.RESULT_OK, Host.billing.buyResult());
        Host.idle();
        assertCoins(screen, "unfollowers", 7);
        // The pack stays owned because a refused purchase is never consumed.
        assertEquals("25_coins", owned().get(0));
        // The owned pack found by the next inventory query is refused too, so the prices are handed on.
        IABItemsManager.getInstance().setCoinsPrices(null, null, null, null, null, null, null);
        // Pushes the cleared prices to the panel, so the wait below sees the first price reappear
        // only after the new query.
        screen.fillBuyingScreenPrices();
        main.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        Host.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return PRICES[0].equals(text(screen, "tv_unfollowers_buy_coin_first_option_price"));
            }
        });
        assertCoins(screen, "unfollowers", 7);
        // Still exactly one owned item: the query skipped the refused purchase, so nothing
        // consumed it.
        assertEquals(1, owned().size());
    }

    @Test
    public void iabHelperReportsSetupFailureBusyHelperAndCanceledPurchaseToItsListeners() throws Exception {
        final IabResult[] results = new IabResult[2];
        // No billing service resolves in this environment, so startSetup posts a failure, which
        // Host.idle lets run.
        new IabHelper(RuntimeEnvironment.getApplication(), "").startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                results[0] = result;
            }
        });
        Host.idle();
        assertTrue(results[0].isFailure());

        MainActivity main = Host.start(EMAIL, 7, null);
        IabHelper helper = IABItemsManager.getInstance().getmHelper();
        // Starts a purchase with request code 77, which leaves the helper busy.
        helper.launchPurchaseFlow(main, "6_coins", 77, new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase info) {
                results[1] = result;
            }
        }, "");
        try {
            // Must throw because the purchase flow is still open.
            IABItemsManager.getInstance().fillIabItemsDetails();
            fail("a second async operation must be refused");
        } catch (IabHelper.IabAsyncInProgressException expected) {
        }
        // A result with a different code is not this helper's, so it returns false and the
        // purchase stays open.
        assertFalse(helper.handleActivityResult(78, Activity.RESULT_CANCELED, Host.billing.buyResult()));
        // The matching code ends the purchase as cancelled and frees the helper.
        assertTrue(helper.handleActivityResult(77, Activity.RESULT_CANCELED, Host.billing.buyResult()));
        assertTrue(results[1].isFailure());
        assertEquals(IabHelper.IABHELPER_USER_CANCELLED, results[1].getResponse());
        IABItemsManager.getInstance().setCoinsPrices(null, null, null, null, null, null, null);
        // Once the helper is free, a new inventory query is accepted and the prices are filled in
        // again.
        IABItemsManager.getInstance().fillIabItemsDetails();
        Host.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return IABItemsManager.getInstance().getCoins2price() != null;
            }
        });
    }
}
