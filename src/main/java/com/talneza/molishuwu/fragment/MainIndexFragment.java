/*
 * Builds the home screen of the book app: a pull-to-refresh list whose header holds an image
 * banner carousel with dot indicators and a paged grid of shortcut buttons, followed by book rows
 * and a help footer. Three worker threads fetch the banners, the buttons and the book sections
 * from the server. Each one hands its result to the main thread through a Handler, because only
 * that thread may touch views. The book fetch regroups vertical sections into rows of two books
 * and prebuilds cover strips for the other sections. RefreshHandler counts one message from each
 * fetch, and only the third ends the refresh through onFinish and lets a new book fetch start.
 */
package com.talneza.molishuwu.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talneza.molishuwu.R;
import com.talneza.molishuwu.activity.BookCollectionActivity;
import com.talneza.molishuwu.activity.BookCreaterActivity;
import com.talneza.molishuwu.activity.MainBookActivity;
import com.talneza.molishuwu.activity.MainGradedReadActivity;
import com.talneza.molishuwu.activity.WebviewActivity;
import com.talneza.molishuwu.adapter.MainIndexFragmentAdapter;
import com.talneza.molishuwu.adapter.ViewPagerAdapter;
import com.talneza.molishuwu.model.Banner;
import com.talneza.molishuwu.model.Book;
import com.talneza.molishuwu.model.MainIndexData;
import com.talneza.molishuwu.server.MainService;
import com.talneza.molishuwu.util.BookOpenUtil;
import com.talneza.molishuwu.util.DisplayUtil;
import com.talneza.molishuwu.util.ImageOptions;
import com.talneza.molishuwu.util.JsonToModel;
import com.talneza.molishuwu.util.JsonToModelList;
import com.talneza.molishuwu.weidgets.LoadingDialog;
import com.talneza.molishuwu.weidgets.XListView;
import com.talneza.molishuwu.weidgets.XListView.IXListViewListener;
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

/**
 * Acts as its own pull-to-refresh listener, footer click listener and carousel page listener, so
 * those callbacks share the fields below directly.
 */
public class MainIndexFragment extends Fragment implements IXListViewListener, OnClickListener, OnPageChangeListener {
    private Context context;
    private LayoutInflater inflater;
    private View view;
    private XListView listView;
    /**
     * Rows built by the worker thread in getData. getData starts a new list for each fetch, and
     * MyHandler hands it to the adapter only after a successful fetch.
     */
    private List<MainIndexData> dataList = new ArrayList<MainIndexData>();
    /**
     * Carousel banners. The getBanner thread reassigns this list and BannerHandler reads it for
     * message 0.
     */
    private List<Banner> bannerList = new ArrayList<Banner>();
    /**
     * Shortcut button banners. The getBannerBtn thread reassigns this list and BannerHandler reads
     * it for message 1.
     */
    private List<Banner> bannerBtnList = new ArrayList<Banner>();

    private MainIndexFragmentAdapter adapter;

    /**
     * Set when a book fetch starts and cleared only in onFinish, so a getData call made before the
     * current round finishes returns without fetching.
     */
    private boolean isGetting;
    private TextView emptyText;
    private ViewPager viewPager;
    private ViewPager btnViewPager;
    private LinearLayout indicatorLayout;
    /**
     * Index of the highlighted indicator dot. Each dot uses its page index as its view id, so this
     * value is also the id that onPageSelected looks up.
     */
    private int lastPosition;
    private LoadingDialog dialog;

    /**
     * Screen measurements from DisplayUtil. Element 0 sets the carousel height and the width of
     * each shortcut cell.
     */
    private int[] displayArr;

    private MyHandler handler;
    private BookHandler bookHandler;
    private BannerHandler bannerHandler;
    private RefreshHandler refreshHandler;
    /**
     * Number of fetches finished in the current round. onFinish runs when it reaches 3 (banners,
     * buttons, books), and it is set back to 0 before each new round.
     */
    private int refreshNum;

