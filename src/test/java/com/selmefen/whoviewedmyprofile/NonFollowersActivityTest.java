/*
 * Robolectric tests of the non-followers screen: listing people the user follows who don't follow
 * back, paging that list, saving it, and following or unfollowing from its rows. Graphs, clicks,
 * row reads, preferences, dialogs and offline mode come from UnfollowersActivityTest's statically
 * imported helpers. Those helpers act on the decor view or on the screen's RecyclerView. Each test
 * builds a graph and passes it to Host.start, then calls setGraph between clicks to change who
 * follows whom without restarting.
 */
package com.selmefen.whoviewedmyprofile;

import static com.selmefen.whoviewedmyprofile.UnfollowersActivityTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import me.postaddict.instagramscraper.model.Account;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NonFollowersActivityTest {

    /**
     * The decor view is the root that the shared click helper searches for a button id.
     */
    private static View view(NonFollowersActivity screen) {
        return screen.getWindow().getDecorView();
    }

    @Test
    public void updateShowsTheFirst20NonFollowersNext20PagesAndReopenShowsTheFirst20() throws Exception {
        // u1 follows u2..u27, only u27 follows back; u28 follows u1 but is not followed
        String[] follows = new String[28];
        Arrays.fill(follows, "");
        // Entry i lists the accounts that u(i+1) follows; the loop extends this entry to 2..27 and
        // records u2..u26, which makes 25 non-followers.
        follows[0] = "2";
        Set<String> ids = new HashSet<>(), nonFollowers = new HashSet<>();
        for (int id = 2; id <= 26; id++) {
            follows[0] += "," + (id + 1);
            ids.add("" + id);
            nonFollowers.add("u" + id);
        }
        // u27 and u28 follow u1; only u27 is also followed by u1, so u27 drops out of the list and
        // u28 never enters it.
        follows[26] = follows[27] = "1";
        MainActivity main = Host.start(EMAIL, 5, graph(follows));
        NonFollowersActivity screen = Host.open(main, R.id.btn_main_nonfollowers, NonFollowersActivity.class);
        click(view(screen), R.id.btn_nonfollowers_update);
        Map<String, String> first = rows(screen.rvNonfollowers);
        // 25 non-followers give pages of 20, then 5, then 0. Every row reads Unfollow because u1
        // follows each of them.
        assertEquals(20, first.size());
        assertFalse(first.containsValue("Follow"));
        assertTrue(nonFollowers.containsAll(first.keySet()));
        assertOwnPictures(screen.nonfollowers);
        // The saved set holds bare ids (2..26) under a key that names the user.
        assertEquals(ids, prefs().getStringSet("lastUpdatedNonFollowers:u1", null));
        long date = prefs().getLong("lastNonFollowersUpdateDate:u1", 0);
        // The shown date is the saved milliseconds, formatted with the screen's own getDate.
        assertEquals(NonFollowersActivity.getDate(date, "dd/MM/yyyy  HH:mm:ss"),
                ((TextView) screen.findViewById(R.id.tv_last_update_value_nonfollowers)).getText().toString());

        click(view(screen), R.id.btn_nonfollowers_next20);
        Map<String, String> all = new TreeMap<>(rows(screen.rvNonfollowers));
        assertEquals(5, all.size());
        all.putAll(first);
        assertEquals(nonFollowers, all.keySet());
        click(view(screen), R.id.btn_nonfollowers_next20);
        assertEquals(0, rows(screen.rvNonfollowers).size());
        // an update starts the paging again from the first 20
        click(view(screen), R.id.btn_nonfollowers_update);
        click(view(screen), R.id.btn_nonfollowers_next20);
        assertEquals(5, rows(screen.rvNonfollowers).size());

        // openLoading queues the screen's AsyncTask work, so the list is still empty until
        // Host.idle lets the main thread receive the saved first 20.
        NonFollowersActivity reopened = Host.openLoading(main, R.id.btn_main_nonfollowers, NonFollowersActivity.class);
        // loaded in the background, the saved ones reach the shown list on the main thread
        assertEquals(0, reopened.nonfollowers.size());
        Host.idle();
        assertEquals(first, rows(reopened.rvNonfollowers));
    }

    @Test
    public void noneShowsTheDialogAndASecondUpdateListsWhoStoppedFollowingBack() throws Exception {
        // u1 and u2 follow each other, so no one qualifies and the empty-list dialog appears
        // instead of rows.
        MainActivity main = Host.start(EMAIL, 5, graph("2", "1"));
        NonFollowersActivity screen = Host.open(main, R.id.btn_main_nonfollowers, NonFollowersActivity.class);
        click(view(screen), R.id.btn_nonfollowers_update);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_nonfollowers_count_zero), dialog());
        assertEquals("{}", rows(screen.rvNonfollowers).toString());
        // u2 stops following back, so the next update lists u2 and saves only id 2.
        setGraph(graph("2", ""));
        click(view(screen), R.id.btn_nonfollowers_update);
        assertNull(dialog());
        assertEquals("{u2=Unfollow}", rows(screen.rvNonfollowers).toString());
        assertEquals(new HashSet<>(Arrays.asList("2")), prefs().getStringSet("lastUpdatedNonFollowers:u1", null));
        // a failed fetch keeps the saved list and the time of the last update
        long date = prefs().getLong("lastNonFollowersUpdateDate:u1", 0);
        // Offline, the update shows the error toast and no rows, but it leaves the saved set and
        // the date as they were.
        goOffline();
        click(view(screen), R.id.btn_nonfollowers_update);
        assertErrorToast();
        assertNull(dialog());
        assertEquals(0, rows(screen.rvNonfollowers).size());
        assertEquals(new HashSet<>(Arrays.asList("2")), prefs().getStringSet("lastUpdatedNonFollowers:u1", null));
        assertEquals(date, prefs().getLong("lastNonFollowersUpdateDate:u1", 0));
    }

    @Test
    public void followAndUnfollowFromRowsChangeTheGraphAndFlipTheLabelsOnBothScreens() throws Exception {
        // u2 (followed) and u3 (private, not followed) stop following u1
        MainActivity main = Host.start(EMAIL, 5, graph("2", "1", "1*"));
        UnfollowersActivity unfollowers = Host.open(main, R.id.btn_main_unfollowers, UnfollowersActivity.class);
        click(unfollowers.getWindow().getDecorView(), R.id.btn_unfollowers_update);
        dialog();
        setGraph(graph("2", "", "*"));
        click(unfollowers.getWindow().getDecorView(), R.id.btn_unfollowers_update);
        NonFollowersActivity screen = Host.open(main, R.id.btn_main_nonfollowers, NonFollowersActivity.class);
        click(view(screen), R.id.btn_nonfollowers_update);
        // u3 is not followed by u1, so only u2 appears among the non-followers.
        assertEquals("{u2=Unfollow}", rows(screen.rvNonfollowers).toString());

        clickRow(screen.rvNonfollowers, "u2");
        assertFalse(MyApp.myInstagram.getAccountById(2).followed_by_viewer);
        assertEquals("{u2=Follow}", rows(screen.rvNonfollowers).toString());
        clickRow(screen.rvNonfollowers, "u2");
        assertTrue(MyApp.myInstagram.getAccountById(2).followed_by_viewer);
        assertEquals("{u2=Unfollow}", rows(screen.rvNonfollowers).toString());

        // The unfollowers screen shows the same follow state for u2 that was set on the other
        // screen.
        assertEquals("{u2=Unfollow, u3=Follow}", rows(unfollowers.rvUnfollowers).toString());
        // a failed follow or unfollow leaves the rows as they were
        goOffline();
        clickRow(unfollowers.rvUnfollowers, "u2");
        assertErrorToast();
        clickRow(unfollowers.rvUnfollowers, "u3");
        assertErrorToast();
        assertEquals("{u2=Unfollow, u3=Follow}", rows(unfollowers.rvUnfollowers).toString());
        // Setting the graph again before the next click lets the follow go through, as the
        // following checks show.
        setGraph(graph("2", "", "*"));
        clickRow(unfollowers.rvUnfollowers, "u3");
        Account u3 = MyApp.myInstagram.getAccountById(3);
        // Following private u3 only sends a request, yet the row already reads Unfollow.
        assertTrue(u3.requested_by_viewer && !u3.followed_by_viewer);
        assertEquals("{u2=Unfollow, u3=Unfollow}", rows(unfollowers.rvUnfollowers).toString());
        clickRow(unfollowers.rvUnfollowers, "u2");
        assertFalse(MyApp.myInstagram.getAccountById(2).followed_by_viewer);
        assertEquals("{u2=Follow, u3=Unfollow}", rows(unfollowers.rvUnfollowers).toString());
        // Reopening the unfollowers screen keeps the labels set by the row clicks.
        UnfollowersActivity reopened = Host.open(main, R.id.btn_main_unfollowers, UnfollowersActivity.class);
        assertEquals("{u2=Follow, u3=Unfollow}", rows(reopened.rvUnfollowers).toString());
    }
}
