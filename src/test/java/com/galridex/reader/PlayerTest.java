/*
 * Robolectric tests of YouTubePlayerActivity: it loads a player page into a WebView, reports
 * viewing time on each 15-second tick, and when offline spends a stored time budget until the
 * course expires. setUp builds a fresh session and a downloaded course folder c1 with a report
 * entry, and resets the static refresh flags. tick runs the activity's private TimerTask directly,
 * joins the threads it starts and then drains the main looper, so the assertions see both the
 * network calls and the UI work. Each test then checks the state left behind: session preferences,
 * whether the course folder still exists, recorded requests and the next started activity.
 */
package com.galridex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.CourseTocActivity2;
import com.galridex.reader.activity.HomeScreenActivity;
import com.galridex.reader.activity.YouTubePlayerActivity;
import com.galridex.reader.fragments.MyCoursesFragment;
import com.galridex.reader.utility.SessionUtility;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;
import java.util.TimerTask;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /**
     * Created in setUp and closed in tearDown; on(...) sets the reply for a method and path, and
     * made(...) lists the requests received for it.
     */
    private TestServer server;
    private Application app;
    private SessionUtility prefs;
    private File courseDir;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        app = RuntimeEnvironment.getApplication();
        // The session has to be stored before SessionUtility.getInstance reads it; the
        // organisation's domainName is the base URL the Vimeo test expects.
        TestSession.store("{\"_id\":\"u1\",\"email\":\"o1_ann@example.org\",\"phone\":\"\"}",
                "{\"_id\":\"o1\",\"domainName\":\"learn.example.org\"}");
        prefs = SessionUtility.getInstance(app);
        File base = new File(app.getFilesDir(), "books");
        courseDir = new File(base, "c1");
        // mkdirs returns false if the folder already exists or can't be made, so setup fails
        // instead of leaving a test without course files.
        assertTrue(new File(courseDir, "items").mkdirs());
        prefs.setDownloadedBooksBasePath(base.getPath(), "");
        // Marks c1 as downloaded and gives it a report entry, so the expiry path has a folder, a
        // list entry and a report to remove.
        prefs.updateCourseDownLoadList("c1");
        prefs.saveCourseReportJsonArray("c1", new JSONObject().put("score", 1));
        // These static flags outlive a single test in the same JVM; resetting them means a later
        // assertTrue proves the current test set them.
        CourseTocActivity2.sRefreshItemFlag = false;
        MyCoursesFragment.sRefreshCourseListFlag = false;
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * A downloaded course item (course c1, item i1, video vid42) with an empty COURSE_TYPE, shared
     * by most tests.
     */
    private static Intent courseItem() {
        return new Intent(RuntimeEnvironment.getApplication(), YouTubePlayerActivity.class)
                .putExtra("COURSE_ID", "c1").putExtra("ITEM_ID", "i1").putExtra("COURSE_TYPE", "")
                .putExtra("ITEM_DESCRIPTION", "About it").putExtra("VIDEO_ID", "vid42")
                .putExtra("IS_DOWNLOADED", true);
    }

    /** Runs the 15-second tick once and waits for the thread it starts, then for the UI work it posts. */
    private static void tick(YouTubePlayerActivity activity) throws Exception {
        // Reflection reaches the private field timerTask; renaming that field breaks every call to
        // tick.
        Field field = YouTubePlayerActivity.class.getDeclaredField("timerTask");
        field.setAccessible(true);
        // The snapshot limits the join to threads started by run(); unnamed threads get Java's
        // default "Thread-N" names, and the 20-second join bounds a thread that hangs.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        ((TimerTask) field.get(activity)).run();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(t) && t.getName().startsWith("Thread-")) {
                t.join(20000);
            }
        }
        // The worker threads post UI work to the main looper, so idling has to come after the
        // joins or that work would be missed.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String stored(String key) {
        // A missing key reads as an empty string, which new JSONObject rejects with a
        // JSONException.
        return app.getSharedPreferences("galridex_session", Context.MODE_PRIVATE).getString(key, "");
    }

    /**
     * Common checks for an expired course: the activity finishes, the folder is deleted, the given
     * time left is stored, c1's report is dropped, and the next activity is the home screen on the
     * My Courses tab.
     */
    private void assertExpiredToMyCourses(YouTubePlayerActivity activity, int timeLeft) throws Exception {
        assertTrue(activity.isFinishing());
        assertFalse(courseDir.exists());
        assertEquals(Integer.valueOf(timeLeft), prefs.getTimeRemaining("c1"));
        assertFalse(new JSONObject(stored("COURSE_REPORTS")).has("c1"));
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeScreenActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("My Courses", home.getStringExtra("GO_TO_TAB"));
    }

    @Test
    public void courseItemShowsPageAndTabsAndReportsViewingTime() throws Exception {
        // Two ticks give two time updates but only one completion post, and the first update
        // carries itemId i1 and time "15".
        server.on("POST courses/c1/time/update", 200, "{\"success\":true}");
        server.on("POST courses/c1/videos/i1/completed", 200, "{}");
        YouTubePlayerActivity activity = Robolectric.buildActivity(YouTubePlayerActivity.class, courseItem()).setup().get();

        ShadowWebView web = shadowOf((WebView) activity.findViewById(R.id.secondary_webview));
        String page = web.getLastLoadData().data;
        assertTrue(page.contains("https://www.youtube.com/embed/vid42?"));
        assertTrue(page.contains("new Plyr('#player'") && page.contains("onPlayerReady"));
        assertTrue(web.getJavascriptInterface("VideoPlayerJSInterFace") != null);
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        assertEquals(2, tabs.getTabCount());
        assertEquals("Discussions", tabs.getTabAt(0).getText().toString());
        assertEquals("Description", tabs.getTabAt(1).getText().toString());

        tick(activity);
        tick(activity);
        assertEquals(1, server.made("POST courses/c1/videos/i1/completed").size());
        assertEquals(2, server.made("POST courses/c1/time/update").size());
        TestServer.Request update = server.made("POST courses/c1/time/update").get(0);
        assertEquals("i1", update.params.get("itemId"));
        assertEquals("15", update.params.get("time"));
        // A successful online answer without timeRemaining leaves no local budget, so
        // getTimeRemaining stays null.
        assertNull(prefs.getTimeRemaining("c1"));
        assertFalse(activity.isFinishing());

        // The back arrow sets the TOC refresh flag, adds i1 to c1's ENABLED_ITEMS and finishes the
        // activity.
        activity.findViewById(R.id.back_arrow).performClick();
        assertTrue(CourseTocActivity2.sRefreshItemFlag);
        assertTrue(new JSONObject(stored("ENABLED_ITEMS")).getJSONArray("c1").toString().contains("i1"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void standaloneVideoOpensAVideoSessionInLandscape() throws Exception {
        server.on("POST users/videoSession/create", 200, "{}");
        // A standalone video uses the class constants and has no COURSE_ID, so it opens a video
        // session instead of reporting course time.
        Intent intent = new Intent(app, YouTubePlayerActivity.class).putExtra(YouTubePlayerActivity.VIDEO_ID, "v9")
                .putExtra(YouTubePlayerActivity.VIDEO_TYPE, "youtube").putExtra(YouTubePlayerActivity.VIDEO_TITLE, "Intro");
        YouTubePlayerActivity activity = Robolectric.buildActivity(YouTubePlayerActivity.class, intent).setup().get();
        // The test polls for up to 10 seconds because the session request arrives on its own
        // thread rather than through tick.
        long end = System.currentTimeMillis() + 10000;
        while (server.made("POST users/videoSession/create").isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        TestServer.Request create = server.made("POST users/videoSession/create").get(0);
        assertEquals("v9", create.params.get("videoId"));
        assertEquals("Intro", create.params.get("videoTitle"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    }

    @Test
    public void offlineTicksBankTimeAndSpendTheBudgetUntilTheCourseExpires() throws Exception {
        // Worked budget: 20 seconds, offline. Tick 1 banks 15 s, and pause leaves 20 - 15 = 5.
        // Tick 2 takes progress to 30 and 5 - 15 = -10, which expires the course.
        prefs.updateValidityJson("c1", 20, true);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ActivityController<YouTubePlayerActivity> controller =
                Robolectric.buildActivity(YouTubePlayerActivity.class, courseItem()).setup();
        YouTubePlayerActivity activity = controller.get();

        tick(activity);
        assertEquals(15, new JSONObject(stored("COURSE_PROGRESS")).getJSONObject("c1").getInt("i1"));
        assertEquals(15, new JSONObject(stored("COURSE_SESSION_TIME")).getInt("c1"));
        assertFalse(activity.isFinishing());
        // Only after pause do the budget, the OFFLINE_COURSES entry and the course-list refresh
        // flag change.
        controller.pause();
        assertEquals(Integer.valueOf(5), prefs.getTimeRemaining("c1"));
        assertTrue(stored("OFFLINE_COURSES").contains("\"timeRemaining\":5"));
        assertTrue(MyCoursesFragment.sRefreshCourseListFlag);

        controller.resume();
        tick(activity);
        assertEquals(30, new JSONObject(stored("COURSE_PROGRESS")).getJSONObject("c1").getInt("i1"));
        assertExpiredToMyCourses(activity, -10);
        // Offline ticks never reach the server.
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void onlineServerAnswerExpiresTheCourseOnlyWhenNoTimeIsLeft() throws Exception {
        // The server's positive timeRemaining (100) doesn't overwrite the local 600; only an
        // answer of 0 expires the course, and 0 is then stored.
        prefs.updateValidityJson("c1", 600, true);
        server.on("POST courses/c1/time/update", 200, "{\"timeRemaining\":100}");
        YouTubePlayerActivity activity = Robolectric.buildActivity(YouTubePlayerActivity.class, courseItem()).setup().get();

        tick(activity);
        assertEquals(1, server.made("POST courses/c1/time/update").size());
        assertFalse(activity.isFinishing());
        assertTrue(courseDir.exists());
        assertEquals(Integer.valueOf(600), prefs.getTimeRemaining("c1"));

        server.on("POST courses/c1/time/update", 200, "{\"timeRemaining\":0}");
        tick(activity);
        assertExpiredToMyCourses(activity, 0);
    }

    @Test
    public void vimeoLoadsWithTheOrganisationDomainAsBaseUrl() {
        YouTubePlayerActivity activity = Robolectric.buildActivity(YouTubePlayerActivity.class,
                courseItem().putExtra("IS_VIMEO", true)).setup().get();
        ShadowWebView.LoadDataWithBaseURL load =
                shadowOf((WebView) activity.findViewById(R.id.secondary_webview)).getLastLoadDataWithBaseURL();
        assertEquals("https://learn.example.org", load.baseUrl);
        assertTrue(load.data.contains("https://player.vimeo.com/video/vid42?"));
    }
}
