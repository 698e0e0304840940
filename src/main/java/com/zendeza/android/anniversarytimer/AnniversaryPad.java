package com.zendeza.android.anniversarytimer;

import android.net.Uri;
import android.provider.BaseColumns;

import com.zendeza.android.onekeyclean.tools.Utils;

/**
 * Contract class holding the provider authority, the URIs and the column names. It is never
 * instantiated.
 */
public final class AnniversaryPad {
    public static final String AUTHORITY =
    	"com.zendeza.android.anniversarytimer.AnniversaryPad" + Utils.PROVIDER_INDEX;

    // This class cannot be instantiated
    private AnniversaryPad() {}
    
    /**
     * Notes table
     */
    public static final class AnniversaryNotes implements BaseColumns{

    	// This class cannot be instantiated
        private AnniversaryNotes() {}

        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri.parse(new StringBuilder("content://").append(AUTHORITY).append("/anniversary").toString());
    
        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of notes.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.ccy.android.anniversary";

        /**
         * The MIME type of a {@link #CONTENT_URI} sub-directory of a single note.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.ccy.android.anniversary";

        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = "anniversary DESC";

        /**
         * The anniversary note name of Note<P>
         * Type: String
         */
        public static final String TITLE = "title";

        /**
         * The anniversary date of Note<P>
         * Type: INTEGER in the Date.getTime() function<br>
         * This value is of the format used by Date.getTime().
         */
        public static final String ANNIVERSARY_DATE = "anniversary";
    }
}
