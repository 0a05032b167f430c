package com.galridex.reader.utility;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a downloaded course folder (base path / user id / course id). Each item has a folder named
 * by its id, holding:
 * <pre>
 *   item.json          the item's JSON
 *   pdf/item.pdf       a pdf item's document (a pdf downloaded on its own is stored here too)
 *   video_index.m3u8   a video item's index
 *   audio_index.m3u8   an audio item's index
 *   meta.json          a video item's meta JSON
 * </pre>
 */
public class CourseDecryptManager {

    private static CourseDecryptManager sInstance;
    private final String courseId;
    private final File courseFolder;

    private CourseDecryptManager(String courseId, File courseFolder) {
        this.courseId = courseId;
        this.courseFolder = courseFolder;
    }

    public static synchronized CourseDecryptManager getInstance(String courseId, String coursePath) {
        if (sInstance == null || !sInstance.courseId.equals(courseId) || !sInstance.courseFolder.getPath().equals(coursePath)) {
            sInstance = new CourseDecryptManager(courseId, new File(coursePath));
        }
        return sInstance;
    }

    private File file(String itemId, String name) {
        return new File(new File(courseFolder, itemId), name);
    }

    public String getJsonById(String itemId) throws IOException {
        return read(file(itemId, "item.json"));
    }

    public String getPdfFilePathById(String itemId) {
        return file(itemId, "pdf/item.pdf").getAbsolutePath();
    }

    public Uri getVideoIndexFilePath(String itemId) {
        return Uri.fromFile(file(itemId, "video_index.m3u8"));
    }

    public Uri getAudioIndexFilePath(String itemId) {
        return Uri.fromFile(file(itemId, "audio_index.m3u8"));
    }

    public String getVideoMetaJsonById(String itemId) throws IOException {
        return read(file(itemId, "meta.json"));
    }

    private static String read(File file) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
        return out.toString("UTF-8");
    }
}
