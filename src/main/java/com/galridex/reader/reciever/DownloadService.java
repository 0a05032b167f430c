/*
 * Downloads course items in a started Android service and prepares them for offline use. Each
 * start intent either enqueues one new request on the shared Fetch instance or, with
 * RESUME_DOWNLOAD, walks every stored Fetch download and resumes, processes or rolls it back
 * according to its status. The Fetch listener turns state changes into local broadcasts, updates
 * to the download JSON kept in SessionUtility, and notifications. All of these are keyed by the
 * "courseId-itemId" tag and the ITEM_TYPE and TITLE extras set on the request. A completed file
 * goes to ProcessDownloadTask, which unpacks it and reports it to the server. Failures go through
 * rollBack, which deletes the item and can close Fetch and stop the service once nothing is
 * active.
 */
package com.galridex.reader.reciever;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.CoursePdfPlayerActivity;
import com.galridex.reader.activity.CourseTocActivity2;
import com.galridex.reader.activity.LiveClassActivity;
import com.galridex.reader.activity.VideoPlayerActivity2;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.CourseDecryptManager;
import com.galridex.reader.utility.DownloadUtils;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.GalridexNotificationManager;
import com.galridex.reader.utility.Utility;
import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.Fetch;
import com.tonyodev.fetch2.FetchListener;
import com.tonyodev.fetch2.NetworkType;
import com.tonyodev.fetch2.Priority;
import com.tonyodev.fetch2.Request;
import com.tonyodev.fetch2.Status;
import com.tonyodev.fetch2core.DownloadBlock;
import com.tonyodev.fetch2core.Extras;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A started, unbound service: onCreate attaches the listener, and closeFetchInstance is the only
 * place that calls stopSelf.
 */
