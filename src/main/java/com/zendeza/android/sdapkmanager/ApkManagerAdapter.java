/*
 * Holds the ApkInfo list shown by the list view and builds its rows. A constructor fills the list
 * from saved directories, scanning each one level deep for .apk files. If the saved set is empty
 * on API 14 and up, it instead queries MediaStore for the APK MIME type, then sorts the entries by
 * label. The activity edits this same list through getData and then calls sortList and
 * notifyDataSetChanged. Each row has a check button that toggles isChecked, and tapping the row
 * opens a menu to install the file, show its details or share it.
 */
package com.zendeza.android.sdapkmanager;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zendeza.android.onekeyclean.tools.MiscUtil;
import com.zendeza.android.onekeyclean.tools.Utils;
import com.zendeza.android.taskmanager.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Set;

public class ApkManagerAdapter extends BaseAdapter {
    public class ViewHolder {
        ImageView icon;
        TextView name;
        TextView details;
        Button checkBtn;
    }
    ArrayList<ApkInfo> list;
    Context mContext;
    /**
     * The dialog passes the position of the chosen item, so these values must follow the item
     * order in R.array.sd_apk_manager_operation.
     */
    public static final int MENU_CANCEL = 0;
    public static final int MENU_INSTALL = 1;
    public static final int MENU_DETAIL = 2;
    public static final int MENU_SEND_APP = 3;
    
    /**
     * Returns the live list rather than a copy, so any change the caller makes needs
     * notifyDataSetChanged afterwards.
     */
    public ArrayList<ApkInfo> getData() {
    	return list;
    }

    @SuppressLint("InlinedApi")
	public void getApkInfo() {
    	// Only DATA, the file path, is read from the cursor; TITLE is fetched but not used.
    	String[] columns = {MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns.DATA};
    	Uri uri = MediaStore.Files.getContentUri("external");
        // 查询外部存储中所有APK文件
        String selection = "(" + MediaStore.Files.FileColumns.MIME_TYPE + "=="
        		+ "'application/vnd.android.package-archive')";
        Cursor c = null;
		try {
			c = mContext.getContentResolver().query(uri, columns, selection, null, null);
			// moveToFirst returns false on an empty result, so no APKs leaves the list unchanged.
			if (c == null || !c.moveToFirst()) {
				return;
			}
		    final int dataindex = c.getColumnIndex(MediaStore.MediaColumns.DATA);
			do {
				ApkInfo apkInfo = new ApkInfo(c.getString(dataindex), mContext);
				if (apkInfo.label != null)
		        	list.add(apkInfo);
			} while (c.moveToNext());
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} finally {
			if (c != null)
				c.close();
		}
    }
    
    public void getApkInfoFromDirent(String path) {
    	File file = new File(path);
    	if (file == null || !file.exists())
    		return;
		// Only the direct children are checked; subdirectories are not searched.
		File[] files = file.listFiles();
		if (files == null || files.length <= 0) {
			return;
		}
 	    for (File subFile : files) {
	        if (subFile.isFile() && subFile.getName().toLowerCase().endsWith(".apk")) {
	            ApkInfo apkInfo = new ApkInfo(subFile.getAbsolutePath(), mContext);
	            if (apkInfo.label != null)
		        	list.add(apkInfo);
	        }
	    }
    }

