/*
 * Tests the file cleaner on files written under the shadow external storage directory. scan()
 * opens FilesCleanerActivity, presses Scan, and polls through waitFor until tile 0 shows a count,
 * because the scan does its work off the main looper. The tests then open a tile's
 * FileInfoActivity list, where they sort, delete and use the row menu. They also check the
 * file-type rule behind the tiles, the keyword tiles 9 to 11, and a second Scan pressed before the
 * first one is saved. The static TEXT and SELF_DEFINE arrays outlive each test, so setUp resets
 * them.
 */
package com.zendeza.android.filescleaner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zendeza.android.taskmanager.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class FilesCleanerActivityTest {
	private File ext;

	@Before
	public void setUp() {
		// Every test builds its files under this root.
		ext = Environment.getExternalStorageDirectory();
		ext.mkdirs();
		for (int i = 0; i < 3; i++) {
			// The user tiles sit at index 9 to 11; this restores their default labels and clears
			// their flags, so a keyword from one test does not carry into the next.
			FilesCleanerActivity.TEXT[9 + i] = "自定义" + (i + 1);
			FilesCleanerActivity.SELF_DEFINE[i] = false;
		}
	}

	@After
	public void tearDown() {
		// big.bin is 40 MB and one byte, so it is removed after each test.
		new File(ext, "big.bin").delete();
	}

	/**
	 * Creates the folder if needed and writes size zero bytes, so each file's length is exactly
	 * size.
	 */
	static File make(File dir, String name, int size) throws Exception {
		dir.mkdirs();
		File f = new File(dir, name);
		FileOutputStream out = new FileOutputStream(f);
		out.write(new byte[size]);
		out.close();
		return f;
	}

	/**
	 * Each round advances 200 ms of virtual time on the main looper and sleeps 20 ms for real, so
	 * background work and the posts it makes both progress; after 500 rounds the test fails.
	 */
	public static void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			if (done.call())
				return;
			Thread.sleep(20);
		}
		fail("timed out");
	}

	/**
	 * Tile 0 shows a count only once a scan has finished, so it marks the end of the scan.
	 */
	private FilesCleanerActivity scan() throws Exception {
		final FilesCleanerActivity a = Robolectric.setupActivity(FilesCleanerActivity.class);
		a.findViewById(R.id.btnScan).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(a, 0).contains("文件:");
			}
		});
		return a;
	}

	private static String text(FilesCleanerActivity a, int i) {
		// The index is added to tvFile0's id, so this depends on the tile ids being consecutive in
		// R.
		return ((TextView) a.findViewById(R.id.tvFile0 + i)).getText().toString();
	}

	@Test
	public void scanFillsTilesAndTileListSortsAndDeletes() throws Exception {
		File music = new File(ext, "Music");
		File a = make(music, "a.mp3", 10);
		File b = make(music, "b.OGG", 100);
		make(music, "c.txt", 1);
		FilesCleanerActivity act = scan();
		// c.txt is left out, and b.OGG counts despite its case, giving two items.
		assertTrue(text(act, 0), text(act, 0).contains("文件:2项"));
		Context ctx = RuntimeEnvironment.getApplication();
		// The scan stores tile 0's folders under direntList0 as a set of absolute paths.
		assertEquals(Collections.singleton(music.getAbsolutePath()),
				ctx.getSharedPreferences("TaskManager", 0).getStringSet("direntList0", null));

		act.findViewById(R.id.tvFile0).performClick();
		Intent intent = shadowOf(act).getNextStartedActivity();
		assertEquals(FileInfoActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(0, intent.getIntExtra("index", -1));

		final FileInfoActivity list = Robolectric.buildActivity(FileInfoActivity.class, intent).setup().get();
		final ListView lv = (ListView) list.findViewById(R.id.listbody);
		// The list's adapter is set only after its background load, so the test waits for it.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return lv.getAdapter() != null;
			}
		});
		FileInfoAdapter adapter = (FileInfoAdapter) lv.getAdapter();
		assertEquals(2, adapter.getCount());
		assertEquals("a.mp3", adapter.getData().get(0).fileName);

		list.findViewById(R.id.right_top_imagebutton).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// The third menu entry puts b.OGG (100 bytes) ahead of a.mp3 (10 bytes).
		popup.getContentView().findViewById(R.id.llMenu3).performClick();
		assertEquals("b.OGG", adapter.getData().get(0).fileName);

		// This one checkbox checks every row, which is why both files are gone afterwards.
		list.findViewById(R.id.files_checkbox).performClick();
		list.findViewById(R.id.btnDel).performClick();
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets the deletion's work on the main looper finish before the files and the adapter are
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(a.exists());
		assertFalse(b.exists());
		assertEquals(0, adapter.getCount());
	}

	@Test
	public void rowMenuOpensShowsDetailsAndSends() throws Exception {
		make(new File(ext, "Docs"), "report.pdf", 5);
		FilesCleanerActivity act = scan();
		// Tile 6 is the PDF tile, as the extension test below lays out.
		act.findViewById(R.id.tvFile6).performClick();
		final FileInfoActivity list = Robolectric.buildActivity(FileInfoActivity.class, shadowOf(act).getNextStartedActivity()).setup().get();
		final ListView lv = (ListView) list.findViewById(R.id.listbody);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Waits for the row view itself, because row clicks need a laid-out child.
				return lv.getChildCount() == 1;
			}
		});
		View row = lv.getChildAt(0);

		row.performClick();
		// A row click opens a menu whose items are picked by FileInfoAdapter's constants.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(FileInfoAdapter.MENU_OPEN);
		Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		// The MIME type comes from the .pdf extension.
		assertEquals("application/pdf", open.getType());

		row.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(FileInfoAdapter.MENU_DETAIL);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("文件类型：PDF"));

		row.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(FileInfoAdapter.MENU_SEND_FILE);
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The send intent is wrapped inside a chooser.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
	}

	/** Scan pressed again before the last scan's lists are saved (a second after it ends) waits for the save. */
	@Test
	public void scanAgainWaitsUntilTheLastScanIsSaved() throws Exception {
		make(new File(ext, "Music"), "a.mp3", 10);
		FilesCleanerActivity act = Robolectric.setupActivity(FilesCleanerActivity.class);
		View path = act.findViewById(R.id.tvPathScan), scan = act.findViewById(R.id.btnScan);
		scan.performClick();
		waitFor(() -> path.getVisibility() == View.GONE);
		scan.performClick();
		// If a new scan had started, the path view would be showing again; it stays hidden because
		// the press is held back until the save.
		assertEquals(View.GONE, path.getVisibility());
		// One second of virtual time lets the delayed save run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(text(act, 0), text(act, 0).contains("文件:1项"));
		scan.performClick();
		assertEquals(View.VISIBLE, path.getVisibility());
		// The third scan is allowed to finish, so none is left running.
		waitFor(() -> path.getVisibility() == View.GONE);
	}

	/** A checked file that cannot be deleted (a folder with files took its name: delete() refuses even root) stays listed. */
	@Test
	public void fileThatCannotBeDeletedStaysListed() throws Exception {
		File a = make(new File(ext, "Music"), "a.mp3", 10);
		FilesCleanerActivity act = scan();
		act.findViewById(R.id.tvFile0).performClick();
		FileInfoActivity list = Robolectric.buildActivity(FileInfoActivity.class, shadowOf(act).getNextStartedActivity()).setup().get();
		ListView lv = (ListView) list.findViewById(R.id.listbody);
		waitFor(() -> lv.getAdapter() != null);
		a.delete();
		// Puts a folder holding one file at the same path, so deleting the checked entry fails.
		make(a, "kept.txt", 1);
		list.findViewById(R.id.files_checkbox).performClick();
		list.findViewById(R.id.btnDel).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, lv.getAdapter().getCount());
		// The completion toast is not shown while a file remains.
		assertFalse(ShadowToast.showedToast("所有文件清理完毕！"));
	}

	/** The rule the tiles rest on: each extension goes to its tile, files over 40 MB also to 大文件. */
	@Test
	public void scanSortsFilesByExtension() throws Exception {
		File d = new File(ext, "mix");
		// One file per extension case, in mixed letter case, plus 13.bin, which matches no type
		// tile.
		String[] names = { "1.mp3", "2.ogg", "3.avi", "4.3GP", "5.rmvb", "6.zip", "7.7z", "8.docx", "9.xls", "10.pptx", "11.pdf", "12.TXT",
				"13.bin" };
		for (String n : names)
			make(d, n, 1);
		RandomAccessFile big = new RandomAccessFile(new File(ext, "big.bin"), "rw");
		// One byte over 40 MB puts big.bin in the large-file tile.
		big.setLength(40 * 1024 * 1024 + 1);
		big.close();
		FilesCleanerActivity act = scan();
		// Tile 0 holds mp3 and ogg (2); tile 1 holds avi, 3GP and rmvb (3); tile 2 holds zip and
		// 7z (2); tiles 3 to 7 hold docx, xls, pptx, pdf and TXT (1 each); tile 8 holds only
		// big.bin.
		int[] expected = { 2, 3, 2, 1, 1, 1, 1, 1, 1 };
		for (int i = 0; i < expected.length; i++)
			assertTrue(i + ": " + text(act, i), text(act, i).contains("文件:" + expected[i] + "项"));
	}

	/** The user tiles take a keyword of 1 to 10 characters, refuse others, and match it in file names. */
	@Test
	public void userTileTakesKeywordOfOneToTenCharacters() throws Exception {
		make(new File(ext, "work"), "My_Report.doc", 1);
		FilesCleanerActivity act = Robolectric.setupActivity(FilesCleanerActivity.class);
		// The empty string and an 11-character string sit just outside the 1 to 10 range.
		for (String bad : new String[] { "", "12345678901" }) {
			define(act, bad);
			assertEquals("请输入1-10个字符，谢谢！", ShadowToast.getTextOfLatestToast());
			// A refused keyword leaves the tile undefined.
			assertFalse(FilesCleanerActivity.SELF_DEFINE[0]);
		}
		define(act, "report");
		assertEquals("report", FilesCleanerActivity.TEXT[9]);
		// The keyword is stored under FCA_Text0 as well as in TEXT[9].
		assertEquals("report", act.getSharedPreferences("TaskManager", 0).getString("FCA_Text0", null));
		act.findViewById(R.id.btnScan).performClick();
		final FilesCleanerActivity a = act;
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(a, 9).contains("文件:");
			}
		});
		// "report" matches My_Report.doc despite the case difference, so the match ignores case.
		assertTrue(text(act, 9), text(act, 9).contains("文件:1项"));

		act.findViewById(R.id.tvFile9).performClick();
		// The cancel entry asks for confirmation; OK returns the tile to its default label and
		// clears its stored flag.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(FilesCleanerActivity.MENU_CANCEL);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("自定义1", FilesCleanerActivity.TEXT[9]);
		// The default of true means a missing key would fail the check.
		assertFalse(act.getSharedPreferences("TaskManager", 0).getBoolean("FCA_Self_Define0", true));
	}

	/**
	 * Opens tile 9's menu, chooses to define a keyword, types it, and presses OK.
	 */
	private static void define(FilesCleanerActivity act, String keyword) {
		act.findViewById(R.id.tvFile9).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(FilesCleanerActivity.MENU_SELF_DEFINE);
		AlertDialog dg = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) dg.findViewById(R.id.etChars)).setText(keyword);
		dg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
