/*
 * Static helpers that read and write the news category and message tables through the
 * ContentResolver, using the content URIs and column names defined in HKNewsCategory and
 * HKNewsMessage. Inserts copy every field of a data object into ContentValues. Deletes pass the
 * caller's where clause straight through. The query helpers project one column, walk the returned
 * cursor and close it before returning. No state is kept between calls, and each method opens and
 * closes its own cursor.
 */
package com.dalvotro.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class HKNewsApi {
	
	/**
	 * 获取新闻分类信息校验和
	 * @param context
	 * @return 校验和
	 */
	public static int checkSumCgyId(Context context) {
		// Sums the category_id of every category row, so rows with ids 1, 2 and 7 give 10. With no
		// rows or a null cursor the result stays 0, and since order does not change a sum, no sort
		// order is passed.
		int checksum = 0;
		Cursor cursor = context.getContentResolver().query(HKNewsCategory.CONTENT_URI, new String[] { HKNewsCategory.NewsCategoryColumns.CATEGORY_ID },
				null, null, null);
		if (cursor != null && cursor.moveToFirst()) {
			do {
				checksum += cursor.getInt(cursor.getColumnIndex(HKNewsCategory.NewsCategoryColumns.CATEGORY_ID));
			} while (cursor.moveToNext());
		}
		if (cursor != null)
			cursor.close();
		return checksum;
	}

	/**
	 * 插入新闻分类信息
	 * @param context
	 * @param cgy
	 * @return
	 */
	public static Uri insertCgy(Context context, HKNewsCategoryData cgy) {
		Uri uri = null;

		// Returns null without touching the resolver when either argument is null. Otherwise every
		// column except _ID is set, so the provider stores the object as given and returns a URI
		// ending in the new row id.
		if (context != null && cgy != null) {
			ContentValues values = new ContentValues();

			values.put(HKNewsCategory.NewsCategoryColumns.CATEGORY_ID, cgy.getCategoryId());
			values.put(HKNewsCategory.NewsCategoryColumns.NAME, cgy.getName());
			values.put(HKNewsCategory.NewsCategoryColumns.ICON_URL, cgy.getIconUrl());
			values.put(HKNewsCategory.NewsCategoryColumns.ICON_PATH, cgy.getIconPath());
			values.put(HKNewsCategory.NewsCategoryColumns.STATUS, cgy.getStatus());
			values.put(HKNewsCategory.NewsCategoryColumns.ORDER_NUM, cgy.getOrderNum());
			values.put(HKNewsCategory.NewsCategoryColumns.DATA0, cgy.getData0());
			values.put(HKNewsCategory.NewsCategoryColumns.DATA1, cgy.getData1());
			values.put(HKNewsCategory.NewsCategoryColumns.DATA2, cgy.getData2());

			ContentResolver resolver = context.getContentResolver();
			uri = resolver.insert(HKNewsCategory.CONTENT_URI, values);
		}

		return uri;
	}
	
	/**
	 * 删除新闻分类信息
	 * @param context
	 * @param where
	 * @param selectionArgs
	 * @return
	 */
	public static int delCgy(Context context, String where, String[] selectionArgs) {
		// context must be non-null. where and selectionArgs reach the category table unchanged, so
		// a null where deletes every category row; the result is the number of rows removed.
		int count = 0;

		ContentResolver resolver = context.getContentResolver();
		count = resolver.delete(HKNewsCategory.CONTENT_URI, where, selectionArgs);

		return count;
	}
	
	/**
	 * 取得某分类的URL
	 * @param context
	 * @param cgyId
	 * @return
	 */
	public static String getCgyUrlViaCgyId(Context context, int cgyId) {
		String url = "";
		if (context == null)
			return url;

		// The id is concatenated into the selection and only the first matching row's icon_url is
		// read. With no match, the empty string set above is returned.
		Cursor cursor = context.getContentResolver().query(HKNewsCategory.CONTENT_URI,
				new String[] { HKNewsCategory.NewsCategoryColumns.ICON_URL },
				HKNewsCategory.NewsCategoryColumns.CATEGORY_ID+"="+cgyId, null, null);
		
		if (cursor != null && cursor.moveToFirst())
			url = cursor.getString(cursor.getColumnIndex(HKNewsCategory.NewsCategoryColumns.ICON_URL));
		
		if (cursor != null)
			cursor.close();
		
		return url;
	}
	
	/**
	 * 插入一则新闻
	 * @param context
	 * @param msg
	 * @return
	 */
	public static Uri insertMsg(Context context, HKNewsMessageData msg) {
		Uri uri = null;

		// Follows the same pattern as insertCgy: a null context or message yields null. Because
		// every message column is put here, none of the provider's defaults for missing keys are
		// applied.
		if (context != null && msg != null) {
			ContentValues values = new ContentValues();

			values.put(HKNewsMessage.NewsMessageColumns.SERVER_ID, msg.getServerId());
			values.put(HKNewsMessage.NewsMessageColumns.CATEGORY_ID, msg.getCategoryId());
			values.put(HKNewsMessage.NewsMessageColumns.TYPE_ID, msg.getTypeId());
			values.put(HKNewsMessage.NewsMessageColumns.ACTION_ID, msg.getActionId());
			values.put(HKNewsMessage.NewsMessageColumns.TITLE, msg.getTitle());
			values.put(HKNewsMessage.NewsMessageColumns.NAME, msg.getName());
			values.put(HKNewsMessage.NewsMessageColumns.SUMMARY, msg.getSummary());
			values.put(HKNewsMessage.NewsMessageColumns.SOURCE, msg.getSource());
			values.put(HKNewsMessage.NewsMessageColumns.URL, msg.getUrl());
			values.put(HKNewsMessage.NewsMessageColumns.THUMB_URL1, msg.getThumbUrl1());
			values.put(HKNewsMessage.NewsMessageColumns.THUMB_URL2, msg.getThumbUrl2());
			values.put(HKNewsMessage.NewsMessageColumns.THUMB_PATH1, msg.getThumbPath1());
			values.put(HKNewsMessage.NewsMessageColumns.THUMB_PATH2, msg.getThumbPath2());
			values.put(HKNewsMessage.NewsMessageColumns.IMAGE_URL1, msg.getImageUrl1());
			values.put(HKNewsMessage.NewsMessageColumns.IMAGE_URL2, msg.getImageUrl2());
			values.put(HKNewsMessage.NewsMessageColumns.IMAGE_PATH1, msg.getImagePath1());
			values.put(HKNewsMessage.NewsMessageColumns.IMAGE_PATH2, msg.getImagePath2());
			values.put(HKNewsMessage.NewsMessageColumns.WEEK_DAY, msg.getWeekDay());
			values.put(HKNewsMessage.NewsMessageColumns.TIMESTAMP, msg.getTimestamp());
			values.put(HKNewsMessage.NewsMessageColumns.PRIORITY, msg.getPriority());
			values.put(HKNewsMessage.NewsMessageColumns.DATA0, msg.getData0());
			values.put(HKNewsMessage.NewsMessageColumns.DATA1, msg.getData1());
			values.put(HKNewsMessage.NewsMessageColumns.DATA2, msg.getData2());

			ContentResolver resolver = context.getContentResolver();
			uri = resolver.insert(HKNewsMessage.CONTENT_URI, values);
		}

		return uri;
	}
	
	/**
	 * 删除某则新闻信息
	 * @param context
	 * @param where
	 * @param selectionArgs
	 * @return
	 */
	public static int delMsg(Context context, String where, String[] selectionArgs) {
		// context must be non-null. A null where removes every message row, and the return value
		// is the number deleted.
		int count = 0;

		ContentResolver resolver = context.getContentResolver();
		count = resolver.delete(HKNewsMessage.CONTENT_URI, where, selectionArgs);

		return count;
	}
	
	/**
	 * 取得新闻的数量
	 * @param context
	 * @return
	 */
	public static int getMsgCount(Context context) {
		int count = 0;
		if (context == null)
			return count;

		// Only _ID is projected because the count comes from cursor.getCount(). An empty table
		// fails moveToFirst and leaves 0.
		Cursor cursor = context.getContentResolver().query(HKNewsMessage.CONTENT_URI,
				new String[] { HKNewsMessage.NewsMessageColumns._ID }, null, null, null);
		
		if (cursor != null && cursor.moveToFirst())
			count = cursor.getCount();
		
		if (cursor != null)
			cursor.close();
		
		return count;
	}
	
	/**
	 * 取得最大或最小时间戳
	 * @param context
	 * @param categoryId
	 * @param max
	 * @return
	 */
	public static long getMsgTimestamp(Context context, int categoryId, boolean max) {
		long timestamp = 0;
		if (context == null)
			return timestamp;

		// ALL_ID selects every message outside the TOP_ID category. Any other id selects that
		// category only, so 3 gives category_id=3.
		String selection = "";
		if (categoryId != HKNewsCategory.ALL_ID) {
			selection = HKNewsMessage.NewsMessageColumns.CATEGORY_ID + "=" + categoryId;
		}
		else {
			selection = HKNewsMessage.NewsMessageColumns.CATEGORY_ID + "!=" + HKNewsCategory.TOP_ID;
		}

		// Rows come back newest first, so the first row holds the largest timestamp and the last
		// row the smallest. With no matching rows the result stays 0.
		Cursor cursor = context.getContentResolver().query(HKNewsMessage.CONTENT_URI,
				new String[] { HKNewsMessage.NewsMessageColumns.TIMESTAMP },
				selection, null, HKNewsMessage.NewsMessageColumns.TIMESTAMP+" DESC");

		if (cursor != null) {
			if (max) {
				if (cursor.moveToFirst()) 
					timestamp = cursor.getLong(cursor.getColumnIndex(HKNewsMessage.NewsMessageColumns.TIMESTAMP));
			}
			else {
				if (cursor.moveToLast())
					timestamp = cursor.getLong(cursor.getColumnIndex(HKNewsMessage.NewsMessageColumns.TIMESTAMP));
			}
		}

		if (cursor != null)
			cursor.close();

		return timestamp;
	}
}
