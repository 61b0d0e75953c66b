/*
 * Shows the groups the signed-in user has created in a pull-to-refresh list, fetched from the
 * server on a background thread. getData starts one worker thread at a time, the worker fills
 * dataList and posts a message, and MyHandler on the main thread pushes the list into the adapter,
 * toggles a hint icon and calls onFinish to release the fetch guard. Fetches start in onCreate, on
 * every onResume and on each pull. When there are no groups, an empty layout leads to
 * GroupAddActivity and the hint icon opens an explanatory dialog.
 */
package com.talneza.molishuwu.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talneza.molishuwu.R;
import com.talneza.molishuwu.adapter.GroupAdapter;
import com.talneza.molishuwu.model.Group;
import com.talneza.molishuwu.server.MainService;
import com.talneza.molishuwu.util.JsonToModelList;
import com.talneza.molishuwu.weidgets.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class GroupActivity extends BaseActivityFragment implements XListView.IXListViewListener {

    private Context context;

    private LayoutInflater inflater;

    private XListView listView;
    private TextView titleText;
    private ImageView otherImg;
    private LinearLayout emptyLayout;

    private GroupAdapter adapter;

    /**
     * Keeps to one fetch thread at a time: getData sets it before starting the thread, and only
     * onFinish clears it, on the main thread, after either result message.
     */
    private boolean isGetting;

    /**
     * Written by the worker thread and read by MyHandler on the main thread; getData gives it a
     * fresh list before each fetch.
     */
    private List<Group> dataList = new ArrayList<Group>();

    private MyHandler handler;
    /**
     * Read in handleMessage to choose between replacing the adapter contents and appending to
     * them; onRefresh sets it and onLoadMore clears it.
     */
    private boolean isRefresh = true;

    /**
     * Month-day and hour-minute stamp shown as the list's last refresh time, e.g. "03-07 14:05".
     */
    private SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());

    @SuppressWarnings("deprecation")
    @SuppressLint("InflateParams")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_group);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);

        context = this;
        handler = new MyHandler(Looper.myLooper());
        inflater = LayoutInflater.from(context);

        findViewById(R.id.returnBtn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        titleText = (TextView) findViewById(R.id.titleText);
        titleText.setText(R.string.MainSettingGroup);

        otherImg = (ImageView) findViewById(R.id.otherImg);
        // Hidden until handleMessage finds the adapter empty.
        otherImg.setVisibility(View.GONE);
        otherImg.setImageResource(R.drawable.group_none_hint);
        otherImg.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setCanceledOnTouchOutside(true);
                alertDialog.show();

                Window window = alertDialog.getWindow();
                window.setContentView(R.layout.activity_group_empty_dialog);

                TextView titleText = (TextView) window.findViewById(R.id.titleText);
                titleText.setText(R.string.MainSettingGroupEmptyDialogTitle);

                TextView contentText = (TextView) window.findViewById(R.id.contentText);
                contentText.setText(R.string.MainSettingGroupEmptyDialogContent);

                window.findViewById(R.id.okText).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alertDialog.dismiss();
                    }
                });
            }
        });

        // A throwaway ListView is passed only so the inflated root gets list layout params;
        // attachToRoot is false, so the layout is attached separately to the list's parent.
        emptyLayout = (LinearLayout) inflater.inflate(R.layout.activity_group_empty, new ListView(context), false);
        emptyLayout.findViewById(R.id.addLayout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(context, GroupAddActivity.class));
            }
        });

        listView = (XListView) findViewById(R.id.listView);
        ((ViewGroup) listView.getParent()).addView(emptyLayout);
        // The empty layout sits in the same parent as the list, so the list can show it in its
        // place while the adapter has no items.
        listView.setEmptyView(emptyLayout);
        listView.setPullRefreshEnable(true);
        listView.setPullLoadEnable(false);
        listView.setXListViewListener(this);

        adapter = new GroupAdapter(context, new ArrayList<Group>());
        listView.setAdapter(adapter);

        // onResume runs right after this and calls getData again, but isGetting is still true
        // then, so that second call does nothing.
        getData();
    }

    // 获取数据
    private void getData() {
        // Calls made while a fetch is in flight are dropped, not queued; onFinish must run before
        // another fetch can start.
        if (!isGetting) {
            isGetting = true;
            dataList = new ArrayList<Group>();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A null parameter map is posted; the reply is a JSON object whose "msg"
                        // field holds the group array.
                        String result = new MainService().post(context, "/data/LearnGroup/getUserCreatedLearnGroup", null);

                        // 解析返回的json字符串，取得对象集合，并赋值
                        dataList = new JsonToModelList().analyze(new JSONObject(result).getString("msg"), Group.class);
                        // When at least one group was parsed, one default-constructed Group is
                        // added after them, so three parsed groups reach the adapter as four
                        // entries; an empty result stays empty.
                        if (dataList.size() > 0) {
                            dataList.add(new Group());
                        }
                        // handler is null once onDestroy has run, so a thread finishing after the
                        // screen is gone posts nothing.
                        if (handler != null) {
                            handler.sendEmptyMessage(1);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any failure, such as a network error or a reply without "msg", ends
                        // here; code 9999 leaves the adapter untouched but still runs onFinish.
                        if (handler != null) {
                            handler.sendEmptyMessage(9999); // 错误
                        }
                    }
                }
            }).start();
        }
    }

    @Override
    public void onRefresh() {
        isRefresh = true;
        getData();
    }

    @Override
    public void onLoadMore() {
        isRefresh = false;
        getData();
    }

    /**
     * Clears the fetch guard and stops both list indicators; only MyHandler calls it, so it always
     * runs on the main thread.
     */
    public void onFinish() {
        isGetting = false;
        listView.stopRefresh();
        listView.stopLoadMore();
        listView.setRefreshTime(format.format(new Date()));
        listView.refreshFinish(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refetches each time the screen returns, e.g. after GroupAddActivity closes, so a newly
        // created group appears without a pull.
        getData();
    }

    private class MyHandler extends Handler {
        public MyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            // adapter is null after onDestroy, so a message already queued then is ignored, and
            // onFinish is skipped with it.
            if (adapter != null) {
                if (message.what == 1) {
                    if (isRefresh) {
                        adapter.replace(dataList);
                    } else {
                        adapter.add(dataList);
                    }
                }
                // The hint icon shows only while the adapter is empty, whether the fetch succeeded
                // or failed.
                if (adapter.getCount() > 0) {
                    otherImg.setVisibility(View.GONE);
                }
                // 还没有群组: 显示提示图标, 点开看说明
                if (adapter.getCount() == 0) {
                    otherImg.setVisibility(View.VISIBLE);
                }
                onFinish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Nulling handler stops any running worker thread from posting, and nulling adapter makes
        // messages already queued a no-op.
        context = null;
        inflater = null;
        listView = null;
        titleText = null;
        otherImg = null;
        emptyLayout = null;
        adapter = null;
        handler = null;
        dataList = null;
        format = null;

        setContentView(R.layout.view_null);
        super.onDestroy();
    }
}
