/*
 * Shows one book collection as a header with its details above a list of its books. onCreate
 * builds the custom title bar, header, footer spacer and empty view, then calls getData. getData
 * posts offset, length and collectionID on a background thread, parses the reply into
 * bookCollection and dataList, and signals MyHandler with 0 on success or 1 on any failure. On the
 * main thread the handler fills the header, advances offset, replaces or appends rows depending on
 * isPull, and then calls onFinish to reset the list's loading state.
 */
package com.talneza.molishuwu.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talneza.molishuwu.R;
import com.talneza.molishuwu.adapter.MainBookAdapter;
import com.talneza.molishuwu.model.Book;
import com.talneza.molishuwu.model.BookCollection;
import com.talneza.molishuwu.server.MainService;
import com.talneza.molishuwu.util.ImageOptions;
import com.talneza.molishuwu.util.JsonToModel;
import com.talneza.molishuwu.util.JsonToModelList;
import com.talneza.molishuwu.weidgets.XListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class BookCollectionActivity extends BaseActivity implements XListView.IXListViewListener {
    private Context context;
    private LayoutInflater inflater;
    private MainBookAdapter adapter;
    private MyHandler handler;
    private BookCollection bookCollection = new BookCollection();
    private List<Book> dataList = new ArrayList<Book>();
    private boolean isPull;
    /**
     * length is the page size sent to the server, and offset is the first row requested, so
     * successive successful loads ask for 0, 100, 200 and so on.
     */
    private int offset, length = 100;
    private SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());
    private ImageLoader imageLoader;
    private DisplayImageOptions imageOptions;
    private XListView listView;
    private TextView emptyText;
    private TextView nameText, nickText, timeText, descriptionText;
    private ImageView imageView;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView or Android throws; the title layout
        // can then be set with setFeatureInt only after the content view exists.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_xlistview);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
        context = this;
        inflater = LayoutInflater.from(context);
        // onCreate runs on the UI thread, so this handler delivers the background thread's signals
        // to the main thread, where views may be touched.
        handler = new MyHandler(Looper.myLooper());
        imageOptions = new ImageOptions().createOptions();
        imageLoader = ImageLoader.getInstance();
        // The ImageLoader singleton is shared by the whole process, so it is configured only the
        // first time.
        if (!imageLoader.isInited()) {
            imageLoader.init(ImageLoaderConfiguration.createDefault(context));
        }
        // 标题相关
        findViewById(R.id.returnBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.titleText)).setText(R.string.collection);
        findViewById(R.id.mainLayout).setBackgroundResource(R.color.white);
        listView = (XListView) findViewById(R.id.listView);
        // Inflating against a throwaway ListView with attachToRoot false gives the header
        // list-compatible layout params without attaching it anywhere.
        View headView = inflater.inflate(R.layout.activity_book_collection_head, new ListView(context), false);
        imageView = (ImageView) headView.findViewById(R.id.imageView);
        nameText = (TextView) headView.findViewById(R.id.nameText);
        nickText = (TextView) headView.findViewById(R.id.nickText);
        timeText = (TextView) headView.findViewById(R.id.timeText);
        descriptionText = (TextView) headView.findViewById(R.id.descriptionText);
        listView.addHeaderView(headView, null, false);
        View footView = new View(context);
        // The footer is an unselectable 30-pixel blank spacer under the last row.
        footView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 30));
        listView.addFooterView(footView, null, false);
        // 提示
        emptyText = (TextView) inflater.inflate(R.layout.view_empty, new ListView(context), false);
        emptyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the empty text restarts loading from the first page.
                offset = 0;
                getData();
            }
        });
        // 列表数据
        ((ViewGroup) listView.getParent()).addView(emptyText);
        listView.setEmptyView(emptyText);
        listView.setPullRefreshEnable(false);// 刷新
        listView.setPullLoadEnable(false);// 加载
        listView.setXListViewListener(this);
        adapter = new MainBookAdapter(context, new ArrayList<Book>());
        listView.setAdapter(adapter);
        getData();
    }

    private void getData() {
        emptyText.setText(R.string.loading);
        // A new list is created for each request, so no rows from an earlier page are carried into
        // this one.
        dataList = new ArrayList<Book>();
        new Thread(new Runnable() {
            public void run() {
                try {
                    String result;
                    // 参数
                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("offset", offset);
                    params.put("length", length);
                    // The collection to load comes from the launching intent's collectionID extra.
                    params.put("collectionID", getIntent().getStringExtra("collectionID"));
                    // Post提交并获取数据
                    MainService mainService = new MainService();
                    result = mainService.post(context, "/data/moli/getBookByCollectionID", params);
                    // 主线程中存在
                    if (handler != null) {
                        // The reply's msg field is itself a JSON string holding bookCollection and
                        // bookList, so it is parsed a second time.
                        JSONObject object = new JSONObject(new JSONObject(result).getString("msg"));
                        bookCollection = new JsonToModel().analyze(object.getString("bookCollection"), BookCollection.class);
                        dataList = new JsonToModelList().analyze(object.getString("bookList"), Book.class);
                        handler.sendEmptyMessage(0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (handler != null) {
                        handler.sendEmptyMessage(1);
                    }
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
            // On 1 the header and rows are left unchanged, but the empty check and onFinish below
            // still run.
            if (msg.what == 0) {
                nameText.setText(bookCollection.getName());
                nickText.setText(String.format(getString(R.string.collectionCreator), bookCollection.getNickname() == null ? getString(R.string.guest) : bookCollection.getNickname()));
                // Only the first ten characters of the time are shown, the date part of a value
                // such as yyyy-MM-dd HH:mm:ss, so getTime must be non-null and at least ten
                // characters long.
                timeText.setText(String.format(getString(R.string.collectionTime), bookCollection.getTime().substring(0, 10)));
                descriptionText.setText(bookCollection.getDescription());
                // The image URL is the upload base string followed by the collection's img path.
                imageLoader.displayImage(context.getString(R.string.appIpUpload) + bookCollection.getImg(), imageView, imageOptions);
                // offset moves forward only on success, so a failed page is requested again on the
                // next load.
                offset += length;
                if (isPull) {
                    adapter.replace(dataList);
                } else {
                    adapter.add(dataList);
                }
            }
            // This replaces the loading text with the nothing-found text whenever the adapter ends
            // up with no rows after either outcome.
            if (adapter.getCount() == 0) {
                emptyText.setText(R.string.loadingNone);
            }
            onFinish();
        }
    }

    @Override
    public void onRefresh() {
        // A refresh starts again from the first page and sets isPull so that the handler replaces
        // the rows instead of appending them.
        offset = 0;
        isPull = true;
        getData();
    }

    @Override
    public void onLoadMore() {
        // Load-more keeps the current offset, which the last success already advanced to the next
        // page.
        isPull = false;
        getData();
    }

    public void onFinish() {
        // Clearing isPull makes a later load append by default.
        isPull = false;
        listView.stopRefresh();
        listView.stopLoadMore();
        listView.setRefreshTime(format.format(new Date()));
        listView.refreshFinish(true);
    }
    @Override
    protected void onDestroy() {
        context = null;
        inflater = null;
        adapter = null;
        // 已经送到的结果不再处理
        handler.removeCallbacksAndMessages(null);
        handler = null;
        bookCollection = null;
        dataList = null;
        format = null;
        imageOptions = null;
        imageLoader.clearMemoryCache();
        imageLoader = null;
        // Swapping in an empty layout detaches the list and header views from the window before
        // the references to them are dropped.
        setContentView(R.layout.view_null);
        listView = null;
        emptyText = null;
        nameText = null;
        nickText = null;
        timeText = null;
        descriptionText = null;
        imageView = null;
        super.onDestroy();
    }
}
