/*
 * Holds the contract constants for the "base" content provider table: authority, content URIs,
 * MIME types, column names and default sort order. HKBaseData uses them to build queries, inserts
 * and updates.
 */
package com.dalvotro.provider;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

public final class HKBase {
	
	/**
	 * Index of the row id among the URI path segments. In ".../base/5", segment 0 is "base" and
	 * segment 1 is "5".
	 */
	public static final int BASE_ID_PATH_POSITION = 1;
	private static final String SCHEME = "content://";
	private static final String PATH_BASE = "/base";
	private static final String PATH_BASE_ID = "/base/";
	
	public static final String AUTHORITY = "com.dalvotro.provider.recording.base";
	
	public static final String TABLE_NAME = "base";
	
	public static final Uri CONTENT_URI = Uri.parse(SCHEME + AUTHORITY
            + PATH_BASE);
	
	public static final Uri CONTENT_ID_URI_BASE = Uri.parse(SCHEME + AUTHORITY
			+ PATH_BASE_ID);

	public static final Uri CONTENT_ID_URI_PATTERN = Uri.parse(SCHEME
			+ AUTHORITY + PATH_BASE_ID + "/#");
	
	
	/**
	 * Directory MIME type for a list of rows; CONTENT_ITEM_TYPE below is the single-row form with
	 * the same subtype.
	 */
	public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
            + "/" + "vnd.dalvotro.recording.base";
	
	public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
            + "/" + "vnd.dalvotro.recording.base";
	
	/**
	 * Evaluates to "record_time desc", putting the newest record first.
	 */
	public static final String DEFAULT_SORT_ORDER = BaseIndexColumns.RECORD_TIME + " desc";

	private HKBase() {

	}
	
	/**
	 * Column names of the base table; _ID and _COUNT come from BaseColumns.
	 */
	public static final class BaseIndexColumns implements BaseColumns {

		private BaseIndexColumns() {
		}
		
		public static final String REMOTE_ID = "remote_id";
		public static final String TYPE = "type";
		public static final String RECORD_TIME = "record_time";
		public static final String TITLE = "title";
		public static final String SUMMARY = "summary";
		public static final String DATA0 = "data0";
		public static final String DATA1 = "data1";
		public static final String DATA2 = "data2";
	}

	
}
