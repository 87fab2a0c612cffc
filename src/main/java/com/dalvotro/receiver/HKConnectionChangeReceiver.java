/*
 * Reacts to connectivity-change broadcasts and, only when HKCommonUtils reports a connected
 * network, pushes pending user info, then asks for already-uploaded data to be deleted, then
 * uploads pending data info.
 */
package com.dalvotro.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalvotro.Utils.HKCommonUtils;
import com.dalvotro.updown.HKDataInfo;
import com.dalvotro.updown.HKUserInfo;

public class HKConnectionChangeReceiver extends BroadcastReceiver {
    private static final String TAG = "HKConnectionChangeReceiver";
    private static final String ACTION = "android.net.conn.CONNECTIVITY_CHANGE";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !ACTION.equals(intent.getAction())) {
            return;
        }

        // Other actions and a null intent return before this check, so nothing is sent while the
        // network is down.
        boolean isNetWorkOK = HKCommonUtils.isNetworkConnected(context);
        if (isNetWorkOK) {
            //upload not upload config info;
            HKUserInfo.getInstance().upload(false);
            //delete info uploaded
            HKDataInfo.getInstance().delete();
            //upload data info
            HKDataInfo.getInstance().upload();
        }
    }
}
