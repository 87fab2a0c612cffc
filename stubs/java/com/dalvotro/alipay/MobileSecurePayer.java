// Stand-in for the Alipay wrapper's payer. Nothing is billed here: each order is kept in
// sOrders and answered, as Alipay does, by a Message (what, obj = result string) on the
// caller's Handler. The answer is unpaid (6001, cancelled by the user); only a test's own
// setPaid(true) makes it answer paid (9000, with a signed result).
package com.dalvotro.alipay;

import android.app.Activity;
import android.os.Handler;

import com.dalvotro.Utils.HKLog;

import java.util.ArrayList;
import java.util.List;

public class MobileSecurePayer {

    private static final String TAG = "MobileSecurePayer";

    public static final List<String> sOrders = new ArrayList<String>();
    private static boolean mPaid = false;

    public static void setPaid(boolean paid) {
        mPaid = paid;
    }

    /**
     * In this stub the activity is ignored and no payment service is started: the answer is queued
     * on the handler before pay returns.
     */
    public boolean pay(String orderInfo, Handler handler, int what, Activity activity) {
        sOrders.add(orderInfo);
        String ret;
        if (mPaid) {
            int end = orderInfo.indexOf("&sign=");
            String content = (end < 0 ? orderInfo : orderInfo.substring(0, end)) + "&success=\"true\"";
            ret = "resultStatus={9000};memo={};result={" + content
                    + "&sign_type=\"RSA\"&sign=\"" + Rsa.sign(content, null) + "\"}";
        } else {
            ret = "resultStatus={6001};memo={payment cancelled by the user};result={}";
        }
        HKLog.trace(TAG, "pay: " + ret);
        return handler.sendMessage(handler.obtainMessage(what, ret));
    }
}
