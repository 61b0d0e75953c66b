/*
 * Decides whether a book can be opened from local storage, downloaded or updated, then opens it.
 * open asks DownloadUtil for the pack state; a download or update runs on a worker thread and
 * reports a numeric code back through MyHandler. MyHandler runs on the constructing thread and
 * uses one code scheme: 0 triggers a server purchase check, 3 starts BookActivity, 2 shows a
 * cancel toast, and anything else shows a failure toast. The DownloadUtil, the progress dialog and
 * the handler are shared by the UI thread and the worker threads, and every result returns through
 * the handler before any UI is touched.
 */
package com.talneza.molishuwu.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.talneza.molishuwu.R;
import com.talneza.molishuwu.activity.BookActivity;
import com.talneza.molishuwu.model.Book;
import com.talneza.molishuwu.server.MainService;
import com.talneza.molishuwu.weidgets.DownLoadingDialogWithCancel;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 打开文件处理流程
 */
public class BookOpenUtil {


    /**
     * Shared by the pack check on the calling thread and by the background download threads.
     */
    private DownloadUtil util = new DownloadUtil();
    private Context context;
    /**
     * When true, the context is finished after BookActivity starts, so the context must then be an
     * Activity.
     */
    private boolean isFinish;
    /**
     * Every worker-thread result is posted here, so dialogs, toasts and the activity start run on
     * the looper's thread.
     */
    private MyHandler handler;
    private DownLoadingDialogWithCancel downLoadingDialog;

    public BookOpenUtil(Context context,boolean isFinish) {
        this.context = context;
        this.isFinish = isFinish;
        // The constructor must run on a thread that has a Looper, normally the UI thread.
        this.handler = new MyHandler(Looper.myLooper());
        downLoadingDialog = new DownLoadingDialogWithCancel(context,false,null);
    }


    /**
     * Branches on checkBookPack: 0 opens at once, 2 downloads, and 3 asks the user whether to
     * update; 1 (no pack) falls through and does nothing.
     */
    public void open(final Book book) {
        int result = util.checkBookPack(context,book);
        if (result == 0) {
            Message msg = new Message();
            msg.what = 0;
            msg.obj = book;
            handler.sendMessage(msg);
        } else if(result == 2) {
            downLoadingDialog.show();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Runs off the main thread; the dialog's progress bar both shows progress and
                    // carries the cancel flag read by the download loop.
                    int state = util.downAndUnZipPackBookWithCacheAndCancel(context,book,downLoadingDialog.getProgressBar());
                    Message msg = new Message();
                    msg.what = state;
                    // Handler code 3 means open, so an unzip failure is remapped to -1 to reach
                    // the failure branch; 0 goes on to the purchase check and 2 shows the cancel
                    // toast.
                    if (state == 3) {//解压失败: 这里的3是"打开"
                        msg.what = -1;
                    }
                    msg.obj = book;
                    handler.sendMessage(msg);
                }
            }).start();
        } else if(result == 3) {
            final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
            alertDialog.setCanceledOnTouchOutside(true);
            alertDialog.show();
            final Window window = alertDialog.getWindow();
            window.setContentView(R.layout.alert_dialog);
            ((TextView)window.findViewById(R.id.titleText)).setText(R.string.bookUpdateTitle);
            Button okBtn = (Button)window.findViewById(R.id.okBtn);
            okBtn.setText(R.string.bookUpdateYes);
            okBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                    downLoadingDialog.show();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Same download and code remapping as the direct-download branch.
                            int state = util.downAndUnZipPackBookWithCacheAndCancel(context,book,downLoadingDialog.getProgressBar());
                            Message msg = new Message();
                            msg.what = state;
                            if (state == 3) {//解压失败: 这里的3是"打开"
                                msg.what = -1;
                            }
                            msg.obj = book;
                            handler.sendMessage(msg);
                        }
                    }).start();
                }
            });
            Button noBtn = (Button)window.findViewById(R.id.noBtn);
            noBtn.setText(R.string.bookUpdateNo);
            noBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                    // Declining the update opens the copy already on disk, through the same code 0
                    // path.
                    Message msg = new Message();
                    msg.what = 0;
                    msg.obj = book;
                    handler.sendMessage(msg);
                }
            });
        }
    }


    private class MyHandler extends Handler {
        public MyHandler(Looper L) {
            super(L);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Success path: the server is asked whether the book is bought before it is opened.
            if (msg.what == 0) {//可以打开
                downLoadingDialog.showOnly();
                final Book book = (Book)msg.obj;
                // Prepared as code 3 with the book attached, so the worker thread only has to set
                // arg1 and send it.
                final Message message = new Message();
                message.what = 3;
                message.obj = book;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Map<String, Object> values = new HashMap<String, Object>();
                            values.put("bookID", book.getId());
                            String result = new MainService().post(context, "/data/moli/isBookBuy", values);
                            JSONObject obj = new JSONObject(result);
                            // Server state 0 sends arg1 1 and state 1 sends arg1 0; any other
                            // state or any exception falls through to 9999, which lands in the
                            // failure branch.
                            if (obj.getInt("state") == 0) {//未购买
                                message.arg1 = 1;
                                handler.sendMessage(message);
                                return;
                            } else if (obj.getInt("state") == 1) {//已经购买
                                message.arg1 = 0;
                                handler.sendMessage(message);
                                return;
                            }
                        }catch (Exception e) {
                            e.printStackTrace();
                        }
                        handler.sendEmptyMessage(9999);
                    }
                }).start();
            } else if(msg.what == 2) {//取消提示
                Toast.makeText(context, R.string.downloadingCanceled, Toast.LENGTH_LONG).show();
                downLoadingDialog.dismiss();
            } else if(msg.what == 3) {//打开
                Intent intent = new Intent(context, BookActivity.class);
                intent.putExtra("book", JSON.toJSONString(msg.obj));
                // isBuy carries arg1: 0 when bought, 1 when not.
                intent.putExtra("isBuy",msg.arg1);
                context.startActivity(intent);
                downLoadingDialog.dismiss();
                if(isFinish) {
                    ((Activity) context).finish();
                }
            } else {//下载失败提示
                // Reached by -1, 9999 and every other code not handled above.
                Toast.makeText(context, R.string.bookPack, Toast.LENGTH_LONG).show();
                downLoadingDialog.dismiss();
            }
        }
    }
}
