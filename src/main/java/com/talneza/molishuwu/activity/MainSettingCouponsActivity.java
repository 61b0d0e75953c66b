/*
 * Lists the user's coupons; the same activity serves both the usable list and the used/expired
 * list, chosen by the isInvalid extra. Only the usable list gets a footer that starts a second
 * copy with isInvalid set to true. A worker thread fetches from the endpoint for the current mode.
 * MyHandler dismisses the loading dialog and sets a new adapter of the matching type.
 */
package com.talneza.molishuwu.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talneza.molishuwu.R;
import com.talneza.molishuwu.adapter.MainSettingCouponsAdapter;
import com.talneza.molishuwu.adapter.MainSettingCouponsInvalidAdapter;
import com.talneza.molishuwu.model.BookCouponsType;
import com.talneza.molishuwu.server.MainService;
import com.talneza.molishuwu.util.JsonToModelList;
import com.talneza.molishuwu.weidgets.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**************************************************
 * 优惠券：可用券，底部进入已使用/已过期的券
 **************************************************/

public class MainSettingCouponsActivity extends BaseActivity {

	private Context context = null;													// 上下文
	private MyHandler handler = null;												// 消息处理
	private LoadingDialog dialog = null;											// 加载框
	private ListView listView = null;												// 列表
	private List<BookCouponsType> dataList = new ArrayList<BookCouponsType>();		// 数据集合
	/**
	 * Read once in onCreate; it selects the title, whether the footer exists, the endpoint and the
	 * adapter class.
	 */
	private boolean isInvalid = false;												// 是否失效券列表
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_main_coupons);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		findViewById(R.id.returnBtn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		this.context = this;
		this.handler = new MyHandler(Looper.myLooper());
		this.dialog = new LoadingDialog(this.context, false, null);
		// Defaults to false, so an Intent without the extra opens the usable-coupon list.
		this.isInvalid = getIntent().getBooleanExtra("isInvalid", false);
		this.listView = (ListView) findViewById(R.id.listView);
		
		if (this.isInvalid) {
			((TextView) findViewById(R.id.titleText)).setText(R.string.MainSettingCouponsInvalidTitle);
		}
		else {
			((TextView) findViewById(R.id.titleText)).setText(R.string.MainSettingCouponsTitle);
			// 底部：查看失效的券
			View footView = LayoutInflater.from(this.context).inflate(R.layout.activity_main_coupons_adapter_footer, this.listView, false);
			// Opens a new instance of this same activity in invalid mode, on top of the current
			// one.
			footView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					startActivity(new Intent(context, MainSettingCouponsActivity.class).putExtra("isInvalid", true));
				}
			});
			// The footer is added before any adapter is set, which older ListView versions require
			// for footers.
			this.listView.addFooterView(footView);
		}
		
		this.dialog.show();
		new Thread(new Runnable() {
			public void run() {
				try {
					// No request parameters are sent; the endpoint alone decides which coupons
					// come back.
					String resultMsg = new MainService().post(context, isInvalid ? "/data/moli/getUserCouponInvalidDataList" : "/data/moli/getUserCouponDataList", null);
					dataList = new JsonToModelList().analyze(new JSONObject(resultMsg).getString("msg"), BookCouponsType.class);
					handler.sendEmptyMessage(0);
				} catch (Exception e) {
					e.printStackTrace();
					// On failure dataList keeps its earlier value, which is empty on the first
					// load.
					handler.sendEmptyMessage(9999);
				}
			}
		}).start();
	}
	
	private class MyHandler extends Handler {
		public MyHandler(Looper looper) {
			super(looper);
		}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			dialog.dismiss();
			// 获取失败：提示，而不是当作没有券
			if (msg.what == 9999) {
				Toast.makeText(context, R.string.toastFailed, Toast.LENGTH_SHORT).show();
			}
			// An adapter is set even after a failure, so the list and footer still appear, backed
			// by the empty data.
			if (isInvalid) {
				listView.setAdapter(new MainSettingCouponsInvalidAdapter(context, dataList));
			}
			else {
				listView.setAdapter(new MainSettingCouponsAdapter(context, dataList));
			}
		}
	}
}
