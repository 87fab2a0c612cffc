/*
 * Singleton that turns local records and stored settings into work for HKUploadService and
 * HKDownloadService and fetches the remote record list. Each public operation first runs a check*
 * method: if a condition fails it returns -1, otherwise 0, even when nothing gets queued. Work
 * goes out as one startService intent per record, and no result comes back here. The only
 * exception is getDownloadlist, which reports through a caller's Handler. Pending deletions live
 * in HKConfig as a comma-separated string of record times in seconds: deleteAll appends to it, and
 * delete sends every id it holds. All operations synchronize on the single instance.
 */
package com.dalvotro.updown;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.dalvotro.Config.HKConfig;
import com.dalvotro.HKApplication;
import com.dalvotro.Utils.HKCommonUtils;
import com.dalvotro.Utils.HKLog;
import com.dalvotro.net.HKAsyncHttpRunner;
import com.dalvotro.net.HKHttpException;
import com.dalvotro.net.HKHttpRequestListener;
import com.dalvotro.provider.HKBase;
import com.dalvotro.service.HKDownloadService;
import com.dalvotro.service.HKUploadService;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONObject;

public class HKDataInfo {
    private static final String TAG = "HKDataInfo";
    /**
     * Set only by getInstance from the application context; since the constructor is private,
     * every instance method runs after it has been set.
     */
    private static Context mContext;
    private static HKDataInfo mInstance = null;

    private HKDataInfo() {
    }

    public static synchronized HKDataInfo getInstance() {
        if (mInstance == null) {
            mContext = HKApplication.getAppContext();
            mInstance = new HKDataInfo();
        }
        return mInstance;
    }

    /**
     * Needs activation, a non-empty phone number and any network connection, in that order; only
     * the activation failure is logged.
     */
    private boolean checkDownEnv() {
        boolean state = false;
        if (!HKConfig.getActivation()) {
            HKLog.warn(TAG, "no activiation, do not download.");
        } else if (TextUtils.isEmpty(HKConfig.getPhoneNum())) {
        } else if (!HKCommonUtils.isNetworkConnected(mContext)) {
        } else {
            state = true;
        }
        return state;
    }

    /**
     * Same checks as the no-argument version, but a null or empty list fails first, so download
     * never iterates an empty set.
     */
    private boolean checkDownEnv(HashSet<String> downList) {
        boolean state = false;
        if (downList == null || downList.isEmpty()) {
        } else if (!HKConfig.getActivation()) {
            HKLog.warn(TAG, "no activiation, do not download.");
        } else if (TextUtils.isEmpty(HKConfig.getPhoneNum())) {
        } else if (!HKCommonUtils.isNetworkConnected(mContext)) {
        } else {
            state = true;
        }
        return state;
    }

    /**
     * Same conditions as checkDownEnv, logging the activation failure as an upload-delete message.
     */
    private boolean checkUpDelEnv() {
        boolean state = false;
        if (!HKConfig.getActivation()) {
            HKLog.warn(TAG, "no activiation, do not upload del.");
        } else if (TextUtils.isEmpty(HKConfig.getPhoneNum())) {
        } else if (!HKCommonUtils.isNetworkConnected(mContext)) {
        } else {
            state = true;
        }
        return state;
    }

    /**
     * No phone number is required here. Auto-backup must be on; then the no-Wi-Fi backup setting
     * accepts any network, otherwise only Wi-Fi passes.
     */
    private boolean checkUpDataEnv() {
        boolean state = false;
        if (!HKConfig.getActivation()) {
            HKLog.warn(TAG, "no activiation, do not upload data.");
        } else if (!HKConfig.getAutoBackupMode()) {
        } else if (HKConfig.getNoWifiBackupMode()) {
            state = HKCommonUtils.isNetworkConnected(mContext);
        } else {
            state = HKCommonUtils.isWifiConnected(mContext);
        }
        return state;
    }

