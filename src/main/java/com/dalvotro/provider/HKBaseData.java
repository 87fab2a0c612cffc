/*
 * Models a base-table row and moves it through the context's ContentResolver at
 * HKBase.CONTENT_URI. insert writes the fields as a new row, update changes matching rows, and a
 * static query collects every stored record time. Fields mirror the columns one to one, but id is
 * never written.
 */
package com.dalvotro.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.dalvotro.provider.HKBase.BaseIndexColumns;

import java.util.HashSet;

public class HKBaseData {
	private int id;
	private int remoteId;
	private int type;
	private long recordTime;
	private String title;
	private String summary;
	private String data0;
	private String data1;
	private String data2;
	
	/**
	 * Projects only record_time over all rows and returns the distinct values, cut from
	 * milliseconds to whole seconds. Returns null rather than an empty set when the context is
	 * null, no cursor comes back, or the table has no rows. Example: rows 1500 and 1999 both
	 * become 1 and collapse into one entry.
	 */
	public static HashSet<Long> getAllRecordRecordTimeS(Context context) {
		HashSet<Long> recordTimeSets = null;
		if (context != null) {
			Cursor cursor = context.getContentResolver().query(HKBase.CONTENT_URI, new String[] {BaseIndexColumns.RECORD_TIME}, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				recordTimeSets = new HashSet<Long>();
				do {
					long recordTime = cursor.getLong(cursor.getColumnIndex(BaseIndexColumns.RECORD_TIME));
					//毫秒 --> 秒
					recordTime = recordTime / 1000;
					recordTimeSets.add(recordTime);
				} while(cursor.moveToNext());
			}
			
			// Closes the cursor on both the empty and the filled path; an empty cursor still needs
			// closing.
			if (cursor != null){
				cursor.close();
				cursor = null;
			}
		}
		return recordTimeSets;
	}
	
	/**
	 * 插入数据
	 */
	public  Uri insert(Context context){
		// id is left out so the provider assigns the key. The result is the resolver's returned
		// Uri, or null when the context is null.
		Uri urlInsert = null;
		if (context != null) {
			ContentValues values = new ContentValues();
			values.put(BaseIndexColumns.REMOTE_ID, remoteId);
			values.put(BaseIndexColumns.TYPE, type);
			values.put(BaseIndexColumns.RECORD_TIME, recordTime);
			values.put(BaseIndexColumns.TITLE, title);
			values.put(BaseIndexColumns.SUMMARY, summary);
			values.put(BaseIndexColumns.DATA0, data0);
			values.put(BaseIndexColumns.DATA1, data1);
			values.put(BaseIndexColumns.DATA2, data2);
	        
			urlInsert = context.getContentResolver().insert(HKBase.CONTENT_URI, values);
		}
		return urlInsert;
	}
	
	/**
	 * 更新数据
	 */
	public static int update(Context context, ContentValues values,String where,String[] selectionArgs){
		 // Requires a non-null context. The where clause and its args go to the provider
		 // unchanged, and the number of updated rows is returned.
		 return context.getContentResolver().update(HKBase.CONTENT_URI, values, where, selectionArgs);
	}
	
	public int getId() {
		return id;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	public int getRemoteId() {
		return remoteId;
	}
	
	public void setRemoteId(int remoteId) {
		this.remoteId = remoteId;
	}
	
	public int getType() {
		return type;
	}
	
	public void setType(int type) {
		this.type = type;
	}
	
	public String getTitle() {
		return title;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getSummary() {
		return summary;
	}
	
	public void setSummary(String summary) {
		this.summary = summary;
	}
	
	public long getRecordTime() {
		return recordTime;
	}
	
	public void setRecordTime(long recordTime) {
		this.recordTime = recordTime;
	}
	
	public String getData0() {
		return data0;
	}
	
	public void setData0(String data0) {
		this.data0 = data0;
	}
	
	public String getData1() {
		return data1;
	}
	
	public void setData1(String data1) {
		this.data1 = data1;
	}
	
	public String getData2() {
		return data2;
	}
	
	public void setData2(String data2) {
		this.data2 = data2;
	}
	
	
	
}
