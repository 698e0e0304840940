/*
 * Builds and displays the file list for one category or for the favourites. The constructor either
 * scans the given directories or checks each favourite path, turns the results into FileInfo rows,
 * sums their sizes into totalSize and sorts the rows newest first. Favourites that no longer
 * resolve are dropped from favList and saved. getView binds each row, loads image or video
 * thumbnails through AsyncImageLoader, and opens a per-file action dialog to open, inspect, share,
 * or add or remove a favourite. favList is the same set object the activity holds, so changes made
 * here are seen by its delete logic, and saveFavList writes it back to the "TaskManager"
 * preferences.
 */
package com.zendeza.android.wechatcleaner;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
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
import java.util.Set;

public class FileInfoAdapter extends BaseAdapter {

	/**
	 * These values are positions in R.array.wechat_file_operation and R.array.favfile_operation, matched
	 * against the "which" argument of the item dialog.
	 */
	public static final int MENU_CANCEL = 0;
	public static final int MENU_OPEN = 1;
	public static final int MENU_DETAIL = 2;
	public static final int MENU_SEND_FILE = 3;
	public static final int MENU_ADD_FAVORITE = 4;

	private Context mContext;
	private ArrayList<FileInfo> list;
	/**
	 * Favourite paths found not to resolve during construction. They are removed from favList only
	 * after the loop over favList has ended.
	 */
	private ArrayList<String> delFavList;
	private SimpleDateFormat timeFormat;
	private boolean bFav;
	/**
	 * Sum of fileSize over every row added during construction. Removing a favourite through the
	 * item menu subtracts that file's size.
	 */
	private long totalSize;
	private AsyncImageLoader imageLoader;
	private Set<String> favList;

	/**
	 * Caches a row's child views in the row's tag, so recycled rows skip findViewById.
	 */
	public class ViewHolder {
		ImageView icon;
		TextView name;
		TextView details;
		Button checkBtn;
	}

	/**
	 * Returns the live list, not a copy, so the activity's check and delete changes act on exactly
	 * what the adapter shows.
	 */
	public ArrayList<FileInfo> getData() {
		return list;
	}

	public FileInfoAdapter(Context ctx, Set<String> direntList,
			Set<String> favList, int index, int imageRatio) {
		mContext = ctx;
		totalSize = 0;
		imageLoader = new AsyncImageLoader(imageRatio);
		this.favList = favList;

		list = new ArrayList<FileInfo>();
		delFavList = new ArrayList<String>();
		if (index == 3)
			bFav = true;
		else
			bFav = false;
		try {
			// In favourites mode each entry is a file path. Otherwise each entry is a directory
			// that is scanned for the category's file type.
			for (String item : bFav ? favList : direntList) {
				if (bFav)
					getFileInfoFromPath(item);
				else
					getFileInfoFromDirent(item, index);
			}

			// The default order is newest first, whichever source was scanned.
			sortListByTime();

			if (delFavList.size() > 0) {
				for (String delFav : delFavList) {
					favList.remove(delFav);
				}
				saveFavList();
			}
		} catch (ConcurrentModificationException e) {
			list.clear();
		}
		// Created after the scan and used only by getView.
		timeFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	}

	public void sortListByName() {
		Collections.sort(list, new Comparator<FileInfo>() {
			@Override
			public int compare(FileInfo lhs, FileInfo rhs) {
				// Compares upper-cased names so that letter case is ignored, e.g. "b.jpg" sorts
				// after "A.jpg".
				return lhs.fileName.toUpperCase().compareTo(
						rhs.fileName.toUpperCase());
			}
		});
	}

	public void sortListByTime() {
		Collections.sort(list, new Comparator<FileInfo>() {
			@Override
			public int compare(FileInfo lhs, FileInfo rhs) {
				// Negating compareTo gives descending order. With times 200 and 100, compareTo
				// returns 1, which is negated to -1, so 200 comes first.
				return (Long.valueOf(lhs.fileTime)
						.compareTo((Long.valueOf(rhs.fileTime)))) * -1;
			}
		});
	}

	public void sortListBySize() {
		Collections.sort(list, new Comparator<FileInfo>() {
			@Override
			public int compare(FileInfo lhs, FileInfo rhs) {
				// Uses the same descending scheme as sortListByTime, so the largest file comes
				// first.
				return (Long.valueOf(lhs.fileSize)
						.compareTo((Long.valueOf(rhs.fileSize)))) * -1;
			}
		});
	}

