/*
 * Set up once when the app starts: keeps the application context and whether the player logs
 * its progress.
 */
package com.hikvision.hatomplayer;

import android.content.Context;

public class HatomPlayerSDK {
    static Context context;
    static boolean printLog;

    public static void init(Context context, String appKey, boolean printLog) {
        HatomPlayerSDK.context = context.getApplicationContext();
        HatomPlayerSDK.printLog = printLog;
    }
}
