/*
 * Robolectric tests of the earn-coins panel on the unfollowers, non-followers and who-viewed
 * screens. Each test starts with Host.start and opens a screen by clicking its button on the main
 * screen, as Host.open does. Clicks then drive the panel, and Host.idle lets the main looper
 * deliver database writes before Host.read checks the stored record. Robolectric's shadows capture
 * the started intents and toasts. Rewards accumulate on one record within a test, so later steps
 * expect the balances that earlier steps left.
 */
package com.selmefen.whoviewedmyprofile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.selmefen.whoviewedmyprofile.beans.MyDatabaseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CoinsTest {

    /**
     * Database path of the signed-in user's record: the email with its dots turned into commas,
     * the same form MainActivityTest reads back for a new user.
     */
    private static final String RECORD = "users/maya@example,com";

    /**
     * Only VISIBLE counts as shown, so both INVISIBLE and GONE read as hidden.
     */
    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Throws ClassCastException if the id names a view that is not a TextView.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void reviewAndPromoteEarnCoinsOnceAndBackClosesThePanel() throws Exception {
        MainActivity main = Host.start("maya@example.com", 10, null);
        // Set after start, because Host.start clears this flag; the screen opened next then sees
        // the review offer switched on.
        System.setProperty("firebase.remoteconfig.reviewing", "true");
        UnfollowersActivity screen = Host.open(main, R.id.btn_main_unfollowers, UnfollowersActivity.class);

        screen.findViewById(R.id.btn_unfollowers_earn_coin).performClick();
        assertTrue(shown(screen, R.id.rl_unfollowers_earn_coins));
        assertFalse(shown(screen, R.id.rl_unfollowers_whole));
        assertTrue(shown(screen, R.id.rl_unfollowers_earn_coins_review));
        assertTrue(shown(screen, R.id.rl_unfollowers_earn_coins_promote));
        // The review click opens the app's own store page and credits 3 coins: 10 becomes 13 on
        // both screens, and the panel gives way to the main layout again.
        screen.findViewById(R.id.btn_unfollowers_earn_coins_review).performClick();
        Host.idle();
        assertEquals("market://details?id=com.selmefen.whoviewedmyprofile",
                shadowOf(screen).getNextStartedActivity().getDataString());
        assertEquals(13, Host.read(RECORD, MyDatabaseUser.class).getCoins());
        assertEquals("13", text(screen, R.id.tv_unfollowers_coin_amount));
        assertEquals("13", text(main, R.id.tv_main_coin_amount));
        assertTrue(shown(screen, R.id.rl_unfollowers_whole));

        // Reopening the panel after a review no longer offers the review.
        screen.findViewById(R.id.btn_unfollowers_earn_coin).performClick();
        assertFalse(shown(screen, R.id.rl_unfollowers_earn_coins_review));
        // Promote opens the other app's store page, adds 2 coins (13 becomes 15) and marks the
        // record as promoted.
        screen.findViewById(R.id.btn_unfollowers_earn_coin_promote).performClick();
        Host.idle();
        assertEquals("market://details?id=com.globalboosting.socialmanagement",
                shadowOf(screen).getNextStartedActivity().getDataString());
        MyDatabaseUser record = Host.read(RECORD, MyDatabaseUser.class);
        assertEquals(15, record.getCoins());
        assertTrue(record.isPromoted());
        assertEquals("15", text(screen, R.id.tv_unfollowers_coin_amount));

        // With both rewards used, neither offer is shown, and back closes only the panel, leaving
        // the activity running.
        screen.findViewById(R.id.btn_unfollowers_earn_coin).performClick();
        assertFalse(shown(screen, R.id.rl_unfollowers_earn_coins_review));
        assertFalse(shown(screen, R.id.rl_unfollowers_earn_coins_promote));
        screen.onBackPressed();
        assertFalse(shown(screen, R.id.rl_unfollowers_earn_coins));
        assertTrue(shown(screen, R.id.rl_unfollowers_whole));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void reviewIsNotOfferedWhenTheFlagIsOff() throws Exception {
        // The review flag stays cleared by Host.start, so only the promote offer is shown.
        MainActivity main = Host.start("maya@example.com", 10, null);
        NonFollowersActivity screen = Host.open(main, R.id.btn_main_nonfollowers, NonFollowersActivity.class);
        screen.findViewById(R.id.btn_nonfollowers_earn_coin).performClick();
        assertFalse(shown(screen, R.id.rl_nonfollowers_earn_coins_review));
        assertTrue(shown(screen, R.id.rl_nonfollowers_earn_coins_promote));
    }

    @Test
    public void inviteWritesTheInvitationIdsWithTheUsername() throws Exception {
        MainActivity main = Host.start("maya@example.com", 10, null);
        NonFollowersActivity screen = Host.open(main, R.id.btn_main_nonfollowers, NonFollowersActivity.class);
        screen.findViewById(R.id.btn_nonfollowers_earn_coin).performClick();
        screen.findViewById(R.id.btn_nonfollowers_earn_coin_invite).performClick();
        Intent invite = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("com.google.android.gms.appinvite.ACTION_APP_INVITE", invite.getAction());

        Intent canceled = new Intent().putExtra("com.google.android.gms.appinvite.RESULT_INVITATION_IDS", new String[]{"c1"});
        // Request code 2121 is the one this test expects the screen to handle; a canceled result
        // must store no invitation.
        shadowOf(screen).callOnActivityResult(2121, Activity.RESULT_CANCELED, canceled);
        Host.idle();
        assertNull(Host.read("invites/c1", String.class));

        Intent sent = new Intent().putExtra("com.google.android.gms.appinvite.RESULT_INVITATION_IDS", new String[]{"i1", "i2"});
        // An OK result stores each returned id under invites, with the username from the sample
        // graph as its value.
        shadowOf(screen).callOnActivityResult(2121, Activity.RESULT_OK, sent);
        Host.idle();
        assertEquals("maya.lens", Host.read("invites/i1", String.class));
        assertEquals("maya.lens", Host.read("invites/i2", String.class));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.invitation_sent_toast),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void screensShowTheErrorToastWithNobodySignedIn() throws Exception {
        MainActivity main = Host.start(null, null, null);
        // Clears the toast that start showed, so the next assertion sees the toast shown by the
        // opened screen.
        ShadowToast.reset();
        WhoViewedActivity screen = Host.open(main, R.id.btn_main_who_viewed, WhoViewedActivity.class);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_connection_slow),
                ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.btn_who_viewed_earn_coin).performClick();
        // With no record loaded, promote starts no activity.
        screen.findViewById(R.id.btn_who_viewed_earn_coin_promote).performClick();
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
