/*
 * Holds the contract constants for the movement table's content provider: authority, URIs, MIME
 * types, column names and default sort. HKMovementData builds its lookups and inserts from these.
 */
package com.dalvotro.provider;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

public final class HKMovement {
	/**
	 * The row id is path segment 1. In ".../movement/4", segment 0 is "movement".
	 */
	public static final int MOVEMENT_ID_PATH_POSITION = 1;
	private static final String SCHEME = "content://";
	private static final String PATH_MOVEMENT = "/movement";
	private static final String PATH_MOVEMENT_ID = "/movement/";
	
	public static final String AUTHORITY = "com.dalvotro.provider.recording.movement";
	
	public static final String TABLE_NAME = "movement";
	
	public static final Uri CONTENT_URI = Uri.parse(SCHEME + AUTHORITY
            + PATH_MOVEMENT);
	
	public static final Uri CONTENT_ID_URI_MOVEMENT = Uri.parse(SCHEME + AUTHORITY
			+ PATH_MOVEMENT_ID);

	public static final Uri CONTENT_ID_URI_PATTERN = Uri.parse(SCHEME
			+ AUTHORITY + PATH_MOVEMENT_ID + "/#");
	
	
	public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
            + "/" + "vnd.dalvotro.recording.movement";
	
	public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
            + "/" + "vnd.dalvotro.recording.movement";
	
	/**
	 * Evaluates to "record_time desc", newest first.
	 */
	public static final String DEFAULT_SORT_ORDER = MovementColumns.RECORD_TIME + " desc";

	private HKMovement() {

	}
	
	public static final class MovementColumns implements BaseColumns {

		private MovementColumns() {
		}
		
		public static final String TYPE = "type";
		public static final String RECORD_TIME = "record_time";
		/**
		 * Constant names and column names differ here: VALID_COUNT is column "number" and
		 * START_DATA is "start_date". Always refer to the constants, not the names.
		 */
		public static final String VALID_COUNT = "number";
		public static final String CLICK_NUM = "click_num";
		public static final String START_DATA = "start_date";
		public static final String MAX_TIME = "max_time";
		public static final String MIN_TIME = "min_time";
		public static final String TOTAL_TIME = "total_time";
		public static final String AVERAGE_COUNT = "average_count";
		/**
		 * Holds comma-separated text. HKMovementData's seconds-to-milliseconds converter fills it
		 * with millisecond values before insert.
		 */
		public static final String MOVE_ARRAY = "move_array";
    }
	
}
