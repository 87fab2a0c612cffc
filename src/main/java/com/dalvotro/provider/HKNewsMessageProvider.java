package com.dalvotro.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;

/**
 * Exposes the message table, and the category table of the same database under the authority of
 * HKNewsCategory. Only the message list URI, message/<numeric id> and the category list URI are
 * accepted; any other URI throws IllegalArgumentException.
 */
public class HKNewsMessageProvider extends ContentProvider {
	
	public static final String TAG = "HKNewsMessageProvider";

	private HKNewsDatabaseHelper mOpenHelper;

	private static final int MESSAGE = 1;
	private static final int MESSAGE_ID = 2;
	private static final int CATEGORY = 3;

	private static final UriMatcher sUriMatcher;

	private static HashMap<String, String> sNewsMessageProjectionMap;

	/**
	 * Registers an UriMatcher instance with URI paths and IDs. Also creates
	 * the projection map for the full table.
	 */
	static {

		// Create and initialize URI matcher.
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		// The path "message" matches CONTENT_URI. "#" matches only a numeric segment, so
		// MESSAGE_ID URIs always carry digits at index 1.
		sUriMatcher.addURI(HKNewsMessage.AUTHORITY, HKNewsMessage.TABLE_NAME, MESSAGE);
		sUriMatcher.addURI(HKNewsMessage.AUTHORITY, HKNewsMessage.TABLE_NAME + "/#", MESSAGE_ID);
		sUriMatcher.addURI(HKNewsCategory.AUTHORITY, HKNewsCategory.TABLE_NAME, CATEGORY);

		// Create and initialize projection map for the full access.
		sNewsMessageProjectionMap = new HashMap<String, String>();
		// Every column maps to itself. With a projection map set, SQLiteQueryBuilder accepts only
		// these names in a projection, so a new column needs an entry here as well. A null
		// projection returns all mapped columns.
		sNewsMessageProjectionMap.put(HKNewsMessage.NewsMessageColumns._ID, HKNewsMessage.NewsMessageColumns._ID);
		sNewsMessageProjectionMap.put(HKNewsMessage.NewsMessageColumns.SERVER_ID,
				HKNewsMessage.NewsMessageColumns.SERVER_ID);
		sNewsMessageProjectionMap.put(HKNewsMessage.NewsMessageColumns.CATEGORY_ID,
				HKNewsMessage.NewsMessageColumns.CATEGORY_ID);
		sNewsMessageProjectionMap.put(HKNewsMessage.NewsMessageColumns.TYPE_ID,
				HKNewsMessage.NewsMessageColumns.TYPE_ID);
		sNewsMessageProjectionMap.put(HKNewsMessage.NewsMessageColumns.ACTION_ID,
				HKNewsMessage.NewsMessageColumns.ACTION_ID);
		sNewsMessageProjectionMap.put(HKNewsMessage.NewsMessageColumns.TITLE,
				HKNewsMessage.NewsMessageColumns.TITLE);
		sNewsMessageProjectionMap.put(HKNewsMessage.NewsMessageColumns.NAME, HKNewsMessage.NewsMessageColumns.NAME);
		sNewsMessageProjectionMap.put(HKNewsMessage.NewsMessageColumns.SUMMARY,
				HKNewsMessage.NewsMessageColumns.SUMMARY);
		sNewsMessageProjectionMap.put(HKNewsMessage.NewsMessageColumns.SOURCE,
				HKNewsMessage.NewsMessageColumns.SOURCE);
		sNewsMessageProjectionMap.put(HKNewsMessage.NewsMessageColumns.URL, HKNewsMessage.NewsMessageColumns.URL);
		sNewsMessageProjectionMap.put(HKNewsMessage.NewsMessageColumns.THUMB_URL1,
				HKNewsMessage.NewsMessageColumns.THUMB_URL1);
		sNewsMessageProjectionMap.put(HKNewsMessage.NewsMessageColumns.THUMB_URL2,
				HKNewsMessage.NewsMessageColumns.THUMB_URL2);
		sNewsMessageProjectionMap.put(HKNewsMessage.NewsMessageColumns.THUMB_PATH1,
				HKNewsMessage.NewsMessageColumns.THUMB_PATH1);
		sNewsMessageProjectionMap.put(HKNewsMessage.NewsMessageColumns.THUMB_PATH2,
				HKNewsMessage.NewsMessageColumns.THUMB_PATH2);
		sNewsMessageProjectionMap.put(HKNewsMessage.NewsMessageColumns.IMAGE_URL1,
				HKNewsMessage.NewsMessageColumns.IMAGE_URL1);
		sNewsMessageProjectionMap.put(HKNewsMessage.NewsMessageColumns.IMAGE_URL2,
				HKNewsMessage.NewsMessageColumns.IMAGE_URL2);
		sNewsMessageProjectionMap.put(HKNewsMessage.NewsMessageColumns.IMAGE_PATH1,
				HKNewsMessage.NewsMessageColumns.IMAGE_PATH1);
		sNewsMessageProjectionMap.put(HKNewsMessage.NewsMessageColumns.IMAGE_PATH2,
				HKNewsMessage.NewsMessageColumns.IMAGE_PATH2);
		sNewsMessageProjectionMap.put(HKNewsMessage.NewsMessageColumns.WEEK_DAY,
				HKNewsMessage.NewsMessageColumns.WEEK_DAY);
		sNewsMessageProjectionMap.put(HKNewsMessage.NewsMessageColumns.TIMESTAMP,
				HKNewsMessage.NewsMessageColumns.TIMESTAMP);
		sNewsMessageProjectionMap.put(HKNewsMessage.NewsMessageColumns.PRIORITY,
				HKNewsMessage.NewsMessageColumns.PRIORITY);
		sNewsMessageProjectionMap.put(HKNewsMessage.NewsMessageColumns.DATA0, HKNewsMessage.NewsMessageColumns.DATA0);
		sNewsMessageProjectionMap.put(HKNewsMessage.NewsMessageColumns.DATA1, HKNewsMessage.NewsMessageColumns.DATA1);
		sNewsMessageProjectionMap.put(HKNewsMessage.NewsMessageColumns.DATA2, HKNewsMessage.NewsMessageColumns.DATA2);
	}

