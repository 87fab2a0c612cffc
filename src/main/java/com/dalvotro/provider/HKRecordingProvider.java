/*
 * Routes content URIs to the tables of recording.db3 through one UriMatcher, which returns 1 or 2
 * for recording URIs and paired codes from 3 up for the other tables. The recording table has its
 * own branch in each method, with column defaults on insert and a projection map on query. The
 * other tables go through insertRow and through getTable, isRow and getWhere, which derive the
 * sTables entry and the row-or-collection kind from the match code. All reads and writes use the
 * single helper built in onCreate, and each insert, update and delete notifies observers after
 * writing.
 */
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
import android.provider.BaseColumns;
import android.text.TextUtils;

import java.util.HashMap;

/**
 * Serves the tables of recording.db3: the recording table at /recording and /recording/<id>, and
 * the base, gender, graphic and movement tables the same way under the authorities of their
 * contracts (HKBase, HKGender, HKGraphic, HKMovement), all through one helper.
 */
public class HKRecordingProvider extends ContentProvider {
	public static final String TAG = "HKRecordingProvider";

	/**
	 * An unregistered URI matches NO_MATCH, which is -1, so it falls below TABLE and getTable
	 * throws for it.
	 */
	private static final UriMatcher sUriMatcher;

	/**
	 * With a null projection, a query on a recording URI returns exactly the sixteen columns put
	 * into this map.
	 */
	private static HashMap<String, String> sRecordingProjectionMap;

	private static final int RECORDING = 1;
	private static final int RECORDING_ID = 2;
	/**
	 * Table i of sTables matches TABLE + 2 * i for its collection and TABLE_ID + 2 * i for one row,
	 * so collection codes are odd and row codes even, as for the recording table.
	 */
	private static final int TABLE = 3;
	private static final int TABLE_ID = 4;
	/**
	 * Each entry holds the authority, table name, collection MIME type and row MIME type, read at
	 * indices 0 to 3. Position fixes the codes: base gets 3 and 4, gender 5 and 6, graphic 7 and
	 * 8, movement 9 and 10. Appending an entry therefore adds a table without changing the
	 * existing codes.
	 */
	private static final String[][] sTables = {
			{ HKBase.AUTHORITY, HKBase.TABLE_NAME, HKBase.CONTENT_TYPE, HKBase.CONTENT_ITEM_TYPE },
			{ HKGender.AUTHORITY, HKGender.TABLE_NAME, HKGender.CONTENT_TYPE, HKGender.CONTENT_ITEM_TYPE },
			{ HKGraphic.AUTHORITY, HKGraphic.TABLE_NAME, HKGraphic.CONTENT_TYPE, HKGraphic.CONTENT_ITEM_TYPE },
			{ HKMovement.AUTHORITY, HKMovement.TABLE_NAME, HKMovement.CONTENT_TYPE,
					HKMovement.CONTENT_ITEM_TYPE } };

	private HKRecordDatabaseHelper mOpenHelper;

