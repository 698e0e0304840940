/*
 * Builds and displays the file list for one category. The constructor walks each directory in the
 * given set through getFileInfoFromDirent, keeps the files that match the category's rule and
 * sorts them by name. getData exposes this same list, so the activity can change flags and remove
 * entries. getView binds each FileInfo to a recycled row, toggles its flag from the row checkbox,
 * and opens a menu that shares, opens or describes the file. The sort methods reorder the list in
 * place, so callers must call notifyDataSetChanged afterwards.
 */
package com.zendeza.android.filescleaner;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Set;

public class FileInfoAdapter extends BaseAdapter {
	private Context mContext;
	/**
	 * Backing list, shared by reference with the activity through getData. Entries are added only
	 * while the constructor runs.
	 */
	private ArrayList<FileInfo> list;
	private SimpleDateFormat timeFormat;
	public ArrayList<FileInfo> getData(){
		return list;
	}
	public FileInfoAdapter(Context ctx, Set<String> direntList, int index) {
		mContext = ctx;
		list = new ArrayList<FileInfo>();
		// If the set changes while it is being iterated, the scan gives up and leaves the list
		// empty rather than partial.
		try{
			Iterator<String> iterator = direntList.iterator();
			while (iterator.hasNext()) {
				getFileInfoFromDirent(iterator.next(), index);
			}
			sortListByName();
		}
		catch(ConcurrentModificationException e){
			list.clear();
		}
		
		timeFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	}
	public void sortListByName(){
		Collections.sort(list, new Comparator<FileInfo>() {
			@Override
			public int compare(FileInfo  lhs, FileInfo  rhs) {
				// Compares uppercased names so case is ignored, e.g. "b.txt" sorts after "A.txt".
				// fileName is non-null here because entries without a name are never added.
				return lhs.fileName.toUpperCase().compareTo(rhs.fileName.toUpperCase());
			}
		});
	}
	public void sortListByTime(){
		Collections.sort(list, new Comparator<FileInfo>() {
			@Override
			public int compare(FileInfo  lhs, FileInfo  rhs) {
				// Negating the comparison puts the newest first. Times 200 and 100 compare to 1,
				// and times -1 gives -1, so 200 goes before 100.
				return Long.valueOf(lhs.fileTime).compareTo(Long.valueOf(rhs.fileTime)) * -1;
			}
		});
	}
	public void sortListBySize(){
		Collections.sort(list, new Comparator<FileInfo>() {
			@Override
			public int compare(FileInfo  lhs, FileInfo  rhs) {
				// Same descending scheme, so the largest file is listed first.
				return Long.valueOf(lhs.fileSize).compareTo(Long.valueOf(rhs.fileSize)) * -1;
			}
		});
	}
	/**
	 * Looks only at the direct children of filePath and never descends into subdirectories. A
	 * missing path, a plain file, or an unreadable or empty directory adds nothing.
	 */
	public void getFileInfoFromDirent(String filePath, int index){
    	File file = new File(filePath);
    	if(file != null && file.exists()){
    		File[] subFiles = file.listFiles();
    		if(subFiles == null || subFiles.length <= 0)
    			return;
    		for(File f: subFiles){
    			// index chooses the match rule: 0 to 7 match by extension, using the same codes
    			// FileInfo assigns, 8 matches by size, and 9 to 11 match by name text. Any other
    			// index adds nothing.
    			switch(index){
    			case 0:
					if(f.isFile()){
						if(f.getName().toLowerCase().endsWith(".mp3") 
								|| f.getName().toLowerCase().endsWith(".ogg"))
						{
							FileInfo fileInfo = new FileInfo(f.getAbsolutePath());
							// FileInfo leaves fileName null if the file vanished between listing
							// and construction, so such entries are skipped.
							if(fileInfo.fileName != null)
								list.add(fileInfo);
						}
					}
					break;
			    case 1:
					if(f.isFile()){
						if(f.getName().toLowerCase().endsWith(".avi") 
								|| f.getName().toLowerCase().endsWith(".mp4")
								|| f.getName().toLowerCase().endsWith(".rm")
								|| f.getName().toLowerCase().endsWith(".rmvb")
								|| f.getName().toLowerCase().endsWith(".3gp"))
						{
							FileInfo fileInfo = new FileInfo(f.getAbsolutePath());
							if(fileInfo.fileName != null)
								list.add(fileInfo);
						}
					}
					break;
				case 2:
					if(f.isFile()){
						if(f.getName().toLowerCase().endsWith(".zip") 
								|| f.getName().toLowerCase().endsWith(".rar") 
								|| f.getName().toLowerCase().endsWith(".7z"))
						{
							FileInfo fileInfo = new FileInfo(f.getAbsolutePath());
							if(fileInfo.fileName != null)
								list.add(fileInfo);
						}
					}
					break;
				case 3:
					if(f.isFile()){
						if(f.getName().toLowerCase().endsWith(".doc") 
								|| f.getName().toLowerCase().endsWith(".docx"))
						{
							FileInfo fileInfo = new FileInfo(f.getAbsolutePath());
							if(fileInfo.fileName != null)
								list.add(fileInfo);
						}
					}
					break;
				case 4:
					if(f.isFile()){
						if(f.getName().toLowerCase().endsWith(".xls") 
								|| f.getName().toLowerCase().endsWith(".xlsx"))
						{
							FileInfo fileInfo = new FileInfo(f.getAbsolutePath());
							if(fileInfo.fileName != null)
								list.add(fileInfo);
						}
					}
					break;
				case 5:
					if(f.isFile()){
						if(f.getName().toLowerCase().endsWith(".ppt") 
								|| f.getName().toLowerCase().endsWith(".pptx"))
						{
							FileInfo fileInfo = new FileInfo(f.getAbsolutePath());
							if(fileInfo.fileName != null)
								list.add(fileInfo);
						}
					}
					break;
				case 6:
					if(f.isFile()){
						if(f.getName().toLowerCase().endsWith(".pdf"))
						{
							FileInfo fileInfo = new FileInfo(f.getAbsolutePath());
							if(fileInfo.fileName != null)
								list.add(fileInfo);
						}
					}
					break;
				case 7:
					if(f.isFile()){
						if(f.getName().toLowerCase().endsWith(".txt"))
						{
							FileInfo fileInfo = new FileInfo(f.getAbsolutePath());
							if(fileInfo.fileName != null)
								list.add(fileInfo);
						}
					}
					break;
				case 8:
					// files larger than 40 MB
					if(f.isFile()){
						// 40 * 1024 * 1024 = 41,943,040 bytes. The int product fits without
						// overflow and is widened for the long comparison. A file of exactly that
						// size is excluded.
						if(f.length() > (40 * 1024 * 1024))
						{
							FileInfo fileInfo = new FileInfo(f.getAbsolutePath());
							if(fileInfo.fileName != null)
								list.add(fileInfo);
						}
					}
					break;
				case 9:
				case 10:
				case 11:
					// user-defined categories match files whose name contains the category text
					if(FilesCleanerActivity.SELF_DEFINE[index - 9])
					{
						if(f.isFile()){
							// This is a substring match, not an extension match: with category
							// text "log", both catalog.pdf and app.log match.
							if(f.getName().toLowerCase().contains(FilesCleanerActivity.TEXT[index].toLowerCase()))
							{
								FileInfo fileInfo = new FileInfo(f.getAbsolutePath());
								if(fileInfo.fileName != null)
									list.add(fileInfo);
							}
						}
					}
					else{
						// SELF_DEFINE[index - 9] maps index 9 to slot 0 and 11 to slot 2. When
						// that flag is false, the method returns at the first child, so the
						// directory adds nothing.
						return;
					}
					break;
    			}
    		}
    	}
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
		return position;
	}
	/**
	 * Positions in the R.array.file_operation items, compared with which in the row menu. Position
	 * 0 has no case, so picking it only clears the highlight.
	 */
	public static final int MENU_CANCEL	= 0;
	public static final int MENU_OPEN = 1;
	public static final int MENU_DETAIL	= 2;
	public static final int MENU_SEND_FILE	= 3;
	
	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;  
		// Row views are recycled. The first inflation caches the child views in a ViewHolder tag,
		// and later binds reuse it without findViewById.
		if (convertView == null) {  
			convertView = LayoutInflater.from(mContext).inflate(R.layout.soft_item, null);  
			holder = new ViewHolder();  
			holder.icon = (ImageView)convertView.findViewById(R.id.list_icon);
			holder.name = (TextView)convertView.findViewById(R.id.list_name);
			holder.details = (TextView)convertView.findViewById(R.id.tvSystemApp);
			holder.checkBtn = (Button)convertView.findViewById(R.id.list_checkbox);
			convertView.setTag(holder);
		}  
		else {  
			holder = (ViewHolder) convertView.getTag();  
		} 

