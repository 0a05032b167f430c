/*
 * Handles Firebase Cloud Messaging callbacks. A refreshed token is posted to the server in the
 * background and kept in the session only after an HTTP 200 reply. Each data message becomes a
 * shown notification: onMessageReceived copies known payload keys into instance fields, picks a
 * target activity from the "category" value and the link, saves the payload with a timestamp to
 * the local notification table, and passes the saved row id to sendNotification. sendNotification
 * reads the same fields for text and images, so it must run after they are filled for the current
 * message.
 */
package com.galridex.reader.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.bumptech.glide.Glide;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.CourseTocActivity2;
import com.galridex.reader.activity.NewsDetailActivity;
import com.galridex.reader.activity.PostDetailActivity;
import com.galridex.reader.activity.SplashScreenActivity;
import com.galridex.reader.activity.StoreCategoryActivity;
import com.galridex.reader.activity.StoreCourseDetailActivity;
import com.galridex.reader.activity.WalletTransactionsActivity;
import com.galridex.reader.activity.WebviewActivity;
import com.galridex.reader.datamanagers.GalridexDbUtility;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.GalridexLogger;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";
    /**
     * Session helper, fetched again at the start of each callback; the token task reads it on its
     * worker thread to store the token.
     */
    private SessionUtility mPrefs;

    /**
     * Per-message fields. onMessageReceived fills them and sendNotification reads them, and they
     * live on the service instance across messages.
     */
    private String title = "";
    private String message = "";
    private String type = "";
    private String link = "";
    private String customImage = "";
    private String customIcon = "";
    private String subLink = "";
    private String courseType = "";

    /**
     * Starts as the payload's "courseId" value, but is overwritten when a course link is parsed;
     * the final value is written back into the saved payload and used for the cover image.
     */
    private String mCourseId = "";

    @Override
    public void onNewToken(String token) {
        GalridexLogger.debug(TAG, "Refreshed token: " + token);
        // Must be set before the task starts, because a successful post saves the token through
        // mPrefs.
        mPrefs = SessionUtility.getInstance(this);
        // THREAD_POOL_EXECUTOR runs the post in parallel rather than queuing it behind other
        // AsyncTasks on the default serial executor.
        new SaveFcmPushToken().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, token);
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {

            mPrefs = SessionUtility.getInstance(this);
            title = message = type = link = customImage = customIcon = subLink = courseType = mCourseId = "";
            Map<String, String> data = remoteMessage.getData();
            // The whole payload is also kept as JSON so it can be stored as one string. A failed
            // put is only logged, and the key is still read into the fields below.
            JSONObject jsonObject = new JSONObject();
            Set<Map.Entry<String, String>> entrySet = data.entrySet();
            for (Map.Entry<String, String> entry : entrySet) {
                try {
                    jsonObject.put(entry.getKey(), entry.getValue());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                System.out.println(entry.getKey() + " entry " + entry.getValue());
                // These fields live on the service instance and are cleared above for each message,
                // so a key missing from this payload leaves its field empty.
                switch (entry.getKey()) {
                    case "title":
                        title = entry.getValue();
                        break;
                    case "message":
                        message = entry.getValue();
                        break;
                    case "courseId":
                        mCourseId = entry.getValue();
                        break;
                    // The "category" value selects the tap target in the switch below.
                    case "category":
                        type = entry.getValue();
                        break;
                    case "subLink":
                        subLink = entry.getValue();
                        break;
                    case "link":
                        link = entry.getValue();
                        break;
                    case "courseType":
                        courseType = entry.getValue();
                        break;
                    case "customImage":
                        customImage = entry.getValue();
                        break;
                    case "customIcon":
                        customIcon = entry.getValue();
                        break;
                }
            }

            Intent intent = null;
            // Branches that set no intent (WALLET while logged out, a missing link, unmatched link
            // forms) leave intent null and fall through to the splash screen fallback. A message
            // with no category has an empty type and takes the default branch.
            switch (type) {
                case "HOMEPAGE":
                    intent = new Intent(this, SplashScreenActivity.class);
                    break;
                case "WALLET":
                    if (mPrefs.isLoggedIn()) {
                        intent = new Intent(this, WalletTransactionsActivity.class);
                    }
                    break;
                case "COURSE_DISCUSSION":
                    if (link == null) break;
                    // For example, ".../courses/abc/take#discussions" loses its suffix to become
                    // ".../courses/abc", and the text after the last "/" gives course id "abc".
                    if (link.endsWith("/take#discussions")) {
                        intent = new Intent(this, CourseTocActivity2.class);
                        String beforeSplitStr = link.replace("/take#discussions", "");
                        mCourseId = beforeSplitStr.substring(beforeSplitStr.lastIndexOf("/") + 1);
                        intent.putExtra("OPEN_DISCUSSION", true);
                        intent.putExtra("IS_DOWNLOADED", false);
                        intent.putExtra("IS_ITEM_DOWNLOADABLE", false);
                        intent.putExtra("TITLE", "");
                        intent.putExtra("COURSE_ID", mCourseId);
                        // COURSE_TYPE ("gamified", "sdcard" or "normal") depends on which marker
                        // text the packageName string resource contains, not on the payload.
                        String packageName = getResources().getString(R.string.packageName);
                        if (packageName.contains("suraasa")) {
                            intent.putExtra("COURSE_TYPE", "gamified");
                        } else if (packageName.contains("idams")) {
                            intent.putExtra("COURSE_TYPE", "sdcard");
                        } else {
                            intent.putExtra("COURSE_TYPE", "normal");
                        }
                        intent.putExtra("IS_SAMPLE", false);
                    }
                    break;
                case "COURSE_PLAYER":
                    if (link == null) break;
                    // When logged out, no intent is built and the tap opens the splash screen.
                    if (mPrefs.isLoggedIn()) {
                        intent = new Intent(this, CourseTocActivity2.class);
                        // The course id is the last path segment before the "/take" suffix
                        if (link.endsWith("/take")) {
                            String beforeSplitStr = link.replace("/take", "");
                            mCourseId = beforeSplitStr.substring(beforeSplitStr.lastIndexOf("/") + 1);
                        } else if (link.contains("/take#high=")) {

                            // For example, ".../abc/take#high=" with nothing after "=" gives
                            // course id "abc" and no ITEMS_ADDED extra.
                            if (link.endsWith("/take#high=")) {
                                String beforeSplitStr = link.replace("/take#high=", "");
                                mCourseId = beforeSplitStr.substring(beforeSplitStr.lastIndexOf("/") + 1);
                            } else {
                                // For example, ".../abc/take#high=x1" splits on "=" into
                                // ".../abc/take#high" and "x1". Removing "x1" and then
                                // "/take#high=" leaves ".../abc", which gives course id "abc".
                                // Only the text up to a second "=" is taken as itemsAdded.
                                String itemsAdded = link.split("=")[1];
                                String beforeSplitStr = link.replace(itemsAdded, "").replace("/take#high=", "");
                                mCourseId = beforeSplitStr.substring(beforeSplitStr.lastIndexOf("/") + 1);
                                intent.putExtra("ITEMS_ADDED", itemsAdded);
                            }

                        } else if (link.endsWith("/take#discussions")) {
                            String beforeSplitStr = link.replace("/take#discussions", "");
                            mCourseId = beforeSplitStr.substring(beforeSplitStr.lastIndexOf("/") + 1);
                            intent.putExtra("OPEN_DISCUSSION", true);
                        } else if (link.contains("/take#")) {

                            // This takes the text after "#" as the item to open. For example,
                            // ".../courses/abc/take#item7" yields OPEN_ITEM "item7" and course id
                            // "abc". The more specific "#high=" and "#discussions" forms are
                            // matched first, so they never reach this branch.
                            String itemToOpen = link.split("#")[1];
                            String beforeSplitStr = link.replace(itemToOpen, "").replace("/take#", "");
                            mCourseId = beforeSplitStr.substring(beforeSplitStr.lastIndexOf("/") + 1);
                            intent.putExtra("OPEN_ITEM", itemToOpen);
                        }
                        // If the link matches none of the "/take" forms, mCourseId keeps the
                        // payload's "courseId" value, or stays empty.
                        intent.putExtra("IS_DOWNLOADED", false);
                        intent.putExtra("IS_ITEM_DOWNLOADABLE", false);
                        intent.putExtra("TITLE", "");
                        intent.putExtra("COURSE_ID", mCourseId);
                        String packageName = getResources().getString(R.string.packageName);
                        if (packageName.contains("suraasa")) {
                            intent.putExtra("COURSE_TYPE", "gamified");
                        } else if (packageName.contains("idams")) {
                            intent.putExtra("COURSE_TYPE", "sdcard");
                        } else {
                            intent.putExtra("COURSE_TYPE", "normal");
                        }
                        intent.putExtra("IS_SAMPLE", false);
                    }
                    break;
                case "COURSE":
                    intent = new Intent(this, StoreCourseDetailActivity.class);
                    // A non-empty subLink is preferred. Otherwise the last path segment of the
                    // link is used, so ".../courses/abc" yields "abc".
                    if (subLink != null && subLink.length() > 0) {
                        intent.putExtra("COURSE_WEB_URL", subLink);
                    } else {
                        intent.putExtra("COURSE_WEB_URL", link.substring(link.lastIndexOf("/") + 1));
                    }
                    // Any courseType other than "normal" (case ignored), including the empty value
                    // when the key is absent, marks the course as a package course.
                    if (!courseType.equalsIgnoreCase("normal"))
                        intent.putExtra("IS_PACKAGE_COURSE", true);

                    break;
                case "BLOG_PAGE":
                    intent = new Intent(this, NewsDetailActivity.class);
                    // The blog id follows the same rule: subLink first, else the link's last path
                    // segment.
                    if (subLink != null && subLink.length() > 0) {
                        intent.putExtra("blog_id", subLink);
                    } else {
                        intent.putExtra("blog_id", link.substring(link.lastIndexOf("/") + 1));
                    }
                    break;
                case "LINK":
                    // LINK and CUSTOM build the same web view intent from the title and link.
                    intent = new Intent(this, WebviewActivity.class);
                    intent.putExtra("TITLE", title);
                    intent.putExtra("URL", link);
                    break;
                case "DISCUSSION":
                    if (link == null) break;
                    // ".../s/discussions" opens the splash screen on its Discussions tab, while
                    // ".../s/discussions#p9" opens post "p9". Other link forms set no intent.
                    if (link.endsWith("/s/discussions")) {
                        intent = new Intent(this, SplashScreenActivity.class);
                        intent.putExtra("GO_TO_TAB", "Discussions");
                    } else if (link.contains("/s/discussions#")) {
                        String postId = link.split("#")[1];
                        intent = new Intent(this, PostDetailActivity.class);
                        intent.putExtra("post_id", postId);
                        intent.putExtra("item_type", "");
                        intent.putExtra("comment_id", "");
                    }
                    break;

                case "CATEGORY":
                    // The link text is passed as the category title, at level 1 with an empty
                    // breadcrumb list.
                    intent = new Intent(this, StoreCategoryActivity.class);
                    intent.putExtra("ITEM_TYPE", "courses");
                    intent.putExtra("ITEM_LEVEL", "1");
                    intent.putExtra("ITEM_TITLE", link);
                    intent.putExtra("QUERY_DATA", "");
                    intent.putStringArrayListExtra("BREAD_CRUM", new ArrayList<>());
                    break;

                case "CUSTOM":
                    intent = new Intent(this, WebviewActivity.class);
                    intent.putExtra("TITLE", title);
                    intent.putExtra("URL", link);
                    break;
                default:
                    intent = new Intent(this, SplashScreenActivity.class);
                    break;
            }

            if (intent == null) {
                intent = new Intent(this, SplashScreenActivity.class);
            }

            // Stays 0 when the JSON object ended up empty, so nothing is saved and the
            // notification uses id 0.
            long notificationId = 0;
            if (jsonObject.length() > 0) {

                try {
                    // The timestamp and the link-derived course id are added before saving. The id
                    // replaces any "courseId" value taken from the payload.
                    jsonObject.put("timeInMillis", System.currentTimeMillis());
                    if (!mCourseId.isEmpty())
                        jsonObject.put("courseId", mCourseId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The returned row id becomes both the notification id and the PendingIntent
                // request code.
                notificationId = GalridexDbUtility.saveDataInNotificationTable(this, jsonObject.toString());
            }

            sendNotification(intent, notificationId);
        }
    }

    /**
     * Create and show a notification containing the received FCM message.
     *  @param intent intent opened when the notification is tapped.
     *  @param notificationId id used for the shown notification.
     */
    private void sendNotification(Intent intent, long notificationId) {
        // CLEAR_TOP closes activities above the target when it is already in the task, so the tap
        // lands on that instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The notification id is the request code: PendingIntents for intents that differ only in
        // extras match each other unless their codes differ, and ONE_SHOT lets the intent be sent once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) notificationId /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);
        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Bitmap bigPicture = null;

        Bitmap initialBitmap = null;
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.ic_notify)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        try {

            // A null or empty value, or the literal text "null", counts as no custom icon, and the
            // launcher drawable is used instead.
            if (customIcon == null || customIcon.equalsIgnoreCase("null") || customIcon.length() <= 0) {
                initialBitmap = BitmapFactory.decodeResource(getResources(),
                        R.drawable.ic_launcher);
            } else {
                // submit().get() blocks the calling thread until Glide has loaded the bitmap or
                // failed.
                initialBitmap = Glide.with(this)
                        .asBitmap()
                        .load(customIcon)
                        .submit().get();
            }

            notificationBuilder.setLargeIcon(initialBitmap);

            if (customImage == null || customImage.equalsIgnoreCase("null") || customImage.length() <= 0) {
                // Without a custom image, only COURSE and COURSE_PLAYER messages with a known
                // course id get a big picture: the course cover fetched by id. For COURSE, the id
                // comes only from the payload key.
                if (type.equalsIgnoreCase("COURSE") || type.equalsIgnoreCase("COURSE_PLAYER")) {
                    if (!mCourseId.isEmpty()) {
                        bigPicture = Glide.with(this)
                                .asBitmap()
                                .load("https://portal.example/readerapi/courses/" + mCourseId + "/cover")
                                .submit().get();
                    }
                }
            } else {
                bigPicture = Glide.with(this)
                        .asBitmap()
                        .load(customImage)
                        .submit().get();
            }
            // Without a big picture, the notification keeps the default single-line layout.
            if (bigPicture != null) {
                notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bigPicture));
            }
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not add a second channel, so it can
            // run on every notification.
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // The cast keeps only the low 32 bits of the row id, matching the request code used above.
        notificationManager.notify((int) notificationId /* ID of notification */, notificationBuilder.build());
    }

    /**
     * Posts the token with platform "ANDROID" to the "fcm/token" endpoint on a worker thread.
     */
    private class SaveFcmPushToken extends AsyncTask<String, Void, Void> {

        String token;

        @Override
        protected Void doInBackground(String... params) {
            token = params[0];
            // This placeholder response has a non-200 status, so if the request throws, the status
            // check fails and the token is not saved.
            ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String, String> map = new HashMap<String, String>();
            map.put("token", token);
            map.put("platform", "ANDROID");

            try {
                serviceResponse = ApiClient.doPostRequest("fcm/token", map);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The token is stored locally only after the server answers HTTP 200, so any other
            // reply leaves the session unchanged.
            if (serviceResponse.getStatusCode() == HttpURLConnection.HTTP_OK) {
                mPrefs.saveFcmPushToken(token);
            }
            return null;
        }
    }
}
