package com.selmefen.whoviewedmyprofile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import com.android.vending.billing.PlayStoreBillingService;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.selmefen.whoviewedmyprofile.beans.MyDatabaseUser;
import com.selmefen.whoviewedmyprofile.managers.IABItemsManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import me.postaddict.instagramscraper.Instagram;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The host's part (Robolectric stands in for the device): passes the stand-ins' settings, binds the Play Store's
 * billing stand-in for its intent, opens screens as the app does and lets the main looper run the app's work.
 */
public class Host {

    public static PlayStoreBillingService billing;

    private static final Executor INLINE = new Executor() {
        @Override
        public void execute(Runnable command) {
            command.run();
        }
    };

    public static PlayStoreBillingService bindBilling() {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = "PlayStoreBillingService";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        billing = new PlayStoreBillingService(app);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "PlayStoreBillingService"), billing);
        return billing;
    }

    /**
     * Test start: signs in email (null: nobody) with a record of coins (null: none), on the Instagram graph given
     * as JSON (null: the sample), then opens MainActivity as the launcher does and waits for its start-up work.
     * AsyncTasks run on the calling thread, their results on the main looper.
     */
    public static MainActivity start(String email, Integer coins, String graph) throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(INLINE);
        if (email == null) {
            System.clearProperty("firebase.user.email");
        } else {
            System.setProperty("firebase.user.email", email);
            MyDatabaseUser user = null;
            if (coins != null) {
                user = new MyDatabaseUser();
                user.setEmail(email);
                user.setCoins(coins);
            }
            FirebaseDatabase.getInstance().getReference().child("users/" + MyApp.encodeEmail(email)).setValue(user);
        }
        System.clearProperty("firebase.remoteconfig.reviewing");
        System.clearProperty("instagram.username");
        if (graph == null) {
            System.clearProperty("instagram.graph");
        } else {
            File file = File.createTempFile("graph", ".json");
            file.deleteOnExit();
            Files.write(file.toPath(), graph.getBytes("UTF-8"));
            System.setProperty("instagram.graph", file.getPath());
        }
        MyApp.myInstagram = new Instagram();
        bindBilling();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return IABItemsManager.getInstance().getCoins2price() != null;
            }
        });
        return main;
    }

    /** Clicks the button that opens a screen and opens the activity it started. */
    public static <T extends Activity> T open(Activity from, int buttonId, Class<T> type) {
        from.findViewById(buttonId).performClick();
        T activity = Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().get();
        idle();
        return activity;
    }

    /** Opens a screen as open() does, with its start-up work done in the background but not yet handed to the main thread. */
    public static <T extends Activity> T openLoading(Activity from, int buttonId, Class<T> type) {
        final List<Runnable> work = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                work.add(command);
            }
        });
        from.findViewById(buttonId).performClick();
        T activity = Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().get();
        ShadowPausedAsyncTask.overrideExecutor(INLINE);
        for (Runnable command : work) {
            command.run();
        }
        return activity;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, its clock going on, until the condition holds (worker threads post their answers to it). */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /** Reads a value from the database stand-in. */
    @SuppressWarnings("unchecked")
    public static <T> T read(String path, final Class<T> type) {
        final Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                value[0] = dataSnapshot.getValue(type);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        idle();
        return (T) value[0];
    }
}
