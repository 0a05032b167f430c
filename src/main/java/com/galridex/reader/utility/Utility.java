package com.galridex.reader.utility;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.Patterns;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

/** Helpers shared by the screens and services. */
public class Utility {

    /** Status of a ServiceResponse that got no answer from the server. */
    public static final int NULL_STATUS_CODE = -1;

    private static final Random RANDOM = new Random();

    /** A new order id: the time in milliseconds and four random digits. */
    public static String createOrderID() {
        return "ORD" + System.currentTimeMillis() + String.format("%04d", RANDOM.nextInt(10000));
    }

    public static void alertdialog(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /** The size in pixels of a count of density-independent pixels. */
    public static int dipToPixels(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** A spinner's entries: the field's display name first, as the prompt, then its values. */
    public static List<String> getSpinnerData(String displayName, JSONArray values) throws JSONException {
        List<String> labels = new ArrayList<>();
        labels.add(displayName);
        for (int i = 0; i < values.length(); i++) {
            labels.add(values.getString(i));
        }
        return labels;
    }

    /** The index of the item in the list, or 0 (the prompt) when it isn't there. */
    public static int getIndexOfItemInList(String item, List list) {
        int index = list.indexOf(item);
        return index < 0 ? 0 : index;
    }

    public static boolean isInternetConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isValidEmail(CharSequence email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getDate(long millis, String format) {
        return new SimpleDateFormat(format).format(new Date(millis));
    }

    @SuppressLint("HardwareIds")
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** Stores the course's remaining viewing time in the offline course list; false when the course isn't in it. */
    public static boolean updateOfflineCourseList(Context context, String courseId, Integer timeRemaining) {
        SessionUtility prefs = SessionUtility.getInstance(context);
        try {
            JSONArray courses = new JSONArray(prefs.get(SessionUtility.OFFLINE_COURSES, "[]"));
            for (int i = 0; i < courses.length(); i++) {
                JSONObject course = courses.getJSONObject(i);
                if (courseId.equals(course.optString("_id"))) {
                    course.put("timeRemaining", timeRemaining);
                    prefs.put(SessionUtility.OFFLINE_COURSES, courses.toString());
                    return true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /** Removes the course's downloaded folder. */
    public static void deleteCourseOnFileSystem(SessionUtility prefs, String courseId, String courseType) {
        deleteRecursively(new File(prefs.getDownloadedBooksBasePath(courseType), courseId));
    }

    static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }
}
