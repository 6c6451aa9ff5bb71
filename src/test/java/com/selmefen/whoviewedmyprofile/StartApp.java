package com.selmefen.whoviewedmyprofile;

import android.content.Intent;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: opens the app as the launcher does, under Robolectric (its host), and prints what the main
 * screen shows. An example, not a test: the test command doesn't run it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartApp.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Host.bindBilling();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        final TextView name = main.findViewById(R.id.tv_main_username);
        final TextView coins = main.findViewById(R.id.tv_main_coin_amount);
        Host.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return name.length() > 0 && coins.length() > 0;
            }
        });
        System.out.println("User: " + name.getText());
        System.out.println("Coins: " + coins.getText());
    }
}
