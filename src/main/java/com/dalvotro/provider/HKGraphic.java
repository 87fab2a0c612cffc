/*
 * Holds the contract constants for the graphic table's content provider: authority, URIs, MIME
 * types, column names and default sort. HKGraphicData reads and inserts rows using these.
 */
package com.dalvotro.provider;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

public final class HKGraphic {
	/**
	 * The row id is path segment 1. In ".../graphic/3", segment 0 is "graphic".
	 */
	public static final int GRAPHIC_ID_PATH_POSITION = 1;
	private static final String SCHEME = "content://";
	private static final String PATH_GRAPHIC = "/graphic";
	private static final String PATH_GRAPHIC_ID = "/graphic/";
	
	public static final String AUTHORITY = "com.dalvotro.provider.recording.graphic";
	
	public static final String TABLE_NAME = "graphic";
	
	public static final Uri CONTENT_URI = Uri.parse(SCHEME + AUTHORITY
            + PATH_GRAPHIC);
	
	public static final Uri CONTENT_ID_URI_GRAPHIC = Uri.parse(SCHEME + AUTHORITY
			+ PATH_GRAPHIC_ID);

	public static final Uri CONTENT_ID_URI_PATTERN = Uri.parse(SCHEME
			+ AUTHORITY + PATH_GRAPHIC_ID + "/#");
	
	public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
            + "/" + "vnd.dalvotro.recording.graphic";
	
	public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
            + "/" + "vnd.dalvotro.recording.graphic";
	
	/**
	 * Evaluates to "record_time desc", newest first.
	 */
	public static final String DEFAULT_SORT_ORDER = GraphicColumns.RECORD_TIME + " desc";

	private HKGraphic() {

	}
	
	/**
	 * Column names for a graphic row (type, time, text content, image path); _ID comes from
	 * BaseColumns.
	 */
	public static final class GraphicColumns implements BaseColumns {

		private GraphicColumns() {
		}
		
		public static final String TYPE = "type";
		public static final String RECORD_TIME = "record_time";
		public static final String CONTENT = "content";
		public static final String IMAGE_PATH = "image_path";
    }
	
}