public class DownloadService extends Service {
    /**
     * Shared by every start command and callback. closeFetchInstance closes it and initDownload
     * replaces it when closed, so holders must check isClosed before enqueueing.
     */
    private Fetch fetch;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The listener is attached once per service creation; any later replacement instance must
        // get it again, as initDownload does.
        fetch = Fetch.Impl.getDefaultInstance();
        fetch.addListener(fetchListener);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients talk to the service only through start intents and
        // receive updates as local broadcasts.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start command creates its own HandlerThread, which quits once the work posted
        // for this command has run.
        HandlerThread thread = new HandlerThread("ServiceStartArguments");
        thread.start();
        Looper looper = thread.getLooper();
        Handler handler = new Handler(looper);
        // Each stored download is posted separately to this command's thread, so status handling
        // and notifications run off the Fetch callback thread.
        if (intent != null && intent.hasExtra("RESUME_DOWNLOAD")) {
            fetch.getDownloads(downloads -> {
                for (Download download : downloads) {
                    handler.post(() -> {
                        String notificationMsg = null;
                        String tag = download.getTag();
                        // The tag is always "courseId-itemId", so for "12-34" this yields courseId
                        // "12" and itemId "34"; the same split appears in every callback.
                        String courseId = tag.split("-")[0];
                        String itemId = tag.split("-")[1];
                        Map<String, String> extras = download.getExtras().getMap();
                        String itemType = extras.get("ITEM_TYPE");
                        String title = extras.get("TITLE");
                        // COMPLETED means the file arrived but was never processed, so processing
                        // restarts. Terminal failure states roll the item back, and PAUSED or
                        // QUEUED items are resumed.
                        if (download.getStatus() == Status.COMPLETED) {
                            notificationMsg = "Processing download...";
                            startProcessing(download);
                        } else if (download.getStatus() == Status.FAILED
                                || download.getStatus() == Status.REMOVED
                                || download.getStatus() == Status.DELETED
                                || download.getStatus() == Status.CANCELLED) {
                            notificationMsg = "Download failed...";
                            rollBack(title, courseId, itemId, itemType, download.getId(), "FAILED");
                        } else if (download.getStatus() == Status.PAUSED || download.getStatus() == Status.QUEUED) {
                            notificationMsg = "Resuming download...";
                            fetch.resume(download.getId());
                        }
                        // For any other status, such as DOWNLOADING, notificationMsg stays null
                        // and the notification is still rebuilt with that null message.
                        buildNotification(notificationMsg, courseId, itemId, itemType, download.getId(), download.getExtras().getMap());
                    });
                }
                // Posted after all the per-download tasks, so quitSafely lets them run before the
                // thread stops.
                handler.post(thread::quitSafely);
            });

        } else {
            handler.post(() -> {
                // initDownload does nothing for a null intent, so a start without extras only
                // spins up and quits a thread.
                initDownload(intent);
            });
            handler.post(thread::quitSafely);
        }
        // The system will not recreate the service after killing it. Unfinished work resumes only
        // when something sends a RESUME_DOWNLOAD start.
        return Service.START_NOT_STICKY;
    }


    @Override
    public void onLowMemory() {
        Toast.makeText(this, getString(R.string.low_memory_message), Toast.LENGTH_LONG).show();
    }


    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Sets the pending-downloads flag in the session so a later start can resume. The download
        // notifications are cancelled because the task is gone.
        SessionUtility.getInstance(this).setIsPendingDownloads(true);
        GalridexNotificationManager.getInstance(this).cancelAllNotifications();
    }

    /**
     * Builds the Fetch request from the start intent. All per-item data travels as string extras,
     * so the later callbacks can rebuild everything from the Download alone.
     */
    private void initDownload(Intent intent) {
        if (intent != null) {
            Map<String, String> extras = new HashMap<>();
            String courseId = intent.getStringExtra("COURSE_ID");
            String itemId = intent.getStringExtra("ITEM_ID");
            String downloadUrl = intent.getStringExtra("DOWNLOAD_URL");
            String destinationPath = intent.getStringExtra("COURSE_PATH");
            String itemTitle = intent.getStringExtra("ITEM_TITLE");
            String itemType = intent.getStringExtra("ITEM_TYPE");
            // RECORDING_ID and QUALITY default to "" rather than being absent, so the map reads in
            // startProcessing get a string. QUALITY "" is later skipped by the isEmpty check.
            if (intent.hasExtra("RECORDING_ID"))
                extras.put("RECORDING_ID", intent.getStringExtra("RECORDING_ID"));
            else extras.put("RECORDING_ID", "");
            if (intent.hasExtra("QUALITY"))
                extras.put("QUALITY", intent.getStringExtra("QUALITY"));
            else extras.put("QUALITY", "");
            // Stored as the text "true" or "false" because Extras holds strings;
            // ProcessDownloadTask turns it back into a boolean by comparing with "true".
            if (intent.hasExtra("ALLOW_DISCUSSION") && intent.getBooleanExtra("ALLOW_DISCUSSION", false)) {
                extras.put("ALLOW_DISCUSSION", "true");
            } else {
                extras.put("ALLOW_DISCUSSION", "false");
            }
            extras.put("ITEM_TYPE", itemType);
            extras.put("TITLE", itemTitle);

            // destinationPath is the full file path. ProcessDownloadTask later cuts directory
            // levels off this path, so its depth matters.
            Request request = new Request(downloadUrl, destinationPath);
            request.setPriority(Priority.HIGH);
            request.setNetworkType(NetworkType.ALL);
            // ITEM_TYPE and TITLE may be null here if the intent lacks them. sendDownloadBroadcast
            // then sends nothing, but buildNotification would throw.
            request.setTag(courseId + "-" + itemId);
            request.setExtras(new Extras(extras));

            // If the fetch instance has been closed then create a new one
            if (fetch.isClosed()) {
                fetch = Fetch.Impl.getDefaultInstance();
                fetch.addListener(fetchListener);
            }

            // On success the request id is known, so QUEUED is broadcast with progress 0 and that
            // id. On error no download exists, so files and JSON are rolled back and ERROR is sent
            // with id -1.
            fetch.enqueue(request, updatedRequest -> {
                sendDownloadBroadcast(courseId, itemId, itemType, "QUEUED", 0, updatedRequest.getId());
                buildNotification("Starting download...", courseId, itemId, itemType, updatedRequest.getId(), updatedRequest.getExtras().getMap());
            }, error -> {
                rollBackDownload(courseId, itemId);
                sendDownloadBroadcast(courseId, itemId, itemType, "ERROR", 0, -1);
            });
        }
    }

    /**
     * Picks what a tap on the progress notification opens: audio, video or any type containing
     * "pdf" goes to the course contents screen, and every other type goes to the live class screen
     * with its recording.
     */
    private void buildNotification(String notificationMsg, String courseId, String itemId, String itemType, int downloadId, Map<String, String> extras) {
        Intent intent;
        if (itemType.equals("audio") || itemType.equals("video") || itemType.contains("pdf")) {
            intent = new Intent(this, CourseTocActivity2.class);
            intent.putExtra("IS_DOWNLOADED", false);
            intent.putExtra("IS_ITEM_DOWNLOADABLE", true);
            intent.putExtra("TITLE", extras.get("TITLE"));
            intent.putExtra("COURSE_ID", courseId);
            intent.putExtra("COURSE_TYPE", "normal");
            intent.putExtra("IS_SAMPLE", false);
        } else {
            intent = new Intent(getApplicationContext(), LiveClassActivity.class);
            intent.putExtra("URL", "");
            intent.putExtra("COURSE_ID", courseId);
            intent.putExtra("COURSE_TYPE", "normal");
            intent.putExtra("ITEM_TITLE", extras.get("TITLE"));
            intent.putExtra("TIME_TO_LIVE", 0);
            intent.putExtra("IS_LIVE", false);
            intent.putExtra("SHOW_RECORDING", true);
            intent.putExtra("SHOW_RECORDING2", true);
            intent.putExtra("RECORDING_ID", extras.get("RECORDING_ID"));
            intent.putExtra("IS_STREAM_ENDED", true);
            intent.putExtra("PRE_LIVE_MESSAGE", "");
            intent.putExtra("POST_LIVE_MESSAGE", "");
            intent.putExtra("START_DATE", "");
            intent.putExtra("ITEM_ID", itemId);
        }
        // The Fetch download id doubles as the notification id, so later progress, pause, error
        // and success updates replace this same notification.
        GalridexNotificationManager.getInstance(this).buildNotification(intent, notificationMsg, extras.get("TITLE"), downloadId);
    }

    /**
     * Shared by every download on the Fetch instance. Each callback recovers course, item and type
     * from the tag and extras. Cancel, delete and error all route to onFailed, and completion
     * starts processing.
     */
    FetchListener fetchListener = new FetchListener() {

        @Override
        public void onQueued(@NotNull Download download, boolean b) {
            String tag = download.getTag();
            String courseId = tag.split("-")[0];
            String itemId = tag.split("-")[1];
            String itemType = download.getExtras().getMap().get("ITEM_TYPE");
            // This JSON entry is updated for every item type, not only live classes, and
            // closeFetchInstance consults it before shutting down.
            DownloadUtils.updateLiveClassDownloadJson(SessionUtility.getInstance(DownloadService.this), courseId, itemId, "QUEUED", download.getId());
            sendDownloadBroadcast(courseId, itemId, itemType, "QUEUED", download.getProgress(), download.getId());
        }

        @Override
        public void onResumed(@NotNull Download download) {
            String tag = download.getTag();
            String courseId = tag.split("-")[0];
            String itemId = tag.split("-")[1];
            String itemType = download.getExtras().getMap().get("ITEM_TYPE");
            DownloadUtils.updateLiveClassDownloadJson(SessionUtility.getInstance(DownloadService.this), courseId, itemId, "DOWNLOADING", download.getId());
            sendDownloadBroadcast(courseId, itemId, itemType, "DOWNLOADING", download.getProgress(), download.getId());
        }

        @Override
        public void onStarted(@NotNull Download download, @NotNull List<? extends DownloadBlock> list, int i) {
            String tag = download.getTag();
            String courseId = tag.split("-")[0];
            String itemId = tag.split("-")[1];
            String itemType = download.getExtras().getMap().get("ITEM_TYPE");
            DownloadUtils.updateLiveClassDownloadJson(SessionUtility.getInstance(DownloadService.this), courseId, itemId, "DOWNLOADING", download.getId());
            sendDownloadBroadcast(courseId, itemId, itemType, "DOWNLOADING", download.getProgress(), download.getId());
        }

        @Override
        public void onWaitingNetwork(@NotNull Download download) {
        }

        @Override
        public void onAdded(@NotNull Download download) {
        }

        @Override
        public void onCancelled(@NotNull Download download) {
            onFailed(download, "CANCELLED");
        }

        // Left empty: closeFetchInstance removes each finished or failed download from Fetch, so
        // removal is a normal final step here rather than a failure.
        @Override
        public void onRemoved(@NotNull Download download) {

        }

        @Override
        public void onDeleted(@NotNull Download download) {
            // Delete is the one failure status that rollBack answers by clearing the notification
            // instead of showing an error.
            onFailed(download, "DELETED");
        }

        @Override
        public void onDownloadBlockUpdated(@NotNull Download download, @NotNull DownloadBlock downloadBlock, int i) {

        }

        @Override
        public void onProgress(@NotNull Download download, long etaInMilliSeconds, long downloadedBytesPerSecond) {
            String title = download.getExtras().getMap().get("TITLE");
            Map<String, String> extrasMap = download.getExtras().getMap();
            String tag = download.getTag();
            String courseId = tag.split("-")[0];
            String itemId = tag.split("-")[1];
            String type = extrasMap.get("ITEM_TYPE");
            // Progress is Fetch's percentage, so 5 MB of 20 MB broadcasts 25, and the notification
            // bar uses a fixed maximum of 100.
            sendDownloadBroadcast(courseId, itemId, type, "DOWNLOADING", download.getProgress(), download.getId());
            String downloadedSize = DownloadUtils.formatSize(download.getDownloaded());
            String totalSize = DownloadUtils.formatSize(download.getTotal());
            String notificationText = downloadedSize + "/" + totalSize;
            GalridexNotificationManager.getInstance(DownloadService.this).updateNotificationProgress(title, notificationText, 100, download.getProgress(), download.getId());
        }

        @Override
        public void onPaused(@NotNull Download download) {
            String tag = download.getTag();
            String courseId = tag.split("-")[0];
            String itemId = tag.split("-")[1];
            String type = download.getExtras().getMap().get("ITEM_TYPE");
            DownloadUtils.updateLiveClassDownloadJson(SessionUtility.getInstance(DownloadService.this), courseId, itemId, "PAUSED", download.getId());
            sendDownloadBroadcast(courseId, itemId, type, "PAUSED", download.getProgress(), download.getId());
            // Only the notification is switched to its paused form here; resuming goes through
            // fetch.resume in a RESUME_DOWNLOAD start.
            updateNotificationOnPause(download.getId());
        }

        @Override
        public void onCompleted(@NotNull Download download) {
            // Completion does not mark the item DOWNLOADED; that happens only after
            // ProcessDownloadTask succeeds.
            startProcessing(download);
        }

        @Override
        public void onError(@NotNull Download download, @NotNull com.tonyodev.fetch2.Error error, @Nullable Throwable throwable) {
            onFailed(download, "ERROR");
        }
    };


    /**
     * A null itemType ends the call with nothing sent. Live class items use their own action, so
     * their screens and course item screens each receive only their own updates.
     */
    private void sendDownloadBroadcast(String courseId, String itemId, String itemType, String status, int progress, int downloadId) {

        if (itemType == null)
            return;

        String broadcastAction = "PUBLISH_DOWNLOAD_PROGRESS";

        if (itemType.equals("liveclass"))
            broadcastAction = "PUBLISH_LIVE_CLASS_DOWNLOAD_PROGRESS";

        Intent intent = new Intent(broadcastAction);
        intent.putExtra("ITEM_ID", itemId);
        intent.putExtra("COURSE_ID", courseId);
        intent.putExtra("STATUS", status);
        // rollBack passes -1 here to signal failure; normal updates send 0 to 100.
        intent.putExtra("PROGRESS", progress);
        intent.putExtra("DOWNLOAD_ID", downloadId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Recreated on demand in case a callback arrives before onCreate has set the field.
        if (broadcastManager == null)
            broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Removes the JSON entry and then rolls back with the given status; rollBack removes the entry
     * again and also deletes the item's files.
     */
    private void onFailed(@NotNull Download download, String status) {
        String tag = download.getTag();
        String courseId = tag.split("-")[0];
        String itemId = tag.split("-")[1];
        Map<String, String> extrasMap = download.getExtras().getMap();
        String itemType = extrasMap.get("ITEM_TYPE");
        String title = extrasMap.get("TITLE");
        DownloadUtils.removeItemFromLiveClassDownloadJson(SessionUtility.getInstance(this), courseId, itemId);
        rollBack(title, courseId, itemId, itemType, download.getId(), status);
    }

    /**
     * Marks the item PROCESSING, then unpacks and reports it on a background thread.
     * THREAD_POOL_EXECUTOR lets several completed downloads process at once instead of queuing on
     * AsyncTask's default serial executor.
     */
    private void startProcessing(Download download) {
        String tag = download.getTag();
        String courseId = tag.split("-")[0];
        String itemId = tag.split("-")[1];
        Map<String, String> extrasMap = download.getExtras().getMap();
        String recordingId = extrasMap.get("RECORDING_ID");
        String itemType = extrasMap.get("ITEM_TYPE");
        String quality = extrasMap.get("QUALITY");
        SessionUtility prefs = SessionUtility.getInstance(this);
        DownloadUtils.updateLiveClassDownloadJson(prefs, courseId, itemId, "PROCESSING", download.getId());
        sendDownloadBroadcast(courseId, itemId, itemType, "PROCESSING", 0, download.getId());
        updateNotificationOnProcess(extrasMap.get("TITLE"), download.getId());
        // getFileUri().getPath() gives the local file path the task splits into folders;
        // ALLOW_DISCUSSION is passed as its stored string.
        ProcessDownloadTask mTask = new ProcessDownloadTask(prefs, courseId, itemId, extrasMap.get("TITLE"), itemType, recordingId, download.getId(), download.getFileUri().getPath(), extrasMap.get("ALLOW_DISCUSSION"), quality);
        mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Used for every failure, including processing results. The broadcast carries progress -1, and
     * only statuses ending in "DELETED" clear the notification; FAILED, CANCELLED, ERROR, ERROR412
     * and PROCESSING_ERROR show an error instead.
     */
    private void rollBack(String title, String courseId, String itemId, String itemType, int downloadId, String status) {
        rollBackDownload(courseId, itemId);
        sendDownloadBroadcast(courseId, itemId, itemType, status, -1, downloadId);
        if (status.endsWith("DELETED"))
            updateNotificationOnCancel(downloadId);
        else
            updateNotificationOnError(title, downloadId);
        closeFetchInstance(downloadId);
    }

    /**
     * Drops the finished download's record from Fetch, then asks asynchronously whether Fetch
     * still has work. Only when Fetch and the stored download JSON both report nothing active are
     * the listener, Fetch and the notification manager closed and the service stopped.
     */
    private void closeFetchInstance(int downloadId) {
        SessionUtility prefs = SessionUtility.getInstance(this);
        if (fetch != null) {
            try {
                fetch.remove(downloadId);
                fetch.hasActiveDownloads(false, result -> {
                    if (!result) {
                        // Both sources must be idle. Any exception during shutdown is swallowed,
                        // leaving the service running.
                        if (DownloadUtils.hasActiveDownloads(prefs))
                            return;
                        try {
                            fetch.removeListener(fetchListener);
                            fetch.close();
                            GalridexNotificationManager.getInstance(this).close();
                            stopSelf();
                        } catch (Exception ignored) {
                        }
                    }
                });
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Deletes the item's files first, then its JSON entry, so a screen reading the JSON never sees
     * an entry whose files are already gone.
     */
    private void rollBackDownload(String courseId, String itemId) {
        SessionUtility prefs = SessionUtility.getInstance(DownloadService.this);
        DownloadUtils.deleteItemOnFileSystem(courseId, itemId, this);
        DownloadUtils.removeItemFromLiveClassDownloadJson(prefs, courseId, itemId);
    }

    private void updateNotificationOnPause(int downloadId) {
        GalridexNotificationManager.getInstance(this).updateNotificationOnPause(downloadId);
    }

    private void updateNotificationOnError(String title, int downloadId) {
        GalridexNotificationManager.getInstance(this).updateNotificationOnError(title, downloadId);
    }

    private void updateNotificationOnCancel(int downloadId) {
        GalridexNotificationManager.getInstance(this).clearNotificationById(downloadId);
    }

    /**
     * Builds the tap target for the finished notification from the decrypted course metadata under
     * base path/userId/courseId. Types other than pdf, video or audio, such as live classes, get a
     * plain success notification with no intent.
     */
    private void updateNotificationOnSuccess(String courseId, String itemId, String itemType, String title, int downloadId, boolean allowDiscussion) {
        CourseDecryptManager cdm = CourseDecryptManager.getInstance(courseId, DownloadUtils.getBasePath(this) + File.separator + ApplicationLevel.getInstance().getUserId() + File.separator + courseId);
        Intent notificationIntent = null;
        if (itemType.contains("pdf")) {
            String password = "";
            boolean allowDownload = false;
            boolean galridexWatermark = false;
            String errorMessage = null;
            try {
                // Any missing key or parse error stops reading here and keeps the defaults: empty
                // password, download and watermark off, and no availability message.
                JSONObject jsonObject = new JSONObject(cdm.getJsonById(itemId));
                if (jsonObject.has("availability")) {
                    String availability = jsonObject.getString("availability");
                    if (availability.equalsIgnoreCase("timebased")) {
                        long currentTime = System.currentTimeMillis();
                        // The time window is open at both ends, so with startTime 1000 and endTime
                        // 2000 a current time of exactly 2000 counts as outside and sets the
                        // alert.
                        if (!(currentTime > jsonObject.getLong("startTime") && currentTime < jsonObject.getLong("endTime"))) {
                            errorMessage = getString(R.string.item_availability_alert, Utility.getDate(jsonObject.getLong("startTime"), "dd/MM/yyyy hh:mm aaa"), Utility.getDate(jsonObject.getLong("endTime"), "dd/MM/yyyy hh:mm aaa"));
                        }
                    }
                }
                // The password comes from "p" when present, otherwise from the nested resource
                // object. If both are missing the exception above leaves it empty.
                if (jsonObject.has("p")) {
                    password = jsonObject.getString("p");
                } else {
                    JSONObject resourceObject = jsonObject.getJSONObject("galridex:resource");
                    password = resourceObject.getString("galridex:password");
                }
                if (jsonObject.has("allowDownload")) {
                    allowDownload = jsonObject.getBoolean("allowDownload");
                }
                if (jsonObject.has("allowWatermark")) {
                    galridexWatermark = jsonObject.getBoolean("allowWatermark");
                }
            } catch (Exception ignored) {
            }
            String pdfPath = cdm.getPdfFilePathById(itemId);
            notificationIntent = new Intent(this, CoursePdfPlayerActivity.class);
            notificationIntent.putExtra("TITLE", title);
            notificationIntent.putExtra("ITEM_ID", itemId);
            notificationIntent.putExtra("IS_DOWNLOADED", false);
            notificationIntent.putExtra("ALLOW_DOWNLOAD", allowDownload);
            notificationIntent.putExtra("ALLOW_WATER_MARK", galridexWatermark);
            notificationIntent.putExtra("IS_ITEM_DOWNLOADABLE", true);
            notificationIntent.putExtra("PASS", password);
            notificationIntent.putExtra("PATH", pdfPath);
            notificationIntent.putExtra("COURSE_ID", courseId);
            notificationIntent.putExtra("COURSE_TYPE", "normal");
            notificationIntent.putExtra("INDEX", "");
            notificationIntent.putExtra("IS_SAMPLE", false);
            notificationIntent.putExtra("ALLOW_DISCUSSION", allowDiscussion);
            notificationIntent.putExtra("FROM_NOTIFICATION", true);
            if (errorMessage != null) {
                notificationIntent.putExtra("ERROR_MESSAGE", errorMessage);
            }
            notificationIntent.putExtra("IS_COMPLETED", false);
        } else if (itemType.equals("video") || itemType.equals("audio")) {
            boolean isAudio = false;
            Uri path;
            if (itemType.equals("video")) {
                path = cdm.getVideoIndexFilePath(itemId);
            } else {
                isAudio = true;
                path = cdm.getAudioIndexFilePath(itemId);
            }
            String msg = null;
            try {
                JSONObject metaJson = new JSONObject(cdm.getVideoMetaJsonById(itemId));
                if (metaJson.has("galridex:availability")) {
                    String availability = metaJson.getString("galridex:availability");
                    if (availability.equalsIgnoreCase("timebased")) {
                        // Unlike the pdf branch, media availability relies on the stored
                        // isAvailable flag, defaulting to available, rather than comparing against
                        // the clock.
                        if (!metaJson.optBoolean("galridex:isAvailable", true)) {
                            msg = getString(R.string.item_availability_alert, Utility.getDate(metaJson.getLong("galridex:startTime"), "dd/MM/yyyy hh:mm aaa"), Utility.getDate(metaJson.getLong("galridex:endTime"), "dd/MM/yyyy hh:mm aaa"));
                        }
                    }
                }
            } catch (Exception ignored) {
            }
            notificationIntent = new Intent(this, VideoPlayerActivity2.class);
            notificationIntent.setData(path);
            notificationIntent.putExtra("IS_ITEM_DOWNLOADED", true);
            notificationIntent.putExtra("IS_ITEM_DOWNLOADABLE", true);
            notificationIntent.putExtra("IS_DOWNLOADED", false);
            notificationIntent.putExtra("IS_COMPLETED", false);
            notificationIntent.putExtra("COURSE_ID", courseId);
            notificationIntent.putExtra("COURSE_TYPE", "normal");
            notificationIntent.putExtra("SEEK_TO", 0);
            notificationIntent.putExtra("ITEM_TITLE", title);
            notificationIntent.putExtra("IS_SAMPLE", false);
            notificationIntent.putExtra("IS_AUDIO", isAudio);
            notificationIntent.putExtra("ALLOW_DISCUSSION", allowDiscussion);
            notificationIntent.putExtra("ITEM_DESCRIPTION", "");
            notificationIntent.putExtra("FROM_NOTIFICATION", true);
            notificationIntent.putExtra("ALLOW_WATER_MARK", true);
            if (msg != null) {
                notificationIntent.putExtra("ERROR_MESSAGE", msg);
            }
            notificationIntent.putExtra("ITEM_ID", itemId).setAction("com.google.android.exoplayer.demo.action.VIEW");
        }
        // notificationIntent stays null for every type that matched neither branch.
        if (notificationIntent != null)
            GalridexNotificationManager.getInstance(this).updateNotificationOnSuccess(title, downloadId, notificationIntent);
        else
            GalridexNotificationManager.getInstance(this).updateNotificationOnSuccess(title, downloadId);
    }

    private void updateNotificationOnProcess(String title, int downloadId) {
        GalridexNotificationManager.getInstance(this).updateNotificationOnProcess(title, downloadId);
    }


    /**
     * Holds one completed download's data. doInBackground returns "true", "ERROR412" or
     * "PROCESSING_ERROR", and onPostExecute on the main thread turns that into a success or a
     * rollBack.
     */
    private class ProcessDownloadTask extends AsyncTask<Void, Void, String> {

        SessionUtility prefs;
        String courseId;
        String itemId;
        String sourcePath;
        String itemType;
        String recordingId;
        int downloadId;
        String title;
        boolean allowDiscussion = false;
        String quality;

        private ProcessDownloadTask(SessionUtility prefs, String courseId, String itemId, String title, String itemType, String recordingId, int downloadId, String sourcePath, String allowDiscussion, String quality) {
            super();
            this.prefs = prefs;
            this.courseId = courseId;
            this.itemId = itemId;
            this.itemType = itemType;
            this.recordingId = recordingId;
            this.downloadId = downloadId;
            this.sourcePath = sourcePath;
            this.title = title;
            this.quality = quality;
            // initDownload always stores "true" or "false", so only the exact literal enables
            // discussion.
            this.allowDiscussion = allowDiscussion.equals("true");

        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                boolean isPDF = false;
                // Anything not ending in ".pdf" is treated as a zip archive and unpacked into its
                // own folder. The ZipFile is closed before the zip is deleted or on a bad entry.
                if (!sourcePath.endsWith(".pdf")) {
                    File zip = new File(sourcePath);
                    ZipFile archive = new ZipFile(zip);
                    //decompress
                    String folder = sourcePath.substring(0, sourcePath.lastIndexOf('/'));
                    final File targetFile = new File(folder);
                    String parentFolder = folder.substring(0, folder.lastIndexOf('/'));
                    String basePath = parentFolder.substring(0, parentFolder.lastIndexOf('/'));
                    prefs.setDownloadedBooksBasePath(basePath, "");
                    Enumeration<? extends ZipEntry> e = archive.entries();
                    while (e.hasMoreElements()) {
                        ZipEntry entry = e.nextElement();
                        try {
                            // One failing entry aborts the whole item with PROCESSING_ERROR, which
                            // rolls it back and deletes anything already unpacked.
                            DownloadUtils.unzipEntry(archive, entry, targetFile, folder);

                        } catch (Exception ex) {
                            ex.printStackTrace();
                            archive.close();
                            return "PROCESSING_ERROR";
                        }

                    }
                    archive.close();
                    //delete zip
                    zip.delete();
                } else {
                    isPDF = true;
                    // A pdf is not unpacked, but one more level is removed: for /a/b/c/d/e/f.pdf
                    // the folders run /a/b/c/d/e, /a/b/c/d and /a/b/c, and basePath is /a/b.
                    String folder = sourcePath.substring(0, sourcePath.lastIndexOf('/'));
                    String parentFolder = folder.substring(0, folder.lastIndexOf('/'));
                    String grandparentFolder = parentFolder.substring(0, parentFolder.lastIndexOf('/'));
                    String basePath = grandparentFolder.substring(0, grandparentFolder.lastIndexOf('/'));
                    prefs.setDownloadedBooksBasePath(basePath, "");
                }

                //if it is a liveclass
                if (itemType.equals("liveclass")) {
                    prefs.addDownloadedVideoIdList(recordingId);
                    return "true";
                }

                // check internet
                int maxRetries = 10;
                if (!Utility.isInternetConnected(DownloadService.this)) {
                    for (int i = 0; i < maxRetries; i++) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException ignored) {
                        }
                        if (Utility.isInternetConnected(DownloadService.this)) {
                            break;
                        }
                    }
                }

                // The default response carries NULL_STATUS_CODE, so when the GET throws, the
                // status check below fails and the result is PROCESSING_ERROR.
                ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                Map<String, String> params = new HashMap<>();
                try {
                    response = ApiClient.doGetRequest("courses/" + courseId + "/report/get", params);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (response.getStatusCode() == 200) {

                    try {
                        JSONObject json = new JSONObject();
                        json.put("course_id", courseId);
                        // The report body must be a JSON object. It is stored wrapped with its
                        // course id, and a parse failure aborts the item.
                        json.put("report", new JSONObject(response.getResponse()));
                        prefs.saveCourseReportJsonArray(courseId, json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return "PROCESSING_ERROR";
                    }

                    // params was sent empty with the GET above and is filled only now for the
                    // download registration POST.
                    params.put("deviceId", Utility.getDeviceId(DownloadService.this));
                    params.put("model", ApplicationLevel.getInstance().getDeviceName());
                    params.put("courseItemId", itemId);
                    params.put("apiVersion", "2");
                    if (quality != null && !quality.isEmpty()) {
                        params.put("quality", quality);
                    }
                    // An IOException from this POST reaches the outer catch and becomes
                    // PROCESSING_ERROR.
                    response = ApiClient.doPostRequest("/offline/courses/" + courseId + "/downloaded", params);
                    if (response.getStatusCode() == 200) {
                        try {
                            JSONObject jsonObject = new JSONObject(response.getResponse());
                            String courseDownloadCounts = jsonObject.getJSONArray("downloadedCourses").toString();
                            prefs.updateCourseDownLoadList(courseId);
                            prefs.saveCourseDownloadCountJson(courseDownloadCounts);
                            // Unpacked items, video or audio, join the downloaded id list; pdf
                            // items only update the course download list and counts.
                            if (!isPDF)
                                prefs.addDownloadedVideoIdList(itemId);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            return "PROCESSING_ERROR";
                        }
                    } else if (response.getStatusCode() == 412) {
                        return "ERROR412";
                    }

                    return "true";
                }
                return "PROCESSING_ERROR";
            } catch (IOException e) {
                e.printStackTrace();
                return "PROCESSING_ERROR";
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Runs on the main thread. Both error results roll back and delete the item, while
            // success records DOWNLOADED with progress 100, shows the success notification and may
            // shut the service down.
            switch (s) {
                case "ERROR412":
                    DownloadService.this.rollBack(title, courseId, itemId, itemType, downloadId, "ERROR412");
                    return;
                case "PROCESSING_ERROR":
                    DownloadService.this.rollBack(title, courseId, itemId, itemType, downloadId, "PROCESSING_ERROR");
                    return;
                case "true":
                    DownloadUtils.updateLiveClassDownloadJson(prefs, courseId, itemId, "DOWNLOADED", downloadId);
                    DownloadService.this.sendDownloadBroadcast(courseId, itemId, itemType, "DOWNLOADED", 100, downloadId);
                    DownloadService.this.updateNotificationOnSuccess(courseId, itemId, itemType, title, downloadId, allowDiscussion);
                    DownloadService.this.closeFetchInstance(downloadId);
                    break;
            }
        }
    }
}
