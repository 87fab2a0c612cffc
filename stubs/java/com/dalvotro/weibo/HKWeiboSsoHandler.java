// Stand-in for the Weibo SDK wrapper's sign-in (SSO, falling back to the web dialog). There is
// no Weibo client and no sign-in server here, so it signs nobody in: the web sign-in fails and
// authorize answers onError on the main thread. A run or test that must be signed in stores a
// token itself (HKAccessTokenKeeper).
package com.dalvotro.weibo;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.dalvotro.Utils.HKLog;

public class HKWeiboSsoHandler {

    private static final String TAG = "HKWeiboSsoHandler";

    private final HKWeibo mWeibo;

    public HKWeiboSsoHandler(Activity activity, HKWeibo weibo) {
        mWeibo = weibo;
    }

    public void authorize(final HKWeiboAuthListener listener) {
        HKLog.trace(TAG, "authorize " + mWeibo.mAppKey + ": no Weibo client, web sign-in unavailable");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onError(new HKWeiboDialogError("web sign-in unavailable: " + mWeibo.mRedirectUrl));
            }
        });
    }

    // The SSO activity is never started here, so no result of it comes back.
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
        HKLog.trace(TAG, "authorizeCallBack " + requestCode + " " + resultCode);
    }
}
