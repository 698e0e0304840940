/*
 * Serves one SQLite table of anniversaries (id, title, date) through the content provider
 * interface. Query, update and delete each match the URI against two patterns. The collection form
 * uses the caller's selection as given. The single-row form puts an id clause and its argument in
 * front through whereWithId and argsWithId. Writes notify the content resolver on the touched URI,
 * and query registers that same URI on its cursor, so open cursors hear of later changes. The
 * helper is built in onCreate and opens the database only on the first read or write.
 */
package com.zendeza.android.anniversarytimer;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.zendeza.android.anniversarytimer.AnniversaryPad.AnniversaryNotes;

/**
 * Stores the anniversaries behind AnniversaryPad.AUTHORITY: content://AUTHORITY/anniversary for
 * all rows and content://AUTHORITY/anniversary/# for one row.
 */
public class AnniversaryProvider extends ContentProvider {
	private static final String DATABASE_NAME = "anniversary.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE = "anniversary";

	private static final int ANNIVERSARIES = 1;
	private static final int ANNIVERSARY_ID = 2;
	/**
	 * With NO_MATCH as the root code, any other URI matches as -1, which reaches the default
	 * branches and throws IllegalArgumentException.
	 */
	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sUriMatcher.addURI(AnniversaryPad.AUTHORITY, "anniversary", ANNIVERSARIES);
		sUriMatcher.addURI(AnniversaryPad.AUTHORITY, "anniversary/#", ANNIVERSARY_ID);
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs only when the database file does not exist yet. Declaring _ID as INTEGER
			// PRIMARY KEY makes it the SQLite rowid, so the row id returned by insert is the _id.
			db.execSQL("CREATE TABLE " + TABLE + " (" + AnniversaryNotes._ID + " INTEGER PRIMARY KEY,"
					+ AnniversaryNotes.TITLE + " TEXT," + AnniversaryNotes.ANNIVERSARY_DATE + " INTEGER);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	private DatabaseHelper mOpenHelper;

	@Override
	public boolean onCreate() {
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(TABLE);
		switch (sUriMatcher.match(uri)) {
		case ANNIVERSARIES:
			break;
		case ANNIVERSARY_ID:
			// The id comes from the URI path. For example, .../anniversary/7 with selection
			// "title=?" and args ["x"] becomes "_id=? AND (title=?)" with ["7", "x"].
			selection = whereWithId(uri, selection);
			selectionArgs = argsWithId(uri, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// A null or empty sort order falls back to the default order from AnniversaryNotes.
		String orderBy = TextUtils.isEmpty(sortOrder) ? AnniversaryNotes.DEFAULT_SORT_ORDER : sortOrder;
		Cursor c = qb.query(mOpenHelper.getReadableDatabase(), projection, selection, selectionArgs,
				null, null, orderBy);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public String getType(Uri uri) {
		switch (sUriMatcher.match(uri)) {
		case ANNIVERSARIES:
			return AnniversaryNotes.CONTENT_TYPE;
		case ANNIVERSARY_ID:
			return AnniversaryNotes.CONTENT_ITEM_TYPE;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		if (sUriMatcher.match(uri) != ANNIVERSARIES) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// The caller's values are copied before defaults are added, so the object passed in is not
		// modified. Null values give a row made only of defaults.
		ContentValues values = initialValues != null ? new ContentValues(initialValues)
				: new ContentValues();
		if (!values.containsKey(AnniversaryNotes.TITLE)) {
			values.put(AnniversaryNotes.TITLE, "");
		}
		if (!values.containsKey(AnniversaryNotes.ANNIVERSARY_DATE)) {
			values.put(AnniversaryNotes.ANNIVERSARY_DATE, System.currentTimeMillis());
		}
		// TITLE is passed as the null-column hack for an empty row, though lines above have
		// already made sure TITLE is present.
		long rowId = mOpenHelper.getWritableDatabase().insert(TABLE, AnniversaryNotes.TITLE, values);
		// A negative row id means the insert failed; null is returned and no change is notified.
		if (rowId < 0) {
			return null;
		}
		// The returned URI is the new row id appended to CONTENT_URI, and observers are notified
		// of that single row.
		Uri itemUri = ContentUris.withAppendedId(AnniversaryNotes.CONTENT_URI, rowId);
		getContext().getContentResolver().notifyChange(itemUri, null);
		return itemUri;
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		int count;
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		switch (sUriMatcher.match(uri)) {
		case ANNIVERSARIES:
			count = db.delete(TABLE, where, whereArgs);
			break;
		case ANNIVERSARY_ID:
			count = db.delete(TABLE, whereWithId(uri, where), argsWithId(uri, whereArgs));
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// The incoming URI is notified even when count is zero.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
		int count;
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		switch (sUriMatcher.match(uri)) {
		case ANNIVERSARIES:
			count = db.update(TABLE, values, where, whereArgs);
			break;
		case ANNIVERSARY_ID:
			count = db.update(TABLE, values, whereWithId(uri, where), argsWithId(uri, whereArgs));
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	private static String whereWithId(Uri uri, String where) {
		// The caller's clause is wrapped in parentheses so that an OR inside it cannot widen the
		// match past the id.
		return AnniversaryNotes._ID + "=?" + (TextUtils.isEmpty(where) ? "" : " AND (" + where + ")");
	}

	/**
	 * The id goes first to fill the leading "_id=?" placeholder that whereWithId writes; the
	 * caller's args follow in their original order.
	 */
	private static String[] argsWithId(Uri uri, String[] args) {
		int n = args == null ? 0 : args.length;
		String[] all = new String[n + 1];
		// Segment 1 is the part after "anniversary", which the "#" pattern has already required to
		// be numeric.
		all[0] = uri.getPathSegments().get(1);
		if (n > 0) {
			System.arraycopy(args, 0, all, 1, n);
		}
		return all;
	}
}
