package com.galridex.reader.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galridex.reader.activity.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Starts the app as Android would, with Robolectric as the host: stores the session that a login
 * would have stored (from -Dsession, a JSON file with "user" and "org"), launches the manifest's
 * launcher activity with GO_TO_TAB from -Dtab, follows the activity it starts, and prints what the
 * screen shows. Not part of the test run: see README.md for the command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        String sessionFile = System.getProperty("session", "");
        if (!sessionFile.isEmpty()) {
            org.json.JSONObject session = new org.json.JSONObject(new String(Files.readAllBytes(Paths.get(sessionFile))));
            RuntimeEnvironment.getApplication().getSharedPreferences("galridex_session", Context.MODE_PRIVATE).edit()
                    .putString("USER", session.getJSONObject("user").toString())
                    .putString("ORG", session.getJSONObject("org").toString()).commit();
        }
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .putExtra("GO_TO_TAB", System.getProperty("tab", "My Courses"));
        Activity activity = Robolectric.buildActivity(SplashScreenActivity.class, launch).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        while (next != null) {
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            next = shadowOf(activity).getNextStartedActivity();
        }
        for (int i = 0; i < 100; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
