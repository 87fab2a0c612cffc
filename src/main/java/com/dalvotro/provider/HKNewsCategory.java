/*
 * Holds the fixed names used to reach the category table: its column names, table name and default
 * sort order, plus the content URIs and MIME types for the category authority. The SQL schema in
 * HKNewsDatabaseHelper and the ContentValues built in HKNewsApi both use these column names, so
 * renaming one changes the table layout and every reader of it.
 */
package com.dalvotro.provider;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

public final class HKNewsCategory {
	
    // This class cannot be instantiated
    private HKNewsCategory() {
    }
    
    // news category
	public static final int TOP_ID = 1;
	public static final int WEEK_ID = 2;
	public static final int FETAL_ID = 3;
	public static final int BABY_ID = 4;
	public static final int MAMA_ID = 5;
	public static final int GENDER_ID = 6;
	public static final int NEWS_ID = 7;
	public static final int GRAPHIC_ID = 8;
	public static final int MOVEMENT_ID = 9;
	/**
	 * ALL_ID is not a row id but a query marker: HKNewsApi.getMsgTimestamp treats it as every
	 * category except TOP_ID.
	 */
	public static final int ALL_ID = 99;
    
    /**
     * Category table columns
     */
	public static final class NewsCategoryColumns implements BaseColumns {
    	// This class cannot be instantiated
        private NewsCategoryColumns() {}
        
        public static final String CATEGORY_ID = "category_id";
        public static final String NAME = "name";
        public static final String ICON_URL = "icon_url";
        public static final String ICON_PATH = "icon_path";
        public static final String STATUS = "status";
        public static final String ORDER_NUM = "order_num";
        public static final String DATA0 = "data0";
        public static final String DATA1 = "data1";
        public static final String DATA2 = "data2"; 
    }
	
    // Constants
    public static final String TABLE_NAME = "category";
    
    /**
     * The provider's query uses this when the caller passes no sort order, so category lists come
     * back in ascending order_num; the HKNewsApi queries pass none.
     */
    public static final String DEFAULT_SORT_ORDER = NewsCategoryColumns.ORDER_NUM+ " ASC";
    /**
     * Index into Uri.getPathSegments() of a path like category/5, where segment 0 is the table
     * name and segment 1 is the row id.
     */
    public static final int CATEGORY_ID_PATH_POSITION = 1;
    
    // AUTHORITY for news content provider
    public static final String AUTHORITY = "com.dalvotro.provider.news.category";
    
	private static final String PATH_CATEGORY = "/category";
	private static final String PATH_CATEGORY_ID = "/category/";
	private static final String SCHEME = "content://";
	
    // Content URI work with category table
    public static final Uri CONTENT_URI = Uri.parse(SCHEME + AUTHORITY + PATH_CATEGORY);
    /**
     * Ends in a slash so that ContentUris.withAppendedId yields category/<row id>; the provider
     * builds the URIs it returns from inserts this way.
     */
    public static final Uri CONTENT_ID_URI_BASE = Uri.parse(SCHEME + AUTHORITY + PATH_CATEGORY_ID);
    public static final Uri CONTENT_ID_URI_PATTERN = Uri.parse(SCHEME + AUTHORITY + PATH_CATEGORY_ID + "/#");
    
    /**
     * The MIME type of {@link #CONTENT_URI} for category.
     */
    public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.dalvotro.news.category";

    /**
     * The MIME type of a {@link #CONTENT_URI} sub-directory of a single category.
     */
    public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.dalvotro.news.category";
}
