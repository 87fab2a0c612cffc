/*
 * Models a graphic-table row. A static lookup builds one object from the row with a given _ID.
 * insert writes the fields as a new row through the context's ContentResolver. The text getters
 * turn null into an empty string; the fields themselves may stay null.
 */
package com.dalvotro.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class HKGraphicData {
	private int id;
	private int type;
	private long recordTime;
	private String content;
	private String imagePath;
	
	/**
	 * Returns null for a null context, an id of zero or less, a null cursor, or no matching row.
	 * Otherwise the first matching row fills a new object.
	 */
	public static HKGraphicData getGraphicDataViaId(Context context, int id) {
		if (null == context || id <= 0) {
			return null;
		}
		HKGraphicData graphicData = null;
		
		Cursor cursor = context.getContentResolver().query(HKGraphic.CONTENT_URI,
				null, HKGraphic.GraphicColumns._ID + "=" + id, null, null);
		if (cursor != null && cursor.moveToFirst()) {
			graphicData = new HKGraphicData();
			graphicData.setId(cursor.getInt(cursor.getColumnIndex(HKGraphic.GraphicColumns._ID)));
			graphicData.setType(cursor.getInt(cursor.getColumnIndex(HKGraphic.GraphicColumns.TYPE)));
			graphicData.setRecordTime(cursor.getLong(cursor.getColumnIndex(HKGraphic.GraphicColumns.RECORD_TIME)));
			graphicData.setContent(cursor.getString(cursor.getColumnIndex(HKGraphic.GraphicColumns.CONTENT)));
			graphicData.setImagePath(cursor.getString(cursor.getColumnIndex(HKGraphic.GraphicColumns.IMAGE_PATH)));
		}
		if (cursor != null) {
			cursor.close();
		}
		return graphicData;
	}
	
	/**
	 * 插入数据
	 */
	public  Uri insert(Context context){
		Uri urlInsert = null;
		if (context != null) {
			// insert reads the fields directly, not the getters, so a null content or imagePath is
			// stored as null rather than "". id is omitted for the provider to assign.
			ContentValues values = new ContentValues();
			values.put(HKGraphic.GraphicColumns.TYPE, type);
			values.put(HKGraphic.GraphicColumns.RECORD_TIME, recordTime);
			values.put(HKGraphic.GraphicColumns.CONTENT, content);
			values.put(HKGraphic.GraphicColumns.IMAGE_PATH, imagePath);
			urlInsert = context.getContentResolver().insert(HKGraphic.CONTENT_URI, values);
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

	public long getRecordTime() {
		return recordTime;
	}

	public void setRecordTime(long recordTime) {
		this.recordTime = recordTime;
	}

	public String getContent() {
		// Callers never receive null from here, even when the column held null.
		if (null == content) {
			return "";
		}
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getImagePath() {
		if (null == imagePath){
			return "";
		}
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}
	
}
