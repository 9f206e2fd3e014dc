/*
 * Static wrappers that read and write OTA version integers in shared preferences through the app's
 * Utils, using the application context that the blankj Utils gives when the class loads.
 */
package com.fenmedor.cardview.UtilsPage;

import android.content.Context;

import com.blankj.utilcode.util.Utils;

public class MySpUtils {

    public static Context mContext = Utils.getApp();

    public static int getOTAVersionCode() {
        return com.fenmedor.cardview.Utils.getSpIntegerValue(mContext,"ota_version");
    }

    public static void saveOTABaseVersionCode(int code) {
        com.fenmedor.cardview.Utils.saveSpIntegerValue(mContext,"ota_base_version",code);
    }

    public static int getOTABaseVersionCode() {
        return com.fenmedor.cardview.Utils.getSpIntegerValue(mContext,"ota_base_version");
    }
}
