/*
 * Maps one row of the recording table to a plain Java object and back. getRecordDataViaCursor
 * copies the cursor's current row into a new instance, and getRecordDataViaId runs a provider
 * query on CONTENT_URI for a single _id and reuses that copy step. insert sends every field except
 * id to the same URI through the ContentResolver. The String getters turn a null field into an
 * empty string, but the setters store whatever they are given, so null can still reach insert.
 */
package com.dalvotro.provider;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.dalvotro.provider.HKRecording.RecordingColumns;

/**
 * Mutable holder whose sixteen fields mirror, one to one, the sixteen columns named in
 * HKRecording.RecordingColumns.
 */
public class HKRecordData {
    /**
     * Set only when the object is read from a cursor. insert leaves it out, so after an insert it
     * stays 0, and the new id is found only in the last segment of the returned URI.
     */
    private int id;// 数据库id
    private int type;// 记录类型
    private int avgHeartRate;// 平均心率(次/分)
    private long recordTime;// 记录日期
    private long durationTime;// 持续时间
    private String beatValue;// 心跳数
    private String beatTime;// 心跳时刻数字字串
    private String tagTime;// 标记时间流水字串
    private String path1;// data路径1
    private String path2;// data路径2
    private String path3;// data路径3
    private String data0;// string数据0
    private String data1;// string数据1
    private String data2;// string数据2
    private String data3;// string数据3
    private String data4;// string数据4

    /**
     * Reads the row the cursor currently points at, so the caller must position the cursor first,
     * as getRecordDataViaId does with moveToFirst. The cursor is neither moved nor closed here.
     * Every column is looked up by name, so the cursor's projection must include all sixteen
     * columns.
     */
    public static HKRecordData getRecordDataViaCursor(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        HKRecordData res = new HKRecordData();
        res.setId(cursor.getInt(cursor.getColumnIndex(RecordingColumns._ID)));
        res.setType(cursor.getInt(cursor.getColumnIndex(RecordingColumns.TYPE)));
        res.setAvgHeartRate(cursor.getInt(cursor
                .getColumnIndex(RecordingColumns.AVG_HEART_RATE)));
        res.setRecordTime(cursor.getLong(cursor
                .getColumnIndex(RecordingColumns.RECORD_TIME)));
        res.setDurationTime(cursor.getLong(cursor
                .getColumnIndex(RecordingColumns.DURATION_TIME)));
        res.setBeatValue(cursor.getString(cursor
                .getColumnIndex(RecordingColumns.BEAT_VALUE)));
        res.setBeatTime(cursor.getString(cursor
                .getColumnIndex(RecordingColumns.BEAT_TIME)));
        res.setTagTime(cursor.getString(cursor
                .getColumnIndex(RecordingColumns.TAG_TIME)));
        res.setPath1(cursor.getString(cursor
                .getColumnIndex(RecordingColumns.PATH1)));
        res.setPath2(cursor.getString(cursor
                .getColumnIndex(RecordingColumns.PATH2)));
        res.setPath3(cursor.getString(cursor
                .getColumnIndex(RecordingColumns.PATH3)));
        res.setData0(cursor.getString(cursor
                .getColumnIndex(RecordingColumns.DATA0)));
        res.setData1(cursor.getString(cursor
                .getColumnIndex(RecordingColumns.DATA1)));
        res.setData2(cursor.getString(cursor
                .getColumnIndex(RecordingColumns.DATA2)));
        res.setData3(cursor.getString(cursor
                .getColumnIndex(RecordingColumns.DATA3)));
        res.setData4(cursor.getString(cursor
                .getColumnIndex(RecordingColumns.DATA4)));
        return res;
    }

    /**
     * Returns null for a null context, for an id of 0 or below, and when no row has that _id. The
     * id is concatenated into the selection: 5 gives "_id=5", which the provider's collection
     * branch hands to SQLite as it is.
     */
    public static HKRecordData getRecordDataViaId(Context context,
            int remotedId) {
        if (context == null || remotedId <= 0) {
            return null;
        }
        HKRecordData res = null;
        Cursor cursor = context.getContentResolver().query(
                HKRecording.CONTENT_URI, null,
                RecordingColumns._ID + "=" + remotedId, null, null);
        // moveToFirst is false on an empty cursor, so res stays null; the close below runs in both
        // cases.
        if (cursor != null && cursor.moveToFirst()) {
            res = HKRecordData.getRecordDataViaCursor(cursor);
        }
        if (cursor != null) {
            cursor.close();
        }
        return res;
    }

