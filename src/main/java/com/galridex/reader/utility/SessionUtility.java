/*
 * Wraps one SharedPreferences file, the same galridex_session file that StartApp fills, with most
 * values stored as strings holding JSON objects or arrays keyed by course or item id. Each update
 * reads the whole value through getJson or getJsonArray, changes it in memory and writes it back
 * with put, so an update replaces the key's whole stored text. Missing or unparsable values read
 * as empty JSON, so callers get defaults instead of exceptions.
 */
package com.galridex.reader.utility;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The session kept in SharedPreferences: the logged-in user's JSON, the organisation's JSON, and
 * the stored course, download and push state.
 */
public class SessionUtility {

    private static final String PREFS_NAME = "galridex_session";
    static final String USER = "USER";
    static final String ORG = "ORG";
    static final String OFFLINE_COURSES = "OFFLINE_COURSES";
    private static final String AFFILIATE = "AFFILIATE";
    private static final String FCM_TOKEN = "FCM_TOKEN";
    private static final String PENDING_DOWNLOADS = "PENDING_DOWNLOADS";
    private static final String DOWNLOADED_VIDEO_IDS = "DOWNLOADED_VIDEO_IDS";
    private static final String BOOKS_BASE_PATH = "BOOKS_BASE_PATH";
    private static final String SDCARD_BASE_PATH = "SDCARD_BASE_PATH";
    private static final String COURSE_REPORTS = "COURSE_REPORTS";
    private static final String COURSE_DOWNLOAD_COUNTS = "COURSE_DOWNLOAD_COUNTS";
    private static final String VALIDITY = "VALIDITY";
    private static final String COURSE_PROGRESS = "COURSE_PROGRESS";
    private static final String COURSE_SESSION_TIME = "COURSE_SESSION_TIME";
    private static final String ENABLED_ITEMS = "ENABLED_ITEMS";

    private static SessionUtility sInstance;
    private final Context mContext;
    private final SharedPreferences mPrefs;

    private SessionUtility(Context context) {
        mContext = context.getApplicationContext();
        mPrefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized SessionUtility getInstance(Context context) {
        // A call with a different application context builds a new instance over that context's
        // preferences.
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new SessionUtility(context);
        }
        return sInstance;
    }

    /**
     * Package-private, so DownloadUtils reads and writes its own DOWNLOADS key in this same file.
     */
    String get(String key, String defaultValue) {
        return mPrefs.getString(key, defaultValue);
    }