	@Override
	public boolean onCreate() {
		// Building the helper does not open the database; it opens on the first
		// getWritableDatabase or getReadableDatabase call.
		mOpenHelper = new HKRecordDatabaseHelper(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri) {
		switch (sUriMatcher.match(uri)) {
		case RECORDING:
			return HKRecording.CONTENT_TYPE;

		case RECORDING_ID:
			return HKRecording.CONTENT_ITEM_TYPE;

		default:
			// Index 3 is the row type and index 2 the collection type. A URI that matches nothing
			// throws here rather than returning null. A gender row URI matches code 6, which is
			// even, so the gender row type is returned.
			return getTable(uri)[isRow(uri) ? 3 : 2];
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		// Only collection URIs of the other tables, codes 3, 5, 7 and 9, go to insertRow. Their
		// row URIs, recording/# and unmatched URIs fall through and then fail the RECORDING check.
		if (sUriMatcher.match(uri) >= TABLE && !isRow(uri)) {
			return insertRow(uri, getTable(uri)[1], initialValues);
		}
		if (sUriMatcher.match(uri) != RECORDING) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		ContentValues values;
		if (initialValues != null) {
			// Working on a copy keeps the defaults below out of the caller's ContentValues.
			values = new ContentValues(initialValues);
		} else {
			values = new ContentValues();
		}

		// Defaults apply only to absent keys: type becomes TYPE_BABY, the numbers 0 and the texts
		// "". A key that is present with a null value keeps its null.
		if (values.containsKey(HKRecording.RecordingColumns.TYPE) == false) {
			values.put(HKRecording.RecordingColumns.TYPE, HKRecording.TYPE_BABY);
		}
		if (values.containsKey(HKRecording.RecordingColumns.AVG_HEART_RATE) == false) {
			values.put(HKRecording.RecordingColumns.AVG_HEART_RATE, 0);
		}
		if (values.containsKey(HKRecording.RecordingColumns.RECORD_TIME) == false) {
			values.put(HKRecording.RecordingColumns.RECORD_TIME, 0);
		}
		if (values.containsKey(HKRecording.RecordingColumns.DURATION_TIME) == false) {
			values.put(HKRecording.RecordingColumns.DURATION_TIME, 0);
		}
		if (values.containsKey(HKRecording.RecordingColumns.BEAT_VALUE) == false) {
			values.put(HKRecording.RecordingColumns.BEAT_VALUE, "");
		}
		if (values.containsKey(HKRecording.RecordingColumns.BEAT_TIME) == false) {
			values.put(HKRecording.RecordingColumns.BEAT_TIME, "");
		}
		if (values.containsKey(HKRecording.RecordingColumns.TAG_TIME) == false) {
			values.put(HKRecording.RecordingColumns.TAG_TIME, "");
		}
		if (values.containsKey(HKRecording.RecordingColumns.PATH1) == false) {
			values.put(HKRecording.RecordingColumns.PATH1, "");
		}
		if (values.containsKey(HKRecording.RecordingColumns.PATH2) == false) {
			values.put(HKRecording.RecordingColumns.PATH2, "");
		}
		if (values.containsKey(HKRecording.RecordingColumns.PATH3) == false) {
			values.put(HKRecording.RecordingColumns.PATH3, "");
		}
		if (values.containsKey(HKRecording.RecordingColumns.DATA0) == false) {
			values.put(HKRecording.RecordingColumns.DATA0, "");
		}
		if (values.containsKey(HKRecording.RecordingColumns.DATA1) == false) {
			values.put(HKRecording.RecordingColumns.DATA1, "");
		}
		if (values.containsKey(HKRecording.RecordingColumns.DATA2) == false) {
			values.put(HKRecording.RecordingColumns.DATA2, "");
		}
		if (values.containsKey(HKRecording.RecordingColumns.DATA3) == false) {
			values.put(HKRecording.RecordingColumns.DATA3, "");
		}
		if (values.containsKey(HKRecording.RecordingColumns.DATA4) == false) {
			values.put(HKRecording.RecordingColumns.DATA4, "");
		}

		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		// PATH1 is the null-column hack, though values is never empty after the defaults.
		long rowId = db.insert(HKRecording.TABLE_NAME,
				HKRecording.RecordingColumns.PATH1, values);
		// SQLite insert returns -1 on failure. A cursor from a query on /recording registers for
		// descendant URIs, so notifying the new row's URI also reaches it.
		if (rowId > 0) {
			Uri recordingUri = ContentUris.withAppendedId(
					HKRecording.CONTENT_ID_URI_BASE, rowId);
			getContext().getContentResolver()
					.notifyChange(recordingUri, null);
			return recordingUri;
		}

		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		int count;
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		switch (sUriMatcher.match(uri)) {
		case RECORDING:
			count = db.delete(HKRecording.TABLE_NAME, where, whereArgs);
			break;

		case RECORDING_ID:
			// The id is written into the clause directly. whereArgs only fill placeholders in the
			// caller's where, which is bracketed and ANDed after it.
			String recordingId = uri
					.getPathSegments()
					.get(HKRecording.RECORDING_ID_PATH_POSITION);
			String finalWhere = HKRecording.RecordingColumns._ID + " = "
					+ recordingId;
			if (where != null) {
				finalWhere = finalWhere + " AND (" + where + ")";
			}
			count = db.delete(HKRecording.TABLE_NAME, finalWhere, whereArgs);
			break;

		default:
			// getTable throws for an unknown URI. getWhere adds the id condition for row URIs of
			// the other tables, so their where clause is handled as in the recording branch.
			count = db.delete(getTable(uri)[1], getWhere(uri, where), whereArgs);
			break;
		}
		// Runs after every delete that does not throw, also when count is 0, and on the URI as
		// passed rather than on each deleted row.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {
		// Mirrors delete branch by branch: the same id clause for row URIs and the same
		// notification afterwards. values go to SQLite unchanged, with no defaults.
		int count;
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		switch (sUriMatcher.match(uri)) {
		case RECORDING:
			count = db.update(HKRecording.TABLE_NAME, values, where, whereArgs);
			break;

		case RECORDING_ID:
			String recordingId = uri
					.getPathSegments()
					.get(HKRecording.RECORDING_ID_PATH_POSITION);
			String finalWhere = HKRecording.RecordingColumns._ID + " = "
					+ recordingId;
			if (where != null) {
				finalWhere = finalWhere + " AND (" + where + ")";
			}
			count = db.update(HKRecording.TABLE_NAME, values, finalWhere,
					whereArgs);
			break;

		default:
			count = db.update(getTable(uri)[1], values, getWhere(uri, where), whereArgs);
			break;
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		// Preset to the recording table; the default branch replaces it with the matched table.
		qb.setTables(HKRecording.TABLE_NAME);

		String orderBy;
		switch (sUriMatcher.match(uri)) {
		case RECORDING:
			qb.setProjectionMap(sRecordingProjectionMap);
			break;

		case RECORDING_ID:
			qb.setProjectionMap(sRecordingProjectionMap);
			String recordingId = uri
					.getPathSegments()
					.get(HKRecording.RECORDING_ID_PATH_POSITION);
			// The builder ANDs this with the caller's selection, so recording/7 with selection
			// "type=2" gives WHERE (_id=7) AND (type=2).
			qb.appendWhere(HKRecording.RecordingColumns._ID + "=" + recordingId);
			break;

		default:
			// The other tables have no projection map, so any of their columns can be asked for.
			qb.setTables(getTable(uri)[1]);
			if (isRow(uri)) {
				// Path segment 1 is the id, as for recording/#, and the # pattern matches only
				// digits, so the appended text is a number.
				qb.appendWhere(BaseColumns._ID + "=" + uri.getPathSegments().get(1));
			}
			break;
		}

		// A null or empty sortOrder falls back to record_time DESC, which is also the default order
		// of the base, gender, graphic and movement contracts.
		if (TextUtils.isEmpty(sortOrder)) {
			orderBy = HKRecording.DEFAULT_SORT_ORDER;
		} else {
			orderBy = sortOrder;
		}

		SQLiteDatabase db = mOpenHelper.getReadableDatabase();

		Cursor c = qb.query(db, projection, selection, selectionArgs, null,
				null, orderBy);

		// The cursor watches the URI it was asked for, so a later notifyChange on that URI or on
		// one below it marks the cursor as changed.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	/**
	 * The sTables entry of a base, gender, graphic or movement URI; any other URI throws.
	 */
	private static String[] getTable(Uri uri) {
		// Two codes map to each entry by integer division: 7 and 8 both reach the graphic entry,
		// since (7 - 3) / 2 = 2 and (8 - 3) / 2 = 2.
		int match = sUriMatcher.match(uri);
		if (match < TABLE) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return sTables[(match - TABLE) / 2];
	}

	private static boolean isRow(Uri uri) {
		// Row codes are even: 2 for recording/# and TABLE_ID + 2i for the others. Collection codes
		// are odd, and NO_MATCH gives -1 % 2 == -1 in Java, so an unknown URI counts as a
		// collection.
		return sUriMatcher.match(uri) % 2 == 0;
	}

	/**
	 * For a row URI, its id (path segment 1) ANDed before where, as for the recording table.
	 */
	private static String getWhere(Uri uri, String where) {
		if (!isRow(uri)) {
			return where;
		}
		// For example, a row URI ending in 4 with where "type=1" gives "_id = 4 AND (type=1)".
		String finalWhere = BaseColumns._ID + " = " + uri.getPathSegments().get(1);
		if (where != null) {
			finalWhere = finalWhere + " AND (" + where + ")";
		}
		return finalWhere;
	}

	/**
	 * Inserts the values as given into the base, gender, graphic or movement table; a column left
	 * out stays NULL. Returns the URI of the new row, which ends in its id.
	 */
	private Uri insertRow(Uri uri, String table, ContentValues values) {
		// An empty values set makes SQLite insert NULL into the named column, so each of the four
		// tables must have a column by that name.
		long rowId = mOpenHelper.getWritableDatabase().insert(table,
				HKBase.BaseIndexColumns.TYPE, values);
		if (rowId > 0) {
			// The id is appended to the URI as given, so a collection URI yields that table's row
			// URI, which matches the even code.
			Uri rowUri = ContentUris.withAppendedId(uri, rowId);
			getContext().getContentResolver().notifyChange(rowUri, null);
			return rowUri;
		}
		throw new SQLException("Failed to insert row into " + uri);
	}

	static {
		// Filled before any provider method runs, since each method matches URIs through it; the
		// recording patterns take codes 1 and 2.
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI(HKRecording.AUTHORITY, "recording", RECORDING);
		sUriMatcher.addURI(HKRecording.AUTHORITY, "recording/#", RECORDING_ID);
		for (int i = 0; i < sTables.length; i++) {
			// For i = 1, gender, the collection pattern gets code 5 and the row pattern code 6.
			sUriMatcher.addURI(sTables[i][0], sTables[i][1], TABLE + 2 * i);
			sUriMatcher.addURI(sTables[i][0], sTables[i][1] + "/#", TABLE_ID + 2 * i);
		}

		// Each of the sixteen recording columns maps to itself, so the names pass into the SQL
		// unchanged.
		sRecordingProjectionMap = new HashMap<String, String>();
		sRecordingProjectionMap.put(HKRecording.RecordingColumns._ID,
				HKRecording.RecordingColumns._ID);
		sRecordingProjectionMap.put(HKRecording.RecordingColumns.TYPE,
				HKRecording.RecordingColumns.TYPE);
		sRecordingProjectionMap.put(HKRecording.RecordingColumns.AVG_HEART_RATE,
				HKRecording.RecordingColumns.AVG_HEART_RATE);
		sRecordingProjectionMap.put(HKRecording.RecordingColumns.RECORD_TIME,
				HKRecording.RecordingColumns.RECORD_TIME);
		sRecordingProjectionMap.put(HKRecording.RecordingColumns.DURATION_TIME,
				HKRecording.RecordingColumns.DURATION_TIME);
		sRecordingProjectionMap.put(HKRecording.RecordingColumns.BEAT_VALUE,
				HKRecording.RecordingColumns.BEAT_VALUE);
		sRecordingProjectionMap.put(HKRecording.RecordingColumns.BEAT_TIME,
				HKRecording.RecordingColumns.BEAT_TIME);
		sRecordingProjectionMap.put(HKRecording.RecordingColumns.TAG_TIME,
				HKRecording.RecordingColumns.TAG_TIME);
		sRecordingProjectionMap.put(HKRecording.RecordingColumns.PATH1,
				HKRecording.RecordingColumns.PATH1);
		sRecordingProjectionMap.put(HKRecording.RecordingColumns.PATH2,
				HKRecording.RecordingColumns.PATH2);
		sRecordingProjectionMap.put(HKRecording.RecordingColumns.PATH3,
				HKRecording.RecordingColumns.PATH3);
		sRecordingProjectionMap.put(HKRecording.RecordingColumns.DATA0,
				HKRecording.RecordingColumns.DATA0);
		sRecordingProjectionMap.put(HKRecording.RecordingColumns.DATA1,
				HKRecording.RecordingColumns.DATA1);
		sRecordingProjectionMap.put(HKRecording.RecordingColumns.DATA2,
				HKRecording.RecordingColumns.DATA2);
		sRecordingProjectionMap.put(HKRecording.RecordingColumns.DATA3,
				HKRecording.RecordingColumns.DATA3);
		sRecordingProjectionMap.put(HKRecording.RecordingColumns.DATA4,
				HKRecording.RecordingColumns.DATA4);
	}
}
