/*
 * Holds the contract constants for the gender table's content provider: authority, URIs, MIME
 * types, column names and default sort. It also defines the integer codes written to gender_type.
 * HKGenderData builds its queries and inserts from these.
 */
package com.dalvotro.provider;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

public final class HKGender {
	/**
	 * The row id is path segment 1. In ".../gender/7", segment 0 is "gender".
	 */
	public static final int GENDER_ID_PATH_POSITION = 1;
	private static final String SCHEME = "content://";
	private static final String PATH_GENDER = "/gender";
	private static final String PATH_GENDER_ID = "/gender/";
	
	public static final String AUTHORITY = "com.dalvotro.provider.recording.gender";
	
	public static final String TABLE_NAME = "gender";
	
	public static final Uri CONTENT_URI = Uri.parse(SCHEME + AUTHORITY
            + PATH_GENDER);
	
	public static final Uri CONTENT_ID_URI_GENDER = Uri.parse(SCHEME + AUTHORITY
			+ PATH_GENDER_ID);

	public static final Uri CONTENT_ID_URI_PATTERN = Uri.parse(SCHEME
			+ AUTHORITY + PATH_GENDER_ID + "/#");
	
	
	public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
            + "/" + "vnd.dalvotro.recording.gender";
	
	public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
            + "/" + "vnd.dalvotro.recording.gender";
	
	/**
	 * Evaluates to "record_time desc", newest first.
	 */
	public static final String DEFAULT_SORT_ORDER = GenderColumns.RECORD_TIME + " desc";

	private HKGender() {

	}
	
	/**
	 * Column names of the gender table; _ID comes from BaseColumns.
	 */
	public static final class GenderColumns implements BaseColumns {

		private GenderColumns() {
		}
		
		public static final String TYPE = "type";
		public static final String PROBABILITY = "probability";
		public static final String GENDER_TYPE = "gender_type";
		public static final String RECORD_TIME = "record_time";
		public static final String FETAL_COUNT = "fetal_count";
		public static final String MOVE_COUNT = "move_count";
    }
	
	/**
	 * Codes stored in the gender_type column, 1 for boy and 2 for girl; unlike the other constants
	 * these are not final.
	 */
	public static int GENDER_TYPE_BOY = 1;
	public static int GENDER_TYPE_GIRL = 2;
}
