// Stand-in for the Weibo SDK wrapper's app registration (app key and redirect URL).
package com.dalvotro.weibo;

public class HKWeibo {

    private static HKWeibo mInstance;

    public String mAppKey;
    public String mRedirectUrl;

    public static synchronized HKWeibo getInstance(String appKey, String redirectUrl) {
        if (mInstance == null) {
            mInstance = new HKWeibo();
        }
        mInstance.mAppKey = appKey;
        mInstance.mRedirectUrl = redirectUrl;
        return mInstance;
    }
}
