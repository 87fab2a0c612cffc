/*
 * Opens the news.db3 SQLite database and creates its category, message and partner tables from the
 * column constants of HKNewsCategory, HKNewsMessage and HKPartner. SQLiteOpenHelper calls onCreate
 * for a new file and onUpgrade when the stored version is below DATABASE_VERSION. Both paths end
 * in createPartnerDatabase. Every CREATE uses IF NOT EXISTS, so running one on a database that
 * already has that table does nothing.
 */
package com.dalvotro.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dalvotro.Utils.HKLog;

public class HKNewsDatabaseHelper extends SQLiteOpenHelper{
	
	private static final String TAG = "HKNewsDatabaseHelper";
	private static final String DATABASE_NAME = "news.db3";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on an existing database the next
	 * time it is opened.
	 */
	private static final int DATABASE_VERSION = 4;

	public HKNewsDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// _ID is declared INTEGER PRIMARY KEY, so it is the SQLite rowid and equals the id
		// returned by insert, which the provider appends to the result URI.
		final String SQL_CREATE_CATEGORY = "CREATE TABLE IF NOT EXISTS " +
				  HKNewsCategory.TABLE_NAME      + " ("
				+ HKNewsCategory.NewsCategoryColumns._ID         + " INTEGER PRIMARY KEY,"
				+ HKNewsCategory.NewsCategoryColumns.CATEGORY_ID + " INTRGER,"
				+ HKNewsCategory.NewsCategoryColumns.NAME        + " TEXT,"
				+ HKNewsCategory.NewsCategoryColumns.ICON_URL    + " TEXT,"
				+ HKNewsCategory.NewsCategoryColumns.ICON_PATH   + " TEXT,"
				+ HKNewsCategory.NewsCategoryColumns.STATUS      + " INTRGER,"
				+ HKNewsCategory.NewsCategoryColumns.ORDER_NUM   + " INTRGER,"
				+ HKNewsCategory.NewsCategoryColumns.DATA0       + " TEXT,"
				+ HKNewsCategory.NewsCategoryColumns.DATA1       + " TEXT,"
				+ HKNewsCategory.NewsCategoryColumns.DATA2       + " TEXT"
				+ ");";
		
		db.execSQL(SQL_CREATE_CATEGORY);
		
		// Column names here must match the keys used by the provider's projection map and by
		// HKNewsApi.insertMsg, or queries and inserts would name columns the table lacks.
		final String SQL_CREATE_MESSAGE = "CREATE TABLE IF NOT EXISTS " +
				HKNewsMessage.TABLE_NAME      + " ("
				+ HKNewsMessage.NewsMessageColumns._ID         + " INTEGER PRIMARY KEY,"
				+ HKNewsMessage.NewsMessageColumns.SERVER_ID + " LONG,"
				+ HKNewsMessage.NewsMessageColumns.CATEGORY_ID        + " INTRGER,"
				+ HKNewsMessage.NewsMessageColumns.TYPE_ID    + " INTEGER,"
				+ HKNewsMessage.NewsMessageColumns.ACTION_ID   + " INTEGER,"
				+ HKNewsMessage.NewsMessageColumns.TITLE      + " TEXT,"
				+ HKNewsMessage.NewsMessageColumns.NAME   + " TEXT,"
				+ HKNewsMessage.NewsMessageColumns.SUMMARY   + " TEXT,"
				+ HKNewsMessage.NewsMessageColumns.SOURCE       + " TEXT,"
				+ HKNewsMessage.NewsMessageColumns.URL       + " TEXT,"
				+ HKNewsMessage.NewsMessageColumns.THUMB_URL1       + " TEXT,"
				+ HKNewsMessage.NewsMessageColumns.THUMB_URL2       + " TEXT,"
				+ HKNewsMessage.NewsMessageColumns.THUMB_PATH1       + " TEXT,"
				+ HKNewsMessage.NewsMessageColumns.THUMB_PATH2       + " TEXT,"
				+ HKNewsMessage.NewsMessageColumns.IMAGE_URL1       + " TEXT,"
				+ HKNewsMessage.NewsMessageColumns.IMAGE_URL2       + " TEXT,"
				+ HKNewsMessage.NewsMessageColumns.IMAGE_PATH1       + " TEXT,"
				+ HKNewsMessage.NewsMessageColumns.IMAGE_PATH2       + " TEXT,"
				+ HKNewsMessage.NewsMessageColumns.WEEK_DAY       + " TEXT,"
				+ HKNewsMessage.NewsMessageColumns.TIMESTAMP       + " LONG,"
				+ HKNewsMessage.NewsMessageColumns.PRIORITY       + " INTEGER,"
				+ HKNewsMessage.NewsMessageColumns.DATA0       + " TEXT,"
				+ HKNewsMessage.NewsMessageColumns.DATA1       + " TEXT,"
				+ HKNewsMessage.NewsMessageColumns.DATA2       + " TEXT"
				+ ");";
		
		db.execSQL(SQL_CREATE_MESSAGE);
		
		// partner data
		createPartnerDatabase(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		HKLog.warn(TAG, "Upgrading database from version " + oldVersion + " to "
                + newVersion + ", which will destroy all old data");
		
		// Only the partner table is created here. The category and message tables keep their rows
		// as they are, and because of IF NOT EXISTS an existing partner table is kept too.
		createPartnerDatabase(db);
	}
	
	private void createPartnerDatabase(SQLiteDatabase db) {
		// Shared by onCreate and onUpgrade, so a database made before the partner table existed
		// gains it on upgrade.
		final String SQL_CREATE_PARTNER = "CREATE TABLE IF NOT EXISTS " +
				  HKPartner.TABLE_NAME      + " ("
				+ HKPartner.PartnerColumns._ID         + " INTEGER PRIMARY KEY,"
				+ HKPartner.PartnerColumns.PARTNER_ID + " INTRGER,"
				+ HKPartner.PartnerColumns.ICON_URL        + " TEXT,"
				+ HKPartner.PartnerColumns.ICON_PATH    + " TEXT,"
				+ HKPartner.PartnerColumns.PARTNER_NAME   + " TEXT,"
				+ HKPartner.PartnerColumns.ACTION_URL      + " TEXT,"
				+ HKPartner.PartnerColumns.RANK   + " INTRGER, "
				+ HKPartner.PartnerColumns.DATA0       + " TEXT,"
				+ HKPartner.PartnerColumns.DATA1       + " TEXT,"
				+ HKPartner.PartnerColumns.DATA2       + " TEXT"
				+ ");";

		db.execSQL(SQL_CREATE_PARTNER);
	}
}
