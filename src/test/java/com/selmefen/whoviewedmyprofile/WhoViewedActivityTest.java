/*
 * Robolectric tests for the daily, monthly and yearly tabs of the who-viewed screen. graph builds
 * an account me whose posts, newest first, have the likers given as "|"-separated JSON arrays,
 * plus accounts u2 to u21. open starts the app with a coin count and that graph, and reopen opens
 * the screen from the main activity. Each test clicks a tab's update or open-hidden button and
 * checks the viewers saved under "viewer"+tab+index+":me", the rows shown, the button's
 * visibility, and the coins in both the database record and the label. picked gives the expected
 * eight viewers.
 */
package com.selmefen.whoviewedmyprofile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.selmefen.whoviewedmyprofile.adapters.MyCustomListAdapter;
import com.selmefen.whoviewedmyprofile.beans.MyDatabaseUser;
import com.selmefen.whoviewedmyprofile.beans.MyInstagramUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class WhoViewedActivityTest {

    private static final String[] TABS = {"Daily", "Monthly", "Yearly"};
    /**
     * Row t holds the update button, the list and the open-hidden button of tab TABS[t], in that
     * order.
     */
    private static final int[][] IDS = {
            {R.id.btn_who_viewed_update_daily, R.id.lv_who_viewed_daily, R.id.btn_who_viewed_daily_hiddens_open},
            {R.id.btn_who_viewed_update_monthly, R.id.lv_who_viewed_monthly, R.id.btn_who_viewed_monthly_hiddens_open},
            {R.id.btn_who_viewed_update_yearly, R.id.lv_who_viewed_yearly, R.id.btn_who_viewed_yearly_hiddens_open}};
    // Likers u2..u17 (the user among them) on the newest post, u3 again with u18, then u19..u21 on the 4th, 5th, 7th.
    private static final String BIG = "[2,3,4,5,6,7,8,1,9,10,11,12,13,14,15,16,17]|[3,18]|[]|[19]|[20]|[]|[21]";

    private MainActivity main;

    private static String graph(String posts) {
        StringBuilder g = new StringBuilder("{\"signedIn\":\"me\",\"accounts\":[{\"id\":1,\"username\":\"me\",\"posts\":[");
        String[] likers = posts.split("\\|");
        for (int i = 0; i < likers.length; i++) {
            g.append(i > 0 ? "," : "").append("{\"shortcode\":\"p").append(i).append("\",\"likers\":").append(likers[i]).append("}");
        }
        g.append("]}");
        for (int id = 2; id <= 21; id++) {
            g.append(",{\"id\":").append(id).append(",\"username\":\"u").append(id).append("\"}");
        }
        return g.append("]}").toString();
    }

    private WhoViewedActivity open(int coins, String posts) throws Exception {
        main = Host.start("viewer@example.com", coins, posts == null ? null : graph(posts));
        return reopen();
    }

    private WhoViewedActivity reopen() {
        WhoViewedActivity who = Host.open(main, R.id.btn_main_who_viewed, WhoViewedActivity.class);
        // Showing the middle of the three tabs keeps the page on each side built too, since a
        // ViewPager keeps one neighbour on each side by default; findViewById can then reach every
        // tab's views.
        who.mViewPager.setCurrentItem(1);
        Host.idle();
        return who;
    }

    private static void click(WhoViewedActivity who, int id) {
        who.findViewById(id).performClick();
        Host.idle();
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("aa", 0);
    }

    private static List<String> saved(String tab) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            String name = prefs().getString("viewer" + tab + i + ":me", null);
            if (name != null) {
                names.add(name);
            }
        }
        return names;
    }

    private static List<String> rows(WhoViewedActivity who, int listId) {
        RecyclerView list = who.findViewById(listId);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 5000);
        List<String> names = new ArrayList<>();
        // The list is laid out first so each position has a holder; a position without one makes
        // findViewHolderForAdapterPosition return null and the test fail.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            names.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.tv_one_user_username)).getText().toString());
        }
        return names;
    }

    private static List<String> hiddenFrom3(List<String> names) {
        List<String> shown = new ArrayList<>(names);
        // Positions 0 to 2 keep their names and every later one becomes the hidden_user_username
        // text, so eight names give three names and five placeholders.
        for (int i = 3; i < shown.size(); i++) {
            shown.set(i, RuntimeEnvironment.getApplication().getString(R.string.hidden_user_username));
        }
        return shown;
    }

    private static void assertCoins(WhoViewedActivity who, int coins) {
        // The database record sits under the email with its dot replaced by a comma.
        assertEquals(coins, Host.read("users/viewer@example,com", MyDatabaseUser.class).getCoins());
        assertEquals(String.valueOf(coins), ((TextView) who.findViewById(R.id.tv_who_viewed_coin_amount)).getText().toString());
    }

    // The app's stride over the tab's likers in order (u2, u3, ...), seeded by the date.
    private static List<String> picked(int size, int seed) {
        List<String> names = new ArrayList<>();
        // Example: size 18 on day 5 gives cutter 2 and indices (2i+5)%18 for i = 1..8, namely 7,
        // 9, 11, 13, 15, 17, 1, 3, so u9, u11, u13, u15, u17, u19, u3, u5.
        int cutter = Math.max(1, size / 8);
        for (int i = 1; i <= Math.min(size, 8); i++) {
            names.add("u" + (2 + (i * cutter + seed) % size));
        }
        return names;
    }

    @Test
    public void updateShowsAndSavesEightViewersPickedByTheDateWithRowsFromTheFourthHiddenAndSpendsCoins() throws Exception {
        WhoViewedActivity who = open(124, BIG);
        Calendar now = Calendar.getInstance();
        // Seeds are the day of month for daily, Calendar's zero-based month for monthly and the
        // year minus 2000 for yearly, over 18, 19 and 20 likers.
        List<List<String>> expected = Arrays.asList(picked(18, now.get(Calendar.DAY_OF_MONTH)),
                picked(19, now.get(Calendar.MONTH)), picked(20, now.get(Calendar.YEAR) - 2000));
        // Starting from 124 and updating yearly, then monthly, then daily leaves 44, 4 and 1, so
        // the updates cost 80, 40 and 3 coins.
        int[] coinsLeft = {1, 4, 44};
        for (int t = 2; t >= 0; t--) {
            click(who, IDS[t][0]);
            assertEquals(expected.get(t), saved(TABS[t]));
            assertEquals(0, prefs().getInt("viewer" + TABS[t] + "HiddensOpened:me", -1));
            assertEquals(hiddenFrom3(expected.get(t)), rows(who, IDS[t][1]));
            assertEquals(View.VISIBLE, who.findViewById(IDS[t][2]).getVisibility());
            assertCoins(who, coinsLeft[t]);
        }
    }

    @Test
    public void aFailedUpdateShowsTheErrorKeepsTheViewersAndGivesTheCoinsBack() throws Exception {
        WhoViewedActivity who = open(50, BIG);
        click(who, IDS[0][0]);
        List<String> viewers = saved("Daily");
        UnfollowersActivityTest.goOffline();
        click(who, IDS[0][0]);
        UnfollowersActivityTest.assertErrorToast();
        assertEquals(viewers, saved("Daily"));
        assertEquals(hiddenFrom3(viewers), rows(who, IDS[0][1]));
        // 50 minus the first update's 3 coins; the coins for the failed update are given back.
        assertCoins(who, 47);
    }

    @Test
    public void aRowReboundToAHiddenViewerKeepsThePlaceholderWhenThePictureOfItsLastViewerArrives() throws Exception {
        WhoViewedActivity who = open(5, BIG);
        String url = new File("src/main/res/drawable/unknown_user.png").getAbsoluteFile().toURI().toString();
        MyCustomListAdapter adapter = new MyCustomListAdapter(who, Arrays.asList(
                new MyInstagramUser("2", url, "u2", false), new MyInstagramUser("3", url, "u3", true)));
        RecyclerView list = who.findViewById(R.id.lv_who_viewed_daily);
        // Both holders come from one adapter: row is bound to u2, then rebound to the hidden u3
        // before u2's picture can arrive; other is bound to u2, so waiting for its picture gives
        // u2's load time to finish.
        final MyCustomListAdapter.CustomUserHolder row = adapter.onCreateViewHolder(list, 0), other = adapter.onCreateViewHolder(list, 0);
        adapter.onBindViewHolder(row, 0);
        adapter.onBindViewHolder(row, 1);
        adapter.onBindViewHolder(other, 0);
        Host.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return other.getImageView().getDrawable() != null;
            }
        });
        // The rebound row must still show the unknown_user placeholder, not the u2 picture that
        // finished loading.
        assertEquals(R.drawable.unknown_user, shadowOf(row.getImageView().getDrawable()).getCreatedFromResId());
    }

    @Test
    public void openHiddensShowsTheHiddenNamesAndSavesIt() throws Exception {
        WhoViewedActivity who = open(300, BIG);
        // From 300, the daily update (3) and open (8) leave 289, the monthly ones (40 and 30)
        // leave 219, and the yearly ones (80 and 50) leave 89.
        int[] coinsLeft = {289, 219, 89};
        for (int t = 0; t < 3; t++) {
            click(who, IDS[t][0]);
            click(who, IDS[t][2]);
            assertEquals(8, saved(TABS[t]).size());
            assertEquals(saved(TABS[t]), rows(who, IDS[t][1]));
            assertEquals(1, prefs().getInt("viewer" + TABS[t] + "HiddensOpened:me", -1));
            assertEquals(View.INVISIBLE, who.findViewById(IDS[t][2]).getVisibility());
            assertCoins(who, coinsLeft[t]);
        }
    }

    @Test
    public void reopenShowsTheSavedViewersOfEachTabWithTheirHiddenState() throws Exception {
        WhoViewedActivity who = open(300, BIG);
        for (int t = 0; t < 3; t++) {
            click(who, IDS[t][0]);
        }
        click(who, IDS[0][2]);
        WhoViewedActivity opening = Host.openLoading(main, R.id.btn_main_who_viewed, WhoViewedActivity.class);
        // loaded in the background, the saved viewers reach the shown lists on the main thread
        assertEquals(0, opening.listDaily.size() + opening.listMonthly.size() + opening.listYearly.size());
        who = reopen();
        assertEquals(saved("Daily"), rows(who, IDS[0][1]));
        assertEquals(View.INVISIBLE, who.findViewById(IDS[0][2]).getVisibility());
        for (int t = 1; t < 3; t++) {
            assertEquals(8, saved(TABS[t]).size());
            assertEquals(hiddenFrom3(saved(TABS[t])), rows(who, IDS[t][1]));
            assertEquals(View.VISIBLE, who.findViewById(IDS[t][2]).getVisibility());
        }
        // 300 minus the three updates (3 + 40 + 80) and the daily open (8) leaves 169.
        assertCoins(who, 169);
    }

    @Test
    public void eachTabTakesTheLikersOfItsNumberOfLatestPostsSelfLeftOutEachOnce() throws Exception {
        WhoViewedActivity who = open(200, "[2,1]|[3,2]|[]|[4]|[5]|[6,3]|[7]|[]|[]|[8]|[9]");
        // Daily takes the 4 newest posts, monthly 6 and yearly 10; u1 is left out, and u2 and u3,
        // who each like two posts, appear once.
        String[][] expected = {{"u2", "u3", "u4"}, {"u2", "u3", "u4", "u5", "u6"}, {"u2", "u3", "u4", "u5", "u6", "u7", "u8"}};
        for (int t = 0; t < 3; t++) {
            click(who, IDS[t][0]);
            List<String> names = saved(TABS[t]);
            // Sorted because the saved order depends on the date seed.
            Collections.sort(names);
            assertEquals(Arrays.asList(expected[t]), names);
        }
    }

    @Test
    public void tooFewCoinsShowsTheToastAndSpendsNothing() throws Exception {
        // Each case is {coins, tab, button column}, where column 0 is the update button and column
        // 2 the open-hidden button; each coin count equals that action's cost from the tests
        // above, so having exactly the cost still shows not_enough_coin.
        int[][] cases = {{3, 0, 0}, {40, 1, 0}, {80, 2, 0}, {8, 0, 2}, {30, 1, 2}, {50, 2, 2}};
        for (int[] c : cases) {
            WhoViewedActivity who = open(c[0], BIG);
            ShadowToast.reset();
            click(who, IDS[c[1]][c[2]]);
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.not_enough_coin), ShadowToast.getTextOfLatestToast());
            assertCoins(who, c[0]);
            assertFalse(prefs().contains("viewer" + TABS[c[1]] + "HiddensOpened:me"));
            assertEquals(0, rows(who, IDS[c[1]][1]).size());
        }
    }
}