    public synchronized int upload() {
        int state = 0;
        if (!checkUpDataEnv()) {
            state = -1;
        } else {
            // upload datainfo
            String selection = "type!=1 AND type!=256"
                    + " AND ( data0=0 OR data0='' OR data0 IS NULL )";
            Cursor cursor = null;
            // Takes rows whose type is neither 1 nor 256 and whose data0 is 0, empty or NULL,
            // oldest record_time first, so intents are queued in record order.
            cursor = mContext.getContentResolver().query(HKBase.CONTENT_URI, null,
                    selection, null, "record_time ASC");
            // create upload task
            if (cursor != null && cursor.moveToFirst()) {
                // Column indexes are looked up again for every row; each row becomes one
                // independent upload intent carrying remoteId, type and recordTime as int/long
                // extras.
                do {
                    int remoteId = cursor.getInt(cursor
                            .getColumnIndex("remote_id"));
                    int type = cursor.getInt(cursor.getColumnIndex("type"));
                    long recordTime = cursor.getLong(cursor
                            .getColumnIndex("record_time"));
                    Intent upload = new Intent(mContext, HKUploadService.class);
                    upload.setAction(HKUploadService.ACTION_UPLOAD_DATA_INFO);
                    upload.putExtra("remoteId", remoteId);
                    upload.putExtra("type", type);
                    upload.putExtra("recordTime", recordTime);
                    mContext.startService(upload);
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return state;
    }

    public synchronized int deleteAll() {
        // Appends the time in seconds of every non-excluded record to whatever pending list is
        // already stored, persists it, then calls delete to send it all.
        int state = 0;
        if (!checkUpDelEnv()) {
            state = -1;
        } else {
            String delList = HKConfig.getNeedDelIds();
            // Turns a null setting into an empty string so the concatenation below does not start
            // with "null".
            if (TextUtils.isEmpty(delList)) {
                delList = "";
            }

            // collect the record times of all data
            String selection = "type!=1 AND type!=256";
            Cursor cursor = null;
            cursor = mContext.getContentResolver().query(HKBase.CONTENT_URI, 
                    new String[]{"record_time"}, selection, null, "record_time ASC");
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    long recordTime = cursor.getLong(cursor
                            .getColumnIndex("record_time"));
                    // Integer division truncates milliseconds: records at 5000 ms and 12999 ms
                    // append "5," and "12," to the list.
                    delList += String.valueOf(recordTime / 1000) + ",";
                } while (cursor.moveToNext());
                // Saved only when at least one row matched; with no rows the stored list stays as
                // it was, and delete still sends it.
                HKConfig.setNeedDelIds(delList);
            }
            if (cursor != null) {
                cursor.close();
            }

            // Re-enters the synchronized delete on the same instance, which Java allows since the
            // lock is reentrant.
            delete();
        }
        return state;
    }

    /**
     * Runs no environment check and always returns 0. The stored list is read but not changed
     * here, so each call sends every id still stored.
     */
    public synchronized int delete() {
        // delete all data
        String delList = HKConfig.getNeedDelIds();
        if (!TextUtils.isEmpty(delList)) {
            String[] delIdList = delList.split(",");

            if (delIdList != null && delIdList.length > 0) {
                for (String id : delIdList) {
                    // Skips empty tokens such as the one produced by a doubled comma.
                    if (!TextUtils.isEmpty(id)) {
                        Intent upload = new Intent(mContext, HKUploadService.class);
                        upload.setAction(HKUploadService.ACTION_UPLOAD_DELETE_INFO);
                        // Unlike upload, the record time goes out here as a String extra of whole
                        // seconds.
                        upload.putExtra("recordTime", id);
                        mContext.startService(upload);
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Message codes posted to the caller's Handler by getDownloadlist.
     */
    public static final int HANDLE_DOWNLOAD_LIST_OK = 1000;
    public static final int HANDLE_DOWNLOAD_LIST_ERROR = 1001;
    public static final int HANDLE_DOWNLOAD_LIST_EMPTY = 1002;
    /**
     * Returns 0 as soon as the request is started; the outcome comes later as one of the three
     * messages. With a null Handler the request still goes out but its result is dropped.
     */
    public synchronized int getDownloadlist(final Handler handler) {
        int state = 0;
        if (!checkDownEnv()) {
            state = -1;
        } else {
            int listType = 0xfe;
            String postURL = "https://www.data-host.example/storage/getDataList.php";
            Map<String, String> params = new HashMap<String, String>();
            params.put("data_type", "hk_smart_fetal");
            params.put("partner_id", HKConfig.getPhoneNum());
            // String concatenation sends the int in decimal, so the type parameter is "254".
            params.put("type", "" + listType);

            HKAsyncHttpRunner.postFile(postURL, params, null, new HKHttpRequestListener() {
                @Override
                public void onIOException(IOException e) {
                    HKLog.printExceptionStackTrace(e);

                    if (handler != null) {
                        handler.sendEmptyMessage(HANDLE_DOWNLOAD_LIST_ERROR);
                    }
                }

                @Override
                public void onError(HKHttpException e) {
                    HKLog.printExceptionStackTrace(e);

                    if (handler != null) {
                        handler.sendEmptyMessage(HANDLE_DOWNLOAD_LIST_ERROR);
                    }
                }

                @Override
                public void onComplete(String response) {
                    if (handler != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // A missing error_code or record_list throws, and the catch below
                            // turns that into HANDLE_DOWNLOAD_LIST_ERROR.
                            int errCode = jsonObject.getInt("error_code");
                            if (errCode == 0) {
                                // get data list
                                String downloadlist = jsonObject.getString("record_list");
                                // The record list is passed on as the raw string in msg.obj;
                                // parsing it is left to the receiver.
                                Message msg = handler.obtainMessage(HANDLE_DOWNLOAD_LIST_OK, downloadlist);
                                handler.sendMessage(msg);
                            } else if (errCode == 4) {
                                // list is empty
                                handler.sendEmptyMessage(HANDLE_DOWNLOAD_LIST_EMPTY);
                             // list is wrong
                            } else {
                                // Any error_code other than 0 or 4 is reported as a list error.
                                handler.sendEmptyMessage(HANDLE_DOWNLOAD_LIST_ERROR);
                            }
                        } catch (Exception e) {
                            HKLog.printExceptionStackTrace(e);
                            handler.sendEmptyMessage(HANDLE_DOWNLOAD_LIST_ERROR);
                        }
                    }
                }
            });
        }
        return state;
    }

    public synchronized int download(HashSet<String> downList) {
        int state = 0;
        if (!checkDownEnv(downList)) {
            state = -1;
        } else {
            // create download task
            {
                // start download
                HKLog.error(TAG, "need download size:" + downList.size() + " "
                        + downList.toString());
                // The counter is 1-based: a set of three entries gives curDownNum 1, 2 and 3, each
                // with totalDownNum 3. HashSet order is unspecified, so the numbering does not
                // follow record time.
                int totalDownNum = downList.size();
                int curDownNum = 0;
                for (String downRecordTimeItem : downList) {
                    curDownNum = curDownNum + 1;
                    Intent download = new Intent(mContext, HKDownloadService.class);
                    download.setAction(HKDownloadService.ACTION_DOWNLOAD_DATA_INFO);
                    download.putExtra("totalDownNum", totalDownNum);
                    download.putExtra("curDownNum", curDownNum);
                    download.putExtra("recordTime", downRecordTimeItem);
                    mContext.startService(download);
                }
            }

        }
        return state;
    }
}
