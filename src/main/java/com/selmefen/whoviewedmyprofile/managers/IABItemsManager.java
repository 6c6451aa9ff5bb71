/*
 * Runs the in-app purchase flow for seven coin packs and credits bought coins to the user. Setting
 * up the helper asynchronously registers a purchases-updated receiver on the main activity and
 * queries the store for the packs' prices and owned items. That query stores the prices and either
 * consumes one owned pack or fills the buying screen. A purchase started through purchaseFlow is
 * consumed on success, and each successful consumption credits coins through FirebaseUserOperator.
 * Every callback shares mHelper and returns early once disposeTheHelper has set it to null.
 */
package com.selmefen.whoviewedmyprofile.managers;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.selmefen.whoviewedmyprofile.MainActivity;
import com.selmefen.whoviewedmyprofile.MyApp;
import com.selmefen.whoviewedmyprofile.util.IabBroadcastReceiver;
import com.selmefen.whoviewedmyprofile.util.IabHelper;
import com.selmefen.whoviewedmyprofile.util.IabResult;
import com.selmefen.whoviewedmyprofile.util.Inventory;
import com.selmefen.whoviewedmyprofile.util.Purchase;

import java.util.ArrayList;
import java.util.List;

/**
 * A static field holds the most recently constructed instance, and the main activity reached
 * through its own static accessor serves as both the receiver host and the analytics context.
 */
public class IABItemsManager {

    /**
     * Context handed to the helper; the receiver and analytics use the main activity instead.
     */
    private Context context;
    /**
     * Replaced by every constructor call, and null until the first one.
     */
    private static IABItemsManager mInstance;
    /**
     * Null before setupIabHelper and after disposeTheHelper; each listener checks it first so that
     * late callbacks do nothing after disposal.
     */
    private IabHelper mHelper;
    private IabBroadcastReceiver mBroadcastReceiver;
    private IabHelper.OnConsumeFinishedListener mConsumeFinishedListener;
    private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener;
    private IabHelper.QueryInventoryFinishedListener mQueryFinishedListener;

    /**
     * Price strings as returned by the store's SKU details, null until the first successful
     * inventory query fills them through setCoinsPrices.
     */
    private String coins2price;
    private String coins6price;
    private String coins13price;
    private String coins25price;
    private String coins40price;
    private String coins70price;
    private String coins120price;



    public String getCoins2price() {
        return coins2price;
    }

    public void setCoins2price(String coins2price) {
        this.coins2price = coins2price;
    }

    public String getCoins6price() {
        return coins6price;
    }

    public void setCoins6price(String coins6price) {
        this.coins6price = coins6price;
    }

    public String getCoins13price() {
        return coins13price;
    }

    public void setCoins13price(String coins13price) {
        this.coins13price = coins13price;
    }

    public String getCoins25price() {
        return coins25price;
    }

    public void setCoins25price(String coins25price) {
        this.coins25price = coins25price;
    }

    public String getCoins40price() {
        return coins40price;
    }

    public void setCoins40price(String coins40price) {
        this.coins40price = coins40price;
    }

    public String getCoins70price() {
        return coins70price;
    }

    public void setCoins70price(String coins70price) {
        this.coins70price = coins70price;
    }

    public String getCoins120price() {
        return coins120price;
    }

    public void setCoins120price(String coins120price) {
        this.coins120price = coins120price;
    }


    /**
     * Null until setupReceiver has run, which happens only after helper setup finishes.
     */
    public IabBroadcastReceiver getmBroadcastReceiver() {
        return mBroadcastReceiver;
    }

    /**
     * Fills the price fields by position, in the order 2, 6, 13, 25, 40, 70, 120 coins; for
     * example setCoinsPrices("a", "b") sets only coins2price and coins6price and leaves the other
     * five unchanged.
     */
    public void setCoinsPrices(String...price){

        // Indexes from 7 on match no branch, so extra arguments are ignored.
        for(int i = 0; i<price.length;i++){
            if(i == 0)
                coins2price = price[0];
            else if(i == 1)
                coins6price = price[1];
            else if(i == 2)
                coins13price = price[2];
            else if(i == 3)
                coins25price = price[3];
            else if(i == 4)
                coins40price = price[4];
            else if(i == 5)
                coins70price = price[5];
            else if(i == 6)
                coins120price = price[6];

        }

    }