    /**
     * Paging start sent with both book requests. It grows by length after each successful fetch
     * and returns to 0 on refresh.
     */
    private int offset;
    /**
     * Page size sent as length in both book requests. For example, offset goes from 0 to 6 after
     * the first successful fetch.
     */
    private int length = 6;

    private ImageLoader imageLoader;
    private DisplayImageOptions imageOptions;
    private DisplayImageOptions roundImageOptions;

    private DisplayUtil displayUtil = new DisplayUtil();
    /**
     * Formats the "last refreshed" label as month-day hour:minute in the device locale.
     */
    private SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());

    /**
     * Takes no arguments and sets no fields; everything is built in onCreate.
     */
    public static MainIndexFragment newInstance() {
        MainIndexFragment f = new MainIndexFragment();
        return f;
    }

    /**
     * Builds the whole view tree here instead of in onCreateView, which only returns it, then
     * starts the first round of the three fetches.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getActivity();
        inflater = LayoutInflater.from(context);
        // All four handlers use the looper of the thread running onCreate, the main thread, so
        // results posted from worker threads are handled where views may be changed.
        handler = new MyHandler(Looper.myLooper());
        bookHandler = new BookHandler(Looper.myLooper());
        bannerHandler = new BannerHandler(Looper.myLooper());
        refreshHandler = new RefreshHandler(Looper.myLooper());

        imageOptions = new ImageOptions().createOptions();
        roundImageOptions = new ImageOptions().createEllipseOptions(360);
        // ImageLoader is a shared singleton, so it gets the default configuration only if nothing
        // has initialised it yet.
        imageLoader = ImageLoader.getInstance();
        if (!imageLoader.isInited()) {
            imageLoader.init(ImageLoaderConfiguration.createDefault(context));
        }

        dialog = new LoadingDialog(context, false, null);

        // Inflated against a throwaway parent with attachToRoot false, so the layout params are
        // resolved but the view stays unattached until onCreateView returns it.
        view = inflater.inflate(R.layout.activity_main_index_fragment, new LinearLayout(context), false);
        listView = (XListView) view.findViewById(R.id.listView);

        displayArr = displayUtil.GetDisplayWindow((Activity) context);

        // head
        View headView = inflater.inflate(R.layout.activity_main_index_fragment_head, new ListView(context), false);
        // The carousel, the button pager and the indicator dots all live in one header view that
        // is added to the list.
        viewPager = (ViewPager) headView.findViewById(R.id.viewPager);
        btnViewPager = (ViewPager) headView.findViewById(R.id.btnViewPager);
        indicatorLayout = (LinearLayout) headView.findViewById(R.id.indicatorLayout);

        RelativeLayout.LayoutParams params;

        // Carousel height is 53% of displayArr[0], truncated to int. For example, 1080 gives 572.
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (displayArr[0] * 0.53));
        viewPager.setLayoutParams(params);
        viewPager.addOnPageChangeListener(this);

        // btn
        params = (RelativeLayout.LayoutParams) btnViewPager.getLayoutParams();
        // The button pager is two rows tall. Each row is one 65dp icon plus one 12sp label,
        // matching the two-row pages built in BannerHandler.
        params.height = (displayUtil.dp2px(context, 65) + displayUtil.sp2px(context, 12)) * 2;
        btnViewPager.setLayoutParams(params);
        // head
        listView.addHeaderView(headView, null, false);
        // The footer is added as not selectable, so it responds only through its own click
        // listener. onClick recognises it by the footView id.
        View footView = inflater.inflate(R.layout.activity_main_index_fragment_foot, new ListView(context), false);
        footView.setOnClickListener(this);
        listView.addFooterView(footView, null, false);

        // The empty view shows the loading and no-content texts. Tapping it resets paging and the
        // finish counter, then starts a new round of all three fetches.
        emptyText = (TextView) inflater.inflate(R.layout.view_empty, new ListView(context), false);
        emptyText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                offset = 0;
                refreshNum = 0;
                getBanner();
                getBannerBtn();
                getData();
            }
        });
        ((ViewGroup) listView.getParent()).addView(emptyText);
        // The list shows emptyText whenever the adapter has no rows, which is where MyHandler's
        // loadingNone text appears.
        listView.setEmptyView(emptyText);

        // Only pull-to-refresh is active; load-more is off, and onLoadMore is left empty.
        listView.setPullRefreshEnable(true);
        listView.setPullLoadEnable(false);
        listView.setXListViewListener(this);
        listView.setRefreshTime(format.format(new Date()));
        // The adapter starts with no rows. MyHandler gives it dataList once a book fetch succeeds.
        adapter = new MainIndexFragmentAdapter(context, new ArrayList<MainIndexData>());
        listView.setAdapter(adapter);

        // First round. Each of the three calls sends exactly one tick to RefreshHandler when it
        // ends.
        getBanner();
        getBannerBtn();
        getData();
    }

    @Override
    public void onClick(View v) {
        // Only the footer uses this listener; every other view gets its own listener.
        switch (v.getId()) {
        case R.id.footView:
            // Opens the help page in WebviewActivity, titled with the footer string.
            Intent intent = new Intent(context, WebviewActivity.class);
            intent.putExtra("title", getString(R.string.MainIndexFoot));
            intent.putExtra("url", "http://www.readerhelp.example/mobile/help");
            context.startActivity(intent);
            break;
        default:
            break;
        }
    }

    /**
     * Does nothing while a round is in progress. Otherwise it makes two requests in order on a
     * worker thread: the latest books, then the grouped index sections, both using the same offset
     * and length. It reports to MyHandler (0 for success, 1 for failure) and always sends one
     * refresh tick.
     */
    private void getData() {
        if (!isGetting) {
            isGetting = true;
            // loading
            emptyText.setText(R.string.loading);
            // A new list is started here; the adapter receives it only when MyHandler gets message
            // 0.
            dataList = new ArrayList<MainIndexData>();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Map<String, Object> requestMap = new HashMap<String, Object>();
                        requestMap.put("offset", offset);
                        requestMap.put("length", length);
                        // get latest moli book list
                        String string = new MainService().post(context, "/data/moli/getLatestMoLiList", requestMap);
                        // A response that is not a JSON object, or has no msg, throws and goes to
                        // the catch below.
                        JSONObject obj = new JSONObject(string);
                        List<Book> lastBookList = new JsonToModelList().analyze(obj.getString("msg"), Book.class);
                        List<Book> bookList = new ArrayList<Book>();
                        int i, j;
                        // Pairs books into rows of two. An even index starts a new row, an odd
                        // index completes and adds it, and a final book at an even index is added
                        // alone. For example, 5 books give rows [0,1], [2,3], [4]. Only the first
                        // row gets the section title, more-button flag 2 and a null id.
                        for (i = 0; i < lastBookList.size(); i++) {
                            if (i % 2 == 0) {
                                bookList = new ArrayList<Book>();
                                bookList.add(lastBookList.get(i));
                                // A book at an even index in last place has no partner coming, so
                                // its single-book row is added now.
                                if (i == lastBookList.size() - 1) {
                                    MainIndexData d = new MainIndexData();
                                    d.setHiddenFlag(1);
                                    d.setVerticalFlag(1);
                                    // If the list has exactly one book, this single row is also
                                    // the first row and carries the title.
                                    if (i == 0) {
                                        d.setTitleName(getString(R.string.MainIndexNew));
                                        d.setMoreBtnFlag(2);
                                        d.setId(null);
                                    }
                                    d.setBookList(bookList);
                                    dataList.add(d);

                                }
                            } else {
                                // Completes the pair started at the previous even index and adds
                                // the finished row.
                                bookList.add(lastBookList.get(i));

                                MainIndexData d = new MainIndexData();
                                d.setHiddenFlag(1);
                                d.setVerticalFlag(1);
                                // i == 1 completes the first pair, so the title goes on the first
                                // row only.
                                if (i == 1) {
                                    d.setTitleName(getString(R.string.MainIndexNew));
                                    d.setMoreBtnFlag(2);
                                    d.setId(null);
                                }
                                d.setBookList(bookList);
                                dataList.add(d);
                            }

                        }

                        // get moli book group
                        string = new MainService().post(context, "/data/moLiBookAppIndexDisplay/getAppIndexDisplayContent", requestMap);

                        // The second request reuses requestMap, so the sections are paged with the
                        // same offset and length.
                        obj = new JSONObject(string);
                        List<MainIndexData> mainIndexDataList = new JsonToModelList().analyze(obj.getString("msg"), MainIndexData.class);

                        // Sections with verticalFlag 1 are split into two-book rows by the same
                        // rule, with the section's own title, more-button flag and id on the first
                        // row. Every other section is kept whole with a prebuilt horizontal strip
                        // of covers.
                        for (i = 0; i < mainIndexDataList.size(); i++) {
                            if (mainIndexDataList.get(i).getVerticalFlag() == 1) {
                                for (j = 0; j < mainIndexDataList.get(i).getBookList().size(); j++) {
                                    if (j % 2 == 0) {
                                        bookList = new ArrayList<Book>();
                                        bookList.add(mainIndexDataList.get(i).getBookList().get(j));
                                        // The last book at an even index is added as a single-book
                                        // row so it is not lost.
                                        if (j == mainIndexDataList.get(i).getBookList().size() - 1) {
                                            MainIndexData d = new MainIndexData();
                                            d.setHiddenFlag(1);
                                            d.setVerticalFlag(1);
                                            if (j == 0) {
                                                d.setTitleName(mainIndexDataList.get(i).getTitleName());
                                                d.setMoreBtnFlag(mainIndexDataList.get(i).getMoreBtnFlag());
                                                d.setId(mainIndexDataList.get(i).getId());
                                            }
                                            d.setBookList(bookList);
                                            dataList.add(d);
                                        }
                                    } else {
                                        bookList.add(mainIndexDataList.get(i).getBookList().get(j));

                                        MainIndexData d = new MainIndexData();
                                        d.setHiddenFlag(1);
                                        d.setVerticalFlag(1);
                                        if (j == 1) {
                                            d.setTitleName(mainIndexDataList.get(i).getTitleName());
                                            d.setMoreBtnFlag(mainIndexDataList.get(i).getMoreBtnFlag());
                                            d.setId(mainIndexDataList.get(i).getId());
                                        }
                                        d.setBookList(bookList);
                                        dataList.add(d);
                                    }
                                }

                            } else {

                                // The strip is built here but images are loaded later in MyHandler
                                // on the main thread. Until then, each image view only stores its
                                // URL in its tag.
                                LinearLayout horizontalLayout = new LinearLayout(context);
                                horizontalLayout.setVerticalGravity(Gravity.NO_GRAVITY);

                                for (final Book book : mainIndexDataList.get(i).getBookList()) {
                                    ImageView imageView = new ImageView(context);
                                    // The adapter supplies the size for each strip item, so the
                                    // cover size is set in one place.
                                    imageView.setLayoutParams(adapter.getHorizontalParams());
                                    imageView.setScaleType(ScaleType.FIT_XY);
                                    imageView.setPadding(5, 5, 5, 5);
                                    imageView.setBackgroundResource(R.color.c009999);
                                    String imgPath = book.getCoverPath();
                                    // Falls back to cover when coverPath is null or empty.
                                    if (imgPath == null || imgPath.equals("")) {
                                        imgPath = book.getCover();
                                    }
                                    if (imgPath != null) {
                                        // Inserts a size suffix before the extension. For example,
                                        // a/b/pic.jpg becomes a/b/pic_270x270.jpg, while a path
                                        // whose last segment has no dot stays unchanged.
                                        imgPath = imgPath.replaceAll("\\.([^./]*)$", "_270x270.$1");
                                    }
                                    // If both paths are null, string concatenation makes the tag
                                    // end in the text null.
                                    imageView.setTag(getString(R.string.appIpUpload) + imgPath);
                                    imageView.setOnClickListener(new OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Each cover captures its own book, so a tap opens
                                            // that book.
                                            new BookOpenUtil(context, false).open(book);
                                        }
                                    });
                                    horizontalLayout.addView(imageView);
                                }
                                mainIndexDataList.get(i).setHorizontalLayout(horizontalLayout);
                                // The original section object is kept and now also holds its
                                // strip, so the adapter gets the server fields as they were.
                                dataList.add(mainIndexDataList.get(i));
                            }
                        }

                        // Success: MyHandler shows the rows, and RefreshHandler counts this fetch
                        // as done.
                        handler.sendEmptyMessage(0);
                        refreshHandler.sendEmptyMessage(0);

                    } catch (Exception e) {
                        e.printStackTrace();

                        // Failure still sends a tick, so the round can finish. Message 1 leaves
                        // the adapter unchanged and only updates the empty text.
                        handler.sendEmptyMessage(1);
                        refreshHandler.sendEmptyMessage(0);
                    }
                }
            }).start();
        }
    }

    /**
     * Runs on the main thread. Message 0 starts cover downloads for each horizontal strip, gives
     * the last cover in each strip 5dp side margins, advances offset and hands dataList to the
     * adapter. Any message shows the no-content text if the adapter is still empty.
     */
    private class MyHandler extends Handler {

        public MyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                for (MainIndexData m : dataList) {
                    if (m.getHorizontalLayout() != null) {
                        for (int i = 0; i < m.getHorizontalLayout().getChildCount(); i++) {
                            ImageView imageView = (ImageView) m.getHorizontalLayout().getChildAt(i);
                            // The tag holds the full image URL built in getData.
                            imageLoader.displayImage(imageView.getTag().toString(), imageView, imageOptions);
                            // Only the last child gets new params with left and right margins, so
                            // the strip ends with a gap.
                            if (i == m.getHorizontalLayout().getChildCount() - 1) {

                                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imageView.getLayoutParams();
                                LinearLayout.LayoutParams newParams = new LinearLayout.LayoutParams(params.width, params.height);
                                newParams.setMargins(displayUtil.dp2px(context, 5), 0, displayUtil.dp2px(context, 5), 0);
                                imageView.setLayoutParams(newParams);
                            }
                        }
                    }
                }
                // Moves the paging window forward by one page, for example from 0 to 6, only after
                // a successful fetch.
                offset += length;

                adapter.replace(dataList);
            }

            // Checked for every message, so both a failed fetch and a successful empty fetch leave
            // loadingNone in place of the loading text.
            if (adapter.getCount() == 0) {
                emptyText.setText(R.string.loadingNone);
            }
        }

    }

    /**
     * Fetches carousel banners without request parameters. A non-empty list sends BannerHandler 0
     * to build the pages. An empty list or any exception falls through to 9999, which shows a
     * default image. Each path sends one refresh tick.
     */
    private void getBanner() {
        bannerList = new ArrayList<Banner>();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String string = new MainService().post(context, "/data/moli/getMoLiBanner", null);
                    JSONObject obj = new JSONObject(string);
                    bannerList = new JsonToModelList().analyze(obj.getString("msg"), Banner.class);
                    if (bannerList.size() > 0) {
                        bannerHandler.sendEmptyMessage(0);
                        refreshHandler.sendEmptyMessage(0);
                        // Returning here skips the fallback message below, so each path sends
                        // exactly one carousel message and one tick.
                        return;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                bannerHandler.sendEmptyMessage(9999);
                refreshHandler.sendEmptyMessage(0);
            }
        }).start();
    }

    /**
     * Only a non-empty list sends BannerHandler 1. On an empty list or an error, the button pages
     * stay as they were. One refresh tick is sent in every case.
     */
    private void getBannerBtn() {
        bannerBtnList = new ArrayList<Banner>();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String string = new MainService().post(context, "/data/moli/banner/getMoLiBannerBtn", null);
                    JSONObject obj = new JSONObject(string);
                    bannerBtnList = new JsonToModelList().analyze(obj.getString("msg"), Banner.class);
                    if (bannerBtnList.size() > 0) {
                        bannerHandler.sendEmptyMessage(1);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                refreshHandler.sendEmptyMessage(0);
            }
        }).start();
    }

    /**
     * Builds the header pagers on the main thread. Message 0 builds carousel pages with indicator
     * dots, 1 builds the button grid pages, and any other value puts one default image in the
     * carousel.
     */
    private class BannerHandler extends Handler {

        public BannerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                // Old dots are removed before rebuilding, so the dot count matches the new pages.
                indicatorLayout.removeAllViews();
                final List<View> viewList = new ArrayList<View>();
                for (int i = 0; i < bannerList.size(); i++) {
                    final Banner banner = bannerList.get(i);
                    ImageView imageView = new ImageView(context);
                    imageView.setScaleType(ScaleType.FIT_XY);
                    // indicator
                    ImageView indicator = new ImageView(context);
                    // The dot id equals the page index, so onPageSelected can find the dot with
                    // findViewById(position).
                    indicator.setId(i);
                    indicator.setImageResource(R.drawable.indicator_pager);
                    // The first dot starts highlighted to match page 0. The other dots get 10px of
                    // left padding as spacing.
                    if (i == 0) {
                        indicator.setImageResource(R.drawable.indicator_pager_hit);
                    } else {
                        indicator.setPadding(10, 0, 0, 0);
                    }

                    // The banner type picks the tap action: 2 opens a book looked up by moliID, 3
                    // and 8 open a web page, 4 a collection, 5 a creator, 6 a book search list,
                    // and 7 a graded reading list. Any other type gets no click listener.
                    if (banner.getType() == 2) {
                        imageView.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Shown on the main thread before the lookup starts. BookHandler
                                // dismisses it whether the lookup succeeds or fails.
                                dialog.show();
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            Map<String, Object> requestMap = new HashMap<String, Object>();
                                            // Carousel banners send their moliID field, while
                                            // button banners below send their content field.
                                            requestMap.put("moliID", banner.getMoliID());
                                            String string = new MainService().post(context, "/data/moli/getMoLiBookByMoliID", requestMap);
                                            JSONObject obj = new JSONObject(string);
                                            Book moliBook = new JsonToModel().analyze(obj.getString("msg"), Book.class);

                                            Message message = new Message();
                                            message.what = 1;
                                            message.obj = moliBook;
                                            // Message 1 carries the book; the catch sends 9999,
                                            // which shows a failure toast.
                                            bookHandler.sendMessage(message);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            bookHandler.sendEmptyMessage(9999);
                                        }
                                    }
                                }).start();
                            }
                        });
                    } else if (banner.getType() == 3) {
                        imageView.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(context, WebviewActivity.class);
                                intent.putExtra("title", banner.getTitle());
                                intent.putExtra("url", banner.getContent());
                                context.startActivity(intent);
                            }
                        });
                    } else if (banner.getType() == 4) {
                        imageView.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(context, BookCollectionActivity.class);
                                intent.putExtra("collectionID", banner.getContent());
                                startActivity(intent);
                            }
                        });
                    } else if (banner.getType() == 5) {
                        imageView.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(context, BookCreaterActivity.class);
                                intent.putExtra("createrID", banner.getContent());
                                startActivity(intent);
                            }
                        });
                    } else if (banner.getType() == 6) {
                        imageView.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(context, MainBookActivity.class);
                                intent.putExtra("isSearch", true);
                                intent.putExtra("title", banner.getTitle());
                                intent.putExtra("url", banner.getContent());
                                startActivity(intent);
                            }
                        });
                    } else if (banner.getType() == 7) {
                        imageView.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(context, MainGradedReadActivity.class);
                                intent.putExtra("title", banner.getTitle());
                                intent.putExtra("gradedReadID", banner.getContent());
                                context.startActivity(intent);
                            }
                        });
                    } else if (banner.getType() == 8) {
                        imageView.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(context, WebviewActivity.class);
                                intent.putExtra("title", banner.getTitle());
                                intent.putExtra("url", banner.getContent());
                                startActivity(intent);
                            }
                        });
                    }

                    // The image URL is the upload base string followed by the banner's img path.
                    imageLoader.displayImage(context.getString(R.string.appIpUpload) + banner.getImg(), imageView, imageOptions);

                    indicatorLayout.addView(indicator);
                    viewList.add(imageView);
                }

                // Page order matches dot ids, so page n highlights dot n.
                ViewPagerAdapter pagerAdapter = new ViewPagerAdapter(viewList);
                viewPager.setAdapter(pagerAdapter);
            } else if (msg.what == 1) {
                final List<View> viewList = new ArrayList<View>();

                // One page for each ten buttons, rounded up. For example, 23 buttons give 23 / 10d
                // = 2.3, so pagerCount takes 0, 1 and 2 and three pages are made.
                for (double pagerCount = 0; pagerCount < bannerBtnList.size() / 10d; pagerCount++) {

                    LinearLayout pagerLayout = new LinearLayout(context);
                    LinearLayout layout1 = new LinearLayout(context);
                    LinearLayout layout2 = new LinearLayout(context);
                    pagerLayout.setOrientation(LinearLayout.VERTICAL);
                    pagerLayout.addView(layout1);
                    pagerLayout.addView(layout2);

                    // Up to ten cells per page: the first five go in the top row, the next five in
                    // the bottom row.
                    for (int i = 0; i < 10; i++) {
                        // (int)(10 * pagerCount + i) is the index into bannerBtnList. Past the end
                        // it stops, so with 23 buttons the last page holds indices 20 to 22.
                        if ((int) (10 * pagerCount + i) > bannerBtnList.size() - 1) {
                            break;
                        }

                        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.activity_main_index_fragment_head_btn_item, new LinearLayout(context),
                                false);

                        if (i < 5)
                            layout1.addView(layout);
                        else
                            layout2.addView(layout);
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout.getLayoutParams();
                        // Each cell is a fifth of displayArr[0], so five cells fill a row.
                        params.width = displayArr[0] / 5;
                        layout.setLayoutParams(params);

                        final Banner banner = bannerBtnList.get((int) (10 * pagerCount + i));

                        ImageView showBtn = (ImageView) layout.findViewById(R.id.imageView);
                        TextView showTextView = (TextView) layout.findViewById(R.id.textView);

                        // Uses the same type table as the carousel, attached to the icon only.
                        if (banner.getType() == 2) {
                            showBtn.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.show();
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                Map<String, Object> requestMap = new HashMap<String, Object>();
                                                // Looks up the book using the content field, not
                                                // moliID.
                                                requestMap.put("moliID", banner.getContent());
                                                String string = new MainService().post(context, "/data/moli/getMoLiBookByMoliID", requestMap);
                                                JSONObject obj = new JSONObject(string);
                                                Book moliBook = new JsonToModel().analyze(obj.getString("msg"), Book.class);

                                                Message message = new Message();
                                                message.what = 1;
                                                message.obj = moliBook;
                                                bookHandler.sendMessage(message);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                bookHandler.sendEmptyMessage(9999);
                                            }
                                        }
                                    }).start();
                                }
                            });
                        } else if (banner.getType() == 3) {
                            showBtn.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(context, WebviewActivity.class);
                                    intent.putExtra("title", banner.getTitle());
                                    intent.putExtra("url", banner.getContent());
                                    context.startActivity(intent);
                                }
                            });
                        } else if (banner.getType() == 4) {
                            showBtn.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(context, BookCollectionActivity.class);
                                    intent.putExtra("collectionID", banner.getContent());
                                    startActivity(intent);
                                }
                            });
                        } else if (banner.getType() == 5) {
                            showBtn.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(context, BookCreaterActivity.class);
                                    intent.putExtra("createrID", banner.getContent());
                                    startActivity(intent);
                                }
                            });
                        } else if (banner.getType() == 6) {
                            showBtn.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(context, MainBookActivity.class);
                                    intent.putExtra("isSearch", true);
                                    intent.putExtra("title", banner.getTitle());
                                    intent.putExtra("url", banner.getContent());
                                    startActivity(intent);
                                }
                            });
                        } else if (banner.getType() == 7) {
                            showBtn.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(context, MainGradedReadActivity.class);
                                    intent.putExtra("title", banner.getTitle());
                                    intent.putExtra("gradedReadID", banner.getContent());
                                    context.startActivity(intent);
                                }
                            });
                        } else if (banner.getType() == 8) {
                            showBtn.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(context, WebviewActivity.class);
                                    intent.putExtra("title", banner.getTitle());
                                    intent.putExtra("url", banner.getContent());
                                    startActivity(intent);
                                }
                            });
                        }
                        showTextView.setText(banner.getTitle());

                        // Round options are used so the shortcut icons are drawn as ellipses.
                        imageLoader.displayImage(context.getString(R.string.appIpUpload) + banner.getImg(), showBtn, roundImageOptions);

                    }

                    viewList.add(pagerLayout);
                }

                ViewPagerAdapter pagerAdapter = new ViewPagerAdapter(viewList);
                btnViewPager.setAdapter(pagerAdapter);
            } else {
                // Reached for 9999 from getBanner. The carousel shows one bundled image, and no
                // new indicator dots are made.
                ImageView defaultImageView = new ImageView(context);
                defaultImageView.setScaleType(ScaleType.CENTER_CROP);
                defaultImageView.setImageResource(R.drawable.index_bg);

                final List<View> viewList = new ArrayList<View>();
                viewList.add(defaultImageView);
                ViewPagerAdapter pagerAdapter = new ViewPagerAdapter(viewList);
                viewPager.setAdapter(pagerAdapter);

            }

        }

    }

    /**
     * Ignores the message contents; each message counts one finished fetch. The third one calls
     * onFinish. This depends on refreshNum being reset to 0 before each round and each fetch
     * sending exactly one tick.
     */
    private class RefreshHandler extends Handler {

        public RefreshHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            refreshNum += 1;
            if (refreshNum == 3) {
                onFinish();
            }
        }

    }

    /**
     * Receives the results of type-2 lookups from both the carousel and the button grid.
     */
    private class BookHandler extends Handler {

        public BookHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Dismissed first, so the loading dialog closes on success and on failure.
            dialog.dismiss();
            if (msg.what == 1) {
                // A null book closes the dialog without opening anything.
                if (msg.obj != null) {
                    new BookOpenUtil(context, false).open((Book) msg.obj);
                }
            } else {
                // Any message other than 1 means the lookup failed, so a long toast is shown.
                Toast.makeText(context, R.string.bookPack, Toast.LENGTH_LONG).show();
            }

        }
    }

    /**
     * Resets paging, dot tracking and the finish counter, then starts a new round. lastPosition
     * goes back to 0 to match the first dot, which BannerHandler highlights when it rebuilds.
     */
    @Override
    public void onRefresh() {
        lastPosition = 0;
        offset = 0;
        refreshNum = 0;
        getBanner();
        getBannerBtn();
        getData();
    }

    /**
     * Left empty; load-more is turned off in onCreate.
     */
    @Override
    public void onLoadMore() {

    }

    /**
     * Clears isGetting so the next getData can run, stops both list animations and stamps the
     * refresh time.
     */
    private void onFinish() {
        isGetting = false;
        listView.stopRefresh();
        listView.stopLoadMore();

        listView.setRefreshTime(format.format(new Date()));
        listView.refreshFinish(true);
    }

    /**
     * Required by OnPageChangeListener; only page selection matters here.
     */
    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    /**
     * Required by OnPageChangeListener; scroll state is not tracked.
     */
    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    /**
     * Removes the highlight from the dot at lastPosition and highlights the dot at position. This
     * works because dot ids equal page indexes.
     */
    @Override
    public void onPageSelected(int position) {
        ((ImageView) indicatorLayout.findViewById(lastPosition)).setImageResource(R.drawable.indicator_pager);
        lastPosition = position;
        ((ImageView) indicatorLayout.findViewById(lastPosition)).setImageResource(R.drawable.indicator_pager_hit);
    }

    /**
     * Returns the tree built in onCreate, so the same view instance comes back each time this is
     * called.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return view;
    }

}
