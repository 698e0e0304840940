/*
 * Exercises the photo-notes list NotesList under Robolectric. Each note is a row in NotePad.Notes
 * whose "note" column holds the path of a photo in PicsNote on external storage. Helpers create
 * notes straight through the content resolver and drive the dialogs, the top-right popup menu and
 * the row context menu, idling the main looper after each click so posted work finishes. The tests
 * follow a camera photo from capture through listing, viewing, renaming and deleting. They also
 * check the password gate on delete-all, and backup to PicsNoteBackup followed by restore.
 */
package com.zendeza.android.quickpicnote;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.zendeza.android.taskmanager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class NotesListTest {
	/**
	 * The folder the app writes photos into; new photos must land here, and delete-all must leave
	 * it existing but empty.
	 */
	private final File pics = new File(Environment.getExternalStorageDirectory(), "PicsNote");

	/** The phone's media store: the platform asks it to scan the camera's output file; it answers with the file's URI. */
	public static class MediaStoreStandIn extends ContentProvider {
		/**
		 * Whatever method is requested, arg is treated as a file path and handed back as a file:
		 * URI under EXTRA_STREAM.
		 */
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		/**
		 * The other operations do nothing and answer null or 0.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Fills one field of the newest dialog, presses its positive button, then idles so the
	 * dialog's work completes.
	 */
	private static void enter(int field, String text) {
		AlertDialog dg = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dg.findViewById(field)).setText(text);
		dg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/**
	 * Opens the popup from the top-right button, then clicks the item with the given id inside the
	 * newest popup window.
	 */
	private static void popupItem(NotesList a, int id) {
		a.findViewById(R.id.right_top_imagebutton).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
		idle();
	}

	/**
	 * Calls onContextItemSelected directly. The menu item reports the row view, position and id
	 * that a long press on that row would supply.
	 */
	private static void contextItem(NotesList a, int itemId, final int position) {
		final ListView lv = a.getListView();
		a.onContextItemSelected(new RoboMenuItem(itemId) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(lv.getChildAt(position), position, lv.getItemIdAtPosition(position));
			}
		});
		idle();
	}

	/**
	 * Writes 64 zero bytes; only the file's existence and path matter to the tests.
	 */
	private File photo(String name) throws Exception {
		pics.mkdirs();
		File f = new File(pics, name);
		FileOutputStream out = new FileOutputStream(f);
		out.write(new byte[64]);
		out.close();
		return f;
	}

	/**
	 * Inserts a row with no values, so the provider fills its defaults, then sets the title and
	 * photo path on the returned row URI.
	 */
	private Uri note(String title, File image) {
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		Uri uri = cr.insert(NotePad.Notes.CONTENT_URI, null);
		ContentValues v = new ContentValues();
		v.put("title", title);
		v.put("note", image.getPath());
		cr.update(uri, v, null, null);
		return uri;
	}

	/**
	 * Counts rows through a fresh query and closes the cursor, so the count does not keep watching
	 * the notes.
	 */
	private static int rows() {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(NotePad.Notes.CONTENT_URI, null, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void photoFromCameraIsAddedOpenedRenamedAndDeleted() throws Exception {
		// Registers the provider under MediaStore's authority, so the media-store call made after
		// capture gets an answer.
		Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
		NotesList a = Robolectric.setupActivity(NotesList.class);
		a.findViewById(R.id.btnNoteAdd).performClick();
		// The add button launches the camera, and the target file comes back as EXTRA_OUTPUT.
		Intent capture = shadowOf(a).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		File image = new File(output.getPath());
		assertEquals(pics, image.getParentFile());
		// The file already exists before any camera has run, so the app must create it in advance.
		assertTrue(image.exists());

		// Simulates the camera returning RESULT_OK; the app then asks for a name.
		shadowOf(a).receiveResult(capture, Activity.RESULT_OK, new Intent());
		enter(R.id.file_name, "Lunch");
		ListView lv = a.getListView();
		assertEquals(1, lv.getAdapter().getCount());
		Cursor c = (Cursor) lv.getAdapter().getItem(0);
		assertEquals("Lunch", c.getString(c.getColumnIndex("title")));
		assertEquals(image.getPath(), c.getString(c.getColumnIndex("note")));
		// The modified column reads as year/month/day, then two spaces, then hh:mm.
		assertTrue(c.getString(c.getColumnIndex("modified")).matches("\\d{4}/\\d{1,2}/\\d{1,2}  \\d\\d:\\d\\d"));

		lv.performItemClick(lv.getChildAt(0), 0, lv.getItemIdAtPosition(0));
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("image/*", view.getType());
		assertEquals(image.getPath(), view.getData().getPath());

		contextItem(a, NotesList.MENU_ITEM_RENAME, 0);
		enter(R.id.file_name, "Dinner");
		c = (Cursor) lv.getAdapter().getItem(0);
		assertEquals("Dinner", c.getString(c.getColumnIndex("title")));

		contextItem(a, NotesList.MENU_ITEM_DELETE, 0);
		// Deleting the note also deletes its photo file.
		assertFalse(image.exists());
		assertEquals(0, lv.getAdapter().getCount());
	}

	/** Delete all asks for the password (123456 at first); a changed password replaces it. */
	@Test
	public void deleteAllNeedsThePasswordWhichCanBeChanged() throws Exception {
		// Two notes with photos exist before the screen opens, so delete-all has rows and files to
		// remove.
		note("a", photo("a.jpg"));
		note("b", photo("b.jpg"));
		NotesList a = Robolectric.setupActivity(NotesList.class);

		// llMenu2 opens the password-change dialog; this first attempt gives two new passwords
		// that do not match.
		popupItem(a, R.id.llMenu2);
		AlertDialog dg = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dg.findViewById(R.id.orig_password)).setText("123456");
		((EditText) dg.findViewById(R.id.new_password)).setText("abc");
		((EditText) dg.findViewById(R.id.new_password2)).setText("abd");
		dg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("密码设置失败！", ShadowToast.getTextOfLatestToast());
		// The failed change must store nothing under "pw" in the TaskManager preferences.
		assertNull(a.getSharedPreferences("TaskManager", 0).getString("pw", null));

		popupItem(a, R.id.llMenu2);
		dg = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dg.findViewById(R.id.orig_password)).setText("123456");
		((EditText) dg.findViewById(R.id.new_password)).setText("abc");
		((EditText) dg.findViewById(R.id.new_password2)).setText("abc");
		dg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// The changed password is stored under the same key.
		assertEquals("abc", a.getSharedPreferences("TaskManager", 0).getString("pw", null));

		// llMenu1 is delete-all; the old default password no longer works after the change.
		popupItem(a, R.id.llMenu1);
		enter(R.id.password, "123456");
		assertEquals("对不起，密码输入不正确！", ShadowToast.getTextOfLatestToast());
		assertEquals(2, rows());

		popupItem(a, R.id.llMenu1);
		enter(R.id.password, "abc");
		// After the right password, a second dialog must be confirmed before anything is removed.
		confirm();
		assertEquals(0, rows());
		assertTrue(pics.isDirectory());
		assertEquals(0, pics.list().length);
	}

	@Test
	public void backupAndRestoreBringBackNotesAndPhotos() throws Exception {
		File keep = photo("keep.jpg");
		File lost = photo("lost.jpg");
		note("keep", keep);
		Uri lostUri = note("lost", lost);
		NotesList a = Robolectric.setupActivity(NotesList.class);

		// llMenu3 backs up both the photos and a data.bak file into PicsNoteBackup.
		popupItem(a, R.id.llMenu3);
		assertEquals("记录备份成功！", ShadowToast.getTextOfLatestToast());
		File backup = new File(Environment.getExternalStorageDirectory(), "PicsNoteBackup");
		assertTrue(new File(backup, "lost.jpg").exists());
		assertTrue(new File(backup, "data.bak").exists());

		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		// Loses one note and its photo after the backup was made.
		cr.delete(lostUri, null, null);
		lost.delete();
		// Records the observer count before restoring, so it can be compared afterwards.
		int watching = shadowOf(cr).getContentObservers(NotePad.Notes.CONTENT_URI).size();
		// llMenu4 restores from the backup folder.
		popupItem(a, R.id.llMenu4);
		assertEquals("记录恢复成功！", ShadowToast.getTextOfLatestToast());
		// the restore's cursors are closed, so they stop watching the notes
		assertEquals(watching, shadowOf(cr).getContentObservers(NotePad.Notes.CONTENT_URI).size());
		// Restore brings back both the row and the photo file.
		assertTrue(lost.exists());
		assertEquals(2, rows());
		assertEquals(2, a.getListView().getAdapter().getCount());
	}
}
