/*
 * Shows a list of books for one graded-reading level, whose ID and title come from the launching
 * intent. onCreate builds the views, shows a loading dialog and starts a worker thread. That
 * thread parses eight fixed point arrays, posts the ID to the server, builds the Book list and
 * rewrites each cover URL. It then signals MyHandler on the main thread, which either binds the
 * adapter or reports failure and closes. onDestroy clears pending messages and nulls every field,
 * and context doubles as the "destroyed" flag that the handler checks.
 */
package com.talneza.molishuwu.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talneza.molishuwu.R;
import com.talneza.molishuwu.adapter.MainGradedReadAdapter;
import com.talneza.molishuwu.model.Book;
import com.talneza.molishuwu.server.MainService;
import com.talneza.molishuwu.util.JsonToModelList;
import com.talneza.molishuwu.weidgets.LoadingDialog;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 首页--分级阅读--阅读列表
 */
public class MainGradedReadActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Also serves as the destroyed marker: onDestroy sets it to null and handleMessage returns
     * early when it sees null.
     */
    private Context context;
    private MyHandler handler;
    private LoadingDialog dialog;
    private ImageLoader imageLoader;

    private ImageView returnBtn;
    private TextView titleText;
    private ListView listView;

    /**
     * Replaced as a whole by the worker thread, and read on the main thread only after the -1
     * message arrives.
     */
    private List<Book> bookList = new ArrayList<Book>();
    /**
     * Filled on the worker thread with one JSONArray per jsonN string, in order json0 to json7,
     * then handed to the adapter together with bookList.
     */
    private List<JSONArray> pointArrList = new ArrayList<JSONArray>();
    /**
     * Eight literal arrays of {x, y} objects with values between 0 and 1; json3 and json6 hold
     * three points, the others four.
     */
    private String json0 = "[{\"x\":0.433977456,\"y\":0.101902174},{\"x\":0.116747182,\"y\":0.34692029}," +
                           "{\"x\":0.663446055,\"y\":0.526268116},{\"x\":0.299516908,\"y\":0.77490942}]";
    private String json1 = "[{\"x\":0.62962963,\"y\":0.066576087},{\"x\":0.528180354,\"y\":0.355978261}," +
                           "{\"x\":0.208534622,\"y\":0.618206522},{\"x\":0.647342995,\"y\":0.846014493}]";
    private String json2 = "[{\"x\":0.18921095,\"y\":0.046648551},{\"x\":0.662640902,\"y\":0.268115942}," +
                           "{\"x\":0.499194847,\"y\":0.562047101},{\"x\":0.134460548,\"y\":0.837862319}]";
    private String json3 = "[{\"x\":0.511272142,\"y\":0.144927536},{\"x\":0.087761675,\"y\":0.403985507}," +
                           "{\"x\":0.564412238,\"y\":0.688858696}]";
    private String json4 = "[{\"x\":0.069243156,\"y\":0.118206522},{\"x\":0.599838969,\"y\":0.314311594}," +
                           "{\"x\":0.308373591,\"y\":0.591485507},{\"x\":0.194847021,\"y\":0.862771739}]";
    private String json5 = "[{\"x\":0.701288245,\"y\":0.019021739},{\"x\":0.179549114,\"y\":0.255887681}," +
                           "{\"x\":0.242351047,\"y\":0.546195652},{\"x\":0.472624799,\"y\":0.836956522}]";
    private String json6 = "[{\"x\":0.624798712,\"y\":0.102355072},{\"x\":0.260064412,\"y\":0.421195652}," +
                           "{\"x\":0.179549114,\"y\":0.736865942}]";
    private String json7 = "[{\"x\":0.084541063,\"y\":0.054347826},{\"x\":0.442028986,\"y\":0.286231884}," +
                           "{\"x\":0.438003221,\"y\":0.640398551},{\"x\":0.020128824,\"y\":0.859148551}]";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires requestWindowFeature before setContentView, and setFeatureInt for the
        // custom title only after it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_gradedread);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);

        context = this;
        // onCreate runs on the main thread, so this handler delivers worker results there, where
        // touching views is allowed.
        handler = new MyHandler(Looper.myLooper());
        dialog = new LoadingDialog(context, false, null);
        imageLoader = ImageLoader.getInstance();
        // ImageLoader is a process-wide singleton, so it is configured only by the first screen
        // that gets here.
        if (!imageLoader.isInited()) {
            imageLoader.init(ImageLoaderConfiguration.createDefault(context));
        }

        returnBtn = (ImageView)findViewById(R.id.returnBtn);
        returnBtn.setOnClickListener(this);
        titleText = (TextView)findViewById(R.id.titleText);
        titleText.setText(getIntent().getStringExtra("title"));
        listView = (ListView)findViewById(R.id.listView);

        // Dismissed in handleMessage on either outcome, or in onDestroy if the screen closes
        // first.
        dialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 只读一次字段: onDestroy会把它置空
                MyHandler handler = MainGradedReadActivity.this.handler;
                try {
                    // Any parse error, network failure or missing "msg" key jumps to the catch,
                    // which sends 9999.
                    pointArrList.add(new JSONArray(json0));
                    pointArrList.add(new JSONArray(json1));
                    pointArrList.add(new JSONArray(json2));
                    pointArrList.add(new JSONArray(json3));
                    pointArrList.add(new JSONArray(json4));
                    pointArrList.add(new JSONArray(json5));
                    pointArrList.add(new JSONArray(json6));
                    pointArrList.add(new JSONArray(json7));

                    Map<String, Object> requestMap = new HashMap<String, Object>();
                    // If the intent carries no gradedReadID, null is put as the value.
                    requestMap.put("gradedReadID", getIntent().getStringExtra("gradedReadID"));
                    MainService service = new MainService();
                    // Blocks this worker thread; the response is a JSON object whose "msg" string
                    // holds the book array.
                    String result = service.post(context, "/data/moliBookGradedRead/getBookByGradedReadID", requestMap);
                    JSONObject resultJSON = new JSONObject(result);
                    bookList = new JsonToModelList().analyze(resultJSON.getString("msg"), Book.class);
                    for (int i=0; i<bookList.size(); i++) {
                        String cover = bookList.get(i).getCoverPath();
                        // Falls back to getCover when coverPath is null or empty.
                        if (cover == null || cover.equals("")) {
                            cover = bookList.get(i).getCover();
                        }
                        if (cover != null) {
                            // Inserts a size suffix before the last extension, e.g. "img/a.jpg"
                            // becomes "img/a_270x270.jpg"; "img.d/a" is unchanged because the
                            // match may not cross a slash.
                            cover = cover.replaceAll("\\.([^./]*)$", "_270x270.$1");
                        }
                        // Always overwrites cover, with null when both source fields were null.
                        bookList.get(i).setCover(cover);
                    }

                    if (handler != null) {
                        // -1: book list loaded
                        handler.sendEmptyMessage(-1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (handler != null) {
                        // 9999: loading failed
                        handler.sendEmptyMessage(9999);
                    }
                }
            }
        }).start();
    }

    @Override
    public void onClick(View v) {
        // Only the return button is wired to this listener.
        switch (v.getId()) {
        case R.id.returnBtn:
            finish();
            break;
        }
    }

    public class MyHandler extends Handler {
        public MyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 页面已销毁
            if (context == null) {
                return;
            }
            // The dialog is dismissed for every message type.
            dialog.dismiss();
            if (msg.what == -1) {
                MainGradedReadAdapter adapter = new MainGradedReadAdapter(context, bookList, pointArrList);
                listView.setAdapter(adapter);
            } else if (msg.what == 9999) {
                Toast.makeText(context, R.string.gradedReadGetFail, Toast.LENGTH_LONG).show();
                // On failure the screen closes after the toast, returning to the previous one.
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Pending result messages are dropped first, so handleMessage cannot run against fields
        // being nulled below.
        handler.removeCallbacksAndMessages(null);
        dialog.dismiss();
        // Clears the shared singleton's memory cache, which affects bitmaps cached for other
        // screens as well.
        imageLoader.clearMemoryCache();
        context = null;
        returnBtn = null;
        titleText = null;
        listView = null;
        bookList = null;
        pointArrList = null;
        handler = null;
        dialog = null;
        imageLoader = null;

        json0 = null;
        json1 = null;
        json2 = null;
        json3 = null;
        json4 = null;
        json5 = null;
        json6 = null;
        json7 = null;

        // Replaces the screen's layout with view_null before the base class teardown.
        this.setContentView(R.layout.view_null);
        super.onDestroy();
    }
}
