package com.dalvotro.provider;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract for the partner table, which HKNewsDatabaseHelper.createPartnerDatabase creates.
 */
public final class HKPartner {
	
    // This class cannot be instantiated
    private HKPartner() {
    }
    
    /**
     * Partner table columns
     */
	public static final class PartnerColumns implements BaseColumns {
    	// This class cannot be instantiated
        private PartnerColumns() {}
        
        public static final String PARTNER_ID = "partner_id";
        public static final String ICON_URL = "icon_url";
        public static final String ICON_PATH = "icon_path";
        /**
         * The Java name is PARTNER_NAME, but the SQL column is "name".
         */
        public static final String PARTNER_NAME = "name";
        public static final String ACTION_URL = "action_url";
        public static final String RANK = "rank";
        public static final String DATA0 = "data0";
        public static final String DATA1 = "data1";
        public static final String DATA2 = "data2"; 
    }
    
    // Constants
    public static final String TABLE_NAME = "partner";
    
    /**
     * Partners are listed by rank, lowest first.
     */
    public static final String DEFAULT_SORT_ORDER = PartnerColumns.RANK+" asc";
    
    // AUTHORITY for partner content provider
    public static final String AUTHORITY = "com.dalvotro.provider.news.partner";
    
	private static final String PATH_PARTNER = "/partner";
	private static final String PATH_PARTNER_ID = "/partner/";
	private static final String SCHEME = "content://";
	
	public static final int PARTNER_ID_PATH_POSITION = 1;
    
    // Content URI work with partner table
    public static final Uri CONTENT_URI = Uri.parse(SCHEME + AUTHORITY + PATH_PARTNER);
    /**
     * Base URI for a single partner. A row id is appended to it.
     */
    public static final Uri CONTENT_ID_URI_PARTNER = Uri.parse(SCHEME + AUTHORITY + PATH_PARTNER_ID);
    public static final Uri CONTENT_ID_URI_PATTERN = Uri.parse(SCHEME + AUTHORITY + PATH_PARTNER_ID + "/#");
    
    /**
     * The MIME type of {@link #CONTENT_URI} for partner.
     */
    public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.dalvotro.news.partner";

    /**
     * The MIME type of a {@link #CONTENT_URI} sub-directory of a single partner.
     */
    public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.dalvotro.news.partner";
}