	public long getTotalSize() {
		return totalSize;
	}

	/**
	 * A FileInfo with a null fileName is treated as gone: its path is queued in delFavList and no
	 * row is added.
	 */
	public void getFileInfoFromPath(String filePath) {
		FileInfo fileInfo = new FileInfo(filePath);
		if (fileInfo.fileName != null) {
			list.add(fileInfo);
			totalSize += fileInfo.fileSize;
		} else
			delFavList.add(filePath);
	}

	/**
	 * Lists only the directory's direct children, with no recursion. Index 0 keeps .jpg, 1 keeps
	 * .mp4, and 2 keeps .mp3 or .amr, matched on the lower-cased name so "A.JPG" counts. Any other
	 * index, a missing directory or an empty one adds nothing.
	 */
	public void getFileInfoFromDirent(String item, int index) {
		File file = new File(item);
		if (file == null || !file.exists())
			return;

		File[] files = file.listFiles();
		if (files == null || files.length <= 0)
			return;

		for (File subFile : files) {
			switch (index) {
			case 0: {
				if (subFile.isFile()
						&& subFile.getName().toLowerCase().endsWith(".jpg")) {
					FileInfo fileInfo = new FileInfo(subFile.getAbsolutePath());
					if (fileInfo.fileName != null) {
						list.add(fileInfo);
						totalSize += fileInfo.fileSize;
					}
				}
			}
				break;
			case 1: {
				if (subFile.isFile()
						&& subFile.getName().toLowerCase().endsWith(".mp4")) {
					FileInfo fileInfo = new FileInfo(subFile.getAbsolutePath());
					if (fileInfo.fileName != null) {
						list.add(fileInfo);
						totalSize += fileInfo.fileSize;
					}
				}
			}
				break;
			case 2: {
				if (subFile.isFile()
						&& (subFile.getName().toLowerCase().endsWith(".mp3") || subFile
								.getName().toLowerCase().endsWith(".amr"))) {
					FileInfo fileInfo = new FileInfo(subFile.getAbsolutePath());
					if (fileInfo.fileName != null) {
						list.add(fileInfo);
						totalSize += fileInfo.fileSize;
					}
				}
			}
				break;
			default:
				break;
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

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A new row is inflated only when there is no recycled view; otherwise its cached holder
		// is reused.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.wechat_item, null);
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.list_icon);
			holder.name = (TextView) convertView.findViewById(R.id.list_name);
			holder.details = (TextView) convertView
					.findViewById(R.id.tvSystemApp);
			holder.checkBtn = (Button) convertView
					.findViewById(R.id.list_checkbox);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// A position past the list end returns the row unbound.
		if (holder == null || position >= list.size())
			return convertView;

		final FileInfo fileinfo = list.get(position);

		if (fileinfo == null)
			return convertView;

		holder.name.setText(fileinfo.fileName);
		String imgUrl = null;
		// fileType 0, 1 and 2 get the music, image and video icons, and only images and videos get
		// a thumbnail path. The placeholder is set first so a recycled row shows it until a bitmap
		// arrives.
		switch (fileinfo.fileType) {
		case 0:
			holder.icon.setImageResource(R.drawable.category_icon_music);
			break;
		case 1:
			holder.icon.setImageResource(R.drawable.category_icon_image);
			imgUrl = fileinfo.filePath;
			holder.icon.setTag(imgUrl);
			break;
		case 2:
			holder.icon.setImageResource(R.drawable.category_icon_video);
			// The video thumbnail is looked up beside the video, e.g. "/x/v.mp4" becomes
			// "/x/v.jpg".
			imgUrl = fileinfo.filePath.replace(".mp4", ".jpg");
			holder.icon.setTag(imgUrl);
			break;
		default:
			break;
		}
		// Thumbnails are loaded only on API 14 and above, and a null bitmap leaves the placeholder
		// icon in place.
		if (Integer.valueOf(Build.VERSION.SDK) >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
				&& !TextUtils.isEmpty(imgUrl)) {
			Bitmap bitmap = imageLoader.loadImage(holder.icon, imgUrl);
			if (bitmap != null) {
				holder.icon.setImageBitmap(bitmap);
			}
		}

		holder.details.setVisibility(View.VISIBLE);
		// The size text goes to padRight with width 10 and a space before the timestamp is
		// appended, so the times line up across rows.
		holder.details.setText(Utils.padRight(
				Utils.getFileLengthByLength(fileinfo.fileSize).trim(), 10, ' ')
				+ timeFormat.format(fileinfo.fileTime));

		if (!fileinfo.isChecked)
			holder.checkBtn.setBackgroundResource(R.drawable.dx_checkbox_off);
		else
			holder.checkBtn.setBackgroundResource(R.drawable.dx_checkbox_on);

		// Listeners are set on every bind because rows are recycled. Each closure captures the
		// FileInfo for this position.
		holder.checkBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fileinfo.isChecked = !fileinfo.isChecked;
				notifyDataSetChanged();
			}
		});

		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// The yellow highlight is cleared when an item is picked, back is pressed or the
				// menu is tapped away.
				v.setBackgroundColor(Color.YELLOW);

				// The item list differs between the favourites view and the other views, and the
				// chosen position is compared with the MENU_ constants.
				Dialog dg = new AlertDialog.Builder(mContext)
						.setTitle(fileinfo.fileName)
						.setItems(
								bFav ? R.array.favfile_operation
										: R.array.wechat_file_operation,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										v.setBackgroundColor(Color.TRANSPARENT);
										switch (which) {
										case MENU_ADD_FAVORITE:
											// In the favourites view this entry removes the
											// favourite and its row and lowers totalSize.
											// Elsewhere it adds the path. Both branches save
											// favList at once.
											if (bFav) {
												favList.remove(fileinfo.filePath);
												list.remove(fileinfo);
												totalSize -= fileinfo.fileSize;
												notifyDataSetChanged();
											} else
												favList.add(fileinfo.filePath);
											saveFavList();
											break;
										case MENU_OPEN:
											Intent intent = new Intent(
													Intent.ACTION_VIEW);
											// The MIME type follows fileType. Any other type sends
											// ACTION_VIEW with no data, and a missing viewer app
											// only shows a toast.
											switch (fileinfo.fileType) {
											case 0:
												intent.setDataAndType(
														Uri.fromFile(new File(
																fileinfo.filePath)),
														"audio/*");
												break;
											case 1:
												intent.setDataAndType(
														Uri.fromFile(new File(
																fileinfo.filePath)),
														"image/*");
												break;
											case 2:
												intent.setDataAndType(
														Uri.fromFile(new File(
																fileinfo.filePath)),
														"video/*");
												break;
											default:
												break;
											}
											try {
												mContext.startActivity(intent);
											} catch (ActivityNotFoundException e) {
												e.printStackTrace();
												Toast.makeText(
														mContext,
														"找不到相应的APP打开！",
														Toast.LENGTH_SHORT)
														.show();
											}
											break;
										case MENU_DETAIL:
											final String message = "文件名称："
													+ fileinfo.fileName
													+ "\n文件大小："
													+ Utils.getFileLengthByLength(fileinfo.fileSize)
													+ "\n文件路径："
													+ fileinfo.filePath
													+ "\n文件类型："
													+ WechatCleanerActivity.FILE_TYPE[fileinfo.fileType];
											Dialog dg = new AlertDialog.Builder(
													mContext)
													.setTitle("文件信息")
													.setMessage(message)
													.setNeutralButton(
															"OK",
															new DialogInterface.OnClickListener() {
																@Override
																public void onClick(
																		DialogInterface dialog,
																		int which) {
																}
															}).create();
											dg.show();
											break;
										case MENU_SEND_FILE:
											MiscUtil.shareFile(
													mContext,
													"发送到",
													"来自"
															+ mContext
																	.getResources()
																	.getString(
																			R.string.app_name)
															+ "文件分享", "",
													fileinfo.filePath);
											break;
										default:
											break;
										}
									}
								}).setOnKeyListener(new DialogInterface.OnKeyListener() {
							@Override
							public boolean onKey(DialogInterface dialog,
									int keyCode, KeyEvent event) {
								if (keyCode == KeyEvent.KEYCODE_BACK) {
									v.setBackgroundColor(Color.TRANSPARENT);
								}
								// Returning false lets the dialog still handle the back key and
								// close.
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

		return convertView;
	}

	public void saveFavList() {
		SharedPreferences sp = mContext.getSharedPreferences("TaskManager",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		// API 14 and above store a real string set under "wechat_favList". Older versions store a
		// colon-joined string under a separate key, matching how the activity reads it back.
		// commit writes synchronously.
		if (Integer.valueOf(Build.VERSION.SDK) >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			edit.putStringSet("wechat_favList", favList);
		else
			PrefsStringHandler.putWechatFavStringSet(edit, favList);
		edit.commit();
	}
}
