/*
 * Wraps the Play Store's billing service for one-time items. startSetup binds the service and
 * tells a listener whether billing is supported. queryInventoryAsync and consumeAsync call the
 * service on a new thread and post their results back to the main thread. launchPurchaseFlow opens
 * the store's buy screen, and handleActivityResult finishes that purchase from the activity's
 * result. Only one of these operations may run at a time: flagStartAsync sets a busy flag, every
 * path clears it just before calling its listener, and a call made while the flag is set throws
 * IabAsyncInProgressException. A purchase is kept only if its RSA signature matches the key given
 * to the constructor.
 */
package com.selmefen.whoviewedmyprofile.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.selmefen.whoviewedmyprofile.MyApp;

import org.json.JSONException;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

// Play Billing v3 client: binds the Play Store's billing service and talks to it.
public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    /**
     * Negative codes are this helper's own results. The service's response codes are zero or
     * positive, so the two sets never overlap.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;

    /**
     * Every service call here uses this one-time item type. Subscriptions are never queried.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    private final Context mContext;
    private final String mSignatureBase64;
    /**
     * Listener results from the worker threads are posted through this main-looper handler.
     * ServiceConnection callbacks also run on the main thread, so every listener is called there.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Null before the connection, after a disconnect and after dispose.
     */
    private IInAppBillingService mService;
    /**
     * Set only when bindService succeeded, so dispose unbinds only a real binding.
     */
    private ServiceConnection mServiceConn;
    /**
     * The busy flag. mAsyncOperation holds the running operation's name for the exception
     * messages.
     */
    private boolean mAsyncInProgress;
    private String mAsyncOperation = "";
    /**
     * These describe the pending purchase. A non-null listener means a buy screen's result is
     * still awaited.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        // Keeps the application context, so the service binding does not depend on the lifetime of
        // a single activity.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        ServiceConnection conn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Once the service is gone, queryPurchases answers BILLING_UNAVAILABLE and
                // launchPurchaseFlow reports a remote exception, because both check for null.
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                IabResult result;
                try {
                    // Asks whether billing API version 3 supports one-time items for this package.
                    // A response of 0 means it does.
                    int response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    // Any non-zero response becomes a failed result that carries the service's own
                    // code.
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Setup successful." : "Billing v3 not supported.");
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up billing.");
                }
                listener.onIabSetupFinished(result);
            }
        };
        // The explicit package limits the binding to the Play Store app's service.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND")
                .setPackage("com.android.vending");
        // The && short-circuits, so no binding is attempted when no service matches the intent.
        // Both that case and a false return from bindService fall through to the posted failure.
        if (!mContext.getPackageManager().queryIntentServices(intent, 0).isEmpty()
                && mContext.bindService(intent, conn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = conn;
        } else {
            // Answered on the main thread like a connection, once the caller has finished setting up.
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "Billing service unavailable on device."));
                }
            });
        }
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
                                    List<String> moreSubsSkus, final QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        // If the helper is busy this throws before any thread starts, and the listener is never
        // called.
        flagStartAsync("refresh inventory");
        // Service calls block until the Play Store answers, so they run off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inv = new Inventory();
                IabResult result;
                try {
                    // Purchases are read first. Prices are fetched only if that succeeded and
                    // querySkuDetails is true, so a failed purchase query leaves inv with no
                    // prices.
                    int response = queryPurchases(inv);
                    if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
                        response = querySkuDetails(inv, moreItemSkus);
                    }
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Inventory refresh successful." : "Error refreshing inventory.");
                } catch (RemoteException | JSONException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Error refreshing inventory: " + e);
                }
                // Copied to a final local so the posted Runnable can read it.
                final IabResult r = result;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The flag is cleared on the main thread right before the listener runs,
                        // so the listener may start the next operation itself.
                        flagEndAsync();
                        listener.onQueryInventoryFinished(r, inv);
                    }
                });
            }
        }).start();
    }

    private int queryPurchases(Inventory inv) throws RemoteException, JSONException {
        // Without a connection this returns 3 (billing unavailable) instead of calling the
        // service.
        if (mService == null) return BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
        String continueToken = null;
        // Owned purchases arrive in pages. Each reply may carry a continuation token, and the loop
        // asks again with it until the token is null or empty.
        do {
            Bundle owned = mService.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
            int response = owned.getInt("RESPONSE_CODE");
            if (response != BILLING_RESPONSE_RESULT_OK) return response;
            // The two lists are parallel: entry i of the data list is signed by entry i of the
            // signature list.
            ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            for (int i = 0; i < data.size(); i++) {
                // A purchase that fails verification is logged and left out, so
                // Inventory.getPurchase returns null for that SKU.
                if (verifyPurchase(data.get(i), signatures.get(i))) {
                    inv.addPurchase(new Purchase(ITEM_TYPE_INAPP, data.get(i), signatures.get(i)));
                } else {
                    Log.d(MyApp.TAG, "Purchase signature verification failed, skipped: " + data.get(i));
                }
            }
            continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (!TextUtils.isEmpty(continueToken));
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Reached only after queryPurchases returned OK, which needs a connected service.
     */
    private int querySkuDetails(Inventory inv, List<String> skus) throws RemoteException, JSONException {
        Bundle query = new Bundle();
        // A Bundle stores string lists as ArrayList, so the given list is copied into one.
        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(skus));
        Bundle details = mService.getSkuDetails(3, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
        int response = details.getInt("RESPONSE_CODE");
        if (response != BILLING_RESPONSE_RESULT_OK) return response;
        // Each entry is JSON text. SkuDetails parses it, and Inventory stores it under its
        // productId.
        for (String json : details.getStringArrayList("DETAILS_LIST")) {
            inv.addSkuDetails(new SkuDetails(json));
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        // The flag is set before the service is asked, so a second call made while this purchase
        // is open throws.
        flagStartAsync("launchPurchaseFlow");
        IabResult failure;
        try {
            // A missing connection goes through the same catch as a remote failure and gives
            // IABHELPER_REMOTE_EXCEPTION.
            if (mService == null) throw new RemoteException("Billing service not connected.");
            Bundle buy = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = buy.getInt("RESPONSE_CODE");
            if (response == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
                // Remembered so that handleActivityResult can recognise this purchase's result.
                // The busy flag stays set until that result arrives.
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                // The store's answer arrives in act's onActivityResult, which has to pass it to
                // handleActivityResult to finish the purchase.
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            failure = new IabResult(response, "Unable to buy item " + sku);
        } catch (RemoteException e) {
            failure = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow: " + e);
        } catch (IntentSender.SendIntentException e) {
            failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        }
        // On every failure path the pending state and the flag are cleared first, and then the
        // listener gets the failure at once with a null purchase.
        mPurchaseListener = null;
        flagEndAsync();
        listener.onIabPurchaseFinished(failure, null);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false for a result that is not this helper's, so the activity can handle it. For
        // example, with 77 pending, a result for 78 is ignored and the purchase stays open.
        if (mPurchaseListener == null || requestCode != mRequestCode) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        // The flag is cleared before the data is examined, so every outcome below frees the
        // helper.
        flagEndAsync();

        IabResult result;
        Purchase purchase = null;
        // A missing RESPONSE_CODE extra reads as 0, which counts as OK.
        int response = data == null ? 0 : data.getIntExtra("RESPONSE_CODE", 0);
        if (data == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result");
        } else if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            String json = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            if (!verifyPurchase(json, signature)) {
                result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed");
            } else {
                try {
                    purchase = new Purchase(ITEM_TYPE_INAPP, json, signature);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                }
            }
        } else if (resultCode == Activity.RESULT_OK) {
            // RESULT_OK with a non-zero code passes the store's code on to the listener.
            result = new IabResult(response, "Problem purchasing item.");
        } else {
            // Any other result code, such as RESULT_CANCELED, becomes IABHELPER_USER_CANCELLED
            // (-1005).
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        }
        Log.d(MyApp.TAG, "handleActivityResult: " + result);
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    // With no publisher key (or no signature) every purchase is refused.
    private boolean verifyPurchase(String data, String signature) {
        // TextUtils.isEmpty also treats null as empty, so a missing extra is refused before any
        // crypto call.
        if (TextUtils.isEmpty(mSignatureBase64) || TextUtils.isEmpty(data) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            // The key is decoded from Base64 as an X.509-encoded RSA public key on every call.
            // Nothing is cached.
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // getBytes uses the platform charset, which is UTF-8 on Android.
            sig.update(data.getBytes());
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.d(MyApp.TAG, "verifyPurchase: " + e);
            return false;
        }
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
            throws IabAsyncInProgressException {
        flagStartAsync("consume");
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                try {
                    // Consumes by the token that Purchase read from purchaseToken. In Play
                    // Billing, a consumed item is no longer owned and can be bought again.
                    int response = mService.consumePurchase(3, mContext.getPackageName(), purchase.getToken());
                    result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK
                            ? "Consumed " : "Error consuming ") + purchase.getSku());
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming.");
                }
                final IabResult r = result;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        flagEndAsync();
                        listener.onConsumeFinished(purchase, r);
                    }
                });
            }
        }).start();
    }

    public void dispose() throws IabAsyncInProgressException {
        // Refusing while busy keeps a worker thread or an open purchase from losing the service it
        // is using.
        if (mAsyncInProgress) {
            throw new IabAsyncInProgressException("Can't dispose: " + mAsyncOperation + " is in progress.");
        }
        // Unbinds only if startSetup actually bound.
        if (mServiceConn != null) mContext.unbindService(mServiceConn);
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    private void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncInProgress) {
            throw new IabAsyncInProgressException("Can't start " + operation + ": " + mAsyncOperation
                    + " is in progress.");
        }
        mAsyncInProgress = true;
        mAsyncOperation = operation;
    }

    /**
     * Called on every completion path, whether the operation succeeded or not.
     */
    private void flagEndAsync() {
        mAsyncInProgress = false;
        mAsyncOperation = "";
    }
}
