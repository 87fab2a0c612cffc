/*
 * Fetches one stored record from a remote storage server and rebuilds it locally. It handles one
 * request at a time on the IntentService worker thread. A request carries a record time and two
 * progress counters. onHandleIntent checks preconditions, then buildParamAndDownload posts the
 * lookup and hands the JSON reply to doDownloadParse. For audio and graphic records,
 * doDownloadParse fetches the media file with downloadFile. Each path ends by broadcasting the raw
 * reply and the saved file path. Both are empty strings on failure, so a receiver can always
 * advance its counters.
 */
package com.dalvotro.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.dalvotro.Config.HKConfig;
import com.dalvotro.HKApplication;
import com.dalvotro.Utils.HKCommonUtils;
import com.dalvotro.Utils.HKLog;
import com.dalvotro.net.HKHttpFileUpTool;
import com.dalvotro.provider.HKRecording;
import com.dalvotro.receiver.HKUpDownReceiver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class HKDownloadService extends IntentService {
    private static final String TAG  = "HKDownloadService";

    /**
     * 同步数据库
     */
    public static final String ACTION_DOWNLOAD_DATA_INFO = "dalvotro.intent.action.DOWNLOAD_DATA_INFO";

    /**
     * Application context set in onCreate. It outlives each request and is used for network checks
     * and for sending result broadcasts.
     */
    private Context mContext;

    public HKDownloadService(String name){
        super(name);
    }

    public HKDownloadService() {
        super("HKDownloadService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = HKApplication.getAppContext();
    }

    /**
     * Ignores any action other than ACTION_DOWNLOAD_DATA_INFO without broadcasting. A failed
     * precondition check still broadcasts an empty result, so the sender learns this item is
     * finished.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if(null == intent){
            HKLog.error(TAG, "intent == null!!!");
            return;
        }

        String action = intent.getAction();
        if(!action.equals(ACTION_DOWNLOAD_DATA_INFO)){
            return;
        }

        // The counters are not read here, only passed through to every result broadcast; -1 means
        // the sender did not supply them.
        int totalDownNum = intent.getIntExtra("totalDownNum", -1);
        int curDownNum = intent.getIntExtra("curDownNum", -1);
        String recordTime = intent.getStringExtra("recordTime");
        if(!check(recordTime)){
            sendDownloadDataResultBroadcast(totalDownNum, curDownNum, "", "");
            return;
        }

        buildParamAndDownload(totalDownNum, curDownNum, recordTime);
    }

    /**
     * Always carries both counters. Empty rsp and filePath together signal a failure or a skipped
     * item.
     */
    private void sendDownloadDataResultBroadcast(int totalDownNum, int curDownNum, String rsp, String filePath){
        Intent intent = new Intent(HKUpDownReceiver.ACTION_DOWNLOAD_RESULT);
        intent.putExtra("totalDownNum", totalDownNum);
        intent.putExtra("curDownNum", curDownNum);
        intent.putExtra("rsp", rsp);
        intent.putExtra("filePath", filePath);
        mContext.sendBroadcast(intent);
    }

    /**
     * Requires, in this order, a non-empty record time, activation, a stored phone number and any
     * network connection. The first false condition stops the checks.
     */
    private boolean check(String recordTime){
        if(android.text.TextUtils.isEmpty(recordTime)) return false;

        boolean bCheck = HKConfig.getActivation();
        if(!bCheck) return false;

        bCheck = !android.text.TextUtils.isEmpty(HKConfig.getPhoneNum());
        if(!bCheck) return false;

        bCheck = HKCommonUtils.isNetworkConnected(mContext);
        if(!bCheck) return false;

        return true;
    }

    /**
     * Returns the full path of the saved file, or "" when path or URL is empty or any IOException
     * occurs. The file name is the record time plus the URL's suffix. For example, path "/a", time
     * 1234567890000 and a URL ending in ".wav" would give "/a/1234567890000.wav" if getSuffixName
     * returns "wav".
     */
    private String downloadFile(long recordTime, String path, String urlString) {
        if(android.text.TextUtils.isEmpty(path)){
            return "";
        }

        if(android.text.TextUtils.isEmpty(urlString)){
            return "";
        }

        String mimetypes = HKCommonUtils.getSuffixName(urlString);
        String filePath = path + File.separator + recordTime + "." + mimetypes;
        File file = new File(filePath);

        HttpURLConnection connection = null;
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        try {
            URL url = new URL(urlString);
            connection = (HttpURLConnection) url.openConnection();
            // Five-second connect and read timeouts keep a stalled server from holding the worker
            // thread indefinitely.
            connection.setReadTimeout(5 * 1000);
            connection.setConnectTimeout(5 * 1000);
            bis = new BufferedInputStream(connection.getInputStream(), 10 * 1024);
            bos = new BufferedOutputStream(new FileOutputStream(file), 10 * 1024);
            int i;
            // Copies one byte at a time until end of stream. The 10 KB buffers on both sides turn
            // this into block-sized reads and writes.
            while ((i = bis.read()) != -1) {
                bos.write(i);
            }
        } catch (IOException e) {
            HKLog.printExceptionStackTrace(e);
            return "";
        } finally {
            if (null != connection) {
                connection.disconnect();
            }
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    HKLog.printExceptionStackTrace(e);
                }
            }
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    HKLog.printExceptionStackTrace(e);
                }
            }
        }

        return filePath;
    }

    /**
     * Any error_code other than 0, a missing JSON key or a parse exception produces the
     * empty-result broadcast.
     */
    private void doDownloadParse(int totalDownNum, int curDownNum, String responseString) {
        try {
            JSONObject jsonObject = new JSONObject(responseString);
            int errCode = jsonObject.getInt("error_code");

            if(0 != errCode){
                sendDownloadDataResultBroadcast(totalDownNum, curDownNum, "", "");
                return;
            }

            long record_time = jsonObject.getLong("record_time");
            // The server's record_time is multiplied by 1000 so the file name uses the same scale
            // as local record times. For example, 1234567890 becomes 1234567890000.
            record_time = record_time*1000;
            int type = jsonObject.getInt("type");
            String url;
            String filePath;
            switch (type){
                case HKRecording.TYPE_BABY:
                case HKRecording.TYPE_MAMA:
                case HKRecording.TYPE_MIX_BABY:
                case HKRecording.TYPE_MIX_MAMA:
                    url = jsonObject.getString("hkaudio");
                    filePath = downloadFile(record_time, HKCommonUtils.getAudioPath(), url);
                    sendDownloadDataResultBroadcast(totalDownNum, curDownNum, responseString, filePath);
                    break;
                // Gender and movement records have no media file, so only the reply text is
                // broadcast with an empty path.
                case HKRecording.TYPE_GENDER:
                    sendDownloadDataResultBroadcast(totalDownNum, curDownNum, responseString, "");
                    break;
                case HKRecording.TYPE_MOVE:
                    sendDownloadDataResultBroadcast(totalDownNum, curDownNum, responseString, "");
                    break;
                case HKRecording.TYPE_GRAPHIC:
                    url = jsonObject.getString("hkimage");
                    filePath = downloadFile(record_time, HKCommonUtils.getGraphicPath(), url);
                    sendDownloadDataResultBroadcast(totalDownNum, curDownNum, responseString, filePath);
                    break;
                // An unrecognised type sends no broadcast at all, unlike every other outcome in
                // this class.
                default:
                    break;
            }
        } catch (Exception e) {
            sendDownloadDataResultBroadcast(totalDownNum, curDownNum, "", "");
            HKLog.printExceptionStackTrace(e);
        }
    }

    /**
     * The record time doubles as msg_id and record_time. The phone number stored at activation
     * identifies the account as partner_id.
     */
    private void buildParamAndDownload(int totalDownNum, int curDownNum, String recordTime) {
        Map<String, String> paramsString = new HashMap<>();
        paramsString.put("msg_id", recordTime);
        paramsString.put("data_type", "hk_smart_fetal");
        paramsString.put("partner_id", HKConfig.getPhoneNum());
        paramsString.put("record_time", recordTime);
        String responseString = "";
        try {
            responseString = HKHttpFileUpTool.post("http://www.storage-server.example/storage/download.php", paramsString, null);
            doDownloadParse(totalDownNum, curDownNum, responseString);
        } catch (IOException e) {
            HKLog.printExceptionStackTrace(e);
            sendDownloadDataResultBroadcast(totalDownNum, curDownNum, "", "");
        }
    }
}
