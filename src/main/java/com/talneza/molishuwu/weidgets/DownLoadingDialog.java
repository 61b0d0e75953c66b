/*
 * Shows download progress: the constructor inflates a layout holding a RoundProgressBar and puts
 * it into a second, styled Dialog, which is the one actually shown and dismissed. This object only
 * forwards progress, show and dismiss calls to those two. The context must be an Activity, since
 * each guard casts it.
 */
package com.talneza.molishuwu.weidgets;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.talneza.molishuwu.R;

public class DownLoadingDialog extends Dialog {
	
	private RoundProgressBar progressBar;
    private Dialog loadingDialog;
    private Context context;
	
	public DownLoadingDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		this.context = context;
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.loading_dialog_download, 
				new LinearLayout(context), false);
		progressBar = (RoundProgressBar) v.findViewById(R.id.progressBar);
		
		// The inner dialog gets the cancel listener, so cancelling the visible dialog reaches the
		// caller; it is built only while the Activity is not finishing.
		if(context != null && !((Activity)context).isFinishing()) {
			loadingDialog = new Dialog(context, R.style.loadingDialog);// 创建自定义样式dialog
			loadingDialog.setCancelable(cancelable);
			loadingDialog.setOnCancelListener(cancelListener);//显示的是这个dialog，取消时通知调用者
			loadingDialog.setContentView(v, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));// 设置布局
		}
	}
	
	public void setMax(int max) {
		progressBar.setMax(max);
	}
	
	public void setProgress(int progress) {
		progressBar.setProgress(progress);
	}
	
	public void show() {
		if(context != null && !((Activity)context).isFinishing()) {
			// Each show starts the bar from zero, so a reused dialog drops old progress.
			progressBar.setProgress(0L);
			loadingDialog.show();
		}
	}
	
	public void dismiss() {
		// Dismissal is skipped only once the Activity is destroyed, not while it is merely
		// finishing.
		if(context != null && !((Activity)context).isDestroyed()) {
			loadingDialog.dismiss();
		}
	}

	public RoundProgressBar getProgressBar() {
		return progressBar;
	}

	/**
	 * Only the field used by setMax and setProgress changes; the inflated layout keeps showing the
	 * original bar.
	 */
	public void setProgressBar(RoundProgressBar progressBar) {
		this.progressBar = progressBar;
	}

}