		if(holder != null){
			// A position past the end of the list leaves the recycled row unchanged.
			if(position < list.size()){
			    final FileInfo fileinfo = list.get(position);
			    if(fileinfo != null){
			    	holder.name.setText(fileinfo.fileName);
			    	switch(fileinfo.fileType){
			    	case 0:
				    	holder.icon.setImageResource(R.drawable.format_music);
				    	break;
			    	case 1:
				    	holder.icon.setImageResource(R.drawable.format_media);
				    	break;
			    	case 2:
				    	holder.icon.setImageResource(R.drawable.format_zip);
				    	break;
			    	case 3:
				    	holder.icon.setImageResource(R.drawable.format_word);
				    	break;
			    	case 4:
				    	holder.icon.setImageResource(R.drawable.format_excel);
				    	break;
			    	case 5:
				    	holder.icon.setImageResource(R.drawable.format_ppt);
				    	break;
			    	case 6:
				    	holder.icon.setImageResource(R.drawable.format_pdf);
				    	break;
			    	case 7:
				    	holder.icon.setImageResource(R.drawable.format_txt);
				    	break;
			    	case 8:
				    	holder.icon.setImageResource(R.drawable.format_unkown);
				    	break;
			    	}
			    	
			    	holder.details.setVisibility(View.VISIBLE);
				    // The trimmed size text, padded by Utils.padRight to width 10 with spaces,
				    // comes before the modification time in yyyy/MM/dd HH:mm:ss form.
				    holder.details.setText(Utils.padRight(Utils.getFileLengthByLength(fileinfo.fileSize).trim(), 10, ' ') + timeFormat.format(Long.valueOf(fileinfo.fileTime)));
				    if(!fileinfo.isChecked)
				    {
				    	holder.checkBtn.setBackgroundResource(R.drawable.dx_checkbox_off);
				    }
				    else{
				    	holder.checkBtn.setBackgroundResource(R.drawable.dx_checkbox_on);
				    }
				    // A fresh listener is set on every bind because rows are recycled. Capturing
				    // fileinfo ties the click to the entry shown now, not to the one the row first
				    // held.
				    holder.checkBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Toggles only this entry and leaves the activity's select-all state
							// as it was.
							fileinfo.isChecked = !fileinfo.isChecked;
							notifyDataSetChanged();
						}
					});
				    
