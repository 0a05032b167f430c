package com.galridex.reader.utility;

import android.content.Context;

import com.galridex.applicationlevel.ApplicationLevel;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Helpers of the download service: the stored download record, kept in the session as
 * {courseId: {itemId: {"status": ..., "downloadId": ...}}}, and the downloaded files.
 */
public class DownloadUtils {

    private static final String DOWNLOADS = "DOWNLOADS";

    private static JSONObject records(SessionUtility prefs) {
        try {
            return new JSONObject(prefs.get(DOWNLOADS, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public static synchronized void updateLiveClassDownloadJson(SessionUtility prefs, String courseId, String itemId, String status, int downloadId) {
        JSONObject records = records(prefs);
        try {
            JSONObject course = records.optJSONObject(courseId);
            if (course == null) {
                course = new JSONObject();
                records.put(courseId, course);
            }
            course.put(itemId, new JSONObject().put("status", status).put("downloadId", downloadId));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        prefs.put(DOWNLOADS, records.toString());
    }

    /** Drops the item's record, and the course's once it has no items left. */
    public static synchronized void removeItemFromLiveClassDownloadJson(SessionUtility prefs, String courseId, String itemId) {
        JSONObject records = records(prefs);
        JSONObject course = records.optJSONObject(courseId);
        if (course != null) {
            course.remove(itemId);
            if (course.length() == 0) {
                records.remove(courseId);
            }
        }
        prefs.put(DOWNLOADS, records.toString());
    }

    /** Whether any recorded item is not yet DOWNLOADED (queued, downloading, paused or processing). */
    public static synchronized boolean hasActiveDownloads(SessionUtility prefs) {
        JSONObject records = records(prefs);
        for (Iterator<String> courses = records.keys(); courses.hasNext(); ) {
            JSONObject course = records.optJSONObject(courses.next());
            for (Iterator<String> items = course.keys(); items.hasNext(); ) {
                if (!"DOWNLOADED".equals(course.optJSONObject(items.next()).optString("status"))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A byte count for people: "512 B", "1.5 MB". */
    public static String formatSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double size = bytes / 1024.0;
        int unit = 0;
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", size, units[unit]);
    }

    /** Removes the item's folder: base path / user id / course id / item id. */
    public static void deleteItemOnFileSystem(String courseId, String itemId, Context context) {
        Utility.deleteRecursively(new File(getBasePath(context) + File.separator + ApplicationLevel.getInstance().getUserId()
                + File.separator + courseId + File.separator + itemId));
    }

    /** The folder under which each user's downloaded courses are kept. */
    public static String getBasePath(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    /** Writes one entry of the archive into folder (the path of outputDir). */
    public static void unzipEntry(ZipFile archive, ZipEntry entry, File outputDir, String folder) throws IOException {
        File target = new File(folder, entry.getName());
        if (entry.isDirectory()) {
            target.mkdirs();
            return;
        }
        outputDir.mkdirs();
        target.getParentFile().mkdirs();
        try (InputStream in = archive.getInputStream(entry); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
    }
}
