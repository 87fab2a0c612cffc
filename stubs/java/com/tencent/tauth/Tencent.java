// Stand-in for the QQ SDK (com.tencent.tauth.Tencent). There is no QQ here: a share keeps the
// Bundle handed in (sShared, for a run or test to read) and answers the listener "complete"
// on the main thread, as the QQ client would once the share was taken.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Tencent {

    private static final String TAG = "Tencent";

    public static final List<Bundle> sShared = new ArrayList<Bundle>();

    private final String mAppId;

    private Tencent(String appId) {
        mAppId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    /**
     * The activity goes unused: the real QQ SDK opens QQ or a web page from it and reports through
     * handleResultData, while this stub answers from share at once.
     */
    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        share("qq", params, listener);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        share("qzone", params, listener);
    }

    private void share(String target, Bundle params, final IUiListener listener) {
        Log.d(TAG, mAppId + " share to " + target + ": " + params);
        sShared.add(params);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                JSONObject rsp = new JSONObject();
                try {
                    rsp.put("ret", 0);
                } catch (JSONException e) {
                    Log.e(TAG, "json", e);
                }
                listener.onComplete(rsp);
            }
        });
    }

    // No QQ client here starts request 10104, so no result of its comes back to hand on.
    public static boolean handleResultData(Intent data, IUiListener listener) {
        Log.d(TAG, "handleResultData " + data);
        return false;
    }
}
