/*
 * Tests MyFirebaseMessagingService. A new token is posted to fcm/token and saved in the session
 * preferences only when the server answers 200. A data message becomes a row in the notifications
 * table of galridex.db and a notification posted under that row's id, and the message category
 * picks the activity the tap opens. deliver calls onMessageReceived on a worker thread, joins it,
 * drains the main looper, rethrows any failure, and then finds the notification by the newest row
 * id.
 */
package com.galridex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.galridex.reader.activity.CourseTocActivity2;
import com.galridex.reader.activity.SplashScreenActivity;
import com.galridex.reader.activity.WebviewActivity;
import com.galridex.reader.services.MyFirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private static final String USER = "{\"_id\":\"u1\",\"name\":\"Asha\"}";

    private final Context app = RuntimeEnvironment.getApplication();
    /** One service instance handles every message of a test, as Firebase reuses it. */
    private final MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);

    @Test
    public void newTokenIsPostedAndSavedOnlyWhenServerAccepts() throws Exception {
        // Runs AsyncTask work inline, so the token post and the save are done when onNewToken
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        try (TestServer server = new TestServer()) {
            // After the 500 answer nothing is saved. After the 200 answer both requests are
            // recorded and the second token is saved; the platform param is ANDROID.
            server.on("POST fcm/token", 500, "{}");
            service.onNewToken("refused");
            assertEquals("refused", server.made("POST fcm/token").get(0).params.get("token"));
            assertEquals("ANDROID", server.made("POST fcm/token").get(0).params.get("platform"));
            assertFalse(prefs().contains("FCM_TOKEN"));

            server.on("POST fcm/token", 200, "{}");
            service.onNewToken("accepted");
            assertEquals(2, server.made("POST fcm/token").size());
            assertEquals("accepted", prefs().getString("FCM_TOKEN", null));
        }
    }

    @Test
    public void coursePlayerMessageIsStoredAndOpensTheCourseItem() throws Exception {
        TestSession.store(USER, "{}");
        // The tap extras come from the link: COURSE_ID is the segment after courses, OPEN_ITEM is
        // the fragment, and COURSE_TYPE is "normal".
        Notification notification = deliver("category", "COURSE_PLAYER", "title", "New lesson",
                "message", "Watch it now", "link", "https://portal.example/courses/abc/take#item7");

        assertEquals("New lesson", shadowOf(notification).getContentTitle().toString());
        assertEquals("Watch it now", shadowOf(notification).getContentText().toString());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(CourseTocActivity2.class.getName(), tap.getComponent().getClassName());
        assertEquals("item7", tap.getStringExtra("OPEN_ITEM"));
        assertEquals("abc", tap.getStringExtra("COURSE_ID"));
        assertEquals("normal", tap.getStringExtra("COURSE_TYPE"));

        // deliver() found the notification under the new row's id; the row holds the payload and the course id.
        JSONObject row = new JSONObject(rowData(lastRowId()));
        assertEquals("New lesson", row.getString("title"));
        assertEquals("abc", row.getString("courseId"));
        assertTrue(row.has("timeInMillis"));
    }

    @Test
    public void messagesAreRoutedByCategory() throws Exception {
        // A #discussions fragment sets OPEN_DISCUSSION instead of OPEN_ITEM.
        Intent tap = tapIntent(deliver("category", "COURSE_DISCUSSION", "title", "t",
                "link", "https://portal.example/courses/xyz/take#discussions"));
        assertEquals(CourseTocActivity2.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("OPEN_DISCUSSION", false));
        assertEquals("xyz", tap.getStringExtra("COURSE_ID"));

        // LINK opens WebviewActivity with the link as URL and the message title as TITLE.
        tap = tapIntent(deliver("category", "LINK", "title", "Offer", "link", "https://portal.example/offer"));
        assertEquals(WebviewActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("https://portal.example/offer", tap.getStringExtra("URL"));
        assertEquals("Offer", tap.getStringExtra("TITLE"));

        // Logged out, the wallet can't open: the splash screen does instead.
        tap = tapIntent(deliver("category", "WALLET", "title", "t"));
        assertEquals(SplashScreenActivity.class.getName(), tap.getComponent().getClassName());

        // An unknown category falls back to the splash screen; four messages leave four
        // notifications, so none replaced an earlier one.
        tap = tapIntent(deliver("category", "SOMETHING_NEW", "title", "t"));
        assertEquals(SplashScreenActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(4, shadowOf(notificationManager()).getAllNotifications().size());
    }

    @Test
    public void eachMessageKeepsItsOwnLinkAndTapTarget() throws Exception {
        // The first message gives subLink and courseId, and the second gives only a link whose
        // last segment becomes COURSE_WEB_URL. Checking the first after the second shows its tap
        // intent wasn't overwritten, and the newest row has no courseId.
        Notification first = deliver("category", "COURSE", "title", "A", "subLink", "course-a", "courseId", "c1");
        Notification second = deliver("category", "COURSE", "title", "B", "link", "https://portal.example/courses/course-b");

        assertEquals("course-b", tapIntent(second).getStringExtra("COURSE_WEB_URL"));
        assertFalse(new JSONObject(rowData(lastRowId())).has("courseId"));
        assertEquals("course-a", tapIntent(first).getStringExtra("COURSE_WEB_URL"));
    }

    /** Hands a data message to the test's service on a background thread, as Firebase does; returns the newest notification. */
    private Notification deliver(String... keyValues) throws Exception {
        Map<String, String> data = new HashMap<>();
        // Arguments are key/value pairs; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keyValues.length; i += 2) {
            data.put(keyValues[i], keyValues[i + 1]);
        }
        RemoteMessage message = new RemoteMessage.Builder("to@fcm").setData(data).build();
        // A one-element array lets the lambda hand back a throwable, since captured locals must be
        // effectively final.
        Throwable[] failure = new Throwable[1];
        Thread thread = new Thread(() -> {
            try {
                service.onMessageReceived(message);
            } catch (Throwable t) {
                failure[0] = t;
            }
        });
        thread.start();
        thread.join(60000);
        // If the join timed out, the handler is still running and the test fails here instead of
        // reading partial state.
        assertFalse("delivery still blocked", thread.isAlive());
        shadowOf(Looper.getMainLooper()).idle();
        if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }
        // The lookup depends on the service posting the notification under the id of the row it
        // just inserted.
        Notification notification = shadowOf(notificationManager()).getNotification(lastRowId());
        assertNotNull("no notification under the new row's id", notification);
        return notification;
    }

    private Intent tapIntent(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("galridex_session", Context.MODE_PRIVATE);
    }

    private int lastRowId() {
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("galridex.db").getPath(), null, 0);
             Cursor c = db.rawQuery("SELECT MAX(id) FROM notifications", null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    private String rowData(int id) {
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("galridex.db").getPath(), null, 0);
             Cursor c = db.rawQuery("SELECT data FROM notifications WHERE id = ?", new String[]{String.valueOf(id)})) {
            // Fails the test if no row has this id.
            assertTrue(c.moveToFirst());
            return c.getString(0);
        }
    }
}