    void put(String key, String value) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // get right after sees the new value.
        mPrefs.edit().putString(key, value).apply();
    }

    /**
     * Returns a new object on each call, and changes to it persist only when passed back to put. A
     * missing key parses the default "{}", and bad JSON yields an empty object.
     */
    private JSONObject getJson(String key) {
        try {
            return new JSONObject(get(key, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private JSONArray getJsonArray(String key) {
        try {
            return new JSONArray(get(key, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    // ---- user

    public void saveUserInPrefs(String userJson) {
        put(USER, userJson);
    }

    /** The user's JSON, "{}" when nobody is logged in. */
    public String getUser() {
        // Returns the stored text unparsed, unlike the lookups below.
        return get(USER, "{}");
    }

    public boolean isLoggedIn() {
        // An empty or unparsable user JSON counts as logged out.
        return getJson(USER).length() > 0;
    }

    public String getUserInfoByStringKey(String key) {
        // Missing keys give "", not null.
        return getJson(USER).optString(key, "");
    }

    public boolean getBooleanFromUserJson(String key) {
        return getJson(USER).optBoolean(key, false);
    }

    /** The e-mail without the "orgId_" prefix under which the server keeps it per organisation. */
    public String getUseremailWithoutAlias() {
        String email = getUserInfoByStringKey("email");
        String prefix = getOrganizationInfoByString("_id") + "_";
        // With org id "o1", "o1_ann" becomes "ann". With no org id the prefix is just "_", the
        // length check fails and the e-mail is returned unchanged.
        if (prefix.length() > 1 && email.startsWith(prefix)) {
            return email.substring(prefix.length());
        }
        return email;
    }

    public void saveFcmPushToken(String token) {
        put(FCM_TOKEN, token);
    }

    // ---- affiliate code: {"affCode": ..., "timeStamp": millis}

    public String getAffiliateJson() {
        return get(AFFILIATE, "");
    }

    public void resetAffiliateJson() {
        // After removal getAffiliateJson returns the empty string default.
        mPrefs.edit().remove(AFFILIATE).apply();
    }

    // ---- organisation

    public JSONObject getOrgResponseJson() {
        return getJson(ORG);
    }

    public String getOrganizationInfoByString(String key) {
        return getJson(ORG).optString(key, "");
    }

    public boolean getBooleanFromOrgByTag(String key) {
        return getJson(ORG).optBoolean(key, false);
    }

    public String getOrgCreditsAlias() {
        // Falls back to "Credits" when the org JSON has no creditsAlias.
        return getJson(ORG).optString("creditsAlias", "Credits");
    }

    public String getOrgDomainName() {
        return getOrganizationInfoByString("domainName");
    }

    public boolean isWallet() {
        return getBooleanFromOrgByTag("walletSupport");
    }

    public boolean hasCourseSupport() {
        return getBooleanFromOrgByTag("courseSupport");
    }

    public boolean isCoursePlatform() {
        return getBooleanFromOrgByTag("coursePlatform");
    }

    public String getPaymentGateway() {
        return getOrganizationInfoByString("paymentGateway");
    }

    public String getCurrencySymbol() {
        return getOrganizationInfoByString("currencySymbol");
    }

    public String getCurrencyCode() {
        // Falls back to INR when no currency code is stored.
        return getJson(ORG).optString("currencyCode", "INR");
    }

    public boolean isCountryCodeRequired() {
        return getBooleanFromOrgByTag("countryCodeRequired");
    }

    public String getCountryCode() {
        return getOrganizationInfoByString("countryCode");
    }

    // ---- offline courses: viewing progress, session time and the viewing-time budget

    public void updateCourseProgress(String courseId, String itemId, int seconds) {
        JSONObject progress = getJson(COURSE_PROGRESS);
        // Each course maps item ids to seconds viewed.
        JSONObject course = progress.optJSONObject(courseId);
        try {
            if (course == null) {
                course = new JSONObject();
                progress.put(courseId, course);
            }
            // Adds to the item's running total: 30 stored plus 15 gives 45, and a new item starts
            // from 0.
            course.put(itemId, course.optInt(itemId, 0) + seconds);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        put(COURSE_PROGRESS, progress.toString());
    }

    public void updateCourseAnalyticsSessionTime(String courseId, int seconds) {
        JSONObject times = getJson(COURSE_SESSION_TIME);
        try {
            // Accumulates per course the same way, from 0 for a course not yet seen.
            times.put(courseId, times.optInt(courseId, 0) + seconds);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        put(COURSE_SESSION_TIME, times.toString());
    }

    /** Seconds of viewing left for the course, or null when the course has no budget. */
    public Integer getTimeRemaining(String courseId) {
        JSONObject validity = getJson(VALIDITY).optJSONObject(courseId);
        // A course with no entry, or an entry without timeRemaining, has no budget and yields null
        // rather than 0.
        if (validity == null || !validity.has("timeRemaining")) {
            return null;
        }
        return validity.optInt("timeRemaining");
    }

    /** Stores the course's remaining viewing time; synced tells whether the server has it. */
    public void updateValidityJson(String courseId, Integer timeRemaining, boolean synced) {
        JSONObject validity = getJson(VALIDITY);
        try {
            // org.json drops a key put with a null value, so a null timeRemaining stores only
            // synced and getTimeRemaining later returns null.
            validity.put(courseId, new JSONObject().put("timeRemaining", timeRemaining).put("synced", synced));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        put(VALIDITY, validity.toString());
    }

    public void enableCourseItem(String courseId, String itemId) {
        JSONObject enabled = getJson(ENABLED_ITEMS);
        JSONArray items = enabled.optJSONArray(courseId);
        try {
            if (items == null) {
                items = new JSONArray();
                enabled.put(courseId, items);
            }
            for (int i = 0; i < items.length(); i++) {
                // An item already listed returns early, leaving the stored value untouched.
                if (itemId.equals(items.optString(i))) {
                    return;
                }
            }
            items.put(itemId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        put(ENABLED_ITEMS, enabled.toString());
    }

    // ---- downloads

    public void setIsPendingDownloads(boolean pending) {
        // Stored as a boolean, unlike the string values read through get.
        mPrefs.edit().putBoolean(PENDING_DOWNLOADS, pending).apply();
    }

    public void addDownloadedVideoIdList(String id) {
        JSONArray ids = getJsonArray(DOWNLOADED_VIDEO_IDS);
        for (int i = 0; i < ids.length(); i++) {
            // Skips ids already in the list, so each id is stored once.
            if (id.equals(ids.optString(i))) {
                return;
            }
        }
        ids.put(id);
        put(DOWNLOADED_VIDEO_IDS, ids.toString());
    }

    /** The folders that hold the downloaded courses: the app's own and, for "sdcard" courses, the card's. */
    public void setDownloadedBooksBasePath(String basePath, String sdCardBasePath) {
        // Both paths are written in one edit, so they are applied together.
        mPrefs.edit().putString(BOOKS_BASE_PATH, basePath).putString(SDCARD_BASE_PATH, sdCardBasePath).apply();
    }

    public String getDownloadedBooksBasePath(String courseType) {
        String sdCard = get(SDCARD_BASE_PATH, "");
        // The card path is used only for "sdcard" courses and only once one is stored; otherwise
        // the app path is used, or "" if none was set.
        if ("sdcard".equals(courseType) && !sdCard.isEmpty()) {
            return sdCard;
        }
        return get(BOOKS_BASE_PATH, "");
    }

    public void saveCourseReportJsonArray(String courseId, JSONObject report) {
        JSONObject reports = getJson(COURSE_REPORTS);
        try {
            // Replaces any earlier report of the course.
            reports.put(courseId, report);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        put(COURSE_REPORTS, reports.toString());
    }

    public void deleteCourseReport(String courseId) {
        JSONObject reports = getJson(COURSE_REPORTS);
        // Removing an absent id changes nothing, but the value is still written back.
        reports.remove(courseId);
        put(COURSE_REPORTS, reports.toString());
    }

    /** Adds the course to the offline course list, once. */
    public void updateCourseDownLoadList(String courseId) {
        JSONArray courses = getJsonArray(OFFLINE_COURSES);
        for (int i = 0; i < courses.length(); i++) {
            // Entries are objects holding an _id, and the list is searched by that field.
            if (courseId.equals(courses.optJSONObject(i).optString("_id"))) {
                return;
            }
        }
        try {
            courses.put(new JSONObject().put("_id", courseId));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        put(OFFLINE_COURSES, courses.toString());
    }

    public void saveCourseDownloadCountJson(String counts) {
        // The counts text is stored as given, without parsing.
        put(COURSE_DOWNLOAD_COUNTS, counts);
    }
}