	@Override
	public boolean onCreate() {
		// The database is opened lazily on the first getWritableDatabase or getReadableDatabase
		// call, not here.
		mOpenHelper = new HKNewsDatabaseHelper(getContext());
		return true;
	}

	/**
	 * Returns the MIME type for the given URI: the message list type or the
	 * single message type.
	 */
	@Override
	public String getType(Uri uri) {
		switch (sUriMatcher.match(uri)) {
		case MESSAGE:
			return HKNewsMessage.CONTENT_TYPE;

		case MESSAGE_ID:
			return HKNewsMessage.CONTENT_ITEM_TYPE;

		case CATEGORY:
			return HKNewsCategory.CONTENT_TYPE;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	/**
	 * When client inserts a new row with this method, it calls
	 * SQLiteDatabase.insert() method.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		if (sUriMatcher.match(uri) == CATEGORY) {
			return insertCategory(uri, initialValues);
		}
		// Inserts are accepted only on the list URI. Inserting at message/<id> throws.
		if (sUriMatcher.match(uri) != MESSAGE) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		ContentValues values;
		if (initialValues != null) {
			// Works on a copy, so filling in defaults does not change the caller's ContentValues.
			values = new ContentValues(initialValues);
		} else {
			values = new ContentValues();
		}

		// If the values map doesn't contain the values, make sure they have
		// default ones
		if (values.containsKey(HKNewsMessage.NewsMessageColumns.SERVER_ID) == false) {
			values.put(HKNewsMessage.NewsMessageColumns.SERVER_ID, 0L);
		}
		if (values.containsKey(HKNewsMessage.NewsMessageColumns.CATEGORY_ID) == false) {
			values.put(HKNewsMessage.NewsMessageColumns.CATEGORY_ID, 0);
		}
		if (values.containsKey(HKNewsMessage.NewsMessageColumns.TYPE_ID) == false) {
			values.put(HKNewsMessage.NewsMessageColumns.TYPE_ID, 0);
		}
		if (values.containsKey(HKNewsMessage.NewsMessageColumns.ACTION_ID) == false) {
			values.put(HKNewsMessage.NewsMessageColumns.ACTION_ID, 0);
		}
		if (values.containsKey(HKNewsMessage.NewsMessageColumns.TITLE) == false) {
			values.put(HKNewsMessage.NewsMessageColumns.TITLE, "");
		}
		if (values.containsKey(HKNewsMessage.NewsMessageColumns.NAME) == false) {
			values.put(HKNewsMessage.NewsMessageColumns.NAME, "");
		}
		if (values.containsKey(HKNewsMessage.NewsMessageColumns.SUMMARY) == false) {
			values.put(HKNewsMessage.NewsMessageColumns.SUMMARY, "");
		}
		if (values.containsKey(HKNewsMessage.NewsMessageColumns.SOURCE) == false) {
			values.put(HKNewsMessage.NewsMessageColumns.SOURCE, "");
		}
		if (values.containsKey(HKNewsMessage.NewsMessageColumns.URL) == false) {
			values.put(HKNewsMessage.NewsMessageColumns.URL, "");
		}
		if (values.containsKey(HKNewsMessage.NewsMessageColumns.THUMB_URL1) == false) {
			values.put(HKNewsMessage.NewsMessageColumns.THUMB_URL1, "");
		}
		if (values.containsKey(HKNewsMessage.NewsMessageColumns.THUMB_URL2) == false) {
			values.put(HKNewsMessage.NewsMessageColumns.THUMB_URL2, "");
		}
		if (values.containsKey(HKNewsMessage.NewsMessageColumns.THUMB_PATH1) == false) {
			values.put(HKNewsMessage.NewsMessageColumns.THUMB_PATH1, "");
		}
		if (values.containsKey(HKNewsMessage.NewsMessageColumns.THUMB_PATH2) == false) {
			values.put(HKNewsMessage.NewsMessageColumns.THUMB_PATH2, "");
		}
		if (values.containsKey(HKNewsMessage.NewsMessageColumns.IMAGE_URL1) == false) {
			values.put(HKNewsMessage.NewsMessageColumns.IMAGE_URL1, "");
		}
		if (values.containsKey(HKNewsMessage.NewsMessageColumns.IMAGE_URL2) == false) {
			values.put(HKNewsMessage.NewsMessageColumns.IMAGE_URL2, "");
		}
		if (values.containsKey(HKNewsMessage.NewsMessageColumns.IMAGE_PATH1) == false) {
			values.put(HKNewsMessage.NewsMessageColumns.IMAGE_PATH1, "");
		}
		if (values.containsKey(HKNewsMessage.NewsMessageColumns.IMAGE_PATH2) == false) {
			values.put(HKNewsMessage.NewsMessageColumns.IMAGE_PATH2, "");
		}
		if (values.containsKey(HKNewsMessage.NewsMessageColumns.WEEK_DAY) == false) {
			values.put(HKNewsMessage.NewsMessageColumns.WEEK_DAY, "");
		}
		if (values.containsKey(HKNewsMessage.NewsMessageColumns.TIMESTAMP) == false) {
			values.put(HKNewsMessage.NewsMessageColumns.TIMESTAMP, 0L);
		}
		if (values.containsKey(HKNewsMessage.NewsMessageColumns.PRIORITY) == false) {
			values.put(HKNewsMessage.NewsMessageColumns.PRIORITY, 0);
		}
		if (values.containsKey(HKNewsMessage.NewsMessageColumns.DATA0) == false) {
			values.put(HKNewsMessage.NewsMessageColumns.DATA0, "");
		}
		if (values.containsKey(HKNewsMessage.NewsMessageColumns.DATA1) == false) {
			values.put(HKNewsMessage.NewsMessageColumns.DATA1, "");
		}
		if (values.containsKey(HKNewsMessage.NewsMessageColumns.DATA2) == false) {
			values.put(HKNewsMessage.NewsMessageColumns.DATA2, "");
		}

		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		// Every column has been filled in, so values is never empty and the URL null-column hack
		// does not come into play.
		long rowId = db.insert(HKNewsMessage.TABLE_NAME, HKNewsMessage.NewsMessageColumns.URL, values);

		// insert returns -1 on failure. On success, observers of message/<rowId> are notified.
		// Observers of the list URI that watch descendants are notified too.
		if (rowId > 0) {
			Uri newsMessageUri = ContentUris.withAppendedId(HKNewsMessage.CONTENT_ID_URI_BASE, rowId);
			getContext().getContentResolver().notifyChange(newsMessageUri, null);
			return newsMessageUri;
		}

		// A failed insert surfaces as an SQLException rather than a null URI.
		throw new SQLException("Failed to insert row into " + uri);
	}

	/**
	 * Inserts a category row with the values as given (HKNewsApi.insertCgy sets every column) and
	 * returns its URI, which ends in the row id.
	 */
	private Uri insertCategory(Uri uri, ContentValues values) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		long rowId = db.insert(HKNewsCategory.TABLE_NAME, HKNewsCategory.NewsCategoryColumns.NAME, values);
		if (rowId > 0) {
			Uri categoryUri = ContentUris.withAppendedId(HKNewsCategory.CONTENT_ID_URI_BASE, rowId);
			getContext().getContentResolver().notifyChange(categoryUri, null);
			return categoryUri;
		}
		throw new SQLException("Failed to insert row into " + uri);
	}

	/**
	 * This method figures what to delete. User can specify the row with ID in
	 * URI otherwise it will use the parameter selection. When client deletes a
	 * row with this method, it calls SQLiteDatabase.delete() method.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count;
		switch (sUriMatcher.match(uri)) {
		case MESSAGE:
			count = db.delete(HKNewsMessage.TABLE_NAME, selection, selectionArgs);
			break;

		case MESSAGE_ID:
			// The matcher has already ensured this segment is numeric.
			String newsMessageId = uri.getPathSegments().get(HKNewsMessage.MESSAGE_ID_PATH_POSITION);
			String whereParam = HKNewsMessage.NewsMessageColumns._ID+" = "+newsMessageId;
			if (selection != null) {
				// The caller's selection is bracketed and joined to the id condition with AND.
				// selectionArgs fill only placeholders in the caller's selection.
				whereParam = whereParam + " AND (" + selection + ")";
			}
			count = db.delete(HKNewsMessage.TABLE_NAME, whereParam, selectionArgs);
			break;

		case CATEGORY:
			count = db.delete(HKNewsCategory.TABLE_NAME, selection, selectionArgs);
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Observers are notified even when no row was deleted.
		getContext().getContentResolver().notifyChange(uri, null);

		return count;
	}

	/**
	 * This method updates rows in the SQLite database.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count;
		switch (sUriMatcher.match(uri)) {
		case MESSAGE:
			// Values are written as given. Unlike insert, no defaults are filled in.
			count = db.update(HKNewsMessage.TABLE_NAME, values, selection, selectionArgs);
			break;

		case MESSAGE_ID:
			String newsMessageId = uri.getPathSegments().get(HKNewsMessage.MESSAGE_ID_PATH_POSITION);
			String whereParam = HKNewsMessage.NewsMessageColumns._ID+" = "+newsMessageId;
			if (selection != null) {
				whereParam = whereParam + " AND (" + selection + ")";
			}
			count = db.update(HKNewsMessage.TABLE_NAME, values, whereParam, selectionArgs);
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		getContext().getContentResolver().notifyChange(uri, null);

		return count;
	}

	/**
	 * This method is called when client calls
	 * {@link android.content.ContentResolver#query(Uri, String[], String, String[], String)}
	 * . Queries the database and returns a cursor containing the results.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(HKNewsMessage.TABLE_NAME);

		switch (sUriMatcher.match(uri)) {
		case MESSAGE:
			qb.setProjectionMap(sNewsMessageProjectionMap);
			break;

		case MESSAGE_ID:
			qb.setProjectionMap(sNewsMessageProjectionMap);
			String newsMessageId = uri.getPathSegments().get(HKNewsMessage.MESSAGE_ID_PATH_POSITION);
			// SQLiteQueryBuilder ANDs this id condition with the caller's selection.
			qb.appendWhere(HKNewsMessage.NewsMessageColumns._ID + "=" + newsMessageId);
			break;

		case CATEGORY:
			// No projection map: any category column can be asked for.
			qb.setTables(HKNewsCategory.TABLE_NAME);
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// If no sort order is specified, use the default
		String orderBy;
		// A null or empty sortOrder falls back to newest first.
		if (TextUtils.isEmpty(sortOrder)) {
			orderBy = (sUriMatcher.match(uri) == CATEGORY) ? HKNewsCategory.DEFAULT_SORT_ORDER
					: HKNewsMessage.DEFAULT_SORT_ORDER;
		} else {
			orderBy = sortOrder;
		}

		SQLiteDatabase db = mOpenHelper.getReadableDatabase();

		Cursor c = qb.query(db,            // The database to query
							projection,    // The columns to return from the query
				            selection,     // The columns for the where clause
							selectionArgs, // The values for the where clause
							null,          // don't group the rows
							null,          // don't filter by row groups
							orderBy        // The sort order
				);

		// The cursor watches the queried URI and its descendants, so a later insert, update or
		// delete notification refreshes it.
		c.setNotificationUri(getContext().getContentResolver(), uri);

		return c;
	}
}
