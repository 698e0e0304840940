package com.zendeza.android.wechatcleaner;

import static org.junit.Assert.*;
import static com.zendeza.android.filescleaner.FilesCleanerActivityTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.zendeza.android.taskmanager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class WechatCleanerActivityTest {

	static File make(File dir, String name, long time) throws Exception {
		dir.mkdirs();
		File f = new File(dir, name);
		FileOutputStream out = new FileOutputStream(f);
		out.write(new byte[100]);
		out.close();
		f.setLastModified(time);
		return f;
	}

	private static FileInfoActivity openTile(WechatCleanerActivity hub, int tile, int index) throws Exception {
		hub.findViewById(tile).performClick();
		Intent intent = shadowOf(hub).getNextStartedActivity();
		assertEquals(index, intent.getIntExtra("index", -1));
		FileInfoActivity list = Robolectric.buildActivity(FileInfoActivity.class, intent).setup().get();
		final ListView lv = (ListView) list.findViewById(R.id.listbody);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return lv.getAdapter() != null;
			}
		});
		return list;
	}

	private static void rowMenu(FileInfoActivity list, int row, int item) {
		ListView lv = (ListView) list.findViewById(R.id.listbody);
		shadowOf(Looper.getMainLooper()).idle();
		lv.getChildAt(row).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	@Test
	public void scanSavesFolderSetsAndListsKeepFavouritesFromDeletion() throws Exception {
		File mm = new File(Environment.getExternalStorageDirectory(), "tencent/MicroMsg/0123abcd");
		File img = new File(mm, "image2/ab"), video = new File(mm, "video"), voice = new File(mm, "voice2/cd");
		File p1 = make(img, "p1.jpg", 3000000L), p2 = make(img, "p2.JPG", 2000000L);
		make(video, "v1.mp4", 1000000L);
		File thumb = make(video, "v1.jpg", 1000000L);
		make(voice, "a.amr", 1000000L);
		make(voice, "b.mp3", 1000000L);
		make(mm, "log.txt", 1000000L);

		final WechatCleanerActivity hub = Robolectric.setupActivity(WechatCleanerActivity.class);
		hub.findViewById(R.id.btnScan).performClick();
		final SharedPreferences sp = hub.getSharedPreferences("TaskManager", 0);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return sp.contains("wechat_direntList2");
			}
		});
		assertEquals(new HashSet<String>(Arrays.asList(img.getPath(), video.getPath())), sp.getStringSet("wechat_direntList0", null));
		assertEquals(Collections.singleton(video.getPath()), sp.getStringSet("wechat_direntList1", null));
		assertEquals(Collections.singleton(voice.getPath()), sp.getStringSet("wechat_direntList2", null));
		assertTrue(((TextView) hub.findViewById(R.id.tvWechat0)).getText().toString().contains("文件:3项"));

		FileInfoActivity images = openTile(hub, R.id.tvWechat0, 0);
		assertEquals("文件总大小： 300B", ShadowToast.getTextOfLatestToast());
		FileInfoAdapter adapter = (FileInfoAdapter) ((ListView) images.findViewById(R.id.listbody)).getAdapter();
		assertEquals(p1.getPath(), adapter.getData().get(0).filePath);
		rowMenu(images, 0, FileInfoAdapter.MENU_ADD_FAVORITE);
		assertEquals(Collections.singleton(p1.getPath()), sp.getStringSet("wechat_favList", null));

		images.findViewById(R.id.files_checkbox).performClick();
		images.findViewById(R.id.btnDel).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(p1.exists());
		assertFalse(p2.exists());
		assertFalse(thumb.exists());
		assertTrue(ShadowToast.showedToast("已收藏文件须在收藏中删除，谢谢！"));

		FileInfoActivity favs = openTile(hub, R.id.tvWechat3, 3);
		FileInfoAdapter favAdapter = (FileInfoAdapter) ((ListView) favs.findViewById(R.id.listbody)).getAdapter();
		assertEquals(1, favAdapter.getCount());
		rowMenu(favs, 0, FileInfoAdapter.MENU_ADD_FAVORITE);
		assertEquals(0, favAdapter.getCount());
		assertTrue(sp.getStringSet("wechat_favList", null).isEmpty());
		assertTrue(p1.exists());
	}
}
