/*
 * Models a gender-table row. A static lookup fills one object from the row with a given _ID.
 * insert writes the fields back as a new row. Both go through the context's ContentResolver at
 * HKGender.CONTENT_URI; the accessors only copy values.
 */
package com.dalvotro.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class HKGenderData {
	private int id;
	private int type;
	private float probability;
	private int genderType;
	private long recordTime;
	private int fetalCount;
	private int moveCount;
	
	/**
	 * Returns null for a null context, an id of zero or less, a null cursor, or no matching row.
	 * Otherwise only the first matching row fills a new object.
	 */
	public static HKGenderData getGenderDataViaId(Context context, int id) {
		if (null == context || id <= 0) {
			return null;
		}
		HKGenderData genderData = null;
		
		Cursor cursor = context.getContentResolver().query(HKGender.CONTENT_URI,
				null, HKGender.GenderColumns._ID + "=" + id, null, null);
		if (cursor != null && cursor.moveToFirst()) {
			genderData = new HKGenderData();
			genderData.setId(cursor.getInt(cursor.getColumnIndex(HKGender.GenderColumns._ID)));
			genderData.setType(cursor.getInt(cursor.getColumnIndex(HKGender.GenderColumns.TYPE)));
			genderData.setRecordTime(cursor.getLong(cursor.getColumnIndex(HKGender.GenderColumns.RECORD_TIME)));
			genderData.setProbability(cursor.getFloat(cursor.getColumnIndex(HKGender.GenderColumns.PROBABILITY)));
			genderData.setGenderType(cursor.getInt(cursor.getColumnIndex(HKGender.GenderColumns.GENDER_TYPE)));
			genderData.setFetalCount(cursor.getInt(cursor.getColumnIndex(HKGender.GenderColumns.FETAL_COUNT)));
			genderData.setMoveCount(cursor.getInt(cursor.getColumnIndex(HKGender.GenderColumns.MOVE_COUNT)));
		}
		// Closes the cursor whether or not a row was found.
		if (cursor != null) {
			cursor.close();
		}
		return genderData;
	}
	
	/**
	 * 插入数据
	 */
	public  Uri insert(Context context){
		Uri urlInsert = null;
		if (context != null) {
			// id is omitted so the provider assigns it. The insert Uri is returned, or null when
			// the context is null.
			ContentValues values = new ContentValues();
			values.put(HKGender.GenderColumns.TYPE, type);
			values.put(HKGender.GenderColumns.RECORD_TIME, recordTime);
			values.put(HKGender.GenderColumns.PROBABILITY, probability);
			values.put(HKGender.GenderColumns.GENDER_TYPE, genderType);
			values.put(HKGender.GenderColumns.FETAL_COUNT, fetalCount);
			values.put(HKGender.GenderColumns.MOVE_COUNT, moveCount);
			urlInsert = context.getContentResolver().insert(HKGender.CONTENT_URI, values);
		}
		return urlInsert;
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
	
	public float getProbability() {
		return probability;
	}
	
	public void setProbability(float probability) {
		this.probability = probability;
	}
	
	public int getGenderType() {
		return genderType;
	}
	
	public void setGenderType(int genderType) {
		this.genderType = genderType;
	}
	
	public long getRecordTime() {
		return recordTime;
	}
	
	public void setRecordTime(long recordTime) {
		this.recordTime = recordTime;
	}

	public int getFetalCount() {
		return fetalCount;
	}

	public void setFetalCount(int fetalCount) {
		this.fetalCount = fetalCount;
	}

	public int getMoveCount() {
		return moveCount;
	}

	public void setMoveCount(int moveCount) {
		this.moveCount = moveCount;
	}
	
}
