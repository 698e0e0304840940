/*
 * Lists photo notes from a content provider, where each row holds a title, the path of an image
 * file and a capture time, and lets the user take, name, rename, open and delete them. A photo
 * flows from startCameraActivity, which reserves a file name and saves it in preferences, through
 * the camera result and name dialog 0, into onPhotoTaken, which inserts the row. A popup menu
 * offers password-gated delete-all, password change, backup and restore. Backup serializes rows as
 * Record objects into data.bak inside the photo folder and mirrors that folder. Restore copies the
 * mirror back and re-inserts missing rows. The methods share mUri, fileName, password and one
 * preference file.
 */
package com.zendeza.android.quickpicnote;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.Time;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.zendeza.android.onekeyclean.tools.Utils;
import com.zendeza.android.taskmanager.R;
import com.umeng.analytics.MobclickAgent;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.StreamCorruptedException;

@SuppressWarnings("deprecation")
public class NotesList extends ListActivity implements View.OnClickListener {
    private static final boolean DEBUG_FLAG = false;
    private static final String TAG = "NotesList";
    /**
     * PIC_DIRENT is the folder under external storage that holds the photos and data.bak;
     * PIC_DIRENT_BACKUP is the mirror that fileBackUp writes and fileRecovery reads.
     */
    private static final String PIC_DIRENT = "PicsNote";
    private static final String PIC_DIRENT_BACKUP = "PicsNoteBackup";
    
    /**
     * Title for the next saved or renamed note; the name dialog sets it, and cancelling that
     * dialog resets it to this default.
     */
    private String fileName = "未命名";
    /**
     * Row touched by the last insert or chosen for rename; onPhotoTaken, fileRecovery and the
     * rename path all overwrite it, so it holds whichever of them ran last.
     */
    private Uri mUri;
    /**
     * Path of the photo file requested from the camera; it is also stored in preferences under
     * currentImagePath.
     */
    protected String _path;
    private SharedPreferences pref;

    private PopupWindow popup;
    private LinearLayout llMenu1, llMenu2, llMenu3, llMenu4;
    // 备份文件地址
    private String fileURL;
	/**
	 * Password for delete-all; onCreate replaces it with the stored pw preference and password_set
	 * replaces it on change.
	 */
	private String password = "123456";

    public static final int MENU_ITEM_DELETE = Menu.FIRST;
    public static final int MENU_ITEM_RENAME = Menu.FIRST + 1;
    
    /**
     * The column order here fixes the COLUMN_INDEX_* values below; the note column holds the image
     * file path, not text.
     */
    private static final String[] PROJECTION = new String[] {
        "_id", // 0
        "title", // 1
        "note", // 2
        "modified", // 3
    };
    private static final int COLUMN_INDEX_TITLE = 1;
    private static final int COLUMN_INDEX_NOTE = 2;
    private static final int COLUMN_INDEX_MODIFIED_DATE = 3;
    private Button btnNoteAdd;
    
