/*
 * Serves the notes table through two URI forms, the whole collection and one row by id, and maps
 * each call to SQLite through a helper. Reads attach a notification URI and writes call
 * notifyChange, so open cursors on the same URIs learn of changes. Before storing, insert fills
 * any missing column with the current time or empty text.
 */
package com.zendeza.android.quickpicnote;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Stores the photo notes of NotesList in a SQLite table; see NotePad for the contract.
 */
public class NotePadProvider extends ContentProvider {
	private static final String DATABASE_NAME = "pic_note.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE = "notes";
	private static final int NOTES = 1;
	private static final int NOTE_ID = 2;
	/**
	 * NOTES matches .../notes and NOTE_ID matches .../notes/ followed by digits. Any other URI
	 * makes every method throw IllegalArgumentException.
	 */
	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sUriMatcher.addURI(NotePad.AUTHORITY, "notes", NOTES);
		sUriMatcher.addURI(NotePad.AUTHORITY, "notes/#", NOTE_ID);
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE + " (" + NotePad.Notes._ID + " INTEGER PRIMARY KEY," + NotePad.Notes.TITLE + " TEXT,"
					+ NotePad.Notes.NOTE + " TEXT," + NotePad.Notes.CREATED_DATE + " INTEGER," + NotePad.Notes.MODIFIED_DATE + " TEXT);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Raising DATABASE_VERSION therefore deletes all stored notes and starts over with an
			// empty table.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE);
			onCreate(db);
		}
	}

	private DatabaseHelper mOpenHelper;

	@Override
	public boolean onCreate() {
		// Only the helper is built here. The database file is opened on the first
		// getReadableDatabase or getWritableDatabase call.
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	/** Narrows the selection to the row of an item URI, the id passed as an argument. */
	private static String[] where(Uri uri, String selection, String[] selectionArgs, String[] out) {
		switch (sUriMatcher.match(uri)) {
		case NOTES:
			out[0] = selection;
			return selectionArgs;
		case NOTE_ID:
			// The id goes first in both the clause and the arguments: notes/5 with selection
			// "title=?" and args {"a"} becomes "(_id=?) AND (title=?)" with {"5", "a"}.
			out[0] = DatabaseUtils.concatenateWhere(NotePad.Notes._ID + "=?", selection);
			String[] id = new String[] { uri.getPathSegments().get(1) };
			return selectionArgs == null ? id : DatabaseUtils.appendSelectionArgs(id, selectionArgs);
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String[] sel = new String[1];
		String[] args = where(uri, selection, selectionArgs, sel);
		// A null sortOrder falls back to newest created first.
		Cursor c = mOpenHelper.getReadableDatabase().query(TABLE, projection, sel[0], args, null, null,
				sortOrder == null ? NotePad.Notes.DEFAULT_SORT_ORDER : sortOrder);
		// Registering the request URI lets the notifyChange calls in insert, delete and update
		// reach this cursor's observers.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public String getType(Uri uri) {
		switch (sUriMatcher.match(uri)) {
		case NOTES:
			return NotePad.Notes.CONTENT_TYPE;
		case NOTE_ID:
			return NotePad.Notes.CONTENT_ITEM_TYPE;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		if (sUriMatcher.match(uri) != NOTES)
			throw new IllegalArgumentException("Unknown URI " + uri);
		// Copied so that the defaults below do not change the caller's ContentValues.
		ContentValues values = initialValues != null ? new ContentValues(initialValues) : new ContentValues();
		long now = System.currentTimeMillis();
		if (!values.containsKey(NotePad.Notes.CREATED_DATE))
			values.put(NotePad.Notes.CREATED_DATE, now);
		// Uses the default locale and time zone, with two spaces between date and time as the
		// contract shows.
		if (!values.containsKey(NotePad.Notes.MODIFIED_DATE))
			values.put(NotePad.Notes.MODIFIED_DATE, new SimpleDateFormat("yyyy/M/d  HH:mm").format(new Date(now)));
		if (!values.containsKey(NotePad.Notes.TITLE))
			values.put(NotePad.Notes.TITLE, "");
		if (!values.containsKey(NotePad.Notes.NOTE))
			values.put(NotePad.Notes.NOTE, "");
		// NOTE is passed as the null-column hack, so an insert of otherwise empty values still
		// creates a row. A negative id means the insert failed, and null is returned.
		long rowId = mOpenHelper.getWritableDatabase().insert(TABLE, NotePad.Notes.NOTE, values);
		if (rowId < 0)
			return null;
		Uri noteUri = ContentUris.withAppendedId(NotePad.Notes.CONTENT_URI, rowId);
		getContext().getContentResolver().notifyChange(noteUri, null);
		return noteUri;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String[] sel = new String[1];
		String[] args = where(uri, selection, selectionArgs, sel);
		int count = mOpenHelper.getWritableDatabase().delete(TABLE, sel[0], args);
		// Notifies on the request URI even when no row matched.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		String[] sel = new String[1];
		String[] args = where(uri, selection, selectionArgs, sel);
		int count = mOpenHelper.getWritableDatabase().update(TABLE, values, sel[0], args);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
}