    /**
     * Makes this object the one getInstance returns, so the inventory listener's price update
     * reaches it unless a later instance replaces it.
     */
    public IABItemsManager(Context context){
        mInstance = this;
        this.context = context;
    }

    public static IABItemsManager getInstance() {
        return mInstance;
    }


    /**
     * Needs MainActivity to exist already, because it both builds the receiver from it and
     * registers the receiver on it.
     */
    public void setupReceiver(){
        mBroadcastReceiver = new IabBroadcastReceiver(MainActivity.getInstance());
        // Action string that the Play Store broadcasts when purchases change.
        IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
        MainActivity.getInstance().registerReceiver(mBroadcastReceiver,broadcastFilter);
    }

    /**
     * Creates the helper with the public key held by the application object, starts its
     * asynchronous setup, and assigns the three listeners that setup, purchase and consumption
     * rely on.
     */
    public void setupIabHelper(){
        mHelper = new IabHelper(context,MyApp.getInstance().base64EncodedPublicKey);

        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

            @Override
            public void onIabSetupFinished(IabResult result) {
                // A failed result is only logged and does not stop the steps below; only a
                // disposed helper does.
                if (!result.isSuccess()) {

                    Log.d(MyApp.TAG, "Problem setting up In-app Billing: " + result);

                }

                // Disposal may happen while setup is still pending, and in that case nothing more
                // is started.
                if (mHelper == null) return;


                Log.d(MyApp.TAG, "onIabSetupFinished: ");
                // The receiver is registered here rather than earlier, so it exists only once
                // billing setup has answered.
                setupReceiver();
                try {
                    // Uses mQueryFinishedListener, which is assigned further down in this method;
                    // the query must not start before that assignment.
                    fillIabItemsDetails();
                } catch (IabHelper.IabAsyncInProgressException e) {
                    Log.d(MyApp.TAG, "onIabSetupFinished: "+e);
                }
            }
        });

        // Runs after consumeAsync, both for a fresh purchase and for an owned pack found by the
        // inventory query, so coins are credited only after the store has consumed the item.
        mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
            @Override
            public void onConsumeFinished(Purchase purchase, IabResult result) {
                Log.d(MyApp.TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
                if (mHelper == null) return;

                if (result.isSuccess()) {
                    Log.d(MyApp.TAG, "Consumption successful. Provisioning.");
                    String sku = purchase.getSku();


                    // SKU strings must match those queried in fillIabItemsDetails and looked up in
                    // the inventory listener exactly, "13_coin" included; an unmatched SKU is
                    // consumed without crediting anything.
                    switch (sku)
                    {
                        case "2_coins":
                            FirebaseUserOperator.getInstance().earnCoin(2);
                            break;
                        case "6_coins":
                            FirebaseUserOperator.getInstance().earnCoin(6);
                            break;
                        case "13_coin":
                            FirebaseUserOperator.getInstance().earnCoin(13);
                            break;
                        case "25_coins":
                            FirebaseUserOperator.getInstance().earnCoin(25);
                            break;
                        case "40_coins":
                            FirebaseUserOperator.getInstance().earnCoin(40);
                            break;
                        case "70_coins":
                            FirebaseUserOperator.getInstance().earnCoin(70);
                            break;
                        case "120_coins":
                            FirebaseUserOperator.getInstance().earnCoin(120);
                            break;
                    }
                }
                else {
                    Log.d(MyApp.TAG, "onConsumeFinished:e: "+result);
                }

                // The event is logged whether consumption succeeded or failed, provided the main
                // activity exists.
                if (MainActivity.getInstance() != null) {

                    FirebaseAnalytics.getInstance(MainActivity.getInstance()).logEvent("onConsumeFinished", new Bundle());
                }
                Log.d(MyApp.TAG, "End consumption flow.");
            }
        };

        // Listener given to launchPurchaseFlow; on success it hands the purchase straight to
        // consumption, which does the crediting.
        mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                Log.d(MyApp.TAG, "Purchase finished: " + result + ", purchase: " + purchase);
                if (mHelper == null) return;

                // A failed or cancelled purchase returns before consumption and analytics, so no
                // coins are credited.
                if (result.isFailure()) {
                    Log.d(MyApp.TAG, "onIabPurchaseFinished: "+result);
                    return;
                }
                // Always passes, because verifyDeveloperPayload returns true.
                if (!verifyDeveloperPayload(purchase)) {
                    Log.d(MyApp.TAG, "onIabPurchaseFinished: Error purchasing. Authenticity verification failed.");
                    return;
                }

                Log.d(MyApp.TAG, "Purchase successful.");

                if (MainActivity.getInstance() != null) {

                    FirebaseAnalytics.getInstance(MainActivity.getInstance()).logEvent("onIabPurchaseFinished", new Bundle());
                }

                    // If another async operation is running, the purchase stays owned and
                    // unconsumed; the next inventory query finds it and consumes it then.
                    try {
                        mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        Log.d(MyApp.TAG, "onIabPurchaseFinished: Error consuming coins. Another async operation in progress.");
                    }
                }

        };

        // Receives the result of fillIabItemsDetails; it returns early on failure before touching
        // the prices, so they stay as they were.
        mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

                if (mHelper == null) return;

                if (result.isFailure()) {
                    Log.d(MyApp.TAG, "onQueryInventoryFinished: "+result);
                    return;
                }

                Log.d(MyApp.TAG, "Query inventory was successful.");

                /*
                 * Store the prices, then consume the first owned coin pack found;
                 * only when none is owned are the buying screen prices filled.
                 */

                String coin2price = inventory.getSkuDetails("2_coins").getPrice();
                // Each lookup expects details for the SKU, so every SKU read here must also be in
                // the list sent by fillIabItemsDetails.
                String coin6price = inventory.getSkuDetails("6_coins").getPrice();
                String coin13price = inventory.getSkuDetails("13_coin").getPrice();
                String coin25price = inventory.getSkuDetails("25_coins").getPrice();
                String coin40price = inventory.getSkuDetails("40_coins").getPrice();
                String coin70price = inventory.getSkuDetails("70_coins").getPrice();
                String coin120price = inventory.getSkuDetails("120_coins").getPrice();


                // The argument order must follow setCoinsPrices' positional mapping, 2 through 120
                // coins.
                IABItemsManager.getInstance().setCoinsPrices(coin2price,coin6price,coin13price,coin25price,coin40price,coin70price,coin120price);


                // Checks run from the smallest pack to the largest and stop at the first owned
                // one; if 6 and 40 coins are both owned, only 6 is consumed in this pass, and the
                // buying screen prices are not filled.
                Purchase coins2purchase = inventory.getPurchase("2_coins");

                if (coins2purchase != null && verifyDeveloperPayload(coins2purchase)) {
                    Log.d(MyApp.TAG, "We have 2coins. Consuming it.");
                    try {
                        mHelper.consumeAsync(inventory.getPurchase("2_coins"), mConsumeFinishedListener);
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        Log.d(MyApp.TAG, "onQueryInventoryFinished: "+e);
                    }
                    // Returning here skips the later packs and the price fill for this query
                    // result.
                    return;
                }
                else{

                    Purchase coins6purchase = inventory.getPurchase("6_coins");

                    if (coins6purchase != null && verifyDeveloperPayload(coins6purchase)) {
                        Log.d(MyApp.TAG, "We have 6coins. Consuming it.");
                        try {
                            mHelper.consumeAsync(inventory.getPurchase("6_coins"), mConsumeFinishedListener);
                        } catch (IabHelper.IabAsyncInProgressException e) {
                            Log.d(MyApp.TAG, "onQueryInventoryFinished: "+e);
                        }
                        return;
                    }
                    else{


                        Purchase coins13purchase = inventory.getPurchase("13_coin");

                        if (coins13purchase != null && verifyDeveloperPayload(coins13purchase)) {
                            Log.d(MyApp.TAG, "We have 13coins. Consuming it.");
                            try {
                                mHelper.consumeAsync(inventory.getPurchase("13_coin"), mConsumeFinishedListener);
                            } catch (IabHelper.IabAsyncInProgressException e) {
                                Log.d(MyApp.TAG, "onQueryInventoryFinished: "+e);
                            }
                            return;
                        }
                        else{



                            Purchase coins25purchase = inventory.getPurchase("25_coins");

                            if (coins25purchase != null && verifyDeveloperPayload(coins25purchase)) {
                                Log.d(MyApp.TAG, "We have 25coins. Consuming it.");
                                try {
                                    mHelper.consumeAsync(inventory.getPurchase("25_coins"), mConsumeFinishedListener);
                                } catch (IabHelper.IabAsyncInProgressException e) {
                                    Log.d(MyApp.TAG, "onQueryInventoryFinished: "+e);
                                }
                                return;
                            }



                            else{


                                Purchase coins40purchase = inventory.getPurchase("40_coins");

                                if (coins40purchase != null && verifyDeveloperPayload(coins40purchase)) {
                                    Log.d(MyApp.TAG, "We have 40coins. Consuming it.");
                                    try {
                                        mHelper.consumeAsync(inventory.getPurchase("40_coins"), mConsumeFinishedListener);
                                    } catch (IabHelper.IabAsyncInProgressException e) {
                                        Log.d(MyApp.TAG, "onQueryInventoryFinished: "+e);
                                    }
                                    return;
                                }
                                else{


                                    Purchase coins70purchase = inventory.getPurchase("70_coins");

                                    if (coins70purchase != null && verifyDeveloperPayload(coins70purchase)) {
                                        Log.d(MyApp.TAG, "We have 70coins. Consuming it.");
                                        try {
                                            mHelper.consumeAsync(inventory.getPurchase("70_coins"), mConsumeFinishedListener);
                                        } catch (IabHelper.IabAsyncInProgressException e) {
                                            Log.d(MyApp.TAG, "onQueryInventoryFinished: "+e);
                                        }
                                        return;
                                    }
                                    else{



                                        Purchase coins120purchase = inventory.getPurchase("120_coins");

                                        // Last pack in the chain; only when none of the seven is
                                        // owned does the buying screen get its prices, and that
                                        // requires MainActivity to exist.
                                        if (coins120purchase != null && verifyDeveloperPayload(coins120purchase)) {
                                            Log.d(MyApp.TAG, "We have 120coins. Consuming it.");
                                            try {
                                                mHelper.consumeAsync(inventory.getPurchase("120_coins"), mConsumeFinishedListener);
                                            } catch (IabHelper.IabAsyncInProgressException e) {
                                                Log.d(MyApp.TAG, "onQueryInventoryFinished: "+e);
                                            }
                                            return;
                                        }

                                        else
                                            MainActivity.getInstance().fillBuyingScreenPrices();
                                    }





                                }



                            }


                        }

                    }


                }

            }
        };
    }

    // Payload verification is not implemented; every purchase is accepted.
    private boolean verifyDeveloperPayload(Purchase purchase) {
        return true;
    }




    /**
     * Gives outside code the listener that purchaseFlow also passes to the helper; null before
     * setupIabHelper.
     */
    public IabHelper.OnIabPurchaseFinishedListener getmPurchaseFinishedListener() {
        return mPurchaseFinishedListener;
    }

    /**
     * Starts the asynchronous query for the seven coin SKUs; throws if the helper is busy with
     * another async operation, and needs setupIabHelper to have created mHelper first.
     */
    public void fillIabItemsDetails() throws IabHelper.IabAsyncInProgressException {

        List<String> additionalSkuList = new ArrayList<>();
        additionalSkuList.add("2_coins");
        additionalSkuList.add("6_coins");
        additionalSkuList.add("13_coin");
        additionalSkuList.add("25_coins");
        additionalSkuList.add("40_coins");
        additionalSkuList.add("70_coins");
        additionalSkuList.add("120_coins");
        // True asks for SKU details as well, which the listener needs for the prices; null passes
        // no subscription SKUs.
        mHelper.queryInventoryAsync(true, additionalSkuList, null, mQueryFinishedListener);
    }

    public IabHelper getmHelper() {
        return mHelper;
    }

    /**
     * Starts the store's purchase screen for the SKU, and the result arrives in
     * mPurchaseFinishedListener; throws if another async operation is in progress.
     */
    public void purchaseFlow(Activity act,String sku,String extraData) throws IabHelper.IabAsyncInProgressException {

        // The fixed request code is passed to the helper with the extra data.
        mHelper.launchPurchaseFlow(act, sku, 10101, mPurchaseFinishedListener, extraData);

    }

    /**
     * After this call setupIabHelper must run again before purchaseFlow or fillIabItemsDetails can
     * use the helper.
     */
    public void disposeTheHelper() throws IabHelper.IabAsyncInProgressException {
        mHelper.dispose();
        // Clearing the field is what makes pending listener callbacks return early.
        mHelper = null;
    }



}
