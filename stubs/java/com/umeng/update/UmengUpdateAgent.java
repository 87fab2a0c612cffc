// Stand-in for the Umeng update SDK (com.umeng.update.UmengUpdateAgent): there is no update
// server, so every check answers "no update" (status 1) to the listener, on the main thread.
package com.umeng.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class UmengUpdateAgent {

    private static final String TAG = "UmengUpdateAgent";
    public static final int STATUS_NO_UPDATE = 1;

    private static UmengUpdateListener mUpdateListener;
    private static UmengDownloadListener mDownloadListener;
    private static boolean mOnlyWifi = true;
    private static boolean mAutoPopup = true;

    public static void setUpdateOnlyWifi(boolean onlyWifi) {
        mOnlyWifi = onlyWifi;
    }

    public static void setUpdateAutoPopup(boolean autoPopup) {
        mAutoPopup = autoPopup;
    }

    public static void setUpdateListener(UmengUpdateListener listener) {
        mUpdateListener = listener;
    }

    public static void setOnDownloadListener(UmengDownloadListener listener) {
        mDownloadListener = listener;
    }

    // The answer is posted, as the real check is asynchronous: the app sets its listener after update().
    public static void update(Context context) {
        Log.d(TAG, "update onlyWifi=" + mOnlyWifi + " autoPopup=" + mAutoPopup);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // mOnlyWifi and mAutoPopup change nothing here: the real agent can answer 2 (no
                // Wi-Fi) when limited to Wi-Fi, and pops its own dialog when an update is found.
                if (mUpdateListener != null) {
                    mUpdateListener.onUpdateReturned(STATUS_NO_UPDATE, null);
                }
            }
        });
    }

    // Never reached here, since no update is ever found: nothing is downloaded.
    public static void showUpdateDialog(Context context, UpdateResponse updateInfo) {
        Log.d(TAG, "showUpdateDialog " + (updateInfo == null ? null : updateInfo.version)
                + ", download listener " + (mDownloadListener != null));
    }
}
