/*
 * Robolectric tests of DownloadService end to end. A zip is served by a TestServer, fetched
 * through the Fetch library's default instance, unpacked into the item's folder and recorded in
 * the galridex_session preferences. Along the way the service reports each stage through local
 * broadcasts. setUp routes both progress actions into one ordered list, and the helpers read
 * STATUS and PROGRESS from its last entry. Downloads run on background threads while results reach
 * the main looper, so every wait goes through idleUntil, which idles the looper and polls a
 * condition until a deadline.
 */
package com.galridex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.activity.VideoPlayerActivity2;
import com.galridex.reader.reciever.DownloadService;
import com.galridex.reader.utility.DownloadUtils;
import com.tonyodev.fetch2.Fetch;
import com.tonyodev.fetch2.Request;
import com.tonyodev.fetch2.Status;
import com.tonyodev.fetch2core.Extras;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every progress broadcast in arrival order. Copy-on-write means iteration works on a snapshot
     * while the receiver keeps appending.
     */
    private final List<Intent> broadcasts = new CopyOnWriteArrayList<>();
    private TestServer server;

    @Before
    public void setUp() throws IOException {
        server = new TestServer();
        // One receiver is registered under both actions, so video and live-class broadcasts land
        // in the same list.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        };
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(app);
        manager.registerReceiver(receiver, new IntentFilter("PUBLISH_DOWNLOAD_PROGRESS"));
        manager.registerReceiver(receiver, new IntentFilter("PUBLISH_LIVE_CLASS_DOWNLOAD_PROGRESS"));
    }

    @After
    public void tearDown() {
        server.close();
        // Closes the default Fetch instance that the service and the resume test use, so a queue
        // from one test is not left open into the next.
        Fetch.Impl.getDefaultInstance().close();
    }

    @Test
    public void startedDownloadIsUnpackedAndRegistered() throws Exception {
        // The zip holds an index and a meta.json marking the item time-based and currently
        // unavailable, which later shapes the notification's tap intent.
        serveCourse(200, zip("video_index.m3u8", "#EXTM3U", "meta.json", "{\"galridex:availability\":\"timebased\","
                + "\"galridex:isAvailable\":false,\"galridex:startTime\":1000,\"galridex:endTime\":2000}"));

        DownloadService service = start(intent("i1", "video", server.url("files/item.zip")));
        Fetch fetch = Fetch.Impl.getDefaultInstance();
        waitFor("DOWNLOADED");

        List<String> statuses = statuses("PUBLISH_DOWNLOAD_PROGRESS");
        assertEquals("QUEUED", statuses.get(0));
        assertTrue(statuses.contains("DOWNLOADING"));
        // The broadcast sequence must open with QUEUED and end with PROCESSING then DOWNLOADED, at
        // progress 100.
        assertEquals(List.of("PROCESSING", "DOWNLOADED"), statuses.subList(statuses.size() - 2, statuses.size()));
        assertEquals(100, last().getIntExtra("PROGRESS", 0));

        File item = new File(itemDir("i1"));
        assertTrue(new File(item, "video_index.m3u8").isFile());
        // The zip was saved inside the item's folder and must be gone once its entries are
        // extracted there.
        assertFalse(new File(item, "item.zip").exists());

        SharedPreferences prefs = prefs();
        assertEquals(40, new JSONObject(prefs.getString("COURSE_REPORTS", "{}")).getJSONObject("c1").getJSONObject("report").getInt("progress"));
        // BOOKS_BASE_PATH is two levels above the item: for base/user/c1/i1 it is base/user.
        assertEquals(item.getParentFile().getParent(), prefs.getString("BOOKS_BASE_PATH", ""));
        assertTrue(prefs.getString("DOWNLOADED_VIDEO_IDS", "").contains("\"i1\""));
        assertTrue(prefs.getString("OFFLINE_COURSES", "").contains("\"c1\""));
        // The report fetched from the server supplies progress 40, and COURSE_DOWNLOAD_COUNTS is
        // the server's downloadedCourses array stored as returned.
        assertEquals("[{\"courseId\":\"c1\",\"count\":1}]", prefs.getString("COURSE_DOWNLOAD_COUNTS", ""));
        assertEquals("DOWNLOADED", record().getJSONObject("c1").getJSONObject("i1").getString("status"));

        TestServer.Request posted = server.made("POST offline/courses/c1/downloaded").get(0);
        assertEquals("i1", posted.params.get("courseItemId"));
        // The downloaded notice names the item and sends apiVersion 2.
        assertEquals("2", posted.params.get("apiVersion"));

        // The success notification opens the player on the unpacked index, with the availability window.
        Notification done = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(last().getIntExtra("DOWNLOAD_ID", 0));
        Intent tap = shadowOf(done.contentIntent).getSavedIntent();
        assertEquals(VideoPlayerActivity2.class.getName(), tap.getComponent().getClassName());
        assertEquals(new File(item, "video_index.m3u8").getPath(), tap.getData().getPath());
        // Because meta.json sets isAvailable false, the tap intent carries an ERROR_MESSAGE
        // describing the availability window.
        assertTrue(tap.getStringExtra("ERROR_MESSAGE").startsWith("This item is available only from"));

        // Once its work is done the service stops itself and closes the Fetch instance captured
        // before the wait.
        idleUntil(() -> shadowOf(service).isStoppedBySelf());
        assertTrue(fetch.isClosed());
    }

    @Test
    public void liveClassItemIsRegisteredLocally() throws Exception {
        serveCourse(200, zip("video_index.m3u8", "#EXTM3U"));

        start(intent("i1", "liveclass", server.url("files/item.zip")).putExtra("RECORDING_ID", "r1"));
        waitFor("DOWNLOADED");

        for (Intent broadcast : broadcasts) {
            assertEquals("PUBLISH_LIVE_CLASS_DOWNLOAD_PROGRESS", broadcast.getAction());
        }
        assertTrue(prefs().getString("DOWNLOADED_VIDEO_IDS", "").contains("\"r1\""));
        assertTrue(server.made("POST offline/courses/c1/downloaded").isEmpty());
        assertTrue(new File(itemDir("i1"), "video_index.m3u8").isFile());
    }

    @Test
    public void failuresRollBack() throws Exception {
        // Past the server's download limit: the unpacked item and its record are removed.
        serveCourse(412, zip("video_index.m3u8", "#EXTM3U"));
        start(intent("i1", "video", server.url("files/item.zip")));
        waitFor("ERROR412");
        // The 412 arrives on the downloaded notice, after unpacking. Rollback must therefore
        // delete the extracted folder and the DOWNLOADS record, and PROGRESS -1 marks the failure.
        assertEquals(-1, last().getIntExtra("PROGRESS", 0));
        assertFalse(new File(itemDir("i1")).exists());
        assertEquals(0, record().length());
        assertFalse(statuses("PUBLISH_DOWNLOAD_PROGRESS").contains("DOWNLOADED"));

        // Nothing listens on the port: the download fails.
        broadcasts.clear();
        // A port is taken from an ephemeral socket and released when the try block closes it,
        // leaving an address with no listener.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Broadcasts were cleared above, so last() and the checks here read only this second run.
        start(intent("i2", "video", "http://127.0.0.1:" + port + "/files/item.zip"));
        // A connection failure reports plain ERROR, with no HTTP code appended.
        waitFor("ERROR");
        assertEquals(-1, last().getIntExtra("PROGRESS", 0));
        assertFalse(new File(itemDir("i2")).exists());
        assertEquals(0, record().length());
    }

    @Test
    public void downloadCompletedWhileAwayIsProcessedOnResume() throws Exception {
        serveCourse(200, zip("video_index.m3u8", "#EXTM3U"));

        // Fetch finishes the download while no service listens.
        Fetch fetch = Fetch.Impl.getDefaultInstance();
        // The tag joins course and item ids as c1-i1, and the extras carry the item's type, title
        // and flags. From these alone the resumed service must unpack and record i1 under c1.
        Map<String, String> extras = new HashMap<>();
        extras.put("ITEM_TYPE", "video");
        extras.put("TITLE", "Lesson");
        extras.put("RECORDING_ID", "");
        extras.put("QUALITY", "");
        extras.put("ALLOW_DISCUSSION", "false");
        Request request = new Request(server.url("files/item.zip"), itemDir("i1") + "/item.zip");
        request.setTag("c1-i1");
        request.setExtras(new Extras(extras));
        fetch.enqueue(request, r -> { }, e -> { });
        AtomicReference<Status> status = new AtomicReference<>();
        // The status holder is filled by the getDownloads callback, so the check reads it on a
        // later pass after idling.
        idleUntil(() -> {
            fetch.getDownloads(list -> status.set(list.isEmpty() ? null : list.get(0).getStatus()));
            return status.get() == Status.COMPLETED;
        });

        // A start carrying only RESUME_DOWNLOAD makes the service pick up the finished download
        // and run the same unpack and registration as a live one.
        DownloadService service = start(new Intent(app, DownloadService.class).putExtra("RESUME_DOWNLOAD", true));
        waitFor("DOWNLOADED");
        assertTrue(new File(itemDir("i1"), "video_index.m3u8").isFile());
        assertEquals("DOWNLOADED", record().getJSONObject("c1").getJSONObject("i1").getString("status"));

        // The app's task is swiped away: downloads are flagged as pending and notifications go.
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).size());
        // onTaskRemoved is called directly with an empty intent; it must set PENDING_DOWNLOADS and
        // cancel the one success notification.
        service.onTaskRemoved(new Intent());
        assertTrue(prefs().getBoolean("PENDING_DOWNLOADS", false));
        assertEquals(0, shadowOf(notifications).size());
    }

    /**
     * downloadedStatus sets both the code and the body of the downloaded notice; only 200 returns
     * a downloadedCourses array.
     */
    private void serveCourse(int downloadedStatus, byte[] zip) {
        server.on("GET files/item.zip", 200, zip)
                .on("GET courses/c1/report/get", 200, "{\"progress\":40}")
                .on("POST offline/courses/c1/downloaded", downloadedStatus,
                        downloadedStatus == 200 ? "{\"downloadedCourses\":[{\"courseId\":\"c1\",\"count\":1}]}" : "{}");
    }

    /**
     * Item folder: the download base path, then the user id, course c1 and the item id.
     */
    private String itemDir(String itemId) {
        return DownloadUtils.getBasePath(app) + "/" + ApplicationLevel.getInstance().getUserId() + "/c1/" + itemId;
    }

    /**
     * COURSE_PATH places the zip inside the item's own folder, which is the folder the extraction
     * and rollback checks inspect.
     */
    private Intent intent(String itemId, String type, String url) {
        return new Intent(app, DownloadService.class).putExtra("COURSE_ID", "c1").putExtra("ITEM_ID", itemId)
                .putExtra("DOWNLOAD_URL", url).putExtra("COURSE_PATH", itemDir(itemId) + "/item.zip")
                .putExtra("ITEM_TITLE", "Lesson").putExtra("ITEM_TYPE", type);
    }

    private DownloadService start(Intent intent) {
        // startCommand(0, 1) means no flags and start id 1, one start per built service.
        return Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1).get();
    }

    /**
     * Arguments alternate entry name and text content; an odd count throws
     * ArrayIndexOutOfBoundsException when the missing content is read.
     */
    private static byte[] zip(String... namesAndContents) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndContents[i]));
                out.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("galridex_session", Context.MODE_PRIVATE);
    }

    /**
     * DOWNLOADS is keyed by course id, then item id, each entry holding a status.
     */
    private JSONObject record() throws Exception {
        return new JSONObject(prefs().getString("DOWNLOADS", "{}"));
    }

    private List<String> statuses(String action) {
        List<String> statuses = new ArrayList<>();
        for (Intent broadcast : broadcasts) {
            if (action.equals(broadcast.getAction())) {
                statuses.add(broadcast.getStringExtra("STATUS"));
            }
        }
        return statuses;
    }

    private Intent last() {
        return broadcasts.get(broadcasts.size() - 1);
    }

    /**
     * Matches only the newest broadcast, so an earlier broadcast with the same status does not end
     * the wait.
     */
    private void waitFor(String status) throws InterruptedException {
        idleUntil(() -> !broadcasts.isEmpty() && status.equals(last().getStringExtra("STATUS")));
    }

    /**
     * Idles the main looper so posted callbacks and broadcasts are delivered, then checks the
     * condition. It sleeps 20 ms between passes so background download threads can progress, and
     * fails after 20 seconds.
     */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long deadline = System.nanoTime() + 20_000_000_000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.nanoTime() > deadline) {
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }
}
