/*
 * Singleton that uploads the user's profile fields, taken from HKConfig, to the server. upload
 * runs its checks in a fixed order and returns a status code, then starts an asynchronous POST.
 * The callbacks clear mIsProcessing and store in HKConfig whether the server accepted the data.
 * Once a success has been stored, later calls do nothing unless forced.
 */
package com.dalvotro.updown;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.dalvotro.Config.HKConfig;
import com.dalvotro.HKApplication;
import com.dalvotro.Utils.HKLog;
import com.dalvotro.net.HKAsyncHttpRunner;
import com.dalvotro.net.HKHttpException;
import com.dalvotro.net.HKHttpRequestListener;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HKUserInfo {
    private static final String TAG = "UserInfo";
    private static HKUserInfo mInstance = null;
    /**
     * Refreshed from HKConfig on every buildParams call and hold only the values of the last
     * upload attempt.
     */
    private String mUserName;
    private String mBirthday;
    private String mDueDate;
    private String mSerialNum;
    private String mPhoneNum;
    /**
     * Set just before the POST and cleared in every callback, so a second non-forced call cannot
     * start a parallel upload.
     */
    private boolean mIsProcessing;

    private HKUserInfo() {
    }

    public static synchronized HKUserInfo getInstance() {
        if (mInstance == null) {
            mInstance = new HKUserInfo();
        }
        return mInstance;
    }

    /**
     * Every key is always present. A missing field, or a date that fails to parse, is sent as an
     * empty string.
     */
    private Map<String, String> buildParams() {
        mUserName = HKConfig.getUserName();
        mBirthday = HKConfig.getBirthday();
        mDueDate = HKConfig.getDueDate();
        mSerialNum = HKConfig.getSerialNum();
        mPhoneNum = HKConfig.getPhoneNum();

        // Dates stored as yyyy-MM-dd become epoch seconds in the device's default time zone, sent
        // as a decimal string.
        mBirthday = dateConvert(mBirthday);
        mDueDate = dateConvert(mDueDate);
        Map<String, String> params = new HashMap<String, String>();
        if (!TextUtils.isEmpty(mUserName)) {
            params.put("user_name", mUserName);
        } else {
            params.put("user_name", "");
        }

        if (!TextUtils.isEmpty(mBirthday)) {
            params.put("birthday", mBirthday);
        } else {
            params.put("birthday", "");
        }

        if (!TextUtils.isEmpty(mDueDate)) {
            params.put("due_date", mDueDate);
        } else {
            params.put("due_date", "");
        }

        if (!TextUtils.isEmpty(mSerialNum)) {
            params.put("serial_num", mSerialNum);
        } else {
            params.put("serial_num", "");
        }

        if (!TextUtils.isEmpty(mPhoneNum)) {
            params.put("phone_num", mPhoneNum);
        } else {
            params.put("phone_num", "");
        }
        return params;
    }

    /**
     * Returns 0 when the POST was started, -1 when not activated, -2 when already uploaded, -3
     * when an upload is still running and -4 without network. forceUpload skips only the -2 and -3
     * checks.
     */
    public synchronized int upload(boolean forceUpload) {
        int result = 0;
        if (!HKConfig.getActivation()) {
            result = -1;
        } else if (!forceUpload && HKConfig.getUserInfoUpload()) {
            result = -2;
        } else if (!forceUpload && mIsProcessing) {
            result = -3;
        } else if (!isNetworkAvaiable()) {
            result = -4;
        } else {
            mIsProcessing = true;
            Map<String, String> params = buildParams();
            HKAsyncHttpRunner.postFile("https://www.data-host.example/storage/setUserInfo.php", params, null,
                    new HKHttpRequestListener() {
                        @Override
                        public void onIOException(IOException e) {
                            HKLog.printExceptionStackTrace(e);
                            mIsProcessing = false;
                            // A failed transfer clears the uploaded flag, so the next non-forced
                            // call tries again.
                            HKConfig.setUserInfoUpload(false);
                        }

                        @Override
                        public void onError(HKHttpException e) {
                            HKLog.printExceptionStackTrace(e);
                            mIsProcessing = false;
                            HKConfig.setUserInfoUpload(false);
                        }

                        @Override
                        public void onComplete(String response) {
                            mIsProcessing = false;
                            doDataParse(response);
                        }
                    });
        }
        return result;
    }

    /**
     * Only error_code 0 marks the upload as done; any other code, a missing field or malformed
     * JSON clears the flag.
     */
    private void doDataParse(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            int errCode = jsonObject.getInt("error_code");

            if (errCode == 0) {
                // upload ok
                HKLog.trace(TAG, "user information upload successful");
                HKConfig.setUserInfoUpload(true);
            } else {
                // upload err
                HKLog.error(TAG, "errCode=" + errCode);
                HKConfig.setUserInfoUpload(false);
            }
        } catch (JSONException e) {
            // upload err
            HKLog.printExceptionStackTrace(e);
            HKConfig.setUserInfoUpload(false);
        }
    }

    /**
     * Returns an empty string for empty or unparseable input. A new SimpleDateFormat is made per
     * call, so no formatter is shared.
     */
    private String dateConvert(String src) {
        String dataTime = "";
        if (!TextUtils.isEmpty(src)) {
            try {
                dataTime = String.valueOf(new SimpleDateFormat("yyyy-MM-dd").parse(src).getTime() / 1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return dataTime;
    }

    /**
     * Check the network.
     * 
     * @return true if a network connection is available.
     */
    private boolean isNetworkAvaiable() {
        boolean state = false;

        // Uses the application context, so the check works without any caller-supplied Context.
        Context context = HKApplication.getAppContext();
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivity != null) {
            NetworkInfo info = connectivity.getActiveNetworkInfo();
            // Counts as online only when an active network exists and reports itself available; a
            // null manager or no active network gives false.
            if (info != null && info.isAvailable()) {
                state = true;
            } else {
                // no net connection available.
            }
        } else {
            // no net connection available.
        }

        return state;
    }
}
