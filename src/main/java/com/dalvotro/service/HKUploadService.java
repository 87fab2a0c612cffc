/*
 * Synchronises local records with the storage server, one request at a time on the IntentService
 * worker thread. There are two request kinds. A data upload loads a record by id, builds form
 * fields and an optional file for its type, posts them, and records the outcome in the base
 * table's data0 column. A delete request posts a record time and broadcasts the server's error
 * code. The data0 column links the two sides: isNeedUpLoad only selects rows whose data0 is 0,
 * empty or null. Success writes 1 and a hard failure writes -1, so those rows are not sent again.
 */
package com.dalvotro.service;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.dalvotro.Config.HKConfig;
import com.dalvotro.HKApplication;
import com.dalvotro.Utils.HKCommonUtils;
import com.dalvotro.Utils.HKLog;
import com.dalvotro.net.HKHttpFileUpTool;
import com.dalvotro.provider.HKBase;
import com.dalvotro.provider.HKBaseData;
import com.dalvotro.provider.HKGenderData;
import com.dalvotro.provider.HKGraphicData;
import com.dalvotro.provider.HKMovementData;
import com.dalvotro.provider.HKRecordData;
import com.dalvotro.provider.HKRecording;
import com.dalvotro.receiver.HKUpDownReceiver;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HKUploadService extends IntentService {
    private static final String TAG  = "HKUploadService";

    /**
     * 同步数据库
     */
    public static final String ACTION_UPLOAD_DATA_INFO = "dalvotro.intent.action.UPLOAD_DATA_INFO";
    public static final String ACTION_UPLOAD_DELETE_INFO = "dalvotro.intent.action.UPLOAD_DELETE_INFO";

    /**
     * Application context set in onCreate, used for content resolver queries, database updates,
     * network checks and broadcasts.
     */
    private Context mContext;

    public HKUploadService(String name){
        super(name);
    }

    public HKUploadService() {
        super("HKUploadService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = HKApplication.getAppContext();
    }

    /**
     * Actions other than the two constants are ignored. Neither path broadcasts when its
     * precondition check fails.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if(null == intent){
            return;
        }

        String action = intent.getAction();
        if(action.equals(ACTION_UPLOAD_DATA_INFO)){
            // Defaults of 0 fail the positive-value checks in check(int, int, long), so an intent
            // missing any extra is dropped.
            int remoteId = intent.getIntExtra("remoteId", 0);
            int type = intent.getIntExtra("type", 0);
            long recordTime = intent.getLongExtra("recordTime", 0);
            if(!check(remoteId, type, recordTime)){
                return;
            }
            buildParamAndUpload(remoteId, type);
        }
        else if(action.equals(ACTION_UPLOAD_DELETE_INFO)){
            String recordTime = intent.getStringExtra("recordTime");
            if(!check(recordTime)){
                return;
            }
            buildParamAndUpload(recordTime);
        }
    }

    /**
     * Delete precondition: non-empty record time, activation, a stored phone number and any
     * network. There is no Wi-Fi rule and no database lookup.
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
     * Upload precondition. All three ids must be positive, the account must be activated with a
     * phone number, and the network rule must hold. The row must also still be pending in the base
     * table.
     */
    private boolean check(int remoteId, int type, long recordTime){
        if(remoteId <= 0) return false;
        if(type <= 0) return false;
        if(recordTime <= 0) return false;

        boolean bCheck = HKConfig.getActivation();
        if(!bCheck) return false;

        bCheck = !android.text.TextUtils.isEmpty(HKConfig.getPhoneNum());
        if(!bCheck) return false;

        // 1. 如果允许无wifi时备份
        // 2. 不允许无wifi时备份，只允许wifi开启时备份
        if(HKConfig.getNoWifiBackupMode()){
            bCheck = HKCommonUtils.isNetworkConnected(mContext);
        }
        else{
            bCheck = HKCommonUtils.isWifiConnected(mContext);
        }
        if(!bCheck) return false;

        // The database check runs last, so the query only happens once the cheaper checks pass.
        bCheck = isNeedUpLoad(recordTime);
        if(!bCheck) return false;

        return true;
    }

    /**
     * Returns true only if some base row with this exact record time has data0 equal to 0, an
     * empty string or NULL. Rows marked 1 or -1 are skipped.
     */
    public boolean isNeedUpLoad(long recordTime){
        if(recordTime <= 0) return false;

        boolean bReturn = false;
        Cursor cursor = null;
        String where = "record_time=" + recordTime
                + " AND ( data0=0 OR data0='' OR data0 IS NULL )";
        try {
            cursor = mContext.getContentResolver().query(HKBase.CONTENT_URI, new String[]{"_id"}, where, null, null);
            // A null cursor or an empty result both count as not needing upload.
            if(null != cursor && cursor.moveToFirst()){
                bReturn = true;
            }
        } finally {
            if(null != cursor){
                cursor.close();
            }
        }

        return bReturn;
    }

    /**
     * Delete results share the upload result action and are told apart by sub_action.
     */
    private void sendUploadDelResultBroadcast(int errCode, String msgId) {
        Intent intent = new Intent(HKUpDownReceiver.ACTION_UPLOAD_RESULT);
        intent.putExtra("sub_action", ACTION_UPLOAD_DELETE_INFO);
        intent.putExtra("err_code", errCode);
        intent.putExtra("msg_id", msgId);
        mContext.sendBroadcast(intent);
    }

    /**
     * Carries the raw server reply, which may be empty or unparseable.
     */
    private void sendUploadDataResultBroadcast(String rsp){
        Intent intent = new Intent(HKUpDownReceiver.ACTION_UPLOAD_RESULT);
        intent.putExtra("sub_action", ACTION_UPLOAD_DATA_INFO);
        intent.putExtra("rsp", rsp);
        mContext.sendBroadcast(intent);
    }

    /**
     * Writes data0 to every base row with this record time. data0 is stored as text, and the query
     * in isNeedUpLoad accepts both numeric 0 and empty text as pending.
     */
    private void updateBaseDB(long recordTime, int data0) {
        ContentValues values = new ContentValues();
        values.put("data0", data0 + "");
        String where = "record_time=" + recordTime;
        HKBaseData.update(mContext, values, where, null);
    }

    /**
     * A reply without error_code or msg_id is only logged, so no delete result is broadcast.
     */
    private void doUpDelParse(String responseString){
        try {
            JSONObject jsonObject = new JSONObject(responseString);
            int errCode = jsonObject.getInt("error_code");
            String msgId = jsonObject.getString("msg_id");
            sendUploadDelResultBroadcast(errCode, msgId);
        } catch (JSONException e) {
            HKLog.printExceptionStackTrace(e);
        }
    }

    /**
     * The reply's msg_id is the full record time sent in the request, so it addresses the base row
     * directly.
     */
    private void doUpDataParse(String responseString) {
        try {
            JSONObject jsonObject = new JSONObject(responseString);
            int errCode = jsonObject.getInt("error_code");
            long msgId = jsonObject.getLong("msg_id");
            // Codes 0 and 3 both mark the row as uploaded (data0 = 1).
            if(0 == errCode
                || 3 == errCode ){
                HKLog.trace(TAG, msgId + " data information upload successful");
                updateBaseDB(msgId, 1);
            }
            else if(1 == errCode){
                updateBaseDB(msgId, -1);
            }
        } catch (JSONException e) {
            HKLog.printExceptionStackTrace(e);
        }
    }

    /**
     * Returns null for a null record, which makes buildParamAndUpload skip the post.
     */
    private Map<String, String> doBuildGraphicParamsString(HKGraphicData graphicData) {
        Map<String, String> paramsString = null;
        if(null == graphicData){
            HKLog.error(TAG, "doBuildMovementParamsString: graphicData == null");
            return paramsString;
        }

        paramsString = new HashMap<String, String>();
        paramsString.put("msg_id", graphicData.getRecordTime() + "");
        paramsString.put("data_type", "hk_smart_fetal");
        paramsString.put("partner_id", HKConfig.getPhoneNum());
        paramsString.put("type", graphicData.getType() + "");
        // msg_id keeps the full record time while record_time sends it divided by 1000. This
        // matches the download side, which multiplies the server value by 1000.
        paramsString.put("record_time", graphicData.getRecordTime() / 1000 +"");
        paramsString.put("content", graphicData.getContent());
        paramsString.put("mimetypes", HKCommonUtils.getSuffixName(graphicData.getImagePath()) + "");
        return paramsString;
    }

    /**
     * Returns null when the image path is empty or the file is missing. In that case the graphic
     * fields are still posted, without an attachment.
     */
    private Map<String, File> doBuildGraphicParamsFile(HKGraphicData graphicData) {
        Map<String, File> paramsFile = null;
        if(null == graphicData){
            HKLog.error(TAG, "doBuildRecordParamsFile: graphicData == null");
            return paramsFile;
        }


        if(android.text.TextUtils.isEmpty(graphicData.getImagePath())){
            return paramsFile;
        }

        File file = new File(graphicData.getImagePath());
        if(!file.exists()) return paramsFile;

        paramsFile = new HashMap<String, File>();
        paramsFile.put("hkimage", file);
        return paramsFile;
    }

    /**
     * Movement records are sent as fields only, with no file part.
     */
    private Map<String, String> doBuildMovementParamsString(HKMovementData movementData) {
        Map<String, String> paramsString = null;
        if(null == movementData){
            HKLog.error(TAG, "doBuildMovementParamsString: movementData == null");
            return paramsString;
        }

        paramsString = new HashMap<String, String>();
        paramsString.put("msg_id", movementData.getRecordTime() + "");
        paramsString.put("data_type", "hk_smart_fetal");
        paramsString.put("partner_id", HKConfig.getPhoneNum());
        paramsString.put("type", movementData.getType() + "");
        paramsString.put("record_time", movementData.getRecordTime() / 1000 +"");
        paramsString.put("valid_num", movementData.getValidCount() + "");
        paramsString.put("click_num", movementData.getClickCount() + "");
        paramsString.put("max_time", movementData.getMaxTime() + "");
        paramsString.put("min_time", movementData.getMinTime() + "");
        paramsString.put("duration", movementData.getTotalTime() + "");
        paramsString.put("average_count", movementData.getAverageCount() + "");
        // The movement array is sent in the form produced by modifyMoveArrayMS2S rather than the
        // raw stored value.
        paramsString.put("movement_array", movementData.modifyMoveArrayMS2S());
        return paramsString;
    }

    /**
     * Gender records are sent as fields only.
     */
    private Map<String, String> doBuildGenderParamsString(HKGenderData genderData) {
        Map<String, String> paramsString = null;
        if(null == genderData){
            HKLog.error(TAG, "doBuildGenderParamsString: genderData == null");
            return paramsString;
        }

        paramsString = new HashMap<String, String>();
        paramsString.put("msg_id", genderData.getRecordTime() + "");
        paramsString.put("data_type", "hk_smart_fetal");
        paramsString.put("partner_id", HKConfig.getPhoneNum());
        paramsString.put("type", genderData.getType() + "");
        paramsString.put("record_time", genderData.getRecordTime() / 1000 +"");
        paramsString.put("gender_type", genderData.getGenderType() + "");
        paramsString.put("probability", genderData.getProbability() + "");
        return paramsString;
    }

    /**
     * The mimetypes field is always "wav" for these record types, and music_name is taken from the
     * record's data0 value.
     */
    private Map<String, String> doBuildRecordParamsString(HKRecordData recordData){
        Map<String, String> paramsString = null;
        if(null == recordData){
            HKLog.error(TAG, "doBuildRecordParamsString: recordData == null");
            return paramsString;
        }

        paramsString = new HashMap<String, String>();
        paramsString.put("msg_id", recordData.getRecordTime() + "");
        paramsString.put("data_type", "hk_smart_fetal");
        paramsString.put("partner_id", HKConfig.getPhoneNum());
        paramsString.put("type", recordData.getType() + "");
        paramsString.put("record_time", recordData.getRecordTime() / 1000 +"");
        paramsString.put("beat_value", recordData.getBeatValue());
        paramsString.put("beat_time", recordData.getBeatTime());
        // Duration is divided by 1000 before sending, the same scaling applied to record_time.
        paramsString.put("record_duration", recordData.getDurationTime() / 1000 + "");
        paramsString.put("average_rate", recordData.getAvgHeartRate() + "");
        paramsString.put("tag_time", recordData.getTagTime());
        paramsString.put("mimetypes", "wav");
        paramsString.put("music_name", recordData.getData0() + "");
        return paramsString;
    }

    /**
     * The audio file is required for these types. A null return makes buildParamAndUpload abandon
     * the upload.
     */
    private Map<String, File> doBuildRecordParamsFile(HKRecordData recordData){
        Map<String, File> paramsFile = null;
        if(null == recordData){
            HKLog.error(TAG, "doBuildRecordParamsFile: recordData == null");
            return paramsFile;
        }

        if(android.text.TextUtils.isEmpty(recordData.getPath1())){
            return paramsFile;
        }

        File audioFile = new File(recordData.getPath1());
        // A missing audio file marks the row -1. This drops it from the pending set, so the app
        // does not retry a recording that cannot be sent.
        if(!audioFile.exists()){
            HKLog.error(TAG, "audio is null! do not upload this recording. remoteId:" + recordData.getId() + " type:" + recordData.getType());
            updateBaseDB(recordData.getRecordTime(), -1);
            return paramsFile;
        }

        paramsFile = new HashMap<String, File>();
        paramsFile.put("hkaudio", audioFile);
        return paramsFile;
    }

    /**
     * Sends a delete request for one record time, which again doubles as msg_id and record_time.
     */
    private void buildParamAndUpload(String recordTime) {
        if(android.text.TextUtils.isEmpty(recordTime)){
            return;
        }

        Map<String, String> paramsString = new HashMap<>();
        paramsString.put("msg_id", recordTime);
        paramsString.put("data_type", "hk_smart_fetal");
        paramsString.put("partner_id", HKConfig.getPhoneNum());
        paramsString.put("record_time", recordTime);
        String responseString = "";
        try {
            responseString = HKHttpFileUpTool.post("http://www.storage-server.example/storage/deleteData.php", paramsString, null);
            doUpDelParse(responseString);
        } catch (Exception e) {
            HKLog.printExceptionStackTrace(e);
        }
    }

    /**
     * Loads the record for the given type and builds its fields and optional file. It posts only
     * when fields were built, and the reply both updates data0 and is broadcast.
     */
    private void buildParamAndUpload(int remoteId, int type) {
        Map<String, String> paramsString = null;
        Map<String, File> paramsFile = null;
        switch (type){
            case HKRecording.TYPE_BABY:
            case HKRecording.TYPE_MAMA:
            case HKRecording.TYPE_MIX_BABY:
            case HKRecording.TYPE_MIX_MAMA:
                HKRecordData recordData = HKRecordData.getRecordDataViaId(mContext, remoteId);
                paramsString = doBuildRecordParamsString(recordData);
                paramsFile = doBuildRecordParamsFile(recordData);
                // An empty path, a missing audio file or a missing record returns early. No post
                // is made and no broadcast is sent.
                if(null == paramsFile){
                    return;
                }
                break;
            case HKRecording.TYPE_GENDER:
                HKGenderData genderData = HKGenderData.getGenderDataViaId(mContext, remoteId);
                paramsString = doBuildGenderParamsString(genderData);
                break;
            case HKRecording.TYPE_MOVE:
                HKMovementData movementData = HKMovementData.getMovementDataViaId(mContext, remoteId);
                paramsString = doBuildMovementParamsString(movementData);
                break;
            case HKRecording.TYPE_GRAPHIC:
                HKGraphicData graphicData = HKGraphicData.getGraphicDataViaId(mContext, remoteId);
                paramsString = doBuildGraphicParamsString(graphicData);
                paramsFile = doBuildGraphicParamsFile(graphicData);
                break;
            // An unknown type leaves paramsString null, so nothing is posted.
            default:
                break;
        }

        if(null != paramsString){
            String responseString = "";
            try {
                // paramsFile is null for gender and movement records, and for graphics without an
                // image.
                responseString = HKHttpFileUpTool.post("http://www.storage-server.example/storage/upload.php", paramsString, paramsFile);
                doUpDataParse(responseString);
                // The broadcast is sent whether or not the reply parsed, so receivers must handle
                // any response text.
                sendUploadDataResultBroadcast(responseString);
            } catch (IOException e) {
                HKLog.printExceptionStackTrace(e);
            }
        }
    }
}