    /**
     * Builds a value for every column except _id, and the database assigns the key. A null String
     * field is still put, so its key is present and the provider's insert keeps it NULL instead of
     * filling in its empty-string default.
     */
    public Uri insert(Context context) {
        if (context == null) {
            return null;
        }
        ContentValues cv = new ContentValues();
        cv.put(RecordingColumns.TYPE, type);
        cv.put(RecordingColumns.AVG_HEART_RATE, avgHeartRate);
        cv.put(RecordingColumns.RECORD_TIME, recordTime);
        cv.put(RecordingColumns.DURATION_TIME, durationTime);
        cv.put(RecordingColumns.BEAT_VALUE, beatValue);
        cv.put(RecordingColumns.BEAT_TIME, beatTime);
        cv.put(RecordingColumns.TAG_TIME, tagTime);
        cv.put(RecordingColumns.PATH1, path1);
        cv.put(RecordingColumns.PATH2, path2);
        cv.put(RecordingColumns.PATH3, path3);
        cv.put(RecordingColumns.DATA0, data0);
        cv.put(RecordingColumns.DATA1, data1);
        cv.put(RecordingColumns.DATA2, data2);
        cv.put(RecordingColumns.DATA3, data3);
        cv.put(RecordingColumns.DATA4, data4);
        Uri result = context.getContentResolver().insert(
                HKRecording.CONTENT_URI, cv);
        // Sent after the insert, so the intent carries the new row's content URI, such as
        // .../recording/7, as its data.
        context.sendBroadcast(new Intent(
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, result));
        return result;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getAvgHeartRate() {
        return avgHeartRate;
    }

    public void setAvgHeartRate(int avgHeartRate) {
        this.avgHeartRate = avgHeartRate;
    }

    public long getRecordTime() {
        return recordTime;
    }

    public void setRecordTime(long recordTime) {
        this.recordTime = recordTime;
    }

    public long getDurationTime() {
        return durationTime;
    }

    public void setDurationTime(long durationTime) {
        this.durationTime = durationTime;
    }

    /**
     * Returns "" in place of null, so callers can call String methods on the result without a null
     * check; every String getter below follows the same rule.
     */
    public String getBeatValue() {
        if (beatValue == null) {
            return "";
        } else {
            return beatValue;
        }
    }

    /**
     * Accepts null; the getter hides it, but insert writes it to the database as NULL.
     */
    public void setBeatValue(String beatValue) {
        this.beatValue = beatValue;
    }

    public String getBeatTime() {
        if (beatTime == null) {
            return "";
        } else {
            return beatTime;
        }
    }

    public void setBeatTime(String beatTime) {
        this.beatTime = beatTime;
    }

    public String getTagTime() {
        if (tagTime == null) {
            return "";
        } else {
            return tagTime;
        }
    }

    public void setTagTime(String tagTime) {
        this.tagTime = tagTime;
    }

    /**
     * An empty result here cannot tell a NULL column apart from one stored as empty text.
     */
    public String getPath1() {
        if (path1 == null) {
            return "";
        } else {
            return path1;
        }
    }

    public void setPath1(String path1) {
        this.path1 = path1;
    }

    public String getPath2() {
        if (path2 == null) {
            return "";
        } else {
            return path2;
        }
    }

    public void setPath2(String path2) {
        this.path2 = path2;
    }

    public String getPath3() {
        if (path3 == null) {
            return "";
        } else {
            return path3;
        }
    }

    public void setPath3(String path3) {
        this.path3 = path3;
    }

    /**
     * The data0 to data4 getters map null to "" as well, so a stored empty string and a NULL
     * column read back the same.
     */
    public String getData0() {
        if (data0 == null) {
            return "";
        } else {
            return data0;
        }
    }

    public void setData0(String data0) {
        this.data0 = data0;
    }

    public String getData1() {
        if (data1 == null) {
            return "";
        } else {
            return data1;
        }
    }

    public void setData1(String data1) {
        this.data1 = data1;
    }

    public String getData2() {
        if (data2 == null) {
            return "";
        } else {
            return data2;
        }
    }

    public void setData2(String data2) {
        this.data2 = data2;
    }

    public String getData3() {
        if (data3 == null) {
            return "";
        } else {
            return data3;
        }
    }

    public void setData3(String data3) {
        this.data3 = data3;
    }

    public String getData4() {
        if (data4 == null) {
            return "";
        } else {
            return data4;
        }
    }

    public void setData4(String data4) {
        this.data4 = data4;
    }
}
