/*
 * Opens recording.db3 at schema version 4 and creates its five tables: recording plus base,
 * gender, graphic and movement. Every CREATE uses IF NOT EXISTS, so onCreate and onUpgrade share
 * the four side-table helpers, and an upgrade adds only the tables that are absent. onUpgrade
 * drops nothing. Only a move from version 3 to 4 also copies one summary row per existing
 * recording into base.
 */
package com.dalvotro.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dalvotro.Utils.HKLog;

public class HKRecordDatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = "HKRecordDatabaseHelper";
    private static final String DATABASE_NAME = "recording.db3";
    private static final int DATABASE_VERSION = 4;
    
    public HKRecordDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column names match HKRecording.RecordingColumns. _id INTEGER PRIMARY KEY aliases
        // SQLite's rowid, which is the id that insert returns. Under SQLite's affinity rules a
        // declared type containing INT, such as INTRGER, gets integer affinity, and LONG gets
        // numeric affinity.
        db.execSQL("CREATE TABLE IF NOT EXISTS recording ("
        + "_id INTEGER PRIMARY KEY,"
        + "type INTRGER,"
        + "avg_heart_rate INTRGER,"
        + "record_time LONG,"
        + "duration_time LONG,"
        + "beat_value TEXT,"
        + "beat_time TEXT,"
        + "tag_time TEXT,"
        + "path1 TEXT,"
        + "path2 TEXT,"
        + "path3 TEXT,"
        + "data0 TEXT,"
        + "data1 TEXT,"
        + "data2 TEXT,"
        + "data3 TEXT,"
        + "data4 TEXT"
        + ");");
        // A fresh install gets the same side tables that an upgrade adds.
        createBaseDatabase(db);
        createGenderDatabase(db);
        createGraphicDatabase(db);
        createMovementDatabase(db);
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        HKLog.warn(TAG, "Upgrading database from version " + oldVersion + " to "
                + newVersion + ", which will destroy all old data");
        createBaseDatabase(db);
        createGenderDatabase(db);
        createGraphicDatabase(db);
        createMovementDatabase(db);
        // Only the exact 3-to-4 step copies into base. An upgrade from an older version still gets
        // the empty tables but no copied rows.
        if(oldVersion == 3 && newVersion == 4){
            updateBaseDatabase(db);
        }
    }

    // Copies summary rows of existing recordings into the base table
    private void updateBaseDatabase(SQLiteDatabase db) {
        String sortOrder = HKRecording.DEFAULT_SORT_ORDER;
        // Matches the five recording kinds, flags 0x01 to 0x10 compared by equality, and leaves
        // out gender, move, graphic and guide rows.
        String where = "type=" + HKRecording.TYPE_BABY + " or type=" + HKRecording.TYPE_MAMA + " or type=" + HKRecording.TYPE_MIX_BABY + " or type=" + HKRecording.TYPE_MIX_MAMA + " or type=" + HKRecording.TYPE_SAMPLE;
        Cursor cursor = db.query(HKRecording.TABLE_NAME, null, where, null, null, null, sortOrder);
        // On an empty cursor moveToFirst returns false and getCount is 0, so the loop is skipped.
        // Rows come newest first because of record_time DESC.
        cursor.moveToFirst();
        if(cursor.getCount() != 0){
            do {
                int type = cursor.getInt(cursor.getColumnIndex(HKRecording.RecordingColumns.TYPE));
                ContentValues cv = new ContentValues();
                cv.put("type", cursor.getInt(cursor.getColumnIndex(HKRecording.RecordingColumns.TYPE)));
                // remote_id keeps the recording's _id, so a base row can lead back to its full
                // recording row.
                cv.put("remote_id", cursor.getInt(cursor.getColumnIndex(HKRecording.RecordingColumns._ID)));
                cv.put("record_time", cursor.getLong(cursor.getColumnIndex(HKRecording.RecordingColumns.RECORD_TIME)));
                // For baby, mama and sample rows the title is the average heart rate, stored into
                // a TEXT column, so 132 becomes "132". For the two mix types the title is data0.
                if(type == HKRecording.TYPE_BABY || type == HKRecording.TYPE_MAMA || type == HKRecording.TYPE_SAMPLE){
                    cv.put("title", cursor.getInt(cursor.getColumnIndex(HKRecording.RecordingColumns.AVG_HEART_RATE)));
                } else {
                    cv.put("title", cursor.getString(cursor.getColumnIndex(HKRecording.RecordingColumns.DATA0)));
                }
                db.insert("base", "remote_id", cv);
            } while(cursor.moveToNext());
        }
        cursor.close();
    }

    /**
     * base holds one summary entry per record: type, source id, time, title, summary and three
     * data columns.
     */
    private void createBaseDatabase(SQLiteDatabase db){
        db.execSQL("CREATE TABLE IF NOT EXISTS base ("
            + "_id INTEGER PRIMARY KEY,"
            + "type INTRGER,"
            + "remote_id INTRGER,"
            + "record_time LONG,"
            + "title TEXT,"
            + "summary TEXT,"
            + "data0 TEXT,"
            + "data1 TEXT,"
            + "data2 TEXT"
            + ");");
    }
    
    private void createGenderDatabase(SQLiteDatabase db){
        db.execSQL("CREATE TABLE IF NOT EXISTS gender ("
            + "_id INTEGER PRIMARY KEY,"
            + "type INTRGER,"
            + "record_time LONG,"
            + "probability FLOAT,"
            + "gender_type INTRGER,"
            + "fetal_count INTRGER,"
            + "move_count INTRGER"
            + ");");
    }
    
    private void createMovementDatabase(SQLiteDatabase db){
        db.execSQL("CREATE TABLE IF NOT EXISTS movement ("
            + "_id INTEGER PRIMARY KEY,"
            + "type INTRGER,"
            + "record_time LONG,"
            + "number INTRGER,"
            + "click_num INTRGER,"
            + "start_date LONG,"
            + "max_time LONG,"
            + "min_time LONG,"
            + "total_time LONG,"
            + "average_count INTRGER,"
            + "move_array INTRGER"
            + ");");
    }

    private void createGraphicDatabase(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS graphic ("
                + "_id INTEGER PRIMARY KEY,"
                + "type INTRGER,"
                + "record_time LONG,"
                + "content TEXT,"
                + "image_path TEXT"
                + ");");
    }
}