				    convertView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(final View v) {
							// The row stays highlighted while the menu is open. It is cleared when
							// an item is picked, Back is pressed or the menu is tapped away.
							v.setBackgroundColor(Color.YELLOW);
							Dialog dg = new AlertDialog.Builder(mContext)
							.setTitle(fileinfo.fileName)
							.setItems(R.array.file_operation, new DialogInterface.OnClickListener(){
							       @Override
							       public void onClick(DialogInterface dialog, int which) {
							    	   v.setBackgroundColor(Color.TRANSPARENT);
							    	   switch(which)
							    	   {
							    	   case MENU_SEND_FILE:
							    		   MiscUtil.shareFile(mContext
							    				   , "发送到"
							    				   , "来自" + mContext.getResources().getString(R.string.app_name) + "文件分享"
							    				   , ""
							    				   , fileinfo.filePath);
							    		   break;
							    	   case MENU_OPEN:
							    	   {
							    		   Intent intent = new Intent();
											intent.setAction(android.content.Intent.ACTION_VIEW);
											switch(fileinfo.fileType){
									    	case 0:
									    		intent.setDataAndType(Uri.fromFile(new File(fileinfo.filePath)), "audio/*");
										    	break;
									    	case 1:
									    		intent.setDataAndType(Uri.fromFile(new File(fileinfo.filePath)), "video/*");
										    	break;
									    	case 2:
									    	case 3:
									    	case 4:
									    	case 5:
									    	case 7:
									    		intent.setDataAndType(Uri.fromFile(new File(fileinfo.filePath)), "application/*");
										    	break;
									    	case 6:
									    		intent.setDataAndType(Uri.fromFile(new File(fileinfo.filePath)), "application/pdf");
										    	break;
									    	case 8:
									    		intent.setDataAndType(Uri.fromFile(new File(fileinfo.filePath)), "*/*");
										    	break;
									    	default:
									    		break;
									    	}
											// If no installed app handles the intent, a toast is
											// shown instead of the exception ending the app.
											try{
												mContext.startActivity(intent);
											}
											catch(ActivityNotFoundException e){
												e.printStackTrace();
												Toast.makeText(mContext, "找不到相应的APP打开！", Toast.LENGTH_SHORT).show();
											}
							    	   }
							    	   		break;
							    	   case MENU_DETAIL:
							    	   {
							    		   // FILE_TYPE is indexed by the type code, which FileInfo
							    		   // keeps within 0 to 8.
							    		   String message = "文件名称：" + fileinfo.fileName + 
							    				   			"\n文件大小：" + Utils.getFileLengthByLength(fileinfo.fileSize)  + 
							    			   "\n文件路径：" + fileinfo.filePath  + 
							    			   "\n文件类型：" + FilesCleanerActivity.FILE_TYPE[fileinfo.fileType];
									   Dialog dg = new AlertDialog.Builder(mContext)
										  				.setTitle("文件信息")
										  				.setMessage(message)
										  				.setNeutralButton("OK",new android.content.DialogInterface.OnClickListener(){
																@Override
																public void onClick(DialogInterface dialog, int which) {
																}
														}).create();
									   dg.show();
							    	   }
									   break;
							    	   }
							       }
							   })
							   .setOnKeyListener(new DialogInterface.OnKeyListener() {
								@Override
								public boolean onKey(DialogInterface dialog,
										int keyCode, KeyEvent event) {
									// Returning false leaves Back unhandled here, so the dialog
									// still goes on to cancel.
									if(keyCode == KeyEvent.KEYCODE_BACK){
										v.setBackgroundColor(Color.TRANSPARENT);
									}
									return false;
								}
							}).setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									v.setBackgroundColor(Color.TRANSPARENT);
								}
							}).create();
							   dg.show();
						}
					});
			    }
			}
		}
			
		return convertView;
	}
	/**
	 * Cached child views of one row, stored in the row's tag.
	 */
	public class ViewHolder{  
		ImageView icon;
		TextView name;
		TextView details;
		Button checkBtn;
	}
}
