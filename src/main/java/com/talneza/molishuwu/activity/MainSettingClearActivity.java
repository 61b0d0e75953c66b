/*
 * Finds downloaded book packs under the app directory and lets the user pick and delete them. A
 * worker thread walks the directory tree; for each .zip it reads the .txt files in the matching
 * unpacked folder as Book JSON and tags each entry with the combined size. The adapter's isCollect
 * flag doubles as the checked state in edit mode. MyHandler gets message 0 after a scan and 1
 * after a delete, which shows a toast, leaves edit mode and scans again.
 */
package com.talneza.molishuwu.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.format.Formatter;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talneza.molishuwu.R;
import com.talneza.molishuwu.adapter.MainClearAdapter;
import com.talneza.molishuwu.model.Book;
import com.talneza.molishuwu.util.BookUtil;
import com.talneza.molishuwu.util.JsonToModel;
import com.talneza.molishuwu.util.TxtUtil;
import com.talneza.molishuwu.weidgets.LoadingDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**************************************************
 * 清理缓存：删除已下载的书籍包
 **************************************************/

public class MainSettingClearActivity extends BaseActivity {

	private Context context = null;												// 上下文
	private MyHandler handler = null;											// 消息处理
	private LoadingDialog dialog = null;										// 加载框
	private TextView titleText = null;											// 标题
	private TextView otherText = null;											// 删除/取消
	private View bottomLayout = null;											// 全选、开始清理
	private MainClearAdapter adapter = null;									// 适配器
	private List<Book> dataList = new ArrayList<Book>();						// 数据集合
	/**
	 * Maps a pack's .zip path to its unpacked folder, both when scanning and when deleting.
	 */
	private BookUtil bookUtil = null;											// 书籍包路径
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_main_clear);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		findViewById(R.id.returnBtn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		this.titleText = (TextView) findViewById(R.id.titleText);
		this.titleText.setText(R.string.clear);
		
		this.context = this;
		this.handler = new MyHandler(Looper.myLooper());
		this.dialog = new LoadingDialog(this.context, false, null);
		this.bookUtil = new BookUtil(this.context);
		
		ListView listView = (ListView) findViewById(R.id.listView);
		listView.setEmptyView(findViewById(R.id.emptyText));
		this.adapter = new MainClearAdapter(this.context, new ArrayList<Book>());
		listView.setAdapter(this.adapter);
		this.bottomLayout = findViewById(R.id.bottomLayout);
		
		// 进入/退出编辑
		this.otherText = (TextView) findViewById(R.id.otherText);
		this.otherText.setText(R.string.delete);
		this.otherText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Toggles edit mode; setEdit also clears every check, so re-entering edit mode
				// starts with nothing selected.
				setEdit(!adapter.isEdit());
			}
		});
		
		// 全选
		findViewById(R.id.checkAllText).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				for (Book book : adapter.getDataList()) {
					// isCollect is used here as the checkbox state: 1 means checked, 0 means
					// unchecked.
					book.setIsCollect(1);
				}
				adapter.notifyDataSetChanged();
			}
		});
		
		// 删除选中的书籍包
		findViewById(R.id.deleteText).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				boolean isCheck = false;
				for (Book book : adapter.getDataList()) {
					// Nothing happens unless at least one entry is checked.
					isCheck = isCheck || book.getIsCollect() == 1;
				}
				if (isCheck) {
					clear();
				}
			}
		});
		
		getData();
	}
	
	// 编辑状态，选中全部清空
	private void setEdit(boolean isEdit) {
		// All checks are cleared on each switch so no selection survives leaving edit mode.
		for (Book book : this.adapter.getDataList()) {
			book.setIsCollect(0);
		}
		this.adapter.setEdit(isEdit);
		this.titleText.setText(isEdit ? R.string.clearTitle : R.string.clear);
		this.otherText.setText(isEdit ? R.string.no : R.string.delete);
		this.bottomLayout.setVisibility(isEdit ? View.VISIBLE : View.GONE);
	}
	
	// 查找已下载的书籍包
	private void getData() {
		this.dialog.show();
		new Thread(new Runnable() {
			public void run() {
				// A fresh list each scan, so deleted packs do not linger; the handler hands it to
				// the adapter with replace.
				dataList = new ArrayList<Book>();
				findPack(new File(Environment.getExternalStorageDirectory() + getString(R.string.appDirectory)));
				handler.sendEmptyMessage(0);
			}
		}).start();
	}
	
	// 书籍包：<name>.zip 与解压出的 <name>/<bookId>.txt
	private void findPack(File dir) {
		// listFiles returns null for a missing or unreadable directory, which ends this branch
		// quietly.
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				findPack(file);
			}
			else if (file.getName().endsWith(".zip")) {
				File packDir = new File(this.bookUtil.getDir(file.getPath()));
				File[] txtFiles = packDir.listFiles();
				// Each .txt in the unpacked folder becomes its own entry; a folder with two .txt
				// files gives two entries that point to the same pack.
				for (int i = 0; txtFiles != null && i < txtFiles.length; i++) {
					if (txtFiles[i].getName().endsWith(".txt")) {
						try {
							Book book = new JsonToModel().analyze(new TxtUtil().readFile(txtFiles[i].getPath()), Book.class);
							book.setPack(file.getPath());
							book.setIsCollect(0);
							// The size shown is the .zip plus the unpacked folder; for example, 3
							// MB plus 5 MB is shown as about 8 MB.
							book.setTag(Formatter.formatFileSize(this.context, getDirSize(file) + getDirSize(packDir)));
							dataList.add(book);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}
	
	// 删除选中的书籍包和解压目录
	private void clear() {
		this.dialog.show();
		new Thread(new Runnable() {
			public void run() {
				// This reads the adapter's list on the worker thread while the dialog is showing.
				for (Book book : adapter.getDataList()) {
					if (book.getIsCollect() == 1) {
						// The unpacked folder is removed first, then the .zip, which is recorded
						// in the book's pack field.
						delete(new File(bookUtil.getDir(book.getPack())));
						delete(new File(book.getPack()));
					}
				}
				handler.sendEmptyMessage(1);
			}
		}).start();
	}
	
	// 删除文件或文件夹
	private void delete(File file) {
		// Children are deleted first because File.delete fails on a directory that is not empty.
		File[] files = file.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			delete(files[i]);
		}
		file.delete();
	}
	
	// 文件或文件夹的大小（字节）
	public static long getDirSize(File file) {
		// A plain file has no listing, so its length is returned; an empty directory adds up to 0.
		File[] files = file.listFiles();
		if (files == null) {
			return file.length();
		}
		long size = 0;
		for (File f : files) {
			size += getDirSize(f);
		}
		return size;
	}
	
	@Override
	protected void onDestroy() {
		setContentView(R.layout.view_null);
		super.onDestroy();
	}
	
	private class MyHandler extends Handler {
		public MyHandler(Looper looper) {
			super(looper);
		}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Dismissed for both message types; the dialog was shown before each scan and each
			// delete.
			dialog.dismiss();
			if (msg.what == 0) {
				adapter.replace(dataList);
			}
			else {
				Toast.makeText(context, R.string.clearOK, Toast.LENGTH_SHORT).show();
				// Leaves edit mode and scans again, so the list only shows packs that are still on
				// disk.
				setEdit(false);
				getData();
			}
		}
	}
}
