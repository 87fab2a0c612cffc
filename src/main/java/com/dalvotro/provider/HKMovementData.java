/*
 * Models a movement-table row. A static lookup loads one row by _ID, and insert writes the fields
 * as a new row through the context's ContentResolver. Two converters rewrite the comma-separated
 * moveArray between seconds and milliseconds. modifyMoveArrayS2MS overwrites the moveArray field
 * in place, while modifyMoveArrayMS2S only reads it and returns a new string. Calling S2MS before
 * insert therefore stores milliseconds, and MS2S on a loaded row gives seconds back.
 */
package com.dalvotro.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

public class HKMovementData {
	private int id;
	private int type;
	private long recordTime;
	private int validCount;
	private int clickCount;
	private long startTime;
	private long maxTime;
	private long minTime;
	private long totalTime;
	private int averageCount;
	private String moveArray;
	
	/**
	 * Returns null for a null context, an id of zero or less, a null cursor, or no matching row.
	 * Otherwise the first matching row fills a new object.
	 */
	public static HKMovementData getMovementDataViaId(Context context, int id) {
		if (null == context || id <= 0) {
			return null;
		}
		HKMovementData movementData = null;
		
		Cursor cursor = context.getContentResolver().query(HKMovement.CONTENT_URI,
				null, HKMovement.MovementColumns._ID + "=" + id, null, null);
		if (cursor != null && cursor.moveToFirst()) {
			movementData = new HKMovementData();
			// Each value is read by its column constant. VALID_COUNT reads column "number" and
			// START_DATA reads "start_date".
			movementData.setId(cursor.getInt(cursor.getColumnIndex(HKMovement.MovementColumns._ID)));;
			movementData.setType(cursor.getInt(cursor.getColumnIndex(HKMovement.MovementColumns.TYPE)));
			movementData.setRecordTime(cursor.getLong(cursor.getColumnIndex(HKMovement.MovementColumns.RECORD_TIME)));
			movementData.setValicCount(cursor.getInt(cursor.getColumnIndex(HKMovement.MovementColumns.VALID_COUNT)));
			movementData.setClickCount(cursor.getInt(cursor.getColumnIndex(HKMovement.MovementColumns.CLICK_NUM)));
			movementData.setStartTime(cursor.getLong(cursor.getColumnIndex(HKMovement.MovementColumns.START_DATA)));
			movementData.setMaxTime(cursor.getLong(cursor.getColumnIndex(HKMovement.MovementColumns.MAX_TIME)));
			movementData.setMintime(cursor.getLong(cursor.getColumnIndex(HKMovement.MovementColumns.MIN_TIME)));
			movementData.setTotalTime(cursor.getLong(cursor.getColumnIndex(HKMovement.MovementColumns.TOTAL_TIME)));
			movementData.setAverageCount(cursor.getInt(cursor.getColumnIndex(HKMovement.MovementColumns.AVERAGE_COUNT)));
			movementData.setMoveArray(cursor.getString(cursor.getColumnIndex(HKMovement.MovementColumns.MOVE_ARRAY)));
		}
		// Closes the cursor on both the found and not-found paths.
		if (cursor != null) {
			cursor.close();
		}
		return movementData;
	}
	
