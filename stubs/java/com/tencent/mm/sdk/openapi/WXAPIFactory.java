// Stand-in for the WeChat SDK's WXAPIFactory. There is no WeChat here: the API it makes keeps
// each request in sSentReqs for a run or test to read. WeChat counts as installed, with a
// version that supports the timeline, unless a test changes sInstalled / sSupportAPI.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class WXAPIFactory {

    private static final String TAG = "WXAPIFactory";

    public static boolean sInstalled = true;
    public static int sSupportAPI = 0x21020001;
    public static final List<SendMessageToWX.Req> sSentReqs = new ArrayList<SendMessageToWX.Req>();

    public static IWXAPI createWXAPI(Context context, final String appId, boolean checkSignature) {
        return new IWXAPI() {
            private String mAppId = appId;

            @Override
            public boolean registerApp(String id) {
                mAppId = id;
                return sInstalled;
            }

            @Override
            public boolean isWXAppInstalled() {
                return sInstalled;
            }

            @Override
            public int getWXAppSupportAPI() {
                return sInstalled ? sSupportAPI : 0;
            }

            @Override
            public boolean sendReq(SendMessageToWX.Req req) {
                // Unlike the real SDK, no argument check runs here, so a message the real SDK
                // would refuse, such as one with a thumbnail over 32 KB, is still kept and
                // answered true.
                if (!sInstalled || req == null || req.message == null) {
                    return false;
                }
                Log.d(TAG, mAppId + " sendReq " + req.transaction + " scene=" + req.scene
                        + " url=" + req.message.mediaObject.webpageUrl);
                sSentReqs.add(req);
                return true;
            }
        };
    }
}
