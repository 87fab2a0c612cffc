/*
 * Defines the names used to reach the message table: its column names, table name and newest-first
 * default order, plus the content URIs and MIME types under the message authority.
 * HKNewsDatabaseHelper builds the table from these columns. HKNewsMessageProvider matches URIs
 * built from AUTHORITY and TABLE_NAME and reads row ids at MESSAGE_ID_PATH_POSITION. HKNewsApi
 * fills and queries rows by the same names.
 */
package com.dalvotro.provider;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

public class HKNewsMessage {

	// This class cannot be instantiated
	private HKNewsMessage() {
	}

	/**
	 * Message table columns
	 */
	public static final class NewsMessageColumns implements BaseColumns {
		// This class cannot be instantiated
		private NewsMessageColumns() {
		}

		/**
		 * Each string is used verbatim as a SQL column name and as a key of the provider's
		 * projection map, so a query for a column not listed there is rejected by
		 * SQLiteQueryBuilder.
		 */
		public static final String SERVER_ID = "server_id";
		public static final String CATEGORY_ID = "category_id";
		public static final String TYPE_ID = "type_id";
		public static final String ACTION_ID = "action_id";
		public static final String TITLE = "title";
		public static final String NAME = "name";
		public static final String SUMMARY = "summary";
		public static final String SOURCE = "source";
		public static final String URL = "url";
		public static final String THUMB_URL1 = "thumbUrl1";
		public static final String THUMB_URL2 = "thumbUrl2";
		public static final String THUMB_PATH1 = "thumbPath1";
		public static final String THUMB_PATH2 = "thumbPath2";
		public static final String IMAGE_URL1 = "imageUrl1";
		public static final String IMAGE_URL2 = "imageUrl2";
		public static final String IMAGE_PATH1 = "imagePath1";
		public static final String IMAGE_PATH2 = "imagePath2";
		public static final String WEEK_DAY = "weekDay";
		public static final String TIMESTAMP = "timestamp";
		public static final String PRIORITY = "priority";
		public static final String DATA0 = "data0";
		public static final String DATA1 = "data1";
		public static final String DATA2 = "data2";
	}

	// Constants
	public static final String TABLE_NAME = "message";

	/**
	 * The provider applies this when a message query has no sort order, so the newest timestamp
	 * comes first.
	 */
	public static final String DEFAULT_SORT_ORDER = NewsMessageColumns.TIMESTAMP + " DESC";

	// AUTHORITY for news content provider
	public static final String AUTHORITY = "com.dalvotro.provider.news.message";

	private static final String PATH_MESSAGE = "/message";
	private static final String PATH_MESSAGE_ID = "/message/";
	private static final String SCHEME = "content://";

	// Content URI work with message table
	public static final Uri CONTENT_URI = Uri.parse(SCHEME + AUTHORITY + PATH_MESSAGE);
	/**
	 * The trailing slash lets ContentUris.withAppendedId produce message/<row id>, the form the
	 * provider's insert returns and its MESSAGE_ID match accepts.
	 */
	public static final Uri CONTENT_ID_URI_BASE = Uri.parse(SCHEME + AUTHORITY + PATH_MESSAGE_ID);
	public static final Uri CONTENT_ID_URI_PATTERN = Uri.parse(SCHEME + AUTHORITY + PATH_MESSAGE_ID
			+ "/#");

	/**
	 * Segment 1 of message/<id> is the id the provider puts into its _ID condition for update,
	 * delete and query.
	 */
	public static final int MESSAGE_ID_PATH_POSITION = 1;
	/**
	 * The MIME type of {@link #CONTENT_URI} for message.
	 */
	public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
			+ "/vnd.dalvotro.news.message";

	/**
	 * The MIME type of a {@link #CONTENT_URI} sub-directory of a single message.
	 */
	public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
			+ "/vnd.dalvotro.news.message";
}
