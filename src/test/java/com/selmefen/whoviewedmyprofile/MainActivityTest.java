package com.selmefen.whoviewedmyprofile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.google.firebase.database.RefusedReference;
import com.selmefen.whoviewedmyprofile.beans.MyDatabaseUser;
import com.selmefen.whoviewedmyprofile.managers.FirebaseManager;
import com.selmefen.whoviewedmyprofile.managers.IABItemsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void startShowsTheSignedInUserAndTheBalanceOfTheRecord() throws Exception {
        MainActivity main = Host.start("maya@example.com", 57, null);
        assertEquals("maya.lens", text(main, R.id.tv_main_username));
        assertEquals("57", text(main, R.id.tv_main_coin_amount));
        assertEquals(8, main.getNumberOfFollowedBy());
        assertEquals("$0.99", IABItemsManager.getInstance().getCoins2price());
        assertEquals("$19.99", IABItemsManager.getInstance().getCoins120price());
    }

    @Test
    public void startWritesANewRecordWithNoCoinsWhenNoneExists() throws Exception {
        // With coins null, start stores null at the record path, so start-up must create the
        // record itself: the email key with dots as commas, and a balance of 0.
        MainActivity main = Host.start("new.user@example.com", null, null);
        assertEquals("0", text(main, R.id.tv_main_coin_amount));
        MyDatabaseUser record = Host.read("users/new,user@example,com", MyDatabaseUser.class);
        assertEquals("new.user@example.com", record.getEmail());
        assertEquals(0, record.getCoins());
    }

    @Test
    public void startWithNobodySignedInShowsTheErrorToast() throws Exception {
        Host.start(null, null, null);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_connection_slow),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startWithTheRecordReadRefusedShowsTheErrorToast() throws Exception {
        // The manager's reference is swapped before start, so the refusing reference is already in
        // place when the main screen starts up.
        FirebaseManager.getInstance().setMyDatabaseRef(new RefusedReference());
        Host.start("maya@example.com", 57, null);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_connection_slow),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void purchasesUpdatedBroadcastQueriesTheInventoryAgain() throws Exception {
        MainActivity main = Host.start("maya@example.com", 5, null);
        // Clearing all seven prices means the wait below can succeed only after the broadcast
        // triggers a new inventory query.
        IABItemsManager.getInstance().setCoinsPrices(null, null, null, null, null, null, null);
        main.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        Host.waitUntil(new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "$0.99".equals(IABItemsManager.getInstance().getCoins2price());
            }
        });
        // A second price confirms that the whole query result was stored again, not just the price
        // the wait watched.
        assertEquals("$6.99", IABItemsManager.getInstance().getCoins25price());
    }
}