	/**
	 * 将传入的内容由秒转换成毫秒后存入 moveArray，如果有异常则将其置为空
	 * @param modifyMoveArray 以逗号分隔的秒数
	 */
	public void modifyMoveArrayS2MS(String modifyMoveArray) {
		
		// Reset first so that a null or empty input, or any failure below, leaves "" instead of
		// the previous value.
		moveArray = "";
		
		try {
			if (!TextUtils.isEmpty(modifyMoveArray)) {
				// Empty pieces are skipped, so "3,,5" yields "3000,5000". Trailing commas produce
				// no pieces at all.
				String[] tmpArrayStrs = modifyMoveArray.split(",");
				
				// An input of only commas, such as ",,", splits to an empty array. The loop and
				// the trailing-comma trim are then skipped, and the result stays "".
				if (tmpArrayStrs != null && tmpArrayStrs.length > 0) {
					for (String oldStr : tmpArrayStrs) {
						if (!TextUtils.isEmpty(oldStr)) {
							// Any piece that is not a plain integer, such as " 3" with a space,
							// throws here. The catch then discards every piece already converted,
							// not just the bad one.
							long tmp = Long.parseLong(oldStr);
							// Example: "3,5" becomes "3000,5000". A value above
							// Long.MAX_VALUE / 1000 overflows silently when multiplied and does not throw.
							tmp *= 1000;
							moveArray += tmp;
							moveArray += ",";
						}
					}
					//去除最后一个逗号
					moveArray = moveArray.substring(0, moveArray.length() - 1);
				}
			}
		} catch (Exception e) {
			//出现异常的时候塞个空串
			moveArray = "";
		}
	}

	
	/**
	 * 作用同上，只是毫秒转换成秒
	 */
	public String modifyMoveArrayMS2S() {
		
		// Builds the result in a local string, so the stored moveArray stays in milliseconds after
		// this call.
		String newMoveArray = "";
		
		try {
			if (!TextUtils.isEmpty(moveArray)) {
				String[] tmpArrayStrs = moveArray.split(",");
				
				if (tmpArrayStrs != null && tmpArrayStrs.length > 0) {
					for (String oldStr : tmpArrayStrs) {
						if (!TextUtils.isEmpty(oldStr)) {
							// A bad piece throws, and the whole result becomes "", as in the other
							// converter.
							long tmp = Long.parseLong(oldStr);
							// Integer division truncates toward zero, so "2500,999" becomes "2,0".
							tmp /= 1000;
							newMoveArray += tmp;
							newMoveArray += ",";
						}
					}
					//去除最后一个逗号
					newMoveArray = newMoveArray.substring(0, newMoveArray.length() - 1);
				}
			}
		} catch (Exception e) {
			//出现异常的时候塞个空串
			newMoveArray = "";
		}

		return newMoveArray;
	}
	
	/**
	 * 插入数据
	 */
	public  Uri insert(Context context){
		Uri urlInsert = null;
		if (context != null) {
			// moveArray is written exactly as held, with no unit conversion here, so run
			// modifyMoveArrayS2MS first if the values are in seconds. id is omitted for the
			// provider to assign.
			ContentValues values = new ContentValues();
			values.put(HKMovement.MovementColumns.TYPE, type);
			values.put(HKMovement.MovementColumns.RECORD_TIME, recordTime);
			values.put(HKMovement.MovementColumns.VALID_COUNT, validCount);
			values.put(HKMovement.MovementColumns.CLICK_NUM, clickCount);
			values.put(HKMovement.MovementColumns.START_DATA, startTime);
			values.put(HKMovement.MovementColumns.MAX_TIME, maxTime);
			values.put(HKMovement.MovementColumns.MIN_TIME, minTime);
			values.put(HKMovement.MovementColumns.TOTAL_TIME, totalTime);
			values.put(HKMovement.MovementColumns.AVERAGE_COUNT, averageCount);
			values.put(HKMovement.MovementColumns.MOVE_ARRAY, moveArray);
			urlInsert = context.getContentResolver().insert(HKMovement.CONTENT_URI, values);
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

	public void setValicCount(int validCount) {
		this.validCount = validCount;
	}

	public int getValidCount() {
		return validCount;
	}

	public int getClickCount() {
		return clickCount;
	}

	public void setClickCount(int clickCount) {
		this.clickCount = clickCount;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getMaxTime() {
		return maxTime;
	}

	public void setMaxTime(long maxTime) {
		this.maxTime = maxTime;
	}

	public long getMinTime() {
		return minTime;
	}

	public void setMintime(long minTime) {
		this.minTime = minTime;
	}

	public long getTotalTime() {
		return totalTime;
	}

	public void setTotalTime(long totalTime) {
		this.totalTime = totalTime;
	}

	public int getAverageCount() {
		return averageCount;
	}

	public void setAverageCount(int averageCount) {
		this.averageCount = averageCount;
	}

	/**
	 * Returns "" for a null field. insert still writes the raw field, which may be null.
	 */
	public String getMoveArray() {
		if (null == moveArray) {
			return "";
		}
		return moveArray;
	}

	public void setMoveArray(String moveArray) {
		this.moveArray = moveArray;
	}

}
