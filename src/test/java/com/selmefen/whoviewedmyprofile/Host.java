package com.selmefen.whoviewedmyprofile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import com.android.vending.billing.PlayStoreBillingService;

import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

/**
 * The host's part (Robolectric stands in for the device): binds the Play Store's billing stand-in for its intent
 * and lets the main looper run the app's work.
 */
public class Host {

    public static PlayStoreBillingService bindBilling() {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = "PlayStoreBillingService";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        PlayStoreBillingService billing = new PlayStoreBillingService(app);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "PlayStoreBillingService"), billing);
        return billing;
    }

    /** Runs the main looper until the condition holds (worker threads post their answers to it). */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }
}