    public ApkManagerAdapter(Context ctx, Set<String> direntList) {
        mContext = ctx;
        list = new ArrayList<ApkInfo>();
        // On API levels below 14 an empty set leaves the list empty.
        if (direntList.size() == 0) {
			if (Integer.valueOf(Build.VERSION.SDK) >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				getApkInfo();
        } else {
        	Iterator<String> iterator = direntList.iterator();
        	while(iterator.hasNext()) {
    			getApkInfoFromDirent(iterator.next());
        	}
        }
        sortList();
        Log.i("ApkManagerAdapter", "size:" + list.size());
    }
    
    public ApkManagerAdapter(Context ctx, String direntList) {
        mContext = ctx;
        list = new ArrayList<ApkInfo>();
        // Split on single spaces, "/a /b " gives "/a" and "/b", because trailing empty strings are
        // dropped. An empty stored string gives one empty entry, which names no existing file, so
        // nothing is added.
        String[] strArray = direntList.split(" ");
        for (int i = 0; i < strArray.length; i++) {
        	getApkInfoFromDirent(strArray[i]);
        }
        sortList();
        Log.i("ApkManagerAdapter", "size:" + list.size());
    }
    
    /**
     * Sorts by label, ignoring case through toUpperCase. Every entry added in these files has a
     * non-null label.
     */
    public void sortList() {
        Collections.sort(list, new Comparator<ApkInfo>() {
            public int compare(ApkInfo lhs, ApkInfo rhs) {
                return lhs.label.toUpperCase().compareTo(rhs.label.toUpperCase());
            }
        });
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids are not stable across deletes or re-sorts.
        return position;
    }

    @Override
    @SuppressLint("InflateParams")
	public View getView(int position, View convertView, ViewGroup parent) {
    	ViewHolder holder;
        // Rows are recycled: a new view stores its child views in a ViewHolder tag so that reused
        // views skip findViewById.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.soft_item, null);
            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.list_icon);
            holder.name = (TextView) convertView.findViewById(R.id.list_name);
            holder.details = (TextView) convertView.findViewById(R.id.tvSystemApp);
            holder.checkBtn = (Button) convertView.findViewById(R.id.list_checkbox);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        // Guards against a stale position after the list shrinks between layout passes.
        if (null == holder || null == list || position >= list.size()) {
            return convertView;
        }

        final ApkInfo apkinfo = list.get(position);
        if (apkinfo == null) {
            return convertView;
        }

        holder.name.setText(apkinfo.label);

        if (apkinfo.icon != null) {
            holder.icon.setImageDrawable(apkinfo.icon);
        } else {
            holder.icon.setImageResource(R.drawable.android_system);
        }

        holder.details.setVisibility(View.VISIBLE);
        if (apkinfo.version != null) {
        	holder.details.setText("版本号：" + Utils.padRight(apkinfo.version.trim(), 10, ' ') + " 大小：" + apkinfo.fileSize);
    	} else {
    		holder.details.setText("版本号：" + Utils.padRight("", 10, ' ') + " 大小：" + apkinfo.fileSize);
    	}
        
        if (!apkinfo.isChecked) {
        	holder.checkBtn.setBackgroundResource(R.drawable.dx_checkbox_off);
        } else {
        	holder.checkBtn.setBackgroundResource(R.drawable.dx_checkbox_on);
        }
        
        holder.checkBtn.setOnClickListener(new View.OnClickListener(){
        	@Override
        	public void onClick(View v) {
        		// Flips the selection that the activity's delete button reads, then redraws so the
        		// button background changes.
        		apkinfo.isChecked = !apkinfo.isChecked;
        		notifyDataSetChanged();
        	}
        });
        
        convertView.setOnClickListener(new View.OnClickListener(){
        	@Override
        	public void onClick(final View v) {
        		// The row stays highlighted until a menu item is chosen or the back key is
        		// pressed.
        		v.setBackgroundColor(Color.YELLOW);
  				Dialog dg = new AlertDialog.Builder(mContext)
				.setTitle(apkinfo.label)
				.setItems(R.array.sd_apk_manager_operation, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						v.setBackgroundColor(Color.TRANSPARENT);
						switch (which) {
				        case MENU_CANCEL:
				            break;
				        case MENU_INSTALL:
							// Hands the file to the system installer through its package-archive
							// MIME type, and shows a toast when no activity can handle it.
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.fromFile(new File(apkinfo.filePath)), "application/vnd.android.package-archive");
							try {
								mContext.startActivity(intent);
							} catch (ActivityNotFoundException e) {
								Toast.makeText(mContext, "应用安装失败，抱歉！", Toast.LENGTH_SHORT).show();
				            }
				            break;
				        case MENU_DETAIL:
				            String message = "应用名称：" + apkinfo.label + "\n应用包名：" + apkinfo.packageName
				            		+ "\n应用版本：" + apkinfo.version + "\n文件大小：" + apkinfo.fileSize
				            		+ "\n创建时间：" + apkinfo.fileTime + "\n文件名称：" + apkinfo.fileName
				            		+ "\n文件路径：" + apkinfo.filePath;
				            Dialog dl = new AlertDialog.Builder(mContext)
								.setTitle("APK文件信息")
								.setMessage(message)
								.setNeutralButton("OK", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
									}
								}).create();
							dl.show();
				            break;
				        case MENU_SEND_APP:
				        	MiscUtil.shareFile(mContext, "发送到", "来自" + mContext.getResources().getString(R.string.app_name) + "文件分享",
				    				 "", apkinfo.filePath);
				            break;
				    	}
					}
				}).
				setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							v.setBackgroundColor(Color.TRANSPARENT);
						}
						// Returning false lets the dialog still handle back and close itself.
						return false;
					}
				}).create();
  				
  				dg.show();
        	}
        });
        return convertView;
    }
}
