/*
 * Robolectric tests for the unfollowers screen, plus static helpers that WhoViewedActivityTest
 * also calls. graph builds a JSON follow graph. setGraph writes it to a temporary file named by
 * system property instagram.graph and stores a new Instagram client in MyApp.myInstagram.
 * goOffline swaps in a client whose list, post and follow calls throw IOException. The test drives
 * the screen through click, then reads the result with rows, dialog, shownDate and the "aa"
 * preferences; assertErrorToast and dialog clear what they read, so each later check sees only
 * newer output.
 */
package com.selmefen.whoviewedmyprofile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.selmefen.whoviewedmyprofile.beans.MyInstagramUser;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import me.postaddict.instagramscraper.Instagram;
import me.postaddict.instagramscraper.model.Account;
import me.postaddict.instagramscraper.model.Media;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UnfollowersActivityTest {

    static final String EMAIL = "maya@example.com";

    /** Accounts u1 (signed in), u2, ...: follows[i] lists whom u(i+1) follows; a trailing * makes it private. */
    static String graph(String... follows) {
        // Example: graph("2", "1*") gives
        // {"signedIn":"u1","accounts":[{"id":1,"username":"u1","profilePicUrl":"p1","private":false,"follows":[2]},{"id":2,"username":"u2","profilePicUrl":"p2","private":true,"follows":[1]}]};
        // each entry is pasted into the array unquoted, so "2,3" means follows u2 and u3 and ""
        // means nobody.
        StringBuilder json = new StringBuilder("{\"signedIn\":\"u1\",\"accounts\":[");
        for (int i = 0; i < follows.length; i++) {
            int id = i + 1;
            json.append(i == 0 ? "" : ",").append("{\"id\":").append(id).append(",\"username\":\"u").append(id)
                    .append("\",\"profilePicUrl\":\"p").append(id).append("\",\"private\":").append(follows[i].endsWith("*"))
                    .append(",\"follows\":[").append(follows[i].replace("*", "")).append("]}");
        }
        return json.append("]}").toString();
    }

    /**
     * The property is set before the new client is created, and storing that client in
     * MyApp.myInstagram also replaces any offline client left by goOffline.
     */
    static void setGraph(String json) throws Exception {
        File file = File.createTempFile("graph", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), json.getBytes("UTF-8"));
        System.setProperty("instagram.graph", file.getPath());
        MyApp.myInstagram = new Instagram();
    }

    /** The same graph, with the calls that reach Instagram's lists, posts and follows failing as on a lost connection. */
    static void goOffline() {
        // Old toasts are cleared first, so assertErrorToast can only match a toast raised after
        // going offline; only the four overridden calls throw, and every other call keeps the base
        // client's behaviour.
        ShadowToast.reset();
        MyApp.myInstagram = new Instagram() {
            @Override
            public List<Account> getFollowersByUserId(long id, int count) throws IOException {
                throw new IOException("offline");
            }

            @Override
            public List<Media> getMedias(String username, int count) throws IOException {
                throw new IOException("offline");
            }

            @Override
            public void followUserById(long id) throws IOException {
                throw new IOException("offline");
            }

            @Override
            public void unfollowUserById(long id) throws IOException {
                throw new IOException("offline");
            }
        };
    }

    static void assertErrorToast() {
        // Only the latest toast is compared, and it is then reset so a later assertErrorToast
        // cannot pass on this same toast.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_connection_slow), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("aa", Context.MODE_PRIVATE);
    }

    static void click(View screen, int id) {
        screen.findViewById(id).performClick();
        Host.idle();
    }

    /** The rows shown: username -> button label. */
    static Map<String, String> rows(RecyclerView list) {
        // A RecyclerView creates row views only during layout, so without this measure and layout
        // at 1000x5000 pixels getChildCount would be 0.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 5000);
        // The TreeMap sorts by username, so toString is stable, for example "{u2=Unfollow,
        // u3=Follow}".
        Map<String, String> rows = new TreeMap<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.put(((TextView) row.findViewById(R.id.tv_one_user_unfollower_username)).getText().toString(),
                    ((TextView) row.findViewById(R.id.btn_one_user_unfollower_unfollow)).getText().toString());
        }
        // Fails if an adapter item has no laid-out row because it falls below the 5000-pixel
        // height, or if two rows share a username, since either leaves the map smaller than the
        // item count.
        assertEquals(list.getAdapter().getItemCount(), rows.size());
        return rows;
    }

    static void clickRow(RecyclerView list, String username) {
        rows(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (username.equals(((TextView) row.findViewById(R.id.tv_one_user_unfollower_username)).getText().toString())) {
                click(row, R.id.btn_one_user_unfollower_unfollow);
            }
        }
    }

    static void assertOwnPictures(List<MyInstagramUser> users) {
        for (MyInstagramUser user : users) {
            // User id 3 must carry "p3", the picture graph gives it, so pictures swapped between
            // users fail.
            assertEquals("p" + user.getId(), user.getProfilePictureURL());
        }
    }

    /** The content of the dialog shown (null: none), which is then dismissed. */
    static String dialog() {
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // A dialog already dismissed counts as none, so a second call right after returns null.
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        dialog.dismiss();
        return dialog.getContentView().getText().toString();
    }

    static String shownDate(UnfollowersActivity screen) {
        return ((TextView) screen.findViewById(R.id.tv_last_update_value)).getText().toString();
    }

    @Test
    public void updateListsWhoStoppedFollowingWithLabelsAndReopenShowsThemAgain() throws Exception {
        // Followers of u1 are u2, u3, u4 (private) and u5, while u6 follows nobody; this gives the
        // 4 saved followers checked below.
        MainActivity main = Host.start(EMAIL, 5, graph("2", "1", "1", "1*", "1", ""));
        UnfollowersActivity screen = Host.open(main, R.id.btn_main_unfollowers, UnfollowersActivity.class);
        click(screen.getWindow().getDecorView(), R.id.btn_unfollowers_update);
        // The first update's dialog is dismissed here; left showing, it would make the later
        // assertNull(dialog()) checks fail.
        dialog();
        // a failed fetch keeps the followers saved last time and the time of that update
        long firstDate = prefs().getLong("lastUpdateDate:u1", 0);
        goOffline();
        click(screen.getWindow().getDecorView(), R.id.btn_unfollowers_update);
        assertErrorToast();
        assertNull(dialog());
        assertEquals(4, prefs().getStringSet("lastUpdatedFollowers:u1", null).size());
        assertEquals(firstDate, prefs().getLong("lastUpdateDate:u1", 0));
        // u2 (followed), u3 (not followed) and u4 (private, requested) stop following; u6 starts
        setGraph(graph("2", "", "", "*", "1", "1"));
        // Following u4 before the update makes its row read Unfollow although u4 is private, as
        // for u2, whom u1 already follows; u3 stays Follow.
        MyApp.myInstagram.followUserById(4);
        click(screen.getWindow().getDecorView(), R.id.btn_unfollowers_update);
        assertNull(dialog());
        assertEquals("{u2=Unfollow, u3=Follow, u4=Unfollow}", rows(screen.rvUnfollowers).toString());
        assertOwnPictures(screen.unfollowers);
        long date = prefs().getLong("lastUpdateDate:u1", 0);
        assertEquals(UnfollowersActivity.getDate(date, "dd/MM/yyyy  HH:mm:ss"), shownDate(screen));

        UnfollowersActivity reopened = Host.open(main, R.id.btn_main_unfollowers, UnfollowersActivity.class);
        assertEquals("{u2=Unfollow, u3=Follow, u4=Unfollow}", rows(reopened.rvUnfollowers).toString());
        assertEquals(shownDate(screen), shownDate(reopened));

        // The graph is unchanged since the last update, so nobody else stopped following: the
        // screen shows error_unfollowers_count_zero and empties the list.
        click(reopened.getWindow().getDecorView(), R.id.btn_unfollowers_update);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_unfollowers_count_zero), dialog());
        assertEquals("{}", rows(reopened.rvUnfollowers).toString());
    }
}
