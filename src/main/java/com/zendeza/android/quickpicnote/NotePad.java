package com.zendeza.android.quickpicnote;

import android.net.Uri;
import android.provider.BaseColumns;

import com.zendeza.android.onekeyclean.tools.Utils;

/**
 * Contract of the photo-note provider (NotePadProvider): authority, URIs and columns.
 */
public final class NotePad {
	public static final String AUTHORITY = "com.zendeza.android.quickpicnote.NotePad" + Utils.PROVIDER_INDEX;

	private NotePad() {
	}

	public static final class Notes implements BaseColumns {
		private Notes() {
		}

		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/notes");
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.zendeza.picnote";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.zendeza.picnote";
		public static final String DEFAULT_SORT_ORDER = "created DESC";
		/** Title the user gave. Type: TEXT */
		public static final String TITLE = "title";
		/** Path of the photo. Type: TEXT */
		public static final String NOTE = "note";
		/** Creation time, System.currentTimeMillis(). Type: INTEGER */
		public static final String CREATED_DATE = "created";
		/** Modification time as shown, "yyyy/M/d  HH:mm". Type: TEXT */
		public static final String MODIFIED_DATE = "modified";
	}
}
