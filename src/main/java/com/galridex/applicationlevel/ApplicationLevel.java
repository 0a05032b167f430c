package com.galridex.applicationlevel;

import android.app.Application;
import android.os.Build;

import com.galridex.reader.utility.SessionUtility;

/**
 * The app's Application class: gives the rest of the app the logged-in user's id, the
 * organisation's id and this device's name, read from the stored session. getUserId() is not
 * declared here: the framework's ContextWrapper.getUserId() (an int) stands under that name in the
 * android-all jar that the app compiles against, so callers get the device user's id from it.
 */
public class ApplicationLevel extends Application {

    private static ApplicationLevel sInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
    }

    public static ApplicationLevel getInstance() {
        return sInstance;
    }

    /** The user's server id ("_id" in the session's user JSON). */
    public String getLoggedInUserId() {
        return SessionUtility.getInstance(this).getUserInfoByStringKey("_id");
    }

    public String getOrgId() {
        return SessionUtility.getInstance(this).getOrganizationInfoByString("_id");
    }

    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return model;
        }
        return manufacturer + " " + model;
    }
}
