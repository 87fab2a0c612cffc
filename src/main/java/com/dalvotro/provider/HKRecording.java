/*
 * Shared contract for the recording table. It holds the column names, the type flag values, the
 * provider authority and URIs, the MIME types and the default sort order, which the helper, the
 * provider and HKRecordData all use. It holds only constants and cannot be instantiated.
 */
package com.dalvotro.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public final class HKRecording {
	private HKRecording() {
	}

	/**
	 * Implementing BaseColumns adds the _ID column name, which the other classes use as the row
	 * key.
	 */
	public static final class RecordingColumns implements BaseColumns {
		private RecordingColumns() {
		};

		public static final String TYPE = "type";
		public static final String AVG_HEART_RATE = "avg_heart_rate";
		public static final String RECORD_TIME = "record_time";
		public static final String DURATION_TIME = "duration_time";
		public static final String BEAT_VALUE = "beat_value";
		public static final String BEAT_TIME = "beat_time";
		public static final String TAG_TIME = "tag_time";
		public static final String PATH1 = "path1";
		public static final String PATH2 = "path2";
		public static final String PATH3 = "path3";
		public static final String DATA0 = "data0";
		public static final String DATA1 = "data1";
		public static final String DATA2 = "data2";
		public static final String DATA3 = "data3";
		public static final String DATA4 = "data4";
	}

	/**
	 * Each type is a distinct single bit from 0x01 to 0x100. TYPE_ALL is 0xFF, the OR of the first
	 * eight, so it does not include TYPE_GUIDE.
	 */
	public static final int TYPE_SAMPLE = 0x01;
	public static final int TYPE_BABY = 0x02;
	public static final int TYPE_MAMA = 0x04;
	public static final int TYPE_MIX_BABY = 0x08;
	public static final int TYPE_MIX_MAMA = 0x10;
	public static final int TYPE_GENDER = 0x20;
	public static final int TYPE_MOVE = 0x40;
	public static final int TYPE_GRAPHIC = 0x80;
	public static final int TYPE_ALL = 0xFF;
	public static final int TYPE_GUIDE = 0x100;

	public static final String AUTHORITY = "com.dalvotro.provider.recording";

	public static final String TABLE_NAME = "recording";

	private static final String SCHEME = "content://";
	private static final String PATH_RECORDING = "/recording";
	private static final String PATH_RECORDING_ID = "/recording/";
	public static final int RECORDING_ID_PATH_POSITION = 1;

	public static final Uri CONTENT_URI = Uri.parse(SCHEME
			+ AUTHORITY + PATH_RECORDING);

	/**
	 * Ends in a slash; the provider appends a new row's id to it to build the URI that insert
	 * returns.
	 */
	public static final Uri CONTENT_ID_URI_BASE = Uri.parse(SCHEME
			+ AUTHORITY + PATH_RECORDING_ID);

	public static final Uri CONTENT_ID_URI_PATTERN = Uri.parse(SCHEME
			+ AUTHORITY + PATH_RECORDING_ID + "/#");

	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.dalvotro.recording";

	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.dalvotro.recording";

	/**
	 * Newest first; the provider's query also falls back to this order.
	 */
	public static final String DEFAULT_SORT_ORDER = "record_time DESC";
}