	@SuppressLint("InflateParams")
	public void initPopupView() {
    	View sub_view = LayoutInflater.from(this).inflate(R.layout.menu_view, null);
    	
    	popup = Utils.initPopupWindow(this, sub_view, R.drawable.home_tips_bg_purple);
    	Utils.setActionBarMore(this, popup);
    	
    	llMenu1 = (LinearLayout)sub_view.findViewById(R.id.llMenu1);
    	llMenu2 = (LinearLayout)sub_view.findViewById(R.id.llMenu2);
    	llMenu3 = (LinearLayout)sub_view.findViewById(R.id.llMenu3);
    	llMenu4 = (LinearLayout)sub_view.findViewById(R.id.llMenu4);
    	
    	llMenu2.setVisibility(View.VISIBLE);
    	llMenu3.setVisibility(View.VISIBLE);
    	llMenu4.setVisibility(View.VISIBLE);

    	llMenu1.setOnClickListener(this);
    	llMenu2.setOnClickListener(this);
    	llMenu3.setOnClickListener(this);
    	llMenu4.setOnClickListener(this);
    	((TextView) sub_view.findViewById(R.id.tvMenu1)).setText(getString(R.string.menu_delete_all));
    	((TextView) sub_view.findViewById(R.id.tvMenu2)).setText("设置密码");
    	((TextView) sub_view.findViewById(R.id.tvMenu3)).setText(getString(R.string.backup));
    	((TextView) sub_view.findViewById(R.id.tvMenu4)).setText(getString(R.string.recovery));
	}
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pic_note_main);
        
        Utils.setActionBar(this, getString(R.string.pic_note_title), 2);
        initPopupView();
        
        // This one preference file holds the password (pw), the pending photo path
        // (currentImagePath) and the shortcut flag.
        pref = getSharedPreferences("TaskManager", MODE_PRIVATE);
        password = pref.getString("pw", "123456");
        setDefaultKeyMode(DEFAULT_KEYS_SHORTCUT);
        Intent intent = getIntent();
        // Every provider call in this class uses the intent's data URI, so a launch without one
        // falls back to the notes table.
        if (intent.getData() == null) {
            intent.setData(NotePad.Notes.CONTENT_URI);
        }
        getListView().setOnCreateContextMenuListener(this);
        getListView().setCacheColorHint(Color.TRANSPARENT);

        // The adapter keeps this cursor for the list; newest-created notes come first, and title
        // and modified fill the two text views.
        final Cursor cursor = getContentResolver().query(getIntent().getData(), PROJECTION, null, null, "created DESC");
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.noteslist_item, cursor,
                new String[] { "title", "modified" }, new int[] { R.id.text1, R.id.text2 });
        setListAdapter(adapter);
        
        //获取本地SDCARD的路径
        fileURL = Environment.getExternalStorageDirectory() + "/" + PIC_DIRENT;
        // Both the camera output and data.bak are written here, so the folder must exist before
        // either is used; mkdir creates only the last level.
        File file = new File(fileURL);
        if (!file.exists()) {
            file.mkdir();
        }
        
        btnNoteAdd = (Button)findViewById(R.id.btnNoteAdd);
        btnNoteAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCameraActivity();
            }
        });
        
        // The flag is cleared and committed before the camera starts, so a shortcut launch opens
        // the camera once and not on every later onCreate.
        if(pref.getBoolean("FromShortcutWindow", false)) {
			SharedPreferences.Editor edit = pref.edit();
			edit.putBoolean("FromShortcutWindow", false);
			edit.commit();
			startCameraActivity();
        }
    }
	
    @Override
    protected void onResume()
    {
    	super.onResume();
    	// Analytics session tracking, paired with the call in onPause.
    	MobclickAgent.onResume(this);
    }
    
    @Override
    protected void onPause()
    {
    	super.onPause();
    	MobclickAgent.onPause(this);
    }
    
	// 备份文件信息
    public boolean fileBackUp() {
        final Cursor cursor = getContentResolver().query(getIntent().getData(), PROJECTION, null, null, "created DESC");
        FileOutputStream fos = null;
        try {
            //使用ObjectOutputStream对流进行包装
            fos = new FileOutputStream(fileURL + "/data.bak");
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            while (cursor.moveToNext()) {
                Record record = new Record(cursor.getString(COLUMN_INDEX_TITLE), cursor.getString(COLUMN_INDEX_NOTE), 
                		cursor.getString(COLUMN_INDEX_MODIFIED_DATE));
                oos.writeObject(record);
            }
            oos.close();
            fos.close();
            
            // Deleting first makes the mirror hold only what the photo folder holds now; without
            // it, photos removed since the last backup would stay in the mirror.
            FileOperations.delete(Environment.getExternalStorageDirectory() + "/" + PIC_DIRENT_BACKUP);
            FileOperations.copyDirectiory(fileURL, Environment.getExternalStorageDirectory() + "/" + PIC_DIRENT_BACKUP);
            
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The cursor is closed on every path, failures included.
            cursor.close();
            try {
                if (fos != null)
                    fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Scans every row and compares the note column (image path) with path, returning on the first
     * match. path must not be null, since equals is called on it. fileRecovery uses this to skip
     * records that are already present.
     */
    public boolean checkPathExisting(final String path) {
        final Cursor cursor = getContentResolver().query(getIntent().getData(), PROJECTION, null, null,
                "created DESC");
        while (cursor.moveToNext()) {
            if (path.equals(cursor.getString(COLUMN_INDEX_NOTE))) {
                cursor.close();
                return true;
            }
        }
        cursor.close();
        return false;

    }
    
    /**
     * Copies the backup folder over the photo folder, then reads data.bak from the photo folder,
     * which is now the restored copy, and inserts each Record whose path is not yet a row. It
     * returns true when the stream is read to its end. A missing file, a corrupt stream or a
     * disallowed class returns false, and rows read before the failure stay inserted.
     */
    public boolean fileRecovery() {
        FileInputStream fis = null;
        try {
        	FileOperations.copyDirectiory(Environment.getExternalStorageDirectory() + "/" + PIC_DIRENT_BACKUP, fileURL);

            fis = new FileInputStream(fileURL + "/data.bak");
            ObjectInputStream ois = new ObjectInputStream(fis) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    String name = desc.getName();
                    // Only Record and its String fields may be deserialized; any other class name
                    // throws InvalidClassException, which the IOException handler below catches,
                    // so the method returns false.
                    if (!Record.class.getName().equals(name) && !String.class.getName().equals(name)) {
                        throw new InvalidClassException(name, "Unexpected class in backup file");
                    }
                    return super.resolveClass(desc);
                }
            };
            Record rec = null;
            // fileBackUp writes only non-null Records, so in practice the loop exits through the
            // EOFException handler.
            while (true) {
                rec = (Record) ois.readObject();
                if (rec == null) {
                    break;
                }
                // Duplicates are matched by image path alone, so restoring twice adds no extra
                // rows.
                if (checkPathExisting(rec.Path)) {
                    continue;
                }
                // Inserts an empty row and then fills it with update, the same two steps
                // onPhotoTaken uses; mUri ends on the last restored row.
                mUri = getContentResolver().insert(getIntent().getData(), null);
                ContentValues values = new ContentValues();
                values.put("modified", rec.Time); // 添加文件抓拍时间
                values.put("title", rec.Title);
                values.put("note", rec.Path);
                getContentResolver().update(mUri, values, null, null);
            }
            return true;
        } catch (EOFException e) {
            // End of the backup stream: all records have been read
            e.printStackTrace();
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fis != null)
                    fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }
	
	@SuppressLint("InflateParams")
	public void deleteAll()
    {
		final View view = LayoutInflater.from(this).inflate(R.layout.alert_dialog_pw_input, null);
        Dialog pwDialog = new AlertDialog.Builder(this).setTitle("请输入密码：(初始密码123456)").setView(view)
            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                	EditText et = (EditText) view.findViewById(R.id.password);
					// Empty input is rejected, and the comparison ignores letter case.
					if ((et.getText().toString().length() == 0) || !et.getText().toString().equalsIgnoreCase(password)) {
						Toast.makeText(NotesList.this, "对不起，密码输入不正确！", Toast.LENGTH_SHORT).show();
						return;
					}
					
					AlertDialog alertDialog = new AlertDialog.Builder(NotesList.this)
                    .setTitle("确定删除？")
                    .setMessage("您确定删除所有记录吗？请注意：删除后数据将永远无法恢复！！！(谨慎使用)")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {				
                            // Walks adapter positions from the last down to 0 and deletes each by
                            // its row id; with count 3 it deletes positions 2, 1 and 0, then stops
                            // when count reaches -1.
                            int count = getListAdapter().getCount();
                            while (true) {
                                count--;
                                if (count < 0) {
                                    break;
                                }
                                Uri noteUri = ContentUris.withAppendedId(getIntent().getData(), getListAdapter().getItemId(count));
                                getContentResolver().delete(noteUri, null, null);
                            }

                            // Wiping the folder also removes data.bak; recreating it keeps the
                            // camera output path and the data.bak path usable afterward.
                            File file = new File(Environment.getExternalStorageDirectory() + "/" + PIC_DIRENT);
                            if (file.exists()) {
                                FileOperations.delete(file.getAbsolutePath());
                                file.mkdir();
                            }
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                    }).create();
                alertDialog.show();
                }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

			}
		}).create();
        pwDialog.show();
    }
	
	/**
	 * Reports the result of fileBackUp with a toast.
	 */
	public void backup()
	{
        if (fileBackUp()) {
            Toast.makeText(this, "记录备份成功！", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "记录备份失败！", Toast.LENGTH_SHORT).show();
        }
	}
	
	/**
	 * Reports the result of fileRecovery with a toast.
	 */
	public void recovery()
	{
        if (fileRecovery()) {
            Toast.makeText(this, "记录恢复成功！", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "记录恢复失败！", Toast.LENGTH_SHORT).show();
        }
	}
	
	@SuppressLint("InflateParams")
	public void password_set()
	{
		final View view = LayoutInflater.from(NotesList.this).inflate(R.layout.alert_dialog_pw_update, null);
		Dialog pwSetDg = new AlertDialog.Builder(NotesList.this).setTitle("密码设置").setView(view).setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						EditText etOriginPW = (EditText) view.findViewById(R.id.orig_password);
						EditText etNewPW = (EditText) view.findViewById(R.id.new_password);
						EditText etNewPW2 = (EditText) view.findViewById(R.id.new_password2);
						String strOriginPW = etOriginPW.getText().toString();
						String strNewPW = etNewPW.getText().toString();
						String strNewPW2 = etNewPW2.getText().toString();
						
						if((strOriginPW.length() == 0) || (strNewPW.length() == 0) || (strNewPW2.length() == 0) || 
								!strOriginPW.equalsIgnoreCase(password) || !strNewPW.equalsIgnoreCase(strNewPW2))
						{
							Toast.makeText(NotesList.this, "密码设置失败！", Toast.LENGTH_SHORT).show();
							return;
						}
						
						password = strNewPW;
						Toast.makeText(NotesList.this, "密码设置成功！", Toast.LENGTH_SHORT).show();
						SharedPreferences.Editor editor = pref.edit();
						editor.putString("pw", strNewPW);
						editor.commit();
						
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

					}
				}).create();
		pwSetDg.show();
	}
	
	/**
	 * Picks the first unused name of the form image-<day of year>-<n>.jpg, counting n from 1. For
	 * example, on day 45 with image-45-1.jpg already present, the loop settles on image-45-2.jpg.
	 */
	protected void startCameraActivity() {
        Time t = new Time("GMT+8"); // 设置时区
        t.setToNow(); // 取得系统时间
        int count = 1;
        do {
            _path = Environment.getExternalStorageDirectory() + "/" + PIC_DIRENT + "/image-" + t.yearDay + "-" + count + ".jpg";
            count++;
        } while (new File(_path).exists());
        File file = new File(_path);

        Uri outputFileUri = Uri.fromFile(file);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
        // onPhotoTaken reads the path back from preferences, so it stays known even if this
        // activity is recreated while the camera runs.
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("currentImagePath", _path);
        editor.commit();
        try {
            // Request code 0 is not checked in onActivityResult, which acts on the result code
            // alone.
            startActivityForResult(intent, 0);
        } catch (ActivityNotFoundException e) {
            // No installed app was able to handle the intent that
            // we sent, so take appropriate action.
        	Toast.makeText(this, "系统打不开您的拍照程序，抱歉！", Toast.LENGTH_SHORT).show();
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful capture opens the name dialog (id 0); a cancelled capture saves no
        // row.
        switch (resultCode) {
            case RESULT_OK:
                // 调取照相程序并保存照片
                showDialog(0);
                break;
            case RESULT_CANCELED:
                break;
            default:
                break;
        }
    }
    
    @SuppressLint("InflateParams")
	@Override
    protected Dialog onCreateDialog(final int id) {
    	final View textEntryView = LayoutInflater.from(this).inflate(R.layout.alert_dialog_text_entry2, null);
        return new AlertDialog.Builder(this).setTitle("请输入文件名").setView(textEntryView).setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	EditText et = (EditText) textEntryView.findViewById(R.id.file_name);
            	fileName = et.getText().toString();
            	if (id == 0) {
            		onPhotoTaken();
            	} else if (id == 1) {
            		onEditTitle();
            	}
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	fileName = "未命名";
            	if (id == 0) {
            		onPhotoTaken();
            	}
            }
        }).create();

    }

    /**
     * The query only checks that a cursor comes back before the new title is written; the cursor
     * itself is never read.
     */
    protected void onEditTitle() {
        Cursor mCursor = getContentResolver().query(mUri, PROJECTION, // Which columns to return.
                null, // WHERE clause.
                null, // WHERE clause value substitution
                null); // sort order
        if (mCursor != null) {
            ContentValues values = new ContentValues();
            values.put("title", fileName);
            getContentResolver().update(mUri, values, null, null);
        }
    }

    /**
     * Inserts an empty row, then fills in the capture time, the title from the dialog and the
     * reserved image path.
     */
    protected void onPhotoTaken() {
        mUri = getContentResolver().insert(getIntent().getData(), null);
        ContentValues values = new ContentValues();
        Time tm = new Time();
        tm.setToNow();
        // The month field is 0-based, so 1 is added; hour and minute get a leading zero, so hour 9
        // and minute 5 give 09:05.
        String tmStr = tm.year + "/" + (tm.month + 1) + "/" + tm.monthDay + "  " + (tm.hour < 10 ? ("0" + tm.hour) : tm.hour) + ":"
                + (tm.minute < 10 ? ("0" + tm.minute) : tm.minute);
		
        values.put("modified", tmStr); // 添加文件抓拍时间
        values.put("title", fileName);
        // The preference value wins, and the field is used only when no value is stored.
        _path = pref.getString("currentImagePath", _path);
        values.put("note", _path);
        getContentResolver().update(mUri, values, null, null);
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info;
        try {
            info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
            Log.e(TAG, "bad menuInfo", e);
            return;
        }
        // The adapter returns its cursor moved to the clicked row, so the title is read from that
        // row.
        Cursor cursor = (Cursor) getListAdapter().getItem(info.position);
        if (cursor == null) {
            // For some reason the requested item isn't available, do nothing
            return;
        }
        menu.setHeaderTitle(cursor.getString(COLUMN_INDEX_TITLE));

        // Add a menu item to delete the note
        menu.add(0, MENU_ITEM_DELETE, 0, R.string.menu_delete);
        menu.add(1, MENU_ITEM_RENAME, 0, R.string.menu_edit_title);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info;
        Uri cUri;
        try {
            info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
            return false;
        }
        switch (item.getItemId()) {
            case MENU_ITEM_DELETE: {
                // Deletes the image file named in the note column before the row, since the path
                // can no longer be looked up once the row is gone.
                cUri = ContentUris.withAppendedId(getIntent().getData(), info.id);
                Cursor mCursor = getContentResolver().query(cUri, PROJECTION, // Which columns to return.
                        null, // WHERE clause.
                        null, // WHERE clause value substitution
                        null); // sort order
                if (mCursor != null) {
                    mCursor.moveToFirst();
                    String note = mCursor.getString(COLUMN_INDEX_NOTE);
                    FileOperations.delete(note);
                }
                getContentResolver().delete(cUri, null, null); // Deletes the record
                return true;
            }
            case MENU_ITEM_RENAME: {
                // Rename stores the target row in mUri, and dialog 1 then calls onEditTitle on it.
                mUri = ContentUris.withAppendedId(getIntent().getData(), info.id);
                showDialog(1);
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Uri uri = ContentUris.withAppendedId(getIntent().getData(), id);
        String action = getIntent().getAction();
        if (Intent.ACTION_PICK.equals(action) || Intent.ACTION_GET_CONTENT.equals(action)) {
            // The caller is waiting for us to return a note selected by
            // the user. The have clicked on one, so return it now.
            setResult(RESULT_OK, new Intent().setData(uri));
        } else {
            // Outside pick mode the click opens the note's image in a viewer, or shows a toast if
            // the file no longer exists.
            Cursor mCursor = getContentResolver().query(uri, PROJECTION, // Which columns to return.
                    null, // WHERE clause.
                    null, // WHERE clause value substitution
                    null); // sort order

            if (mCursor != null) {
                mCursor.moveToFirst();
                String note = mCursor.getString(COLUMN_INDEX_NOTE);
                File file = new File(note);
                if (file.exists()) {
                    Intent intent = getImageFileIntent(note);
                    startActivity(intent);
                } else {
                    Toast.makeText(NotesList.this, "图片可能被您不小心删除了~~~", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    public Intent getImageFileIntent(String url) {
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(new File(url)), "image/*");
        return intent;
    }
    
    @Override
    public void onClick(View v) 
    {   
    	// Dispatches the four popup rows: delete all, set password, backup and restore.
    	switch(v.getId())
    	{
		case R.id.llMenu1:
			deleteAll();
			break;
		case R.id.llMenu2:
			password_set();
			break;
		case R.id.llMenu3:
			backup();
			break;
		case R.id.llMenu4:
			recovery();
			break;
		default:
			break;
    	}
    	
    	// The popup is dismissed after any click, including ids that match no row.
    	popup.dismiss();
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Finishes explicitly and then applies the slide-out transition.
		finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}
}
