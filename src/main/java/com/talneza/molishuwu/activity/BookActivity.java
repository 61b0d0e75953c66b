/*
 * Runs a picture-book reader: a worker thread loads the page list from a local text file, and the
 * main thread hands it to a BookFragment and a thumbnail strip. Page audio plays in one of three
 * modes held in isAutoing, isAutoingContinue and isAutoingThisOne. Books with an audio separation
 * list play one track split into page windows by autoContinueArr; the rest play one file per
 * sentence. Worker threads report only through Handler subclasses bound to the main looper in
 * onCreate, and most toggle state (open, playing, locked, liked) lives in view tags.
 */
package com.talneza.molishuwu.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.talneza.molishuwu.R;
import com.talneza.molishuwu.adapter.BookHotUserAdapter;
import com.talneza.molishuwu.adapter.BookThumbAdapter;
import com.talneza.molishuwu.adapter.BookUserRecordAdapter;
import com.talneza.molishuwu.fragment.BookFragment;
import com.talneza.molishuwu.model.Book;
import com.talneza.molishuwu.model.BookContent;
import com.talneza.molishuwu.model.BookContentElf;
import com.talneza.molishuwu.model.BookContentHot;
import com.talneza.molishuwu.model.BookContentHotspot;
import com.talneza.molishuwu.model.BookContentHotspotPosition;
import com.talneza.molishuwu.model.BookContentMore;
import com.talneza.molishuwu.model.BookContentMoreSeparate;
import com.talneza.molishuwu.model.BookContentUserRecord;
import com.talneza.molishuwu.model.BookProxy;
import com.talneza.molishuwu.model.UserInfo;
import com.talneza.molishuwu.server.MainFileService;
import com.talneza.molishuwu.server.MainService;
import com.talneza.molishuwu.server.UserService;
import com.talneza.molishuwu.util.ApplicationAttrs;
import com.talneza.molishuwu.util.AudioRecorder2Mp3Util;
import com.talneza.molishuwu.util.BookOpenUtil;
import com.talneza.molishuwu.util.BookUtil;
import com.talneza.molishuwu.util.DisplayUtil;
import com.talneza.molishuwu.util.DownloadUtil;
import com.talneza.molishuwu.util.ImageOptions;
import com.talneza.molishuwu.util.JsonToModel;
import com.talneza.molishuwu.util.JsonToModelList;
import com.talneza.molishuwu.util.MethodUtil;
import com.talneza.molishuwu.util.MusicPlayer;
import com.talneza.molishuwu.util.SortUtil;
import com.talneza.molishuwu.util.TxtUtil;
import com.talneza.molishuwu.weidgets.DownLoadingDialog;
import com.talneza.molishuwu.weidgets.HorizontalListView;
import com.talneza.molishuwu.weidgets.LoadingDialog;
import com.talneza.molishuwu.weidgets.SharePop;
import com.talneza.molishuwu.weidgets.XListView;
import com.talneza.molishuwu.weidgets.XListView.IXListViewListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners.SnsPostListener;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.sso.UMSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 漫画道详情页
 * 
 * @ClassName: BookActivity
 */
public class BookActivity extends BaseActivity implements OnClickListener, IXListViewListener {

    /**
     * 上下文
     */
    private Context context;

    /**
     * 自定义对话框
     */
    private LoadingDialog dialog;

    /**
     * 下载对话框
     */
    private DownLoadingDialog downLoadingDialog;

    /**
     * 书籍信息
     */
    private Book book = new Book();

    /**
     * 页面数据
     */
    private List<BookContent> dataList = new ArrayList<BookContent>();

    /**
     * 书籍工具
     */
    private BookUtil bookUtil;

    /**
     * 文件存放位置
     */
    private String dirStr;

    /**
     * 页脚缩略图适配器
     */
    private BookThumbAdapter adapter;

    /**
     * 页脚缩略图列表
     */
    private HorizontalListView thumbList;

    /**
     * 主题Fragment
     */
    private BookFragment fragment;

    /**
     * Fragment容器
     */
    private RelativeLayout viewPager;

    /**
     * 加载提示
     */
    private TextView loadingText;

    /**
     * 翻页提示
     */
    private TextView pageText;

    /**
     * 上一页
     */
    private TextView leftText;

    /**
     * 下一页
     */
    private TextView rightText;

    /**
     * 喜欢数量
     */
    private TextView likeText;

    /**
     * 喜欢布局
     */
    private LinearLayout likeLayout;

    /**
     * 设置按钮
     */
    private ImageView settingImg;

    /**
     * 设置布局
     */
    private RelativeLayout settingLayout;

    /**
     * 首页按钮
     */
    private ImageView homeImg;

    /**
     * 自动按钮
     */
    private ImageView autoImg;

    /**
     * 分享按钮
     */
    private ImageView shareImg;

    /**
     * 收藏集按钮
     */
    private ImageView collectionImg;

    /**
     * 热点按钮
     */
    private ImageView hotImg;

    /**
     * 收藏按钮
     */
    private ImageView collectImg;

    /**
     * 头像图片
     */
    private ImageView portraitImg;

    /**
     * 帮个词按钮
     */
    private ImageView helpWordImg;

    /**
     * 录音按钮
     */
    private ImageView recordImg;

    /**
     * 问号按钮
     */
    private ImageView faqImg;

    /**
     * 播放按钮
     */
    private ImageView playImg;

    /**
     * 播放通道
     */
    private MusicPlayer player = new MusicPlayer();

    /**
     * 页面数据句柄
     */
    private MyHandler handler;

    /**
     * 通用句柄
     */
    private CommonHandler commonHandler;

    /**
     * 小精灵动画
     */
    private AnimationDrawable animationDrawable;

    /**
     * 声音播放通道
     */
    private MusicPlayer wordPlayer = new MusicPlayer();

    /**
     * 测量音频长度播放通道
     */
    private MusicPlayer durationPlayer = new MusicPlayer();

    /**
     * 动画延迟毫秒
     */
    private int duration = 300;

    /**
     * 动画监听，全屏
     */
    private AnimationListener animationListenerEnable = new AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // The dim overlay starts taking taps only after it has fully faded in. A tap on it
            // then reaches the halfView case in onClick, which collapses the settings panel.
            halfView.setClickable(true);
        }

    };

    /**
     * 动画监听，非全屏
     */
    private AnimationListener animationListenerDisable = new AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Once faded out, the overlay stops taking clicks so touches reach the page beneath.
            // It is never set GONE: fill-after keeps it at zero alpha in place.
            halfView.setClickable(false);
        }

    };

    /**
     * displayUtil
     */
    private DisplayUtil displayUtil = new DisplayUtil();

    /**
     * 自定义对话框
     */
    private AlertDialog alertDialog;

    /**
     * Handler
     */
    private UserHandler userHandler;

    /**
     * UserService
     */
    private UserService userService = new UserService();

    /**
     * 上次屏幕方向，纵向或横向
     */
    private int lastOrientation = -1;

    /**
     * 监听屏幕方向变化
     */
    private OrientationEventListener orientationListener;

    /**
     * 首页按钮布局
     */
    private LinearLayout btnsInsideLayout;

    /**
     * 首页按钮布局
     */
    private LinearLayout btnsLayout;

    /**
     * 更多布局
     */
    private RelativeLayout moreLayout;

    /**
     * 查看小精灵
     */
    private ImageView elfImg;

    /**
     * 锁定图标
     */
    private ImageView lockImg;

    /**
     * 自动读
     */
    private boolean isAutoing;

    /**
     * 跟读自动停止读
     */
    private boolean isAutoingThisOne;

    /**
     * 按句读
     */
    private boolean isAutoingContinue;

    /**
     * 覆盖透明View
     */
    private View halfView;

    /**
     * 控件距离页脚的位置
     */
    private int positionX;

    /**
     * 更多覆盖透明View
     */
    private View moreHalfView1, moreHalfView2;

    /***
     * 自动读取阵列下标
     */
    private int nowIndex;

    /**
     * 自动读取阵列下标
     */
    private int autoArrIndex;

    /**
     * 自动读取阵列下标
     */
    private int autoThisOneIndex;

    /**
     * 录音按钮
     */
    private LinearLayout matchRecordAllLayout;

    /**
     * 录音布局
     */
    private RelativeLayout matchRecordLayout;

    /**
     * 录音按钮
     */
    private ImageView matchRecordImg;

    /**
     * 上传按钮
     */
    private ImageView uploadImg;

    /**
     * 录音进度条
     */
    private ProgressBar recordProgressBar;

    /**
     * 播放进度条
     */
    private ProgressBar playProgressBar;

    /**
     * 播放按钮
     */
    private ImageView matchPlayImg;

    /**
     * recordHandler
     */
    private RecordTimeHandler recordTimeHandler;

    /**
     * playHandler
     */
    private PlayHandler playHandler;

    /**
     * 上传句柄
     */
    private UploadHandler uploadHandler;

    /**
     * 录音语句显示
     */
    private ImageView textImg;

    /**
     * 录音语句显示
     */
    private TextView matchSentenceText;

    /**
     * match句子页脚布局
     */
    private RelativeLayout matchSentenceLayout;

    /**
     * 录音按钮
     */
    private ImageView startImg;

    /**
     * 录音秒数
     */
    private TextView recordTimeText;

    /**
     * 录音语句隐藏
     */
    private ImageView closeImg;

    /**
     * 录音
     */
    private AudioRecorder2Mp3Util recorderUtil;

    /**
     * recordPath
     */
    private String recordPath;

    /**
     * filePath
     */
    private String filePath;

    /**
     * 震动
     */
    private Vibrator vibrator;

    /**
     * 录音文件名
     */
    private String fileName;

    /**
     * 图片Loader
     */
    private ImageLoader imageLoader;

    /**
     * 图片参数
     */
    private DisplayImageOptions imageOptions;

    /**
     * 所有录制声音是否结束
     */
    private boolean isRecordFinish;

    /**
     * 热度用户列表
     */
    private XListView userListView;

    /**
     * 选择的热度
     */
    private BookContentHot bookContentHot = new BookContentHot();

    /**
     * 分页偏移
     */
    private int offset;

    /**
     * 分页个数
     */
    private int length = 5;

    /**
     * 是否下拉刷新
     */
    private boolean isPull = true;

    /**
     * 我的userID
     */
    private String myUserID;

    /**
     * 热度用户数据
     */
    private List<UserInfo> userList = new ArrayList<UserInfo>();

    /**
     * 热度用户适配器
     */
    private BookHotUserAdapter userAdapter;

    /**
     * 文字热点布局
     */
    private RelativeLayout hotspotLayout;

    /**
     * 收藏句柄
     */
    private CollectHandler collectHandler;

    /**
     * 动态加用户句柄
     */
    private UserRecordHandler userRecordHandler;

    /**
     * 自动阅读用户录音列表
     */
    private List<Map<String, Object>> autoUserRecordList = new ArrayList<Map<String, Object>>();

    /**
     * 自动阅读阵列
     */
    private String[] audioArr;

    /**
     * audioHandler
     */
    private AutoContinueHandler autoContinueHandler;

    /**
     * 自动阅读间隔时间
     */
    private int[] autoContinueArr;

    /**
     * 翻译按钮
     */
    private ImageView translateImg;

    /**
     * 翻译显示
     */
    private TextView translateText;

    /**
     * 自动阅读列表
     */
    private List<Map<String, Object>> autoList = new ArrayList<Map<String, Object>>();

    /**
     * 锁定句柄
     */
    private LockHandler lockHandler;

    /**
     * 代理文字
     */
    private TextView proxyText;

    /**
     * 代理布局
     */
    private LinearLayout proxyLayout;

    /**
     * 代理左边距
     */
    private int proxyWidth;

    /**
     * 代理上边距
     */
    private int proxyMarginTop;

    /**
     * 底部文字购买
     */
    private TextView buyText;

    /**
     * 是否使用用户录音
     */
    private boolean isUserRecord;

    /**
     * 用户列表对话框
     */
    private AlertDialog userRecordAlertDialog;

    /**
     * 用户录音适配器
     */
    private BookUserRecordAdapter userRecordAdapter;

    /**
     * 用户录音列表
     */
    private XListView userRecordListView;

    /**
     * 用户录音数据
     */
    private List<BookContentUserRecord> userRecordList = new ArrayList<BookContentUserRecord>();

    /**
     * 下载工具
     */
    private DownloadUtil downloadUtil = new DownloadUtil();

    /**
     * 分页偏移
     */
    private int userRecordOffset;

    /**
     * 分页个数
     */
    private int userRecordLength = 5;

    /**
     * 是否下拉刷新
     */
    private boolean isUserRecordPull = true;

    /**
     * userRecordDirStr
     */
    private String userRecordDirStr;

    /**
     * 四个推荐按钮布局
     */
    private LinearLayout recommendContentLayout;

    /**
     * 刷新四个推荐按钮
     */
    private ImageView recommendRefreshImg;

    /**
     * 推荐布局
     */
    private RelativeLayout recommendLayout;

    /**
     * 推荐图标
     */
    private ImageView recommendImg;

    /**
     * 相似布局隐藏
     */
    private View recommendHalfView;

    /**
     * 相似布局隐藏
     */
    private ImageView recommendCloseImg;

    /**
     * 测试按钮图片
     */
    private ImageView testImg;

    /**
     * 字词按钮
     */
    private ImageView testWordImg;

    /**
     * 短语按钮
     */
    private ImageView testPhraseImg;

    /**
     * 测试按钮布局
     */
    private RelativeLayout testLayout;

    /**
     * 跟读按钮
     */
    private ImageView testFollowImg;

    /**
     * 选择按钮
     */
    private ImageView testChoiceImg;

    /**
     * 拼单词按钮
     */
    private ImageView testSpellImg;

    /**
     * 测试关闭
     */
    private ImageView testCloseImg;

    /**
     * 屏幕尺寸
     */
    private int[] windowArr = new int[2];

    /**
     * 缩略图尺寸
     */
    private int thumbWidth;

    /**
     * seekProgressBar
     */
    private ProgressBar seekProgressBar;

    /**
     * seekStartText
     */
    private TextView seekStartText;

    /**
     * seekEndText
     */
    private TextView seekEndText;

    /**
     * seekLayout
     */
    private LinearLayout seekLayout;

    /**
     * method
     */
    private MethodUtil methodUtil = new MethodUtil();

    /**
     * 共享首选项文件
     */
    private SharedPreferences preferences;

    /**
     * 拖动提示布局
     */
    private RelativeLayout seekHintLayout;

    /**
     * 拖动提示text
     */
    private TextView seekHintText;

    /**
     * 拖动提示我知道了
     */
    private TextView seekHintKnownText;

    /**
     * seekHintHandler
     */
    private SeekHintHandler seekHintHandler;

    /**
     * seekHintStartText
     */
    private TextView seekHintStartText;

    /**
     * seekHintProgressBar
     */
    private ProgressBar seekHintProgressBar;

    /**
     * seekHintPointerImg
     */
    private ImageView seekHintPointerImg;

    /**
     * sortUtil
     */
    private SortUtil sortUtil = new SortUtil();

    /**
     * UMShare
     */
    private UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");

    /**
     * Builds the screen in one pass. It parses the book from the intent, fixes orientation,
     * creates the main-looper handlers, wires views and players, and starts worker threads for
     * share state, page data, read count and the link panel. Without a logged-in user it only
     * finishes, so every field set below stays null; onDestroy checks for that case.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (ApplicationAttrs.getInstance().getUserInfo() == null) {
            finish();
        } else {
            context = this;

            // json转换
            book = new JsonToModel().analyze(getIntent().getStringExtra("book"), Book.class);
            // The isBuy extra defaults to 1. A caller that omits it opens the book as already
            // bought, and no purchase gate applies.
            book.setIsBuy(getIntent().getIntExtra("isBuy", 1));

            // Type 1 locks to landscape and type 2 to portrait; each still lets the sensor flip
            // the screen 180 degrees. Any other type leaves the requested orientation untouched.
            if (book.getType() == 1) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else if (book.getType() == 2) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }

            // 监听屏幕方向变化
            orientationListener = new OrientationEventListener(context) {

                // Acts only while the lock is on, that is while lockImg's tag is true. It snaps
                // the raw angle to 0, 90, 180 or 270 and flashes the lock icon for two seconds
                // whenever that snapped value changes.
                @Override
                public void onOrientationChanged(int orientation) {
                    // The unknown value is reported when the device lies close to flat. It is
                    // skipped rather than being read as an angle.
                    if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
                        return;
                    }
                    // The listener is enabled before setContentView has run, so lockImg can still
                    // be null here. Its tag stays null until the first configuration change or
                    // lock tap, so both are checked before the Boolean cast.
                    if (lockImg != null && lockImg.getTag() != null && (Boolean) lockImg.getTag()) {
                        int thisOrientation = 0;
                        // Angles above 350 or below 10 leave thisOrientation at 0. Inside that
                        // range, only the windows of plus or minus 10 degrees around 90, 180 and
                        // 270 count. For example, 85 becomes 90 and 355 becomes 0, while 45
                        // returns without touching lastOrientation.
                        if (orientation <= 350 && orientation >= 10) {
                            if (orientation > 80 && orientation < 100) {
                                thisOrientation = 90;
                            } else if (orientation > 170 && orientation < 190) {
                                thisOrientation = 180;
                            } else if (orientation > 260 && orientation < 280) {
                                thisOrientation = 270;
                            } else {
                                return;
                            }
                        }

                        // lastOrientation starts at -1, so the first accepted reading always shows
                        // the icon. Later readings in the same quadrant are ignored.
                        if (lastOrientation != thisOrientation) {
                            lastOrientation = thisOrientation;
                            lockImg.setVisibility(View.VISIBLE);
                            // Clearing pending messages restarts the two-second hide timer, so an
                            // older message cannot hide the icon early.
                            lockHandler.removeCallbacksAndMessages(null);
                            lockHandler.sendEmptyMessageDelayed(0, 2000);
                        }
                    }
                }

            };
            // On devices whose sensor cannot report orientation the listener is never enabled.
            // There the lock icon appears only through configuration changes and taps.
            if (orientationListener.canDetectOrientation()) {
                orientationListener.enable();
            }
            setContentView(R.layout.activity_book);
            // The Settings file holds the one-time seek hint flag, keyed per user ID.
            preferences = getSharedPreferences("Settings", Context.MODE_PRIVATE);

            // 获取窗口大小
            bookUtil = new BookUtil(context);
            // thumbWidth is one thumbnail's width in pixels and drives the scroll offset computed
            // in resetAdapter. In windowArr, index 0 is used as a width and index 1 as a height in
            // the code below.
            thumbWidth = displayUtil.dp2px(context, 125);
            windowArr = displayUtil.GetDisplayWindow(this);

            // 初始化全局handler
            commonHandler = new CommonHandler(Looper.myLooper());
            // Every handler binds to the main looper, so messages posted from worker threads run
            // on the UI thread. They must exist before the threads below start, because those
            // threads post to them without null checks.
            handler = new MyHandler(Looper.myLooper());
            lockHandler = new LockHandler(Looper.myLooper());
            hotHandler = new HotHandler(Looper.myLooper());
            collectHandler = new CollectHandler(Looper.myLooper());
            autoContinueHandler = new AutoContinueHandler(Looper.myLooper());
            userHandler = new UserHandler(Looper.myLooper());
            userRecordHandler = new UserRecordHandler(Looper.myLooper());
            seekHintHandler = new SeekHintHandler(Looper.myLooper());

            // 自定义对话框
            dialog = new LoadingDialog(context, false, null);
            // downLoadingDialog exposes a progress bar that recording-package downloads fill. The
            // spinner dialog above covers plain network calls.
            downLoadingDialog = new DownLoadingDialog(context, false, null);

            // 获取存放路径
            dirStr = Environment.getExternalStorageDirectory() + context.getString(R.string.appDirectory) + new BookUtil(context).getDir(book.getPack()) + File.separator;

            // 获取自动阅读间隔阵列
            if (book.getAudioSeparate() != null) {
                // The comma list gives page boundary times in the single track, and a leading 0 is
                // prepended. Page i therefore plays from autoContinueArr[i] to autoContinueArr[i +
                // 1]. Empty fields become -1, which marks a page that is not played: "4000,,9000"
                // gives [0, 4000, -1, 9000]. String.split drops trailing empty fields, so only
                // inner blanks turn into -1. A non-numeric field throws NumberFormatException out
                // of onCreate.
                String[] arr = book.getAudioSeparate().split(",");
                autoContinueArr = new int[arr.length + 1];
                autoContinueArr[0] = 0;
                for (int i = 0; i < arr.length; i++) {
                    if (arr[i].equals("")) {
                        autoContinueArr[i + 1] = -1;
                    } else {
                        autoContinueArr[i + 1] = Integer.parseInt(arr[i]);
                    }
                }
            } else {
                // An empty array marks a sentence-by-sentence book. Every later test of
                // autoContinueArr.length > 0 chooses between the two playback models on this
                // basis.
                autoContinueArr = new int[0];
            }

            // 设置分享信息
            String qqID = getString(R.string.appQQID);
            // Registers the share SDK's sign-in handlers for QQ, QZone, WeChat and WeChat Moments,
            // using app keys from string resources. onActivityResult forwards the sign-in results
            // back to them.
            String qqKey = getString(R.string.appQQKey);
            UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(this, qqID, qqKey);
            qqSsoHandler.setTargetUrl(getString(R.string.website));
            qqSsoHandler.addToSocialSDK();

            QZoneSsoHandler qZoneSsoHandler = new QZoneSsoHandler(this, qqID, qqKey);
            qZoneSsoHandler.addToSocialSDK();

            // 添加微信平台
            String weiXinAppId = getString(R.string.appWeiXinID);
            String weiXinAppSecret = getString(R.string.appWeiXinSecret);
            UMWXHandler wxHandler = new UMWXHandler(this, weiXinAppId, weiXinAppSecret);
            wxHandler.addToSocialSDK();

            // 添加微信朋友圈
            UMWXHandler wxCircleHandler = new UMWXHandler(this, weiXinAppId, weiXinAppSecret);
            // This second WeChat handler, with setToCircle(true), registers the Moments target
            // that the share-gate dialog in CommonHandler posts to.
            wxCircleHandler.setToCircle(true);
            wxCircleHandler.addToSocialSDK();

            // 初始化控件
            halfView = findViewById(R.id.halfView);
            // Plain view lookups. They must run after setContentView and before any listener below
            // touches the views.
            moreHalfView1 = findViewById(R.id.moreHalfView1);
            moreHalfView2 = findViewById(R.id.moreHalfView2);
            loadingText = (TextView) findViewById(R.id.loadingText);
            pageText = (TextView) findViewById(R.id.pageText);
            likeText = (TextView) findViewById(R.id.likeText);
            likeLayout = (LinearLayout) findViewById(R.id.likeLayout);
            settingImg = (ImageView) findViewById(R.id.settingImg);
            homeImg = (ImageView) findViewById(R.id.homeImg);
            settingLayout = (RelativeLayout) findViewById(R.id.settingLayout);
            autoImg = (ImageView) findViewById(R.id.autoImg);
            shareImg = (ImageView) findViewById(R.id.shareImg);
            collectImg = (ImageView) findViewById(R.id.collectImg);
            helpWordImg = (ImageView) findViewById(R.id.helpWordImg);
            recordImg = (ImageView) findViewById(R.id.recordImg);
            collectionImg = (ImageView) findViewById(R.id.collectionImg);
            hotImg = (ImageView) findViewById(R.id.hotImg);
            portraitImg = (ImageView) findViewById(R.id.portraitImg);
            faqImg = (ImageView) findViewById(R.id.faqImg);
            playImg = (ImageView) findViewById(R.id.playImg);
            recommendHalfView = findViewById(R.id.recommendHalfView);
            recommendImg = (ImageView) findViewById(R.id.recommendImg);
            recommendLayout = (RelativeLayout) findViewById(R.id.recommendLayout);
            recommendContentLayout = (LinearLayout) findViewById(R.id.recommendContentLayout);
            recommendRefreshImg = (ImageView) findViewById(R.id.recommendRefreshImg);
            recommendCloseImg = (ImageView) findViewById(R.id.recommendCloseImg);
            translateImg = (ImageView) findViewById(R.id.translateImg);
            translateText = (TextView) findViewById(R.id.translateText);
            testImg = (ImageView) findViewById(R.id.testImg);
            testLayout = (RelativeLayout) findViewById(R.id.testLayout);
            testWordImg = (ImageView) findViewById(R.id.testWordImg);
            testPhraseImg = (ImageView) findViewById(R.id.testPhraseImg);
            testFollowImg = (ImageView) findViewById(R.id.testFollowImg);
            testChoiceImg = (ImageView) findViewById(R.id.testChoiceImg);
            testSpellImg = (ImageView) findViewById(R.id.testSpellImg);
            testCloseImg = (ImageView) findViewById(R.id.testCloseImg);
            lockImg = (ImageView) findViewById(R.id.lockImg);

            // 代理
            proxyLayout = (LinearLayout) findViewById(R.id.proxyLayout);
            proxyText = (TextView) findViewById(R.id.proxyText);

            // 文字热点
            hotspotLayout = (RelativeLayout) findViewById(R.id.hotspotLayout);

            // 翻页
            leftText = (TextView) findViewById(R.id.leftText);
            rightText = (TextView) findViewById(R.id.rightText);

            moreLayout = (RelativeLayout) findViewById(R.id.moreLayout);
            viewPager = (RelativeLayout) findViewById(R.id.viewPager);
            btnsLayout = (LinearLayout) findViewById(R.id.btnsLayout);
            btnsInsideLayout = (LinearLayout) findViewById(R.id.btnsInsideLayout);
            matchRecordAllLayout = (LinearLayout) findViewById(R.id.matchRecordAllLayout);
            matchSentenceLayout = (RelativeLayout) findViewById(R.id.matchSentenceLayout);
            matchRecordLayout = (RelativeLayout) findViewById(R.id.matchRecordLayout);
            recordProgressBar = (ProgressBar) findViewById(R.id.recordProgressBar);
            playProgressBar = (ProgressBar) findViewById(R.id.playProgressBar);
            matchRecordImg = (ImageView) findViewById(R.id.matchRecordImg);
            uploadImg = (ImageView) findViewById(R.id.uploadImg);
            matchPlayImg = (ImageView) findViewById(R.id.matchPlayImg);
            matchSentenceText = (TextView) findViewById(R.id.matchSentenceText);
            recordTimeText = (TextView) findViewById(R.id.recordTimeText);
            closeImg = (ImageView) findViewById(R.id.closeImg);
            textImg = (ImageView) findViewById(R.id.textImg);
            startImg = (ImageView) findViewById(R.id.startImg);

            seekLayout = (LinearLayout) findViewById(R.id.seekLayout);
            seekStartText = (TextView) findViewById(R.id.seekStartText);
            seekEndText = (TextView) findViewById(R.id.seekEndText);
            seekProgressBar = (ProgressBar) findViewById(R.id.seekProgressBar);
            // A zero max marks the seek bar as inactive. autoContinueSeek ignores every gesture
            // until AutoContinueHandler sets a real page length.
            seekProgressBar.setMax(0);

            // 拖动提示布局
            seekHintLayout = (RelativeLayout) findViewById(R.id.seekHintLayout);
            seekHintPointerImg = (ImageView) findViewById(R.id.seekHintPointerImg);
            seekHintStartText = (TextView) findViewById(R.id.seekHintStartText);
            seekHintText = (TextView) findViewById(R.id.seekHintText);
            seekHintKnownText = (TextView) findViewById(R.id.seekHintKnownText);
            seekHintProgressBar = (ProgressBar) findViewById(R.id.seekHintProgressBar);
            // 拖动提示
            if (preferences.getBoolean("isFirstSeekHint_" + ApplicationAttrs.getInstance().getUserInfo().getId(), true)) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("isFirstSeekHint_" + ApplicationAttrs.getInstance().getUserInfo().getId(), false);
                editor.commit();

                seekHintLayout.setVisibility(View.VISIBLE);
                // Message 1 starts SeekHintHandler's four-frame loop, which keeps re-posting
                // itself until the tap on the confirm text removes its messages.
                seekHintHandler.sendEmptyMessage(1);
                seekHintKnownText.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        seekHintLayout.setVisibility(View.GONE);
                        seekHintHandler.removeCallbacksAndMessages(null);
                    }
                });
                // Places the confirm text for the current orientation. onConfigurationChanged
                // repeats this after every rotation.
                resetSeekHintLayout();
            }

            // 跟读
            startImg.setTag(false);
            // The record entry button appears only for match books (matchType 1) when the user has
            // enrolled. resetAdapter hides it again on pages whose audio sums to zero.
            if (book.getMatchType() == 1 && ApplicationAttrs.getInstance().getUserInfo().getHasEnrollMatch() == 1) {
                matchRecordImg.setVisibility(View.VISIBLE);
            }
            // A true tag on matchRecordAllLayout means the record panel is collapsed. The
            // matchRecordAllLayout case in onClick acts only when the tag is false.
            matchRecordAllLayout.setTag(true);
            matchRecordAllLayout.setOnClickListener(this);
            matchRecordAllLayout.setClickable(false);// 防止两个button一起按
            // matchSentenceText's tag says whether the current page has any sentence text. textImg
            // toggles the sentence strip only while this tag is true.
            matchSentenceText.setTag(false);
            closeImg.setOnClickListener(this);
            textImg.setOnClickListener(this);
            matchRecordImg.setOnClickListener(this);
            uploadImg.setOnClickListener(this);
            matchPlayImg.setOnClickListener(this);
            // startImg gets its own listener instead of onClick. Its tag is true while a recording
            // is running.
            startImg.setOnClickListener(recordListener);
            // closeImg's tag doubles as the idle flag for playback of the user's own recording.
            // True means idle, so a tap on matchPlayImg starts playback; false means a tap stops
            // it.
            closeImg.setTag(true);// 默认是暂停状态
            uploadHandler = new UploadHandler(Looper.myLooper());
            dialog = new LoadingDialog(context, false, null);
            recordTimeHandler = new RecordTimeHandler(Looper.myLooper());
            playHandler = new PlayHandler(Looper.myLooper());
            vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            // Recordings are stored in one folder per user and book under the app directory.
            // mkdirs creates any missing parent folders.
            recordPath = Environment.getExternalStorageDirectory() + context.getString(R.string.appDirectory) + "/record/" + ApplicationAttrs.getInstance().getUserInfo().getId() + "/" + book.getId() + "/";
            File checkDir = new File(recordPath);
            if (!checkDir.exists()) {
                checkDir.mkdirs();
            }
            imageOptions = new ImageOptions().createOptions();
            imageLoader = ImageLoader.getInstance();
            // ImageLoader is a process-wide singleton, so it is initialised here only if no other
            // screen has done so already.
            if (!imageLoader.isInited()) {
                imageLoader.init(ImageLoaderConfiguration.createDefault(context));
            }

            // 设置监听
            settingImg.setTag(true);
            // A true tag on playImg means audio is playing. A true tag on translateImg shows
            // translations during track playback. A true tag on settingImg (set just above) means
            // the settings panel is closed.
            playImg.setTag(false);
            translateImg.setTag(false);
            settingImg.setOnClickListener(this);
            settingLayout.setOnClickListener(this);
            moreLayout.setOnClickListener(this);
            homeImg.setOnClickListener(this);
            autoImg.setOnClickListener(this);
            shareImg.setOnClickListener(this);
            likeLayout.setOnClickListener(this);
            collectImg.setOnClickListener(this);
            helpWordImg.setOnClickListener(this);
            recordImg.setOnClickListener(this);
            collectionImg.setOnClickListener(this);
            hotImg.setOnClickListener(this);
            portraitImg.setOnClickListener(this);
            faqImg.setOnClickListener(this);
            playImg.setOnClickListener(this);
            recommendImg.setOnClickListener(this);
            recommendHalfView.setOnClickListener(this);
            recommendRefreshImg.setOnClickListener(this);
            recommendCloseImg.setOnClickListener(this);
            translateImg.setOnClickListener(this);
            testLayout.setOnClickListener(this);
            testWordImg.setOnClickListener(this);
            testPhraseImg.setOnClickListener(this);
            testFollowImg.setOnClickListener(this);
            testChoiceImg.setOnClickListener(this);
            testSpellImg.setOnClickListener(this);
            testCloseImg.setOnClickListener(this);
            lockImg.setOnClickListener(this);
            leftText.setOnClickListener(this);
            rightText.setOnClickListener(this);
            halfView.setOnClickListener(this);
            moreHalfView1.setOnClickListener(this);
            moreHalfView2.setOnClickListener(this);

            // 付费漫画
            if (book.getIsBuy() != 1 && book.getPrice() > 0) {
                // buyText is looked up only in this branch. The buy-success path in CommonHandler
                // message 4 can be reached only through a tap on this text, so the field is set
                // whenever that message arrives.
                buyText = (TextView) findViewById(R.id.buyText);
                buyText.setVisibility(View.VISIBLE);
                buyText.setOnClickListener(this);
            }

            // 测试
            if (book.getIsTest() == 1) {
                // Only test-enabled books make testImg clickable. On tablets the play and
                // recommend icons are resized to squares of 4% of the longer screen side; for
                // example, 2048 px gives 81 px.
                testImg.setOnClickListener(this);
                // 改背景
                testImg.setImageResource(R.drawable.button_book_recommend_practice);
                if (displayUtil.isTablet(context)) {
                    int widthMax = windowArr[0] > windowArr[1] ? windowArr[0] : windowArr[1];
                    int margin = (int) (widthMax * 0.04);

                    // 播放按钮
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) playImg.getLayoutParams();
                    params.width = margin;
                    params.height = params.width;
                    playImg.setLayoutParams(params);

                    // 推荐图标
                    params = (RelativeLayout.LayoutParams) recommendImg.getLayoutParams();
                    params.width = margin;
                    params.height = params.width;
                    recommendImg.setLayoutParams(params);
                }
            }

            // 判断是否收藏过
            if (book.getIsCollect() > 0) {
                // Any isCollect value above zero counts as already collected. Later,
                // CollectHandler changes this tag and icon only from server answers.
                collectImg.setTag(true);
                collectImg.setImageResource(R.drawable.book_collect_hit);
            } else {
                collectImg.setTag(false);
                collectImg.setImageResource(R.drawable.book_collect);
            }

            // 喜欢
            likeText.setText(book.getLike() + "");
            // The like tag is local to this screen. It becomes true after one like, and from then
            // on a tap only shows a toast.
            likeText.setTag(false);

            // 添加Fragment
            fragment = new BookFragment(context, wordPlayer, durationPlayer, book, pageText, dirStr, bookUtil);
            // The fragment receives wordPlayer and durationPlayer from this activity. pausePlay
            // and onDestroy therefore also pause or stop whatever the fragment plays on them.
            viewPager.addView(fragment);

            // 缩略图
            thumbList = (HorizontalListView) findViewById(R.id.thumbList);
            adapter = new BookThumbAdapter(context, dataList, dirStr, null);
            thumbList.setAdapter(adapter);
            thumbList.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Thumbnail positions match dataList indexes, because MyHandler replaces the
                    // adapter's data with the same list it gives the fragment.
                    fragment.goPage(position, true);
                }
            });

            userService.getPortraitByUserID(context, portraitImg, book.getUserID());

            // 小精灵
            elfImg = new ImageView(context);
            // The elf marker is created in code and handed to the fragment. showElf and
            // AutoContinueHandler cast its layout params to RelativeLayout.LayoutParams and move
            // it by margins.
            elfImg.setVisibility(View.INVISIBLE);
            elfImg.setImageResource(R.drawable.book_elf);
            fragment.addElfImg(elfImg);
            animationDrawable = new AnimationDrawable();

            // 判断durationPlayer/player播放完毕
            durationPlayer.getMediaPlayer().setOnCompletionListener(new OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    // When the user's own recording ends, the bar is filled to its end, because
                    // the 50 ms polling may stop short of it. matchPausePlay then resets the play
                    // icon and ends the polling.
                    playProgressBar.setProgress(playProgressBar.getMax());
                    matchPausePlay();
                }
            });

            // Runs each time the main player finishes a file. It clears the sentence overlays,
            // reports listening in the background, and then, 700 ms later, picks the next item
            // according to whichever mode flag is set.
            player.getMediaPlayer().setOnCompletionListener(new OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    fragment.showAddCoin();
                    elfImg.setVisibility(View.INVISIBLE);
                    hotspotLayout.removeAllViews();
                    translateText.setVisibility(View.GONE);
                    playImg.setTag(false);
                    playImg.setImageResource(R.drawable.button_book_play);

                    // Reporting runs off the UI thread. Outside continuous mode it waits one
                    // second, measures the finished file with durationPlayer and posts that value
                    // as seconds. In every mode it then logs a reward for the current page. Any
                    // failure, such as an empty dataList, is only printed.
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                Map<String, Object> map = new HashMap<String, Object>();
                                // 非连播时记录播放时长
                                if (!isAutoingContinue) {
                                    // The path is read before the one-second sleep, so a file
                                    // started in the meantime does not change what is measured.
                                    String audio = player.getPath();
                                    Thread.sleep(1000);

                                    // 播放时长
                                    map = new HashMap<String, Object>();
                                    map.put("seconds", durationPlayer.getDuration(audio));
                                    new MainService().post(context, "/data/moli/addUserListenDuration", map);
                                }

                                // 平时阅读奖励
                                // 增加自己拥有某样漫画币
                                map = new HashMap<String, Object>();
                                // 这个contenID是指具体某页漫画的ID
                                map.put("contentID", dataList.get(fragment.getCurrentItem()).getId());
                                map.put("toolsID", "00000000000000000010");
                                map.put("toolsNum", "1");
                                new MainService().post(context, "/data/moli/addMoliToolsLog", map);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();

                    animationDrawable.stop();

                    // 判断是否自动停止
                    if (isAutoingThisOne) {
                        // Per-page sentence reading, for books without a track array only. It
                        // advances the sentence index, and autoThisOne ends the chain once the
                        // index passes the page's last sentence.
                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                // 连播不自动跳页
                                if (autoContinueArr.length <= 0 && !player.isPlaying()) {
                                    autoThisOneIndex++;
                                    autoThisOne();
                                }
                            }
                        }, 700);
                    }
                    // Whole-book reading advances the sentence and wraps to the next page when the
                    // index reaches the page's count. For example, with 3 sentences, index 2
                    // becomes 3, resets to 0, and nowIndex moves on.
                    if (isAutoing) {
                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                // The isPlaying check keeps a second file from starting if
                                // playback was restarted during the 700 ms wait.
                                if (!player.isPlaying()) {
                                    autoArrIndex++;
                                    if (autoArrIndex == audioArr.length) {
                                        autoArrIndex = 0;
                                        nowIndex++;
                                    }
                                    auto();
                                }
                            }
                        }, 700);
                    }
                    // The single track has reached its end, so continuous reading starts again
                    // from the first page. autoContinue itself does not check the mode flag.
                    if (isAutoingContinue) {
                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                fragment.goPage(0, false);
                                autoContinue();
                            }
                        }, 700);
                    }
                }
            });
            // Runs when a track is prepared, in a page-tracking mode, for a book not blocked by
            // the share gate. It jumps to the current page's start and starts the tracker with
            // what set to that start time. Pages with a -1 on either boundary keep the player's
            // own start.
            player.getMediaPlayer().setOnPreparedListener(new OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mp) {
                    // 不受分享限制时
                    if (book.getIsNeedShare() != 1 || book.getIsShared() != 1) {
                        // 连播时跳到当前页的起始时间
                        if (autoContinueArr.length > 0) {
                            if ((isAutoingThisOne || isAutoingContinue) && autoContinueArr[fragment.getCurrentItem()] != -1 && autoContinueArr[fragment.getCurrentItem() + 1] != -1) {
                                player.getMediaPlayer().seekTo(autoContinueArr[fragment.getCurrentItem()]);
                                autoContinueHandler.sendEmptyMessage(autoContinueArr[fragment.getCurrentItem()]);
                            }
                        }
                    }
                }
            });

            // Asks the server whether the book still needs a share and stores the returned state
            // as isShared. When isNeedShare is 1, an isShared of 1 blocks all playback. Message 6
            // then decides whether to show the share dialog; on failure no message is sent.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        Map<String, Object> map = new HashMap<String, Object>();
                        map.put("bookID", book.getId());
                        String bookResponse = new MainService().post(context, "/data/moli/isBookShare", map);
                        JSONObject bookObj = new JSONObject(bookResponse);
                        book.setIsShared(bookObj.getInt("state"));
                        commonHandler.sendEmptyMessage(6);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();

            // 获取页面信息
            new Thread(new Runnable() {

                // Reads "<pack without extension>/<bookId>.txt" and parses its contentJsonList
                // into dataList; for pack "a/b.zip" and ID 7 that is "a/b/7.txt". A non-empty list
                // sends message 1. An empty list, a pack without a dot or any parse error ends in
                // 9999.
                @Override
                public void run() {
                    try {
                        // 读取内容
                        String filePath = book.getPack().substring(0, book.getPack().lastIndexOf("."));
                        dataList = new JsonToModelList().analyze(new JSONObject(new TxtUtil().readSdCardFile(context, filePath + File.separator + book.getId() + ".txt")).getString("contentJsonList"), BookContent.class);
                        if (dataList.size() > 0) {
                            Message msg = new Message();
                            msg.what = 1;
                            if (savedInstanceState == null) {
                                msg.arg1 = -1;
                            } else {
                                msg.arg1 = savedInstanceState.getInt("currentItem");
                            }
                            // dataList has already been replaced on this worker thread. MyHandler
                            // therefore reads the field itself, not the message, and arg1 carries
                            // only the saved page or -1.
                            handler.sendMessage(msg);
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    handler.sendEmptyMessage(9999);
                }
            }).start();

            // 增加阅读数
            new Thread(new Runnable() {

                // Counts a read on the server, sending the fixed from value as it is. Failures are
                // only printed and do not affect the screen.
                @Override
                public void run() {
                    try {
                        Map<String, Object> map = new HashMap<String, Object>();
                        map.put("moliID", book.getId());
                        map.put("from", 13);
                        new MainService().post(context, "/data/moli/addMoliReadNum", map);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();

            // 代理
            new Thread(new Runnable() {

                // Fetches the book's link entries and shuffles them so that a random one is shown.
                // An empty list shows nothing; otherwise message 1 lays out the sliding panel with
                // the first entry.
                @Override
                public void run() {
                    try {
                        Map<String, Object> map = new HashMap<String, Object>();
                        map.put("moliID", book.getId());
                        String response = new MainService().post(context, "/data/moli/getProxyList", map);
                        final List<BookProxy> proxyList = new JsonToModelList().analyze(new JSONObject(response).getString("msg"), BookProxy.class);

                        // 随机取一个代理
                        if (proxyList.size() > 0) {
                            Collections.shuffle(proxyList);
                            Message msg = new Message();
                            msg.what = 1;
                            msg.obj = proxyList.get(0);
                            commonHandler.sendMessage(msg);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();

            // 阅读用户ID
            myUserID = ApplicationAttrs.getInstance().getUserInfo().getId();
            // Both adapters start empty. They get rows only when their dialogs load pages of users
            // or recordings.
            userAdapter = new BookHotUserAdapter(context, new ArrayList<UserInfo>());
            userRecordAdapter = new BookUserRecordAdapter(context, new ArrayList<BookContentUserRecord>());

            // Resets the mode flags and silences every player before any page data arrives, so the
            // play icon and the overlays start in the stopped state.
            this.autoStop();
            this.pausePlay();

            // 用户录音
            getUserRecordData();

            // 阅读页面底部推荐
            getSimilarBook();
        }
    }

    /**
     * 点击页面时收起代理布局
     */
    public void onFragmentClick() {
        // Message 3 slides the link panel back toward its collapsed margin, 15 px per pass.
        // Nothing moves if the panel is already collapsed.
        commonHandler.sendEmptyMessage(3);
    }

    /**
     * Single click dispatcher for every view registered with this activity; most cases read and
     * flip view tags that serve as toggle state. Before any case runs, it posts message 3 so that
     * an expanded link panel slides closed on every tap.
     */
    @SuppressLint("NewApi")
    @Override
    public void onClick(View v) {
        // 收起代理布局
        commonHandler.sendEmptyMessage(3);

        switch (v.getId()) {
        case R.id.homeImg:
            finish();
            break;
        case R.id.autoImg:
            // 付费漫画
            if (book.getIsBuy() != 1 && book.getPrice() > 0 && fragment.getCurrentItem() >= book.getPreviewPage()) {
                showNoBuy();
            } else {
                // Collapses the settings panel and stops per-page reading first. Otherwise the
                // completion listener could advance two chains at once.
                hideLayout(true);
                isAutoingThisOne = false;
                this.pausePlay();

                // 隐藏小精灵和热点
                elfImg.setVisibility(View.INVISIBLE);
                hotspotLayout.removeAllViews();
                translateText.setVisibility(View.GONE);

                // 自动读句/自动读
                if (autoContinueArr.length > 0) {
                    // Books with a track array read continuously through the track. Other books
                    // start whole-book sentence reading from the current page.
                    isAutoingContinue = true;
                    autoContinue();
                } else if (userRecordDirStr == null && book.getAudioPath() != null && book.getAudioSeparate() != null) {
                    isAutoingContinue = true;
                    autoContinue();
                } else {
                    isAutoing = true;
                    nowIndex = fragment.getCurrentItem();
                    auto();
                }

                // 提示
                Toast.makeText(context, R.string.bookAutoStart, Toast.LENGTH_SHORT).show();
            }
            break;
        case R.id.helpWordImg:
            // 停止自动读
            this.autoStop();
            this.pausePlay();

            // The helper screen receives the book as fastjson text, the same form in which this
            // activity reads its own book extra.
            Intent intent = new Intent(context, BookHelpWordActivity.class);
            intent.putExtra("book", JSON.toJSONString(book));
            startActivity(intent);
            break;
        case R.id.recordImg:
            // 停止自动读
            this.autoStop();
            this.pausePlay();

            // 静默跟读
            intent = new Intent(context, BookRecordActivity.class);
            // The silent read-along screen gets the book folder and the current page, so it can
            // start where the reader is.
            intent.putExtra("dirStr", dirStr);
            intent.putExtra("book", JSON.toJSONString(book));
            intent.putExtra("currentItem", fragment.getCurrentItem());
            startActivity(intent);
            break;
        case R.id.collectionImg:
            // Jumping to the collection closes this reader. A null or empty collectionID only
            // shows a toast.
            if (book.getCollectionID() != null && !book.getCollectionID().equals("")) {
                intent = new Intent(context, BookCollectionActivity.class);
                intent.putExtra("collectionID", book.getCollectionID());
                startActivity(intent);
                finish();
            } else {
                Toast.makeText(context, R.string.collectionNone, Toast.LENGTH_SHORT).show();
            }
            break;
        case R.id.hotImg:
            // 停止自动读
            this.autoStop();
            this.pausePlay();

            // Loads the first page of users who marked hotspots on the current image. The true
            // flag shows the spinner, and UserHandler opens the dialog.
            getUserData(true);
            break;
        case R.id.collectImg:
            // 收藏或取消收藏
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        Map<String, Object> map = new HashMap<String, Object>();
                        map.put("moliID", book.getId());
                        String response = new MainService().post(context, "/data/moli/addOrCancleUserMoliCollect", map);
                        // The server toggles the collection and answers with a state: 0 means now
                        // collected and 1 means removed. Exceptions are mapped to 9999, which
                        // CollectHandler shows as a failure.
                        int state = new JSONObject(response).getInt("state");
                        collectHandler.sendEmptyMessage(state);
                    } catch (Exception e) {
                        e.printStackTrace();
                        collectHandler.sendEmptyMessage(9999);
                    }
                }
            }).start();
            break;
        case R.id.shareImg:
            // 停止自动读
            this.autoStop();
            this.pausePlay();

            // 页面还没读入 (或读入失败) 时没有可分享的页面图片
            if (dataList.size() == 0) {
                break;
            }

            // The share image is the first page's thumbnail. The regex inserts _thumb before the
            // last extension, so img/p1.jpg becomes img/p1_thumb.jpg; a path without an extension
            // stays unchanged.
            UMImage umImage = new UMImage(context, getString(R.string.appIpUpload) + dataList.get(0).getImagePath().replaceAll("\\.([^./]*)$", "_thumb.$1"));

            // 分享弹窗
            final SharePop sharePop = new SharePop(this, mController);
            // The popup receives the content ID, a fixed tools ID and a count of 20, along with
            // the title, text, image and this book's mobile detail link.
            sharePop.setContentID(book.getId());
            sharePop.setToolsID("00000000000000000010");
            sharePop.setToolsNum("20");
            sharePop.setShareContent(getString(R.string.appName) + " - " + book.getName(), book.getName(), umImage, getString(R.string.websiteMobile) + "/book/detail/" + book.getId());
            // Anchored to the decor view at the bottom edge, so the popup overlays the whole
            // reader.
            sharePop.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
            break;
        case R.id.likeLayout:
            if ((Boolean) likeText.getTag()) {
                Toast.makeText(context, R.string.bookLikeed, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, R.string.bookLikeOk, Toast.LENGTH_SHORT).show();
                likeText.setTag(true);
                // The count is raised locally right away, before the server is told. The reward
                // log below needs dataList to hold the current page.
                book.setLike(book.getLike() + 1);
                likeText.setText(book.getLike() + "");
                fragment.showAddCoin();

                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            Map<String, Object> map = new HashMap<String, Object>();
                            map.put("moliID", book.getId());
                            new MainService().post(context, "/data/moli/addMoliLikeCount", map);

                            // 平时阅读奖励
                            // 增加自己拥有某样漫画币
                            map = new HashMap<String, Object>();
                            // 这个contenID是指具体某页漫画的ID
                            map.put("contentID", dataList.get(fragment.getCurrentItem()).getId());
                            map.put("toolsID", "00000000000000000010");
                            map.put("toolsNum", "1");
                            new MainService().post(context, "/data/moli/addMoliToolsLog", map);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
            break;
        case R.id.settingImg:
            // 停止自动读
            this.autoStop();
            // Clicking the record container collapses the record panel when it is open, so that
            // panel is closed whenever settings open.
            this.pausePlay();
            matchRecordAllLayout.performClick();

            // A true tag means the panel is closed. Opening slides settingLayout down from one
            // panel height above, fades the dim overlay in and turns the gear 180 degrees, all
            // over the 300 ms duration.
            if ((Boolean) settingImg.getTag()) {
                settingImg.setTag(false);

                // translate
                TranslateAnimation animationTranslate = new TranslateAnimation(0, 0, -settingLayout.getHeight(), 0);
                // alpha
                AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
                alphaAnimation.setAnimationListener(animationListenerEnable);
                // Fill-after keeps the overlay at full opacity once the fade ends; without it, the
                // view returns to its pre-animation state.
                alphaAnimation.setFillAfter(true);
                alphaAnimation.setDuration(duration);
                halfView.startAnimation(alphaAnimation);

                // translate动画
                animationTranslate.setFillAfter(true);
                animationTranslate.setDuration(duration);
                animationTranslate.setAnimationListener(new AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                        // 正在编辑热度时重置
                        if (fragment.getHotingStatus() == 1) {
                            // Opening the panel ends an in-progress edit of the user's own
                            // hotspots (status 1).
                            fragment.resetHot();
                        }

                        // 按钮可点击
                        homeImg.setClickable(true);
                        // Controls are enabled and shown at the start of the slide. hideLayout is
                        // the mirror image: it disables and hides them only when its slide ends.
                        autoImg.setClickable(true);
                        helpWordImg.setClickable(true);
                        recordImg.setClickable(true);
                        moreLayout.setClickable(true);
                        shareImg.setClickable(true);
                        collectionImg.setClickable(true);
                        hotImg.setClickable(true);
                        likeLayout.setClickable(true);
                        collectImg.setClickable(true);
                        likeText.setClickable(true);
                        portraitImg.setClickable(true);
                        thumbList.setClickable(true);
                        settingLayout.setClickable(true);

                        // 按钮显示
                        homeImg.setVisibility(View.VISIBLE);
                        autoImg.setVisibility(View.VISIBLE);
                        helpWordImg.setVisibility(View.VISIBLE);
                        recordImg.setVisibility(View.VISIBLE);
                        moreLayout.setVisibility(View.VISIBLE);
                        shareImg.setVisibility(View.VISIBLE);
                        collectionImg.setVisibility(View.VISIBLE);
                        hotImg.setVisibility(View.VISIBLE);
                        likeLayout.setVisibility(View.VISIBLE);
                        collectImg.setVisibility(View.VISIBLE);
                        likeText.setVisibility(View.VISIBLE);
                        portraitImg.setVisibility(View.VISIBLE);
                        thumbList.setVisibility(View.VISIBLE);
                        settingLayout.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Restores the thumbnail strip to the offset last computed in
                        // resetAdapter, because the strip was GONE until this slide began.
                        thumbList.scrollTo(positionX);
                    }
                });
                settingLayout.startAnimation(animationTranslate);

                // rotate
                Animation animationRotate = new RotateAnimation(0, -180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                animationRotate.setFillAfter(true);
                animationRotate.setDuration(duration);
                settingImg.startAnimation(animationRotate);
            } else {
                hideLayout(true);
            }
            break;
        case R.id.halfView:
            hideLayout(true);
            break;
        case R.id.moreHalfView1:
            hideMoreLayout();
            break;
        case R.id.moreHalfView2:
            hideMoreLayout();
            break;
        case R.id.moreLayout:
            // The more menu toggles on isShown. When it opens, it is placed 6 dp left of the more
            // button's on-screen x and 40 dp from the top, and two transparent views catch outside
            // taps to close it.
            if (btnsLayout.isShown()) {
                hideMoreLayout();
            } else {
                int[] arr = new int[2];
                moreLayout.getLocationOnScreen(arr);
                LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                params.setMargins(arr[0] - displayUtil.dp2px(context, 6), displayUtil.dp2px(context, 40), 0, 0);
                btnsLayout.setLayoutParams(params);

                moreHalfView1.setVisibility(View.VISIBLE);
                moreHalfView2.setVisibility(View.VISIBLE);
                btnsLayout.setVisibility(View.VISIBLE);
                // Replays the inner row's child layout animation each time the menu opens.
                btnsInsideLayout.startLayoutAnimation();
            }
            break;
        case R.id.portraitImg:
            // 停止自动读
            this.autoStop();
            this.pausePlay();
            // The reader finishes before the creator page opens, so Back from the creator page
            // skips this screen.
            finish();

            Intent i = new Intent(context, BookCreaterActivity.class);
            i.putExtra("createrID", book.getUserID());
            startActivity(i);
            break;
        case R.id.faqImg:
            // 自定义对话框
            final AlertDialog alertDialogFaq = new AlertDialog.Builder(context).create();
            // Like every dialog here, this one is shown first and then gets its layout set on its
            // window.
            alertDialogFaq.setCanceledOnTouchOutside(true);
            alertDialogFaq.show();
            Window windowFaq = alertDialogFaq.getWindow();
            windowFaq.setContentView(R.layout.alert_dialog_book_hint);

            userService.getPortraitByUserID(context, (ImageView) windowFaq.findViewById(R.id.hintPortraitImg), book.getUserID());
            // 确定按钮
            windowFaq.findViewById(R.id.okBtn).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    alertDialogFaq.dismiss();
                }
            });
            break;
        // A true tag means playing, so a tap pauses. Otherwise playback resumes only when the book
        // has no track array or the position is still before the page's end time. For example, at
        // 9500 ms with a page end of 9000 the tap does nothing.
        case R.id.playImg:
            // 播放图标状态
            if ((Boolean) playImg.getTag()) {
                playImg.setTag(false);
                playImg.setImageResource(R.drawable.button_book_play);
                player.pausePlay();
            } else {
                int position = player.getMediaPlayer().getCurrentPosition();
                // 没有连播区间的书 (逐句音频) 直接接着播
                if (autoContinueArr.length <= 0 || position < autoContinueArr[fragment.getCurrentItem() + 1]) {
                    playImg.setTag(true);
                    playImg.setImageResource(R.drawable.button_book_pause);

                    player.startPlay();
                    if (autoContinueArr.length > 0) {
                        // Resuming a track restarts the 10 ms tracker, with what set to the
                        // current position.
                        autoContinueHandler.sendEmptyMessage(position);
                    }
                }
            }
            break;
        case R.id.leftText:
            fragment.previous(true);
            break;
        case R.id.rightText:
            fragment.next(true);
            break;
        case R.id.buyText:
            // Closes any leftover spinner and then compares the user's diamond balance with the
            // price. Too few diamonds opens a recharge prompt; otherwise a confirm dialog shows
            // the balance and the price.
            dialog.dismiss();
            int diamond = ApplicationAttrs.getInstance().getUserInfo().getMoliDiamod();
            if (diamond < book.getPrice()) {
                final AlertDialog alertDialogPrice = new AlertDialog.Builder(context).create();
                alertDialogPrice.setCanceledOnTouchOutside(true);
                alertDialogPrice.show();
                Window window = alertDialogPrice.getWindow();
                window.setContentView(R.layout.alert_dialog);
                ((TextView) window.findViewById(R.id.titleText)).setText(R.string.bookPricingTitle);
                // 充值
                window.findViewById(R.id.okBtn).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        alertDialogPrice.dismiss();
                        context.startActivity(new Intent(context, MainSettingBuyActivity.class));
                    }
                });

                // 不需要
                window.findViewById(R.id.noBtn).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        alertDialogPrice.dismiss();
                    }
                });
            } else {
                // 自定义对话框
                final AlertDialog alertDialogBuy = new AlertDialog.Builder(context).create();
                alertDialogBuy.setCanceledOnTouchOutside(true);
                alertDialogBuy.show();
                Window window = alertDialogBuy.getWindow();
                window.setContentView(R.layout.alert_dialog_more);
                ((TextView) window.findViewById(R.id.titleText)).setText(R.string.bookBuyTitle);
                // 内容
                TextView moreText = (TextView) window.findViewById(R.id.moreText);
                moreText.setGravity(Gravity.CENTER);
                moreText.setText(String.format(getString(R.string.bookBuyMore), diamond, book.getPrice()));
                Button okBtn = (Button) window.findViewById(R.id.okBtn);
                okBtn.setText(R.string.ok);
                okBtn.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        alertDialogBuy.dismiss();
                        // The spinner shown here is closed by CommonHandler message 4 or message
                        // 5.
                        dialog.show();
                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    Map<String, Object> map = new HashMap<String, Object>();
                                    map.put("bookID", book.getId());
                                    map.put("num", book.getPrice());
                                    // The purchase request carries a token added by MethodUtil.
                                    // State 0 is success (message 4); any other state or an
                                    // exception is failure (message 5).
                                    methodUtil.addToken(context, map);
                                    String response = new MainService().post(context, "/data/moli/addBookBuy", map);
                                    if (new JSONObject(response).getInt("state") == 0) {
                                        commonHandler.sendEmptyMessage(4);
                                        return;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                commonHandler.sendEmptyMessage(5);
                            }
                        }).start();
                    }
                });

                Button noBtn = (Button) window.findViewById(R.id.noBtn);
                noBtn.setText(R.string.no);
                // 关闭
                noBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        alertDialogBuy.dismiss();
                    }
                });
            }
            break;
        case R.id.recommendImg:
            // 停止自动读
            this.autoStop();
            this.pausePlay();

            recommendLayout.setVisibility(View.VISIBLE);
            break;
        case R.id.recommendHalfView:
            recommendLayout.setVisibility(View.GONE);
            break;
        case R.id.recommendRefreshImg:
            // Refetches recommendations. The spinner started in getSimilarBook stops when message
            // 7 arrives, even if the list is empty.
            getSimilarBook();
            break;
        case R.id.recommendCloseImg:
            recommendLayout.setVisibility(View.GONE);
            break;
        case R.id.translateImg:
            // Only flips the flag and the icon. AutoContinueHandler reads the tag on every tick to
            // decide whether to update the translation text.
            if ((Boolean) translateImg.getTag()) {
                translateImg.setTag(false);
                translateImg.setImageResource(R.drawable.button_book_recommend_translate_close);
            } else {
                translateImg.setTag(true);
                translateImg.setImageResource(R.drawable.button_book_recommend_translate_open);
            }
            break;
        case R.id.testImg:
            // Test buttons become squares of 12% of the screen width; 1080 px, for example, gives
            // 129 px. This runs on every open, so after a rotation it picks up the new width.
            int margin = (int) (windowArr[0] * 0.12);

            // 字词按钮
            LinearLayout.LayoutParams paramsTest = (LinearLayout.LayoutParams) testWordImg.getLayoutParams();
            paramsTest.width = margin;
            paramsTest.height = paramsTest.width;
            testWordImg.setLayoutParams(paramsTest);

            // 短语按钮
            paramsTest = (LinearLayout.LayoutParams) testPhraseImg.getLayoutParams();
            paramsTest.width = margin;
            paramsTest.height = paramsTest.width;
            testPhraseImg.setLayoutParams(paramsTest);

            // 跟读按钮
            paramsTest = (LinearLayout.LayoutParams) testFollowImg.getLayoutParams();
            paramsTest.width = margin;
            paramsTest.height = paramsTest.width;
            testFollowImg.setLayoutParams(paramsTest);

            // 选择按钮
            paramsTest = (LinearLayout.LayoutParams) testChoiceImg.getLayoutParams();
            paramsTest.width = margin;
            paramsTest.height = paramsTest.width;
            testChoiceImg.setLayoutParams(paramsTest);

            // 拼单词按钮
            paramsTest = (LinearLayout.LayoutParams) testSpellImg.getLayoutParams();
            paramsTest.width = margin;
            paramsTest.height = paramsTest.width;
            testSpellImg.setLayoutParams(paramsTest);

            // Opening the tests hides the recommendations.
            recommendLayout.setVisibility(View.GONE);
            testLayout.setVisibility(View.VISIBLE);
            break;
        case R.id.testLayout:
            testLayout.setVisibility(View.GONE);
            break;
        case R.id.testCloseImg:
            testLayout.setVisibility(View.GONE);
            break;
        case R.id.testWordImg:
            // Tests need a bought or free book, with no preview allowance. Each test screen gets
            // the book and its question list as fastjson text, all taken from the first entry of
            // dataList.
            if (book.getIsBuy() != 1 && book.getPrice() > 0) {
                Toast.makeText(context, R.string.bookTestWordBuy, Toast.LENGTH_LONG).show();
            } else {
                // 跳单词
                intent = new Intent(context, BookTestActivity.class);
                intent.putExtra("book", JSON.toJSONString(book));
                intent.putExtra("testWordArr", JSON.toJSONString(dataList.get(0).getTestWordArr()));
                startActivity(intent);
            }
            break;
        case R.id.testPhraseImg:
            if (book.getIsBuy() != 1 && book.getPrice() > 0) {
                Toast.makeText(context, R.string.bookTestWordBuy, Toast.LENGTH_LONG).show();
            } else {
                // 跳短语
                intent = new Intent(context, BookTestPhraseActivity.class);
                intent.putExtra("book", JSON.toJSONString(book));
                intent.putExtra("testPhraseArrNew", JSON.toJSONString(dataList.get(0).getTestPhraseArrNew()));
                startActivity(intent);
            }
            break;
        case R.id.testFollowImg:
            if (book.getIsBuy() != 1 && book.getPrice() > 0) {
                Toast.makeText(context, R.string.bookTestWordBuy, Toast.LENGTH_LONG).show();
            } else {
                // 跳跟读
                intent = new Intent(context, BookTestFollowActivity.class);
                intent.putExtra("book", JSON.toJSONString(book));
                intent.putExtra("testFollowArr", JSON.toJSONString(dataList.get(0).getTestFollowArr()));
                startActivity(intent);
            }
            break;
        case R.id.testChoiceImg:
            if (book.getIsBuy() != 1 && book.getPrice() > 0) {
                Toast.makeText(context, R.string.bookTestWordBuy, Toast.LENGTH_LONG).show();
            } else {
                // 跳选择
                intent = new Intent(context, BookTestChoiceActivity.class);
                intent.putExtra("book", JSON.toJSONString(book));
                intent.putExtra("testChoiceArr", JSON.toJSONString(dataList.get(0).getTestChoiceArr()));
                startActivity(intent);
            }
            break;
        case R.id.testSpellImg:
            if (book.getIsBuy() != 1 && book.getPrice() > 0) {
                Toast.makeText(context, R.string.bookTestWordBuy, Toast.LENGTH_LONG).show();
            } else {
                // 跳拼单词
                intent = new Intent(context, BookTestSpellActivity.class);
                intent.putExtra("book", JSON.toJSONString(book));
                intent.putExtra("testSpellArr", JSON.toJSONString(dataList.get(0).getTestSpellArr()));
                startActivity(intent);
            }
            break;
        case R.id.matchRecordAllLayout:
            // A false tag means the record panel is open. Closing stops own-recording playback,
            // page audio and any recording without uploading (type -1). It then slides the panel
            // back and swaps it for the entry button when the animation ends.
            if (!(Boolean) matchRecordAllLayout.getTag()) {
                matchPausePlay();
                this.pausePlay();
                StopRecordAll(-1);
                matchRecordAllLayout.setTag(true);
                matchSentenceLayout.setTag(true);
                AnimationSet animationSetBack = (AnimationSet) AnimationUtils.loadAnimation(context, R.drawable.animation_show_match_record_back);
                animationSetBack.setAnimationListener(new AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                        matchSentenceLayout.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        matchRecordAllLayout.setClickable(false);
                        matchRecordLayout.setClickable(false);
                        uploadImg.setClickable(false);

                        startImg.setClickable(false);
                        closeImg.setClickable(false);
                        textImg.setClickable(false);

                        matchPlayImg.setClickable(false);
                        matchRecordImg.setClickable(true);

                        matchRecordLayout.setVisibility(View.INVISIBLE);
                        matchRecordImg.setVisibility(View.VISIBLE);
                    }
                });
                matchRecordLayout.startAnimation(animationSetBack);
            }
            break;
        case R.id.matchRecordImg:
            // Opens the record panel. Progress indicators are reset and hidden, the panel becomes
            // clickable as its show animation starts, and the entry button is hidden.
            this.pausePlay();
            recordTimeText.setVisibility(View.GONE);
            recordProgressBar.setVisibility(View.GONE);
            playProgressBar.setVisibility(View.GONE);
            recordProgressBar.setProgress(0);
            playProgressBar.setProgress(0);
            // A false tag marks the panel as open. A true tag on matchSentenceLayout keeps the
            // sentence strip hidden until textImg is tapped.
            matchRecordAllLayout.setTag(false);
            matchSentenceLayout.setTag(true);
            AnimationSet animationSet = (AnimationSet) AnimationUtils.loadAnimation(context, R.drawable.animation_show_match_record);
            matchRecordLayout.startAnimation(animationSet);
            animationSet.setAnimationListener(new AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    matchRecordAllLayout.setClickable(true);
                    matchRecordLayout.setClickable(true);
                    uploadImg.setClickable(true);

                    startImg.setClickable(true);
                    closeImg.setClickable(true);
                    textImg.setClickable(true);

                    matchPlayImg.setClickable(true);
                    matchRecordImg.setClickable(false);

                    matchRecordLayout.setVisibility(View.VISIBLE);
                    matchRecordImg.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }
            });
            matchRecordLayout.startAnimation(animationSet);
            break;
        case R.id.uploadImg:
            // Submits the whole read-along set for this book. The request lists the IDs of pages
            // that have sentences; with pages A, B and C where only A and C have sentences, it
            // sends "A,C".
            Toast.makeText(context, R.string.bookRecordUploadStart, Toast.LENGTH_SHORT).show();
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        // 拼接有句子的页面ID
                        String allContentID = "";
                        for (int i = 0; i < dataList.size(); i++) {
                            BookContent bookContent = dataList.get(i);
                            if (bookContent.getListMore().size() > 0) {
                                if (i == dataList.size() - 1) {
                                    allContentID += bookContent.getId();
                                } else {
                                    allContentID += bookContent.getId() + ",";
                                }
                            }
                        }
                        Map<String, Object> map = new HashMap<String, Object>();
                        map.put("moliID", book.getId());
                        map.put("allContentID", allContentID);
                        String response = new MainService().post(context, "/data/moli/addUserContentRecordForMatch", map);
                        uploadHandler.sendEmptyMessage(new JSONObject(response).getInt("state"));
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    uploadHandler.sendEmptyMessage(9999);
                }
            }).start();
            break;
        case R.id.matchPlayImg:
            // 付费漫画
            if (book.getIsBuy() != 1 && book.getPrice() > 0 && fragment.getCurrentItem() >= book.getPreviewPage()) {
                showNoBuy();
            } else {
                StopRecordAll(-1);
                // 播放图标状态
                final Object tag = matchPlayImg.getTag();
                if (tag != null) {
                    if ((Boolean) closeImg.getTag()) {
                        closeImg.setTag(false);
                        matchPlayImg.setImageResource(R.drawable.button_book_match_cancel);
                        playProgressBar.setVisibility(View.VISIBLE);
                        playProgressBar.setProgress(0);
                        // The web audio is started on a worker thread. Once that call returns, the
                        // bar's max is set to the reported duration and PlayHandler begins polling
                        // progress every 50 ms.
                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                                durationPlayer.playWebAudioMainThread(context, tag.toString());
                                playProgressBar.setMax(durationPlayer.getDurationNow());
                                playProgressBar.setProgress(0);
                                playHandler.sendEmptyMessage(0);
                            }
                        }).start();
                    } else {
                        matchPausePlay();
                    }
                }
            }
            break;
        case R.id.textImg:
            // The sentence strip toggles only when the page has text. A true tag on
            // matchSentenceLayout means the strip is hidden.
            if ((Boolean) matchSentenceText.getTag()) {
                if ((Boolean) matchSentenceLayout.getTag()) {
                    matchSentenceLayout.setTag(false);
                    matchSentenceLayout.setVisibility(View.VISIBLE);
                } else {
                    matchSentenceLayout.setTag(true);
                    matchSentenceLayout.setVisibility(View.INVISIBLE);
                }
            }
            break;
        case R.id.closeImg:
            // The close button reuses the collapse path of the record container.
            matchRecordAllLayout.performClick();
            break;
        case R.id.lockImg:
            // A true tag means locked. Unlocking hands orientation to the sensor; locking keeps
            // the current portrait or landscape while still allowing its 180 degree flip. Either
            // way the icon hides two seconds after the last tap.
            if ((Boolean) lockImg.getTag()) {
                lockImg.setTag(false);
                lockImg.setImageResource(R.drawable.book_unlock);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            } else {
                lockImg.setTag(true);
                lockImg.setImageResource(R.drawable.book_lock);
                if (displayUtil.isScreenOriatationPortrait(context)) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }
            }

            lockHandler.removeCallbacksAndMessages(null);
            lockHandler.sendEmptyMessageDelayed(0, 2000);
            break;
        default:
            break;
        }
    }

    /**
     * 录音监听
     */
    private OnClickListener recordListener = new OnClickListener() {

        // startImg's tag is true while recording, so a tap then stops and uploads (type 0).
        // Otherwise it starts RecordTimeHandler; the handler's first message, with what 0, begins
        // recording, and its limit is three times the page audio length stored in matchRecordImg's
        // tag.
        @Override
        public void onClick(View v) {
            matchPausePlay();

            if ((Boolean) startImg.getTag()) {
                // 停止录音
                StopRecordAll(0);
            } else {
                recordTimeText.setVisibility(View.VISIBLE);
                recordProgressBar.setVisibility(View.VISIBLE);

                startImg.setTag(true);
                startImg.setImageResource(R.drawable.button_book_match_cancel);
                // Resetting the flag lets the timer run and allows exactly one StopRecord for this
                // take.
                isRecordFinish = false;

                // 录音时长为本页音频总时长的三倍
                int recordTime = (Integer) matchRecordImg.getTag() * 3;
                // For example, page audio summing to 4000 ms gives a 12000 ms limit. The timer
                // then runs for about 12 s before it stops and uploads on its own.
                Message msg = new Message();
                msg.arg1 = 0;
                msg.arg2 = recordTime;
                msg.what = 0;
                // obj carries the displayed seconds as a Float, arg1 the elapsed milliseconds and
                // arg2 the limit.
                msg.obj = 0f;
                recordTimeHandler.sendMessage(msg);
                recordProgressBar.setMax(recordTime);
                recordProgressBar.setProgress(0);
            }
        }
    };

    /**
     * Called from RecordTimeHandler's first tick. It silences playback, vibrates 200 ms as a cue,
     * and starts a recorder writing a raw file and an mp3 in recordPath, named after the current
     * page's content ID. A recorder still open from an earlier take is reused, so filePath keeps
     * the name it was given then.
     */
    @SuppressLint("NewApi")
    public void StartRecord() {
        // 停止所有播放
        this.pausePlay();

        // 震动反馈
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // VibrationEffect exists only from API 26, so older devices use the plain duration
            // overload.
            vibrator.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(200);
        }

        fileName = dataList.get(fragment.getCurrentItem()).getId();
        if (recorderUtil == null) {
            // 录音文件
            filePath = recordPath + fileName + ".mp3";
            recorderUtil = new AudioRecorder2Mp3Util(null, recordPath + fileName + ".raw", recordPath + fileName + ".mp3");
        }
        recorderUtil.startRecording();
    }

    /**
     * 停止录音
     * 
     * @param type
     *            0时上传录音
     */
    public void StopRecord(final int type) {
        // On a worker thread it stops the recorder and converts the file, passing 1 to cleanFile
        // for an upload and 3 otherwise, then closes it. With type 0 it uploads filePath for the
        // current page and keeps the returned audio URL in matchPlayImg's tag. Failures are only
        // printed and leave the tag as it was.
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    if (recorderUtil != null) {
                        recorderUtil.stopRecordingAndConvertFile();
                        if (type == 0) {
                            recorderUtil.cleanFile(1);
                        } else {
                            recorderUtil.cleanFile(3);
                        }
                        // Closing and nulling the recorder lets the next take create a fresh one
                        // named after the page shown at that time.
                        recorderUtil.close();
                        recorderUtil = null;
                    }

                    if (type == 0) {
                        // 上传至数据库
                        Map<String, Object> map = new HashMap<String, Object>();
                        map.put("moliID", book.getId());
                        map.put("contentID", dataList.get(fragment.getCurrentItem()).getId());
                        // MainFileService sends the file at filePath together with the book and
                        // page IDs.
                        String response = new MainFileService().post(context, "/data/moli/addUserContentAudioUpload", filePath, map);
                        String audio = new JSONObject(new JSONObject(response).getString("msg")).getString("audio");

                        // 保存到播放按钮Tag中
                        matchPlayImg.setTag(audio);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 播放暂停
     */
    private void matchPausePlay() {
        // Stops playback of the user's recording and returns its controls to idle. The closeImg
        // tag is set true to mark idle, and removing PlayHandler's messages ends the 50 ms
        // progress loop.
        durationPlayer.pausePlay();
        closeImg.setTag(true);
        // 图片还原
        matchPlayImg.setImageResource(R.drawable.button_book_match_play);
        playHandler.removeCallbacksAndMessages(null);
    }

    /**
     * 停止录音
     */
    private void StopRecordAll(int type) {
        // Resets the record button and stops the countdown. isRecordFinish lets the actual stop
        // run once per take, so a manual stop, the timer's own stop and onStop cannot stop or
        // upload the same take twice.
        startImg.setTag(false);
        startImg.setImageResource(R.drawable.button_book_match_record);
        recordTimeHandler.removeCallbacksAndMessages(null);

        adapter.notifyDataSetChanged();

        if (!isRecordFinish) {
            StopRecord(type);
        }
        isRecordFinish = true;
    }

    /**
     * 上传录音
     * 
     * @ClassName: UploadHandler
     */
    public class UploadHandler extends Handler {

        public UploadHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Runs on the main looper. State 0 and state 5 show their own texts; every other
            // value, including 9999 from an exception, shows the failure toast.
            super.handleMessage(msg);
            if (msg.what == 0) {
                Toast.makeText(context, R.string.bookRecordUploadOk, Toast.LENGTH_LONG).show();
            } else if (msg.what == 5) {
                Toast.makeText(context, R.string.bookRecordUploadFinish, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context, R.string.bookRecordUploadNo, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * 播放录音
     * 
     * @ClassName: PlayHandler
     */
    public class PlayHandler extends Handler {

        public PlayHandler(Looper looper) {
            super(looper);
        }

        /**
         * Each message copies the player position into the bar and posts the next one 50 ms later.
         * The loop ends only when matchPausePlay removes its messages.
         */
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            playProgressBar.setProgress(durationPlayer.getMediaPlayer().getCurrentPosition());
            playHandler.sendEmptyMessageDelayed(0, 50);
        }
    }

    /**
     * 录音秒数
     * 
     * @ClassName: RecordTimeHandler
     */
    public class RecordTimeHandler extends Handler {

        public RecordTimeHandler(Looper looper) {
            super(looper);
        }

        /**
         * One tick every 50 ms while isRecordFinish is false: arg1 grows by 50 and obj by 0.05, so
         * the label shows seconds to one decimal. The stop fires once arg1 exceeds arg2; a 12000
         * limit, for example, stops at 12050. Ticks arriving after a take has finished are
         * ignored.
         */
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (!isRecordFinish) {
                // 开始录音
                if (msg.what == 0) {
                    StartRecord();
                }
                recordTimeText.setText(String.format("%.1f", msg.obj) + getString(R.string.secondChar));
                recordProgressBar.setProgress(msg.arg1);
                if (msg.arg1 > msg.arg2) {
                    StopRecordAll(0);
                } else {
                    Message msgNew = new Message();
                    msgNew.arg1 = msg.arg1 + 50;
                    msgNew.arg2 = msg.arg2;
                    msgNew.what = 1;
                    msgNew.obj = (Float) msg.obj + 0.05f;
                    recordTimeHandler.sendMessageDelayed(msgNew, 50);
                }
            }
        }
    }

    /**
     * 页面数据加载句柄
     * 
     * @ClassName: MyHandler
     */
    private class MyHandler extends Handler {

        public MyHandler(Looper looper) {
            super(looper);
        }

        /**
         * Message 1 arrives once page data is loaded. It fills the thumbnails and the fragment,
         * precomputes per-page audio lists, starts reading the current page and greys out empty
         * tests. Any other message shows the no-book text.
         */
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                // 缩略图
                adapter.replace(dataList);
                fragment.setDataList(dataList);
                fragment.notifyData(true);

                // 提前计算自动播放
                for (int i = 0; i < dataList.size(); i++) {
                    // Each page adds two parallel maps. autoList holds the sentence audio paths
                    // joined with ";", and autoUserRecordList holds "<sentence ID>.mp3" names used
                    // inside a downloaded recording folder; both keep index so auto can turn to
                    // that page. Sentences a/1.mp3 and a/2.mp3 give "a/1.mp3;a/2.mp3;", and split
                    // later drops the trailing empty part.
                    List<BookContentMore> contentList = dataList.get(i).getListMore();
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("index", i);

                    Map<String, Object> mapArr = new HashMap<String, Object>();
                    mapArr.put("index", i);

                    String audioStr = "";
                    String audioArrStr = "";
                    for (int j = 0; j < contentList.size(); j++) {
                        BookContentMore contentMore = contentList.get(j);
                        String audio = contentMore.getAudio();
                        if (audio != null && !audio.equals("")) {
                            audioStr += audio + ";";
                            audioArrStr += contentMore.getId() + ".mp3;";
                        }
                    }
                    map.put("audio", audioStr);
                    autoList.add(map);

                    mapArr.put("audio", audioArrStr);
                    autoUserRecordList.add(mapArr);
                }

                // Track books start page reading at once. Sentence books start only when the
                // current page has audio and continuous mode is off; posting to elfImg delays the
                // start until after this message, once the fragment's views can be measured by
                // showElf.
                if (!isAutoing && !isAutoingContinue && autoContinueArr.length > 0) {
                    isAutoingThisOne = true;
                    autoThisOne();
                } else if (!isAutoing && autoList.size() > 0) {
                    String audio = (String) autoList.get(fragment.getCurrentItem()).get("audio");
                    if (!audio.equals("")) {
                        audioArr = audio.split(";");

                        if (!isAutoingContinue) {
                            // 初始化完成再跳
                            elfImg.post(new Runnable() {

                                @Override
                                public void run() {
                                    isAutoingThisOne = true;
                                    autoThisOneIndex = 0;
                                    autoThisOne();
                                }
                            });
                        }
                    }
                }

                // 测验数量不足则置灰
                if (dataList.get(0).getTestWordArr().size() < 5) {
                    // A test button loses its listener and turns grey when its data is short. The
                    // word test needs at least 5 items and the others at least 1, all read from
                    // the first page entry.
                    testWordImg.setOnClickListener(null);
                    testWordImg.setImageResource(R.drawable.button_book_test_word_gray);
                    ((TextView) ((ViewGroup) testWordImg.getParent()).findViewById(R.id.testWordText)).setTextColor(ContextCompat.getColor(context, R.color.bookTestSelectGray));
                }
                if (dataList.get(0).getTestPhraseArrNew().size() < 1) {
                    testPhraseImg.setOnClickListener(null);
                    testPhraseImg.setImageResource(R.drawable.button_book_test_phrase_gray);
                    ((TextView) ((ViewGroup) testPhraseImg.getParent()).findViewById(R.id.testPhraseText)).setTextColor(ContextCompat.getColor(context, R.color.bookTestSelectGray));
                }

                if (dataList.get(0).getTestFollowArr().size() < 1) {
                    testFollowImg.setOnClickListener(null);
                    testFollowImg.setImageResource(R.drawable.button_book_test_follow_gray);
                    ((TextView) ((ViewGroup) testFollowImg.getParent()).findViewById(R.id.testFollowText)).setTextColor(ContextCompat.getColor(context, R.color.bookTestSelectGray));
                }

                if (dataList.get(0).getTestChoiceArr().size() < 1) {
                    testChoiceImg.setOnClickListener(null);
                    testChoiceImg.setImageResource(R.drawable.button_book_test_choice_gray);
                    ((TextView) ((ViewGroup) testChoiceImg.getParent()).findViewById(R.id.testChoiceText)).setTextColor(ContextCompat.getColor(context, R.color.bookTestSelectGray));
                }
                if (dataList.get(0).getTestSpellArr().size() < 1) {
                    testSpellImg.setOnClickListener(null);
                    testSpellImg.setImageResource(R.drawable.button_book_test_spell_gray);
                    ((TextView) ((ViewGroup) testSpellImg.getParent()).findViewById(R.id.testSpellText)).setTextColor(ContextCompat.getColor(context, R.color.bookTestSelectGray));
                }
            } else {
                // Message 9999, from a failed or empty load, lands here and leaves the reader
                // without pages.
                loadingText.setText(R.string.bookNone);
            }
        }
    }

    /**
     * 热度句柄
     */
    private HotHandler hotHandler;

    private class HotHandler extends Handler {

        public HotHandler(Looper looper) {
            super(looper);
        }

        /**
         * what carries the hot status from getHotData: 1 for the user's own, 2 for others. The
         * last argument is true only for the user's own. 9999 only closes the spinner.
         */
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what != 9999) {
                fragment.setBookContentHotAndReserBlock(bookContentHot, msg.what, msg.what == 1 ? true : false);
            }
            dialog.dismiss();
        }
    }

    /**
     * 收藏句柄
     * 
     * @ClassName: CollectHandler
     */
    private class CollectHandler extends Handler {

        public CollectHandler(Looper looper) {
            super(looper);
        }

        /**
         * The tag and icon change only on the server's answer, never on the tap itself.
         */
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                collectImg.setTag(true);
                collectImg.setImageResource(R.drawable.book_collect_hit);
                Toast.makeText(context, R.string.bookCollectOk, Toast.LENGTH_SHORT).show();
            } else if (msg.what == 1) {
                collectImg.setTag(false);
                collectImg.setImageResource(R.drawable.book_collect);
                Toast.makeText(context, R.string.bookCollectNo, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, R.string.toastFailed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 获取用户录音数据
     */
    private void getUserRecordData() {
        // Pages through other users' recording packages for this book, userRecordLength (5) at a
        // time starting from userRecordOffset. A non-empty page sends message 0, which opens or
        // extends the dialog. An empty page or an error sends 9999, which UserRecordHandler has no
        // branch for.
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("moliID", book.getId());
                    map.put("offset", userRecordOffset);
                    map.put("length", userRecordLength);
                    String response = new MainService().post(context, "/data/moli/getMoliRecordPackageUser", map);
                    userRecordList = new JsonToModelList().analyze(new JSONObject(response).getString("msg"), BookContentUserRecord.class);
                    if (userRecordList.size() > 0) {
                        userRecordHandler.sendEmptyMessage(0);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                userRecordHandler.sendEmptyMessage(9999);
            }
        }).start();
    }

    /**
     * 动态添加用户
     * 
     * @ClassName: UserRecordHandler
     */
    private class UserRecordHandler extends Handler {

        public UserRecordHandler(Looper looper) {
            super(looper);
        }

        /**
         * Message 0 adds a loaded page of recordings and opens the dialog if none is showing.
         * Message 1 applies a finished download. Message 2 closes the download dialog after a
         * failed download.
         */
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                // 自定义对话框
                if (userRecordAlertDialog == null || !userRecordAlertDialog.isShowing()) {
                    // Dismissing the dialog resets paging and empties the adapter, so the next
                    // open starts again from offset 0 with a fresh list.
                    userRecordAlertDialog = new AlertDialog.Builder(context).create();
                    userRecordAlertDialog.setOnDismissListener(new OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            userRecordOffset = 0;
                            isUserRecordPull = true;
                            userRecordAdapter.clear();
                        }
                    });
                    userRecordAlertDialog.setCanceledOnTouchOutside(true);
                    userRecordAlertDialog.show();
                    Window window = userRecordAlertDialog.getWindow();
                    window.setContentView(R.layout.alert_dialog_listview);
                    // 标题
                    ((TextView) window.findViewById(R.id.titleText)).setText(R.string.bookUserRecord);
                    userRecordListView = (XListView) window.findViewById(R.id.listView);
                    userRecordListView.setAdapter(userRecordAdapter);
                    userRecordListView.setPullRefreshEnable(true);
                    userRecordListView.setPullLoadEnable(true);
                    userRecordListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // XListView puts its header at position 0, so list position 1 is
                            // adapter item 0: the blank entry inserted on refresh, which selects
                            // the book's own audio. Any other row downloads that user's package
                            // while the progress dialog is shown.
                            if (position >= 1) {
                                if (position == 1) {
                                    // 原声: 不再用其他用户的录音
                                    isUserRecord = false;
                                    userRecordDirStr = null;
                                    if (userRecordAlertDialog != null) {
                                        userRecordAlertDialog.dismiss();
                                    }
                                    hideLayout(true);
                                } else {
                                    final BookContentUserRecord userRecord = userRecordAdapter.getItem(position - 1);
                                    downLoadingDialog.show();
                                    new Thread(new Runnable() {

                                        @Override
                                        public void run() {
                                            // The download and unzip run off the UI thread and
                                            // report progress into the download dialog's bar. The
                                            // boolean result becomes message 1, carrying the
                                            // record, or message 2.
                                            boolean isDownloaded = downloadUtil.downAndUnZipPackUserRecordWithCache(context, userRecord, downLoadingDialog.getProgressBar());
                                            Message msg = new Message();
                                            if (isDownloaded) {
                                                msg.what = 1;
                                                msg.obj = userRecord;
                                            } else {
                                                msg.what = 2;
                                            }
                                            userRecordHandler.sendMessage(msg);
                                        }
                                    }).start();
                                }
                            }
                        }
                    });
                    userRecordListView.setXListViewListener(new IXListViewListener() {

                        @Override
                        public void onRefresh() {
                            userRecordOffset = 0;
                            isUserRecordPull = true;
                            getUserRecordData();
                        }

                        @Override
                        public void onLoadMore() {
                            isUserRecordPull = false;
                            getUserRecordData();
                        }
                    });
                }

                // The offset advances by one page size per successful load, so the second load
                // asks from offset 5. A refresh puts the blank book-audio entry first and replaces
                // the rows; load-more appends.
                userRecordOffset += userRecordLength;
                if (isUserRecordPull) {
                    // 增加一条数据
                    userRecordList.add(0, new BookContentUserRecord());
                    userRecordAdapter.replace(userRecordList);
                } else {
                    userRecordAdapter.add(userRecordList);
                }
                
                // 停止加载动画，不停XListView高度会变化
                if (userRecordListView != null) {
                    // Ends both pull indicators and stamps the refresh time as month-day
                    // hour:minute.
                    userRecordListView.stopRefresh();
                    userRecordListView.stopLoadMore();
                    userRecordListView.setRefreshTime(new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(new Date()));
                    userRecordListView.refreshFinish(true);
                }
            } else if (msg.what == 1) {
                downLoadingDialog.dismiss();
                if (userRecordAlertDialog != null) {
                    userRecordAlertDialog.dismiss();
                }
                hideLayout(true);
                String pack = ((BookContentUserRecord) msg.obj).getPackPath();
                // Recordings resolve to the package path's folder plus the book ID under the app
                // directory; pack /rec/u1/p.zip with book 7 gives <storage><appDir>/rec/u1/7/.
                // From now on autoThisOne and auto read sentence files from this folder.
                userRecordDirStr = Environment.getExternalStorageDirectory() + context.getString(R.string.appDirectory) + pack.substring(0, pack.lastIndexOf("/") + 1) + book.getId() + "/";
                isUserRecord = true;
            } else if (msg.what == 2) {
                downLoadingDialog.dismiss();
            }
        }
    }

    /**
     * Hides the more menu and both outside-tap views. Calling it when they are already hidden
     * changes nothing.
     */
    private void hideMoreLayout() {
        moreHalfView1.setVisibility(View.GONE);
        moreHalfView2.setVisibility(View.GONE);
        btnsLayout.setVisibility(View.GONE);
    }

    /**
     * 隐藏布局
     */
    private void hideLayout(boolean isHideHalf) {
        // Reverses the open path in onClick. When the panel is open (settingImg tag false), it
        // slides up, turns the gear back and, only when the slide ends, disables and hides every
        // control. With isHideHalf it also fades the dim overlay out, and the overlay's listener
        // then stops it taking clicks. Every caller here passes true.
        hideMoreLayout();

        // 设置
        if (!(Boolean) settingImg.getTag()) {
            settingImg.setTag(true);

            // translate动画
            TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, -settingLayout.getHeight());
            translateAnimation.setFillAfter(true);
            translateAnimation.setDuration(duration);
            translateAnimation.setAnimationListener(new AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // 按钮不可点击
                    homeImg.setClickable(false);
                    autoImg.setClickable(false);
                    helpWordImg.setClickable(false);
                    recordImg.setClickable(false);
                    moreLayout.setClickable(false);
                    shareImg.setClickable(false);
                    likeLayout.setClickable(false);
                    collectionImg.setClickable(false);
                    hotImg.setClickable(false);
                    collectImg.setClickable(false);
                    likeText.setClickable(false);
                    portraitImg.setClickable(false);
                    thumbList.setClickable(false);
                    settingLayout.setClickable(false);

                    homeImg.setVisibility(View.GONE);
                    autoImg.setVisibility(View.GONE);
                    helpWordImg.setVisibility(View.GONE);
                    recordImg.setVisibility(View.GONE);
                    moreLayout.setVisibility(View.GONE);
                    shareImg.setVisibility(View.GONE);
                    likeLayout.setVisibility(View.GONE);
                    collectionImg.setVisibility(View.GONE);
                    hotImg.setVisibility(View.GONE);
                    collectImg.setVisibility(View.GONE);
                    likeText.setVisibility(View.GONE);
                    portraitImg.setVisibility(View.GONE);
                    thumbList.setVisibility(View.GONE);
                    settingLayout.setVisibility(View.GONE);
                }
            });
            settingLayout.startAnimation(translateAnimation);

            // rotate
            Animation animationRotate = new RotateAnimation(180, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            animationRotate.setFillAfter(true);
            animationRotate.setDuration(duration);
            settingImg.startAnimation(animationRotate);
        }

        // 黑色还原
        AlphaAnimation alphaAnimationBack;
        if (isHideHalf) {
            alphaAnimationBack = new AlphaAnimation(1, 0);
            alphaAnimationBack.setAnimationListener(animationListenerDisable);
            alphaAnimationBack.setFillAfter(true);
            alphaAnimationBack.setDuration(duration);
            halfView.startAnimation(alphaAnimationBack);
        }
    }

    /**
     * 重置适配器
     * 
     * @param position
     */
    @SuppressWarnings("unchecked")
    public void resetAdapter(int position) {
        // 自动阅读中继续连播
        if (isAutoing || isAutoingContinue) {
            // Refreshes everything tied to the shown page: its audio, the thumbnail highlight and
            // scroll, the user's own recording URL, and the sentence text and record limit for
            // read-along. During either auto mode it only calls autoContinue, which plays the
            // track for track books and otherwise only sets the pause icon.
            autoContinue();
        } else {
            // 付费漫画
            if (book.getIsBuy() != 1 && book.getPrice() > 0 && fragment.getCurrentItem() >= book.getPreviewPage()) {
                showNoBuy();
                return;
            }

            // 受分享限制时不播放
            if (book.getIsNeedShare() == 1 && book.getIsShared() == 1) {
                // A share-blocked book stops here, before the thumbnails, the own-recording lookup
                // and the read-along data are refreshed.
                return;
            }
            // 连播
            if (autoContinueArr.length > 0) {
                // Track books start the whole track again, and the prepared listener then seeks to
                // this page's start.
                isAutoingThisOne = true;
                autoThisOne();
            } else if (!isAutoing && autoList.size() > 0) {
                String audio;
                // Sentence books use the downloaded recording names when a user package is chosen
                // and the book's own audio paths otherwise, restarting at the first sentence.
                if (isUserRecord) {
                    audio = (String) autoUserRecordList.get(fragment.getCurrentItem()).get("audio");
                } else {
                    audio = (String) autoList.get(fragment.getCurrentItem()).get("audio");
                }
                if (!audio.equals("")) {
                    audioArr = audio.split(";");
                    isAutoingThisOne = true;
                    autoThisOneIndex = 0;
                    autoThisOne();
                }
            }
        }

        // 重置所在位置
        adapter.setLastPosition(position);

        // Scrolls so the current thumbnail sits about two slots from the left edge. Position 5
        // with 250 px thumbnails gives 750, and position 1 gives -250, which is clamped to 0.
        positionX = (position - 2) * thumbWidth;
        int maxWidth = adapter.getCount() * thumbWidth;
        if (positionX <= 0) {
            positionX = 0;
        }
        if (positionX > maxWidth) {
            positionX = maxWidth;
        }
        thumbList.scrollTo(positionX);

        // Looks up the user's own uploaded recording of this page and puts the URL from the first
        // array entry into matchPlayImg's tag. Any failure, an empty array included, sets the tag
        // to null, so matchPlayImg then does nothing.
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("moliID", book.getId());
                    map.put("contentID", dataList.get(fragment.getCurrentItem()).getId());
                    String response = new MainFileService().post(context, "/data/moli/getUserContentRecordByContent", filePath, map);
                    String audio = new JSONArray(new JSONObject(response).getString("msg")).getJSONObject(0).getString("audio");
                    matchPlayImg.setTag(audio);
                } catch (Exception e) {
                    matchPlayImg.setTag(null);
                    e.printStackTrace();
                }
            }
        }).start();

        // 录音
        String sentenceString = "";
        // Joins the page's sentence texts with newlines, so "Hi" and "Bye" give "Hi\nBye". It also
        // sums each sentence's audio length from the book folder; the sum becomes the record-limit
        // base in matchRecordImg's tag, and a zero sum hides the record entry.
        List<BookContentMore> contentList = dataList.get(fragment.getCurrentItem()).getListMore();
        int audioDuration = 0;
        for (int i = 0; i < contentList.size(); i++) {
            // 拼接句子并累计音频时长
            if (i == contentList.size() - 1) {
                sentenceString += contentList.get(i).getOriginal();
            } else {
                sentenceString += contentList.get(i).getOriginal() + "\n";
            }
            audioDuration += durationPlayer.getDuration(dirStr + bookUtil.getResourceName(contentList.get(i).getAudio()));
        }

        matchRecordImg.setTag(audioDuration);
        if (audioDuration == 0) {
            matchRecordImg.setVisibility(View.GONE);
        } else {
            // A non-zero sum shows the entry again only under the same match-type and enrolment
            // checks as onCreate.
            if (book.getMatchType() == 1 && ApplicationAttrs.getInstance().getUserInfo().getHasEnrollMatch() == 1) {
                matchRecordImg.setVisibility(View.VISIBLE);
            }
        }

        // 内容
        if (sentenceString.equals("")) {
            matchSentenceText.setTag(false);
        } else {
            matchSentenceText.setText(sentenceString);
            matchSentenceText.setTag(true);
        }
    }

    /**
     * 停止自动
     */
    public void autoStop() {
        // Clears all three mode flags, so autoThisOne and auto return without playing when pending
        // delayed callbacks reach them. It also hides the elf, hotspots and translation, but
        // leaves the players alone; callers pair it with pausePlay.
        isAutoing = false;
        isAutoingContinue = false;
        isAutoingThisOne = false;

        elfImg.setVisibility(View.INVISIBLE);
        hotspotLayout.removeAllViews();
        translateText.setVisibility(View.GONE);
    }

    /**
     * 暂停
     */
    public void pausePlay() {
        // Silences all three players, stops the 10 ms tracker and resets the play icon and page
        // overlays. Mode flags and indexes are left untouched, so callers that want a full stop
        // also call autoStop.
        elfImg.setVisibility(View.INVISIBLE);
        hotspotLayout.removeAllViews();
        translateText.setVisibility(View.GONE);
        autoContinueHandler.removeCallbacksAndMessages(null);

        playImg.setTag(false);
        playImg.setImageResource(R.drawable.button_book_play);
        player.pausePlay();
        wordPlayer.pausePlay();
        durationPlayer.pausePlay();
        animationDrawable.stop();
    }

    /**
     * 加载更多
     */
    public void onLoadMore() {
        // XListView callback for the hotspot user list, registered in UserHandler. It loads the
        // next page from the current offset without the spinner and appends it.
        isPull = false;
        getUserData(false);
    }

    /**
     * 结束列表刷新
     */
    private void onFinish() {
        // 停止加载动画，不停XListView高度会变化
        if (userListView != null) {
            // Runs after every UserHandler message, success or failure, so the pull indicators
            // stop even when a load fails.
            userListView.stopRefresh();
            userListView.stopLoadMore();
            userListView.setRefreshTime(new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(new Date()));
            userListView.refreshFinish(true);
        }
    }

    /**
     * 
     * 该函数功能说明 当前页阅读
     * 
     * @return void 返回类型
     */
    private void autoThisOne() {
        // 未购买且超出试读页
        if (book.getIsBuy() != 1 && book.getPrice() > 0 && fragment.getCurrentItem() >= book.getPreviewPage()) {
            showNoBuy();
        } else if (book.getIsNeedShare() == 1 && book.getIsShared() == 1) {

        } else {
            // Plays the current page's next item, but only while isAutoingThisOne is set. Track
            // books start the whole track when both page boundaries are known. Sentence books play
            // audioArr[autoThisOneIndex] from the chosen folder and place the elf on that
            // sentence; once the index passes the last one (3 with three files), the mode ends and
            // the index rewinds.
            if (isAutoingThisOne) {
                // 连播
                if (autoContinueArr.length > 0) {
                    // 当前页区间为-1时不播放
                    if (autoContinueArr[fragment.getCurrentItem()] != -1 && autoContinueArr[fragment.getCurrentItem() + 1] != -1) {
                        player.playAudio(dirStr + bookUtil.getResourceName(book.getAudioPath()));
                    }
                    // 单句播放
                } else {
                    // 已读完最后一句
                    if (autoThisOneIndex > audioArr.length - 1) {
                        isAutoingThisOne = false;
                        autoThisOneIndex = 0;
                        return;
                    }

                    // 播放
                    if (isUserRecord) {
                        player.playAudio(userRecordDirStr + bookUtil.getResourceName(audioArr[autoThisOneIndex]));
                    } else {
                        player.playAudio(dirStr + bookUtil.getResourceName(audioArr[autoThisOneIndex]));
                    }
                    showElf(dataList.get(fragment.getCurrentItem()).getListMore().get(autoThisOneIndex));
                }
                playImg.setTag(true);
                playImg.setImageResource(R.drawable.button_book_pause);
            }
        }
    }

    /**
     * 
     * 该函数功能说明 自动阅读
     * 
     * @return void 返回类型
     */
    private void auto() {
        // 未购买且超出试读页
        if (book.getIsBuy() != 1 && book.getPrice() > 0 && fragment.getCurrentItem() >= book.getPreviewPage()) {
            showNoBuy();
        } else if (book.getIsNeedShare() == 1 && book.getIsShared() == 1) {

        } else {
            // Whole-book reading: nowIndex is the page and autoArrIndex the sentence within it.
            // Past the last page it wraps to page 0 and retries. Otherwise it turns the fragment
            // to the mapped page and plays that sentence. Pages without audio wait 2 s and move
            // on, so a book with no audio keeps cycling until autoStop.
            if (isAutoing) {
                // 超出末页则从头开始
                if (nowIndex > autoList.size() - 1) {
                    nowIndex = 0;
                    auto();
                } else {
                    Map<String, Object> map;
                    if (isUserRecord) {
                        map = autoUserRecordList.get(nowIndex);
                    } else {
                        map = autoList.get(nowIndex);
                    }
                    // index is the page number each map was built for. It equals the map's list
                    // position, because MyHandler adds the maps in page order.
                    int index = ((Integer) map.get("index")).intValue();
                    fragment.goPage(index, false);

                    // 没有音频则延迟翻页
                    String audio = (String) map.get("audio");
                    if (audio.equals("")) {
                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                nowIndex++;
                                auto();
                            }
                        }, 2000);
                    } else {
                        // audioArr is replaced with this page's files. The completion listener
                        // compares autoArrIndex against its length to decide when to move to the
                        // next page.
                        audioArr = audio.split(";");

                        // 播放
                        if (isUserRecord) {
                            player.playAudio(userRecordDirStr + bookUtil.getResourceName(audioArr[autoArrIndex]));
                        } else {
                            player.playAudio(dirStr + bookUtil.getResourceName(audioArr[autoArrIndex]));
                        }
                        showElf(dataList.get(fragment.getCurrentItem()).getListMore().get(autoArrIndex));
                        playImg.setTag(true);
                        playImg.setImageResource(R.drawable.button_book_pause);
                    }
                }
            }
        }
    }

    /**
     * 显示小精灵
     * 
     * @param bookContentMore
     */
    private void showElf(BookContentMore bookContentMore) {
        // Moves the elf marker onto the sentence's image region. Any exception, such as a missing
        // grid, is printed and leaves the elf where it was.
        try {
            int separateNum;
            int separateColumnNum;
            BookContentMoreSeparate separateHot = bookContentMore.getSeparateHot();
            // Grids with separateHot are separateNum rows by separateColNum columns. The first
            // cell gives column index % columns and row index / columns; index 9 with 4 columns,
            // for example, is column 1, row 2. The elf is placed its own width left of that cell
            // and vertically centred on the row.
            if (separateHot.getSeparateNum() != 0) {
                String audio = bookContentMore.getAudio();

                // 配音
                if(audio!=null&&!audio.equals("")&&!isUserRecord){
                    // When the sentence has its own audio and no user package is selected, that
                    // audio is also played here from the book folder, on the same player the
                    // caller used.
                    player.playAudio(dirStr + bookUtil.getResourceName(audio));
                }
                
                separateNum = separateHot.getSeparateNum();
                separateColumnNum = separateHot.getSeparateColNum();
                List<Integer> separateArr = separateHot.getArr();
                // A region without cells leaves the elf unmoved, although the audio above has
                // already started.
                if (separateArr == null || separateArr.size() == 0) {
                    return;
                }

                double figureWidth = (double) fragment.getItemView().getWidth() / (double) separateColumnNum;
                double figureHeight = (double) fragment.getItemView().getHeight() / (double) separateNum;
                int cellIndex = separateArr.get(0);

                // 按列数换算行列位置
                int startX = cellIndex % separateColumnNum;
                int startY = cellIndex / separateColumnNum;

                // 设置边距启动
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) elfImg.getLayoutParams();
                params.setMargins((int) (startX * figureWidth - elfImg.getWidth()), (int) (startY * figureHeight - (elfImg.getHeight() / 2 - figureHeight / 2.0)), 0, 0);
                elfImg.setLayoutParams(params);

                // The first showing waits 200 ms so the new margins are laid out before the elf
                // appears; later showings make it visible at once. The tag is set once and never
                // cleared.
                if (elfImg.getTag() == null) {
                    elfImg.setTag(true);
                    // 首次显示时延迟，等待布局完成
                    elfImg.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            elfImg.setVisibility(View.VISIBLE);
                        }
                    }, 200);
                } else {
                    elfImg.setVisibility(View.VISIBLE);
                }
            } else {
                // Older grids are square, with separateNum cells per side. The elf's bottom-right
                // corner is aligned with the cell's bottom-right, then moved 13 px down: with 100
                // px cells, cell 5 of a 4 by 4 grid and a 40 px elf, the margins are 160 and 173.
                int figureWidth;
                int figureHeight;
                if (bookContentMore.getSeparate().getSeparateNum() != 0) {
                    figureWidth = fragment.getItemView().getWidth() / bookContentMore.getSeparate().getSeparateNum();
                    figureHeight = fragment.getItemView().getHeight() / bookContentMore.getSeparate().getSeparateNum();
                } else {
                    return;
                }

                int cellIndex = bookContentMore.getSeparate().getArr().get(0);
                int startX = cellIndex % bookContentMore.getSeparate().getSeparateNum();
                int startY = cellIndex / bookContentMore.getSeparate().getSeparateNum();

                // 设置边距启动
                LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                params.setMargins(startX * figureWidth - (elfImg.getWidth() - figureWidth), startY * figureHeight - (elfImg.getHeight() - figureHeight) + 13, 0, 0);
                elfImg.setLayoutParams(params);
                elfImg.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 从第一页开始读
     */
    public void resetAuto() {
        // Rewinds whole-book reading to the first page and the first sentence. auto reads both
        // indexes on its next call.
        nowIndex = 0;
        autoArrIndex = 0;
    }

    /**
     * 
     * 该函数功能说明 自动连读
     * 
     * @return void 返回类型
     */
    private void autoContinue() {
        // Entry point for continuous playback. Pages past the preview show the buy toast, and
        // share-blocked books do nothing. Otherwise the full track starts when the current page
        // has both boundaries, and the prepared listener seeks to the page start.
        if (book.getIsBuy() != 1 && book.getPrice() > 0 && fragment.getCurrentItem() >= book.getPreviewPage()) {
            showNoBuy();
        } else if (book.getIsNeedShare() == 1 && book.getIsShared() == 1) {

        } else {
            // 当前页有连播区间时播放
            if (autoContinueArr.length > 0 && autoContinueArr[fragment.getCurrentItem()] != -1 && autoContinueArr[fragment.getCurrentItem() + 1] != -1) {
                // 播放
                player.playAudio(dirStr + bookUtil.getResourceName(book.getAudioPath()));
            }
            playImg.setTag(true);
            playImg.setImageResource(R.drawable.button_book_pause);
        }
    }

    /**
     * getPlayer
     */
    public MusicPlayer getPlayer() {
        // Exposes the main player, which all three reading modes share.
        return player;
    }

    /**
     * 
     * 该函数功能说明 调整连播进度
     * 
     * @return void 返回类型
     */
    public void autoContinueSeek(int type) {
        // Adjusts the position within the current page's track window. Types 1 and 2 pause
        // playback and move only the preview bar by 100 ms, clamped to 0..max; 450 of 500 plus
        // 100, for example, gives 500. Type 3 seeks the player to page start plus the bar value,
        // restarts tracking and resumes. While the bar's max is zero, every type does nothing.
        if (seekProgressBar.getMax() != 0) {
            pausePlay();
            switch (type) {
            case 1:
                int numberInitial1 = seekProgressBar.getProgress() + 100;
                if (numberInitial1 < 0) {
                    numberInitial1 = 0;
                }

                // 设置最大最小值
                int progressMax1 = seekProgressBar.getMax();
                if (numberInitial1 > progressMax1) {
                    numberInitial1 = progressMax1;
                }
                seekLayout.setVisibility(View.VISIBLE);
                seekProgressBar.setProgress(numberInitial1);
                // The labels show the window's start and end times formatted by mSecondToMS with
                // ":" as the separator.
                seekStartText.setText(sortUtil.mSecondToMS(autoContinueArr[fragment.getCurrentItem()], ":"));
                seekEndText.setText(sortUtil.mSecondToMS(autoContinueArr[fragment.getCurrentItem() + 1], ":"));
                break;
            case 2:
                int numberInitial2 = seekProgressBar.getProgress() - 100;

                // 设置最大最小值
                if (numberInitial2 < 0) {
                    numberInitial2 = 0;
                }

                int progressMax2 = seekProgressBar.getMax();
                if (numberInitial2 > progressMax2) {
                    numberInitial2 = progressMax2;
                }
                seekLayout.setVisibility(View.VISIBLE);
                seekProgressBar.setProgress(numberInitial2);
                seekStartText.setText(sortUtil.mSecondToMS(autoContinueArr[fragment.getCurrentItem()], ":"));
                seekEndText.setText(sortUtil.mSecondToMS(autoContinueArr[fragment.getCurrentItem() + 1], ":"));
                break;
            case 3:
                player.getMediaPlayer().seekTo(autoContinueArr[fragment.getCurrentItem()] + seekProgressBar.getProgress());
                autoContinueHandler.sendEmptyMessage(autoContinueArr[fragment.getCurrentItem()] + seekProgressBar.getProgress());
                // 播放
                if (!player.isPlaying()) {
                    player.startPlay();
                }
                seekLayout.setVisibility(View.GONE);
                break;
            }
        }
    }

    /**
     * Exposes the tracker so that messages can be posted to it from outside this class.
     */
    public AutoContinueHandler getAutoContinueHandler() {
        return autoContinueHandler;
    }

    /**
     * 连播进度句柄
     * 
     * @ClassName: AutoContinueHandler
     */
    public class AutoContinueHandler extends Handler {

        public AutoContinueHandler(Looper looper) {
            super(looper);
        }

        /**
         * Two modes share this 10 ms polling loop. With arg1 1 it plays a clip, polling until the
         * position passes arg2 and then pausing; a 3000 to 4500 clip stops just after 4500.
         * Otherwise it tracks the page window: it moves the seek bar, elf and hotspots, and at the
         * page end either turns the page or stops.
         */
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 重置滚动条
            int progressNow = player.getMediaPlayer().getCurrentPosition();
            if (msg.arg1 == 1) {
                if (progressNow > msg.arg2) {
                    player.pausePlay();
                } else {
                    Message message = new Message();
                    message.what = msg.what + 10;
                    message.arg1 = 1;
                    message.arg2 = msg.arg2;
                    // what is raised by 10 on each poll, as in the tracking branch, and the end
                    // time is carried forward in arg2.
                    autoContinueHandler.sendMessageDelayed(message, 10);
                }
            } else {
                int startAutoContinue = 0;
                if (fragment.getCurrentItem() == 0) {

                } else {
                    startAutoContinue = autoContinueArr[fragment.getCurrentItem()];
                }
                // The bar spans the page window. Page 2 with boundaries 8000 and 15000 gets max
                // 7000, and at 10000 ms the bar shows 2000.
                seekProgressBar.setMax(autoContinueArr[fragment.getCurrentItem() + 1] - startAutoContinue);
                seekProgressBar.setProgress(progressNow - startAutoContinue);

                // 小精灵
                if (fragment.getCurrentItem() <= autoContinueArr.length - 2) {
                    // The enclosing check guards the i + 1 lookup: with an array of length 5, only
                    // pages 0 to 3 have an end boundary.
                    int width = fragment.getBgImg().getWidth();
                    int height = fragment.getBgImg().getHeight();

                    // 小精灵
                    List<BookContentElf> elfArr = dataList.get(fragment.getCurrentItem()).getElfArr();
                    if (elfArr.size() > 0) {
                        // Scanning from the end picks the latest elf whose time has passed.
                        // Positions are fractions of the background image, centred on the elf, so
                        // x 0.5 on an 800 px image puts the elf's centre at 400. Until some time
                        // has passed, the elf keeps its previous place and visibility.
                        for (int i = elfArr.size() - 1; i >= 0; i--) {
                            if (progressNow > elfArr.get(i).getTime()) {
                                // 设置边距启动
                                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) elfImg.getLayoutParams();
                                params.setMargins((int) (width * elfArr.get(i).getX() - elfImg.getWidth() / 2), (int) (height * elfArr.get(i).getY() - elfImg.getHeight() / 2), 0, 0);
                                elfImg.setLayoutParams(params);
                                elfImg.setVisibility(View.VISIBLE);
                                break;
                            }
                        }
                    } else {
                        elfImg.setVisibility(View.INVISIBLE);
                    }

                    // 文字热点
                    List<BookContentHotspot> hotspotArr = dataList.get(fragment.getCurrentItem()).getHotspotArr();
                    // Hotspots use the latest entry whose start has been reached. Its rectangles
                    // are rebuilt on each tick as bordered views, sized by fractions of the image
                    // and shifted by the scroll container's offset; left 0.25 on 800 px with
                    // scrollX 100 gives margin 100.
                    if (hotspotArr != null && book.getAudioSeparate() != null) {
                        for (int i = hotspotArr.size() - 1; i >= 0; i--) {
                            BookContentHotspot bookContentHotspot = hotspotArr.get(i);
                            if (progressNow >= bookContentHotspot.getStartTime()) {
                                hotspotLayout.removeAllViews();

                                // 翻译
                                if ((Boolean) translateImg.getTag()) {
                                    // 翻译
                                    if (bookContentHotspot.getTranslate() != null && !bookContentHotspot.getTranslate().equals("")) {
                                        // The translation text is touched only while
                                        // translateImg's tag is true. Turning translation off
                                        // mid-play leaves the last text showing until a hide runs.
                                        translateText.setText(bookContentHotspot.getTranslate());
                                        translateText.setVisibility(View.VISIBLE);
                                    } else {
                                        translateText.setVisibility(View.GONE);
                                    }
                                }

                                // 展示热点
                                for (BookContentHotspotPosition hotspotPosition : bookContentHotspot.getHotspotPositionArr()) {
                                    View view = new View(context);
                                    hotspotLayout.addView(view);

                                    // 获取偏移位置
                                    int scrollX = 0;
                                    int scrollY = 0;
                                    // The scroll container is the parent of the fragment's page
                                    // view. Its horizontal or vertical scroll is subtracted so the
                                    // frames stay over the scrolled image.
                                    ViewParent scrollParent = fragment.getItemView().getParent();
                                    if (scrollParent instanceof HorizontalScrollView) {
                                        scrollX = ((HorizontalScrollView) scrollParent).getScrollX();
                                    } else if (scrollParent instanceof ScrollView) {
                                        scrollY = ((ScrollView) scrollParent).getScrollY();
                                    }

                                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (hotspotPosition.getWidth() * width), (int) (hotspotPosition.getHeight() * height));
                                    params.setMargins((int) (hotspotPosition.getLeft() * width - scrollX), (int) (hotspotPosition.getTop() * height - scrollY), 0, 0);
                                    view.setLayoutParams(params);
                                    view.setBackgroundResource(R.drawable.book_hotspot_border);
                                }
                                break;
                            }
                        }
                    } else {
                        hotspotLayout.removeAllViews();
                        translateText.setVisibility(View.GONE);
                    }

                    // Past the page end, continuous mode reports listening and a reward, turns the
                    // page, and polls again in 10 ms with what reset to 0. Any other mode pauses
                    // at the page end and resets the icon and overlays.
                    if (progressNow > autoContinueArr[fragment.getCurrentItem() + 1]) {
                        if (isAutoingContinue) {
                            // 播放时长
                            new Thread(new Runnable() {

                                @Override
                                public void run() {
                                    try {
                                        Map<String, Object> map = new HashMap<String, Object>();
                                        // The value read from msg.what on this worker thread is
                                        // the counter for the page that just finished, and it is
                                        // posted as the seconds value.
                                        map.put("seconds", msg.what);
                                        new MainService().post(context, "/data/moli/addUserListenDuration", map);

                                        // 增加自己拥有某样漫画币
                                        map = new HashMap<String, Object>();
                                        // 这个contenID是指具体某页漫画的ID
                                        map.put("contentID", dataList.get(fragment.getCurrentItem()).getId());
                                        map.put("toolsID", "00000000000000000010");
                                        map.put("toolsNum", "1");
                                        new MainService().post(context, "/data/moli/addMoliToolsLog", map);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).start();

                            fragment.showAddCoin();
                            fragment.goPage(fragment.getCurrentItem() + 1, false);

                            // 连读延迟加快显示下次信息
                            autoContinueHandler.sendEmptyMessageDelayed(0, 10);
                        } else {
                            player.pausePlay();

                            // 停掉小精灵
                            elfImg.setVisibility(View.INVISIBLE);
                            hotspotLayout.removeAllViews();
                            translateText.setVisibility(View.GONE);
                            playImg.setTag(false);
                            playImg.setImageResource(R.drawable.button_book_play);
                        }
                    } else {
                        autoContinueHandler.sendEmptyMessageDelayed(msg.what + 10, 10);
                    }
                }
            }
        }
    }

    /**
     * 跳到指定时间段播放
     * 
     * @param startTime
     *            开始时间
     * @param endTime
     *            结束时间
     */
    public void autoContinueSeekToTimeGif(int startTime, int endTime) {
        // Plays one clip of the track, and only for track books. It seeks to startTime, starts the
        // clip-mode poll with arg1 1 and the end time in arg2, and resumes playback if paused.
        // Sentence books ignore the call.
        if (autoContinueArr.length > 0) {
            player.getMediaPlayer().seekTo(startTime);
            Message message = new Message();
            message.what = startTime;
            message.arg1 = 1;
            message.arg2 = endTime;
            autoContinueHandler.sendMessage(message);

            // 播放
            if (!player.isPlaying()) {
                player.startPlay();
            }
        }
    }

    /**
     * commonHandler
     * 
     * @ClassName: CommonHandler
     */
    private class CommonHandler extends Handler {

        public CommonHandler(Looper looper) {
            super(looper);
        }

        /**
         * Main-thread sink for several unrelated results, keyed by what: 1 sets up the link panel,
         * 2 and 3 slide it out and back, 4 and 5 report the purchase outcome, 6 checks the share
         * gate, and 7 shows recommendations.
         */
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                final BookProxy proxy = (BookProxy) msg.obj;
                // The collapsed panel keeps 50 px on screen, so a 300 px panel gets left margin
                // -250. The top margin centres the panel at three quarters of the screen height.
                proxyWidth = -(proxyLayout.getWidth() - 50);
                proxyMarginTop = windowArr[1] * 3 / 4 - proxyLayout.getHeight() / 2;
                LayoutParams params = (RelativeLayout.LayoutParams) proxyLayout.getLayoutParams();
                params.setMargins(proxyWidth, proxyMarginTop, 0, 0);
                proxyLayout.setLayoutParams(params);

                // 显示代理
                proxyLayout.setVisibility(View.VISIBLE);

                // 监听
                proxyLayout.setTag(false);
                proxyLayout.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The tag marks the panel as expanded, so repeated taps do not start a
                        // second slide.
                        if (!(Boolean) proxyLayout.getTag()) {
                            proxyLayout.setTag(true);
                            commonHandler.sendEmptyMessage(2);
                        }
                    }
                });
                proxyText.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        try {
                            // Tapping the text collapses the panel at once and opens the entry's
                            // link in a fixed external app. If that app is missing, startActivity
                            // throws and a toast asks the user to install it.
                            proxyLayout.setTag(false);
                            // 还原位置
                            LayoutParams params = (RelativeLayout.LayoutParams) proxyLayout.getLayoutParams();
                            params.setMargins(proxyWidth, proxyMarginTop, 0, 0);
                            proxyLayout.setLayoutParams(params);

                            Intent intent = new Intent();
                            intent.setAction("Android.intent.action.VIEW");
                            // The link comes from the shuffled entry captured when the panel was
                            // set up.
                            Uri content_url = Uri.parse(proxy.getProxy());
                            intent.setData(content_url);
                            intent.setClassName("com.taobao.taobao", "com.taobao.tao.detail.activity.DetailActivity");
                            startActivity(intent);
                            Toast.makeText(context, R.string.bookProxyTaobaoOpen, Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            Toast.makeText(context, R.string.bookProxyTaobaoInstall, Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    }
                });
            } else if (msg.what == 2) {
                LayoutParams params = (RelativeLayout.LayoutParams) proxyLayout.getLayoutParams();
                // Each pass moves the panel 15 px right and posts itself with no delay until the
                // margin is at least 5. From -250 that takes 17 passes and ends at 5.
                if (params.leftMargin < 5) {
                    params.setMargins(params.leftMargin + 15, proxyMarginTop, 0, 0);
                    proxyLayout.setLayoutParams(params);
                    commonHandler.sendEmptyMessage(2);
                }
            } else if (msg.what == 3) {
                LayoutParams params = (RelativeLayout.LayoutParams) proxyLayout.getLayoutParams();
                // Slides back 15 px per pass, clamped at proxyWidth, and clears the expanded tag.
                // At the resting margin nothing is posted, so the message 3 sent on every tap does
                // nothing.
                if (params.leftMargin > proxyWidth) {
                    params.setMargins(params.leftMargin - 15 < proxyWidth ? proxyWidth : params.leftMargin - 15, proxyMarginTop, 0, 0);
                    proxyLayout.setLayoutParams(params);
                    proxyLayout.setTag(false);
                    commonHandler.sendEmptyMessage(3);
                }
            } else if (msg.what == 4) {
                dialog.dismiss();
                Toast.makeText(context, R.string.bookBuyOK, Toast.LENGTH_SHORT).show();
                // Marks the book as bought locally, which lifts every purchase check at once. It
                // also hides the buy text and refetches the user's own info on a worker thread.
                book.setIsBuy(1);
                buyText.setVisibility(View.GONE);
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        new UserService().getMyself(context);
                    }
                }).start();
            } else if (msg.what == 5) {
                dialog.dismiss();
                Toast.makeText(context, R.string.bookBuyFail, Toast.LENGTH_SHORT).show();
            } else if (msg.what == 6) {
                // Shows the share-required dialog while both flags are non-zero, after stopping
                // all reading. Dismissing it while the book is still blocked closes the reader, so
                // only a successful share keeps the user on this screen.
                if (book.getIsNeedShare() != 0 && book.getIsShared() != 0) {
                    // 停止自动读
                    BookActivity.this.autoStop();
                    BookActivity.this.pausePlay();

                    // 自定义对话框
                    final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                    alertDialog.setCanceledOnTouchOutside(true);
                    alertDialog.show();
                    Window window = alertDialog.getWindow();
                    window.setContentView(R.layout.alert_dialog_book_need_share);
                    alertDialog.setOnDismissListener(new OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (book.getIsNeedShare() == 1 && book.getIsShared() == 1) {
                                BookActivity.this.finish();
                            }
                        }
                    });

                    // 分享按钮
                    window.findViewById(R.id.shareImg).setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // 页面还没读入 (或读入失败) 时没有可分享的页面图片
                            if (dataList.size() == 0) {
                                return;
                            }
                            // Builds the same first-page thumbnail as the share button.
                            UMImage umImage = new UMImage(context, getString(R.string.appIpUpload) + dataList.get(0).getImagePath().replaceAll("\\.([^./]*)$", "_thumb.$1"));

                            // 微信朋友圈分享
                            CircleShareContent circleMedia = new CircleShareContent();
                            circleMedia.setTitle(getString(R.string.appName) + " - " + book.getName());
                            circleMedia.setShareContent(book.getName());
                            circleMedia.setShareMedia(umImage);
                            circleMedia.setTargetUrl(getString(R.string.websiteMobile) + "/book/detail/" + book.getId());
                            // The Moments content is set on the shared controller and posted
                            // directly, without going through the share popup.
                            mController.setShareMedia(circleMedia);

                            mController.postShare(context, SHARE_MEDIA.WEIXIN_CIRCLE, new SnsPostListener() {

                                @Override
                                public void onStart() {
                                }

                                @Override
                                public void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity) {
                                    // Code 200 counts as success. isShared becomes 0 before the
                                    // dismiss, so the dismiss listener does not finish the screen;
                                    // the share is then recorded on the server.
                                    if (eCode == 200) {
                                        // 标记为已分享，关闭对话框时不退出
                                        book.setIsShared(0);
                                        alertDialog.dismiss();
                                        Toast.makeText(context, R.string.bookNeedShareOk, Toast.LENGTH_SHORT).show();
                                        new Thread(new Runnable() {

                                            @Override
                                            public void run() {
                                                try {
                                                    Map<String, Object> map = new HashMap<String, Object>();
                                                    map.put("bookID", book.getId());
                                                    new MainService().post(context, "/data/moli/addBookShare", map);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }).start();
                                    }
                                }
                            });
                        }
                    });
                }
            } else if (msg.what == 7) {
                // 获取相似推荐
                List<Book> recommendBookList = (List<Book>) msg.obj;
                // Recommendations fill a row of tiles 20% of the screen width wide and 70% of that
                // tall, so 1920 px gives 384 by 268. Cover URLs get _270x270 before the extension,
                // using the same regex as the share thumbnail. The icon appears only when the list
                // is non-empty.
                if (recommendBookList.size() > 0) {
                    recommendImg.setVisibility(View.VISIBLE);
                }

                // 设置内容
                int width = (int) (windowArr[0] * 0.2);
                int height = (int) (width * 0.7);
                recommendContentLayout.removeAllViews();
                for (int i = 0; i < recommendBookList.size(); i++) {
                    ImageView itemImg = new ImageView(context);
                    LinearLayout.LayoutParams paramsLayout = new LinearLayout.LayoutParams(width, height);
                    if (i != recommendBookList.size() - 1) {
                        paramsLayout.rightMargin = displayUtil.dp2px(context, 5);
                    }
                    itemImg.setLayoutParams(paramsLayout);
                    // 留白
                    itemImg.setPadding(5, 5, 5, 5);
                    itemImg.setScaleType(ScaleType.FIT_XY);
                    itemImg.setBackgroundResource(R.color.c009999);
                    itemImg.setTag(recommendBookList.get(i));
                    itemImg.setOnClickListener(recommnedListener);
                    imageLoader.displayImage(getString(R.string.appIpUpload) + recommendBookList.get(i).getCover().replaceAll("\\.([^./]*)$", "_270x270.$1"), itemImg, imageOptions);
                    recommendContentLayout.addView(itemImg);
                }

                recommendRefreshImg.clearAnimation();
            }
        }
    }

    /**
     * 推荐监听
     */
    private OnClickListener recommnedListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Opens the tapped recommendation through BookOpenUtil, using the Book stored in the
            // tile's tag.
            new BookOpenUtil(context, true).open((Book) v.getTag());
        }
    };

    /**
     * 拖动提示布局
     * 
     * @ClassName: SeekHintHandler
     */
    private class SeekHintHandler extends Handler {

        public SeekHintHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Animates the seek hint through four fixed frames 200 ms apart, moving the pointer 20
            // dp and the bar by 20 per step and wrapping from frame 4 back to frame 1. It runs
            // until the tap on the confirm text removes its messages.
            super.handleMessage(msg);
            if (msg.what == 1) {
                seekHintStartText.setText("01:15");
                seekHintProgressBar.setProgress(20);
                LayoutParams params = (RelativeLayout.LayoutParams) seekHintPointerImg.getLayoutParams();
                params.setMargins(displayUtil.dp2px(context, 10), 0, 0, 0);
                seekHintPointerImg.setLayoutParams(params);
                seekHintHandler.sendEmptyMessageDelayed(2, 200);
            } else if (msg.what == 2) {
                seekHintStartText.setText("02:25");
                seekHintProgressBar.setProgress(40);
                LayoutParams params = (RelativeLayout.LayoutParams) seekHintPointerImg.getLayoutParams();
                params.setMargins(displayUtil.dp2px(context, 30), 0, 0, 0);
                seekHintPointerImg.setLayoutParams(params);
                seekHintHandler.sendEmptyMessageDelayed(3, 200);
            } else if (msg.what == 3) {
                seekHintStartText.setText("03:35");
                seekHintProgressBar.setProgress(60);
                LayoutParams params = (RelativeLayout.LayoutParams) seekHintPointerImg.getLayoutParams();
                params.setMargins(displayUtil.dp2px(context, 50), 0, 0, 0);
                seekHintPointerImg.setLayoutParams(params);
                seekHintHandler.sendEmptyMessageDelayed(4, 200);
            } else if (msg.what == 4) {
                seekHintStartText.setText("04:45");
                seekHintProgressBar.setProgress(80);
                LayoutParams params = (RelativeLayout.LayoutParams) seekHintPointerImg.getLayoutParams();
                params.setMargins(displayUtil.dp2px(context, 70), 0, 0, 0);
                seekHintPointerImg.setLayoutParams(params);
                seekHintHandler.sendEmptyMessageDelayed(1, 200);
            }
        }
    }

    /**
     * seekHintLayout计算位置
     */
    private void resetSeekHintLayout() {

        // 竖屏状态
        if (displayUtil.isScreenOriatationPortrait(context)) {
            // 更换内容，根据屏幕长度
            seekHintText.setText(String.format(getString(R.string.bookSeekHint), "\n"));
            // 重置位置
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) seekHintKnownText.getLayoutParams();
            // Portrait puts a line break into the hint text and centres the confirm text below it
            // with a 40 px gap. Landscape keeps the hint on one line and pins the confirm text 30
            // px from the bottom-right. Each branch overrides the rules the other branch set, so
            // repeated rotations leave only the current ones.
            params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            params.addRule(RelativeLayout.BELOW, R.id.seekHintText);
            params.setMargins(0, 40, 0, 0);
            seekHintKnownText.setLayoutParams(params);
        } else {
            // 更换内容，根据屏幕长度
            seekHintText.setText(String.format(getString(R.string.bookSeekHint), ""));
            // 重置位置
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) seekHintKnownText.getLayoutParams();
            params.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            params.addRule(RelativeLayout.BELOW, -1);
            params.setMargins(0, 0, 30, 30);
            seekHintKnownText.setLayoutParams(params);
        }
    }

    /**
     * 获取相似推荐
     */
    private void getSimilarBook() {
        // 播放旋转动画
        RotateAnimation rotate = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        // Spins the refresh icon without end, 800 ms per turn, while recommendations load. The
        // worker sends message 7 in both outcomes, with an empty list on failure, so the spin is
        // cleared either way.
        rotate.setDuration(800);
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setInterpolator(new LinearInterpolator());
        recommendRefreshImg.startAnimation(rotate);

        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("bookID", book.getId());
                    JSONObject jsonObject = new JSONObject(new MainService().post(context, "/data/moli/getSimilarBook", map));
                    Message msg = new Message();
                    msg.what = 7;
                    msg.obj = new JsonToModelList().analyze(jsonObject.getString("msg"), Book.class);
                    commonHandler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                    Message msg = new Message();
                    msg.what = 7;
                    msg.obj = new ArrayList<Book>();
                    commonHandler.sendMessage(msg);
                }
            }
        }).start();
    }

    /**
     * 该函数功能说明 获取所选用户的热度
     * 
     * @return void 返回类型
     * @param hotingStatus
     *            热度类型，1为自己，2为其他用户
     * @param userIDList
     *            需要获取的热度
     */
    private void getHotData(int hotingStatus, List<String> userIDList) {
        // Fetches hotspot regions on the current image for the given users, one request per user,
        // and merges them into bookContentHot. The first user's result replaces it, and later
        // users' separate lists are appended; users A and B give A's object with B's regions
        // added. A non-zero state yields an empty entry, and an empty ID list only resets the
        // fragment's hot view.
        if (userIDList.size() == 0) {
            fragment.resetHot();
        } else {
            // 对话框
            dialog.show();

            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        // Requests run one after another on this single worker thread, so the
                        // merge order follows userIDList.
                        for (int i = 0; i < userIDList.size(); i++) {
                            Map<String, Object> map = new HashMap<String, Object>();
                            map.put("imageID", dataList.get(fragment.getCurrentItem()).getImageID());
                            map.put("userID", userIDList.get(i));
                            String response = new MainService().post(context, "/data/moli/getImageHotspotByUser", map);

                            BookContentHot bookContentHotTemp;
                            JSONObject jsonObject = new JSONObject(response);
                            if (jsonObject.getInt("state") == 0) {
                                bookContentHotTemp = new JsonToModel().analyze(jsonObject.getString("msg"), BookContentHot.class);
                            } else {
                                bookContentHotTemp = new BookContentHot();
                            }

                            if (i == 0) {
                                bookContentHot = bookContentHotTemp;
                            } else {
                                bookContentHot.getSeparate().addAll(bookContentHotTemp.getSeparate());
                            }
                        }

                        hotHandler.sendEmptyMessage(hotingStatus);
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    hotHandler.sendEmptyMessage(9999);
                }
            }).start();
        }

    }

    /**
     * UserHandler
     * 
     * @ClassName: UserHandler
     */
    private class UserHandler extends Handler {

        public UserHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Message 0 opens the hot user dialog if needed and adds the loaded page. Every
            // message then stops the list indicators and closes the spinner. The layout depends on
            // the first load: with no users it has no list, so the user can only mark their own
            // hotspots.
            super.handleMessage(msg);
            if (msg.what == 0) {
                // 自定义对话框
                if (alertDialog == null || !alertDialog.isShowing()) {
                    // A new dialog is built only when none is showing. Load-more results reuse the
                    // open dialog and only add rows.
                    alertDialog = new AlertDialog.Builder(context).create();
                    alertDialog.setOnDismissListener(new OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            offset = 0;
                            isPull = true;
                            userAdapter.clear();
                        }
                    });
                    alertDialog.setCanceledOnTouchOutside(true);
                    alertDialog.show();
                    Window window = alertDialog.getWindow();
                    // 有无热度用户使用不同布局
                    if (userList == null || userList.size() == 0) {
                        window.setContentView(R.layout.alert_dialog_book_hot_none);
                    } else {
                        window.setContentView(R.layout.alert_dialog_book_hot);
                        userListView = (XListView) window.findViewById(R.id.listView);
                        userListView.setAdapter(userAdapter);
                        userListView.setPullRefreshEnable(true);
                        userListView.setPullLoadEnable(true);
                        userListView.setXListViewListener(BookActivity.this);
                        userListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                if (position >= 1) {
                                    // 选择或取消用户
                                    UserInfo userInfo = userAdapter.getItem(position - 1);
                                    // Selection toggles the user ID in the adapter's list, which
                                    // getHotData later receives as it stands.
                                    if (userAdapter.getUserIDList().contains(userInfo.getUserID())) {
                                        userAdapter.getUserIDList().remove(userInfo.getUserID());
                                    } else {
                                        userAdapter.getUserIDList().add(userInfo.getUserID());
                                    }
                                    userAdapter.notifyDataSetChanged();
                                }
                            }
                        });
                        // 其他
                        window.findViewById(R.id.elseOkText).setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                alertDialog.dismiss();
                                // Loads the selected users' regions with status 2 and collapses
                                // the settings panel and overlay.
                                getHotData(2, userAdapter.getUserIDList());
                                hideLayout(true);
                            }
                        });
                    }

                    // 我的
                    window.findViewById(R.id.makeBtn).setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Starts editing the user's own hotspots: it sets status 1, clears the
                            // selected users and loads only the user's own regions.
                            alertDialog.dismiss();
                            Toast.makeText(context, R.string.bookHotStart, Toast.LENGTH_SHORT).show();
                            fragment.setHotingStatus(1);
                            hideLayout(true);
                            clearHotUserID();
                            List<String> userIDList = new ArrayList<String>();
                            userIDList.add(myUserID);
                            getHotData(1, userIDList);
                        }
                    });
                }

                // offset advances by length (5) per successful load. A refresh replaces the rows;
                // load-more appends them.
                offset += length;
                if (isPull) {
                    userAdapter.replace(userList);
                } else {
                    userAdapter.add(userList);
                }
            }
            onFinish();
            dialog.dismiss();
        }
    }

    /**
     * 获取用户数据
     * 
     * @param isShow
     *            是否显示加载对话框
     */
    private void getUserData(boolean isShow) {
        // Loads one page of hotspot users for the current image. Success sends 0 and errors send
        // 9999. The spinner appears only when the hot button opens the list, not during list
        // pulls.
        if (isShow) {
            dialog.show();
        }
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("imageID", dataList.get(fragment.getCurrentItem()).getImageID());
                    map.put("offset", offset);
                    map.put("length", length);
                    String response = new MainService().post(context, "/data/moli/getHotspotUserByImage", map);
                    userList = new JsonToModelList().analyze(new JSONObject(response).getString("msg"), UserInfo.class);
                    userHandler.sendEmptyMessage(0);
                } catch (Exception e) {
                    e.printStackTrace();
                    userHandler.sendEmptyMessage(9999);
                }
            }
        }).start();
    }

    /**
     * 下拉刷新
     */
    public void onRefresh() {
        // Pull-to-refresh restarts paging at offset 0, and the next result replaces the rows.
        offset = 0;
        isPull = true;
        getUserData(false);
    }

    /**
     * 清空热门用户
     */
    public void clearHotUserID() {
        // Empties the selected user IDs so that the user's own hotspots load alone.
        userAdapter.clearUserIDList();
    }

    @Override
    protected void onStop() {
        // Leaving the screen stops playback, all reading modes, any recording (discarded with type
        // -1) and own-recording playback.
        super.onStop();
        
        // 停止自动读
        this.pausePlay();
        this.autoStop();
        StopRecordAll(-1);
        matchPausePlay();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Sign-in results from the share platforms come back here and are forwarded to the handler
        // registered for that request code.
        UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode);
        if (ssoHandler != null) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Handles rotation in place. It recomputes the screen size and the link panel's top, then
        // re-lays out the fragment and the hint.
        super.onConfigurationChanged(newConfig);
        windowArr = displayUtil.GetDisplayWindow(this);
        proxyMarginTop = windowArr[1] * 3 / 4 - proxyLayout.getHeight() / 2;
        LayoutParams params = (RelativeLayout.LayoutParams) proxyLayout.getLayoutParams();
        params.setMargins(proxyWidth, proxyMarginTop, 0, 0);
        proxyLayout.setLayoutParams(params);
        // InitView re-lays out the fragment for the new window size.
        fragment.InitView();

        // 重新计算seekHintLayout
        resetSeekHintLayout();

        // 锁定
        if (lockImg.getTag() == null) {
            // The first configuration change only sets the lock tag to true; later changes flash
            // the lock icon for two seconds. Until that first change, the orientation listener
            // does nothing.
            lockImg.setTag(true);
        } else {
            lockImg.setVisibility(View.VISIBLE);
            lockHandler.removeCallbacksAndMessages(null);
            lockHandler.sendEmptyMessageDelayed(0, 2000);
        }

        // 调整推荐
        if (recommendLayout.isShown()) {
            // An open test panel is reopened through testImg so its buttons are resized for the
            // new width. Reopening recommendations through recommendImg also stops reading, as
            // that case does.
            recommendLayout.setVisibility(View.GONE);
            recommendImg.performClick();
        }

        // 调整测试
        if (testLayout.isShown()) {
            testLayout.setVisibility(View.GONE);
            testImg.performClick();
        }
    }

    /**
     * 锁定句柄，2秒后隐藏
     * 
     * @ClassName: LockHandler
     */
    private class LockHandler extends Handler {

        public LockHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Message 0 hides the lock icon. Callers clear earlier messages first, so only the
            // latest two-second delay counts.
            if (msg.what == 0) {
                lockImg.setVisibility(View.GONE);
            }
        }
    }

    public void showNoBuy() {
        // Shared reminder shown by every purchase gate.
        Toast.makeText(context, R.string.bookBuyHint, Toast.LENGTH_SHORT).show();
    }

    public boolean isAutoingAll() {
        // True while any of the three reading modes is active.
        return isAutoing || isAutoingContinue || isAutoingThisOne;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops all three players and clears the fragment's image cache.
        player.stopPlay();
        wordPlayer.stopPlay();
        durationPlayer.stopPlay();
        if (fragment != null) {
            fragment.clearMemoryCache();
        }
        // 没有登录时onCreate只调用了finish(), 句柄和监听都没有创建
        if (autoContinueHandler != null) {
            autoContinueHandler.removeCallbacksAndMessages(null);
            // The listener is disabled here so it stops receiving sensor updates once the screen
            // is gone.
            orientationListener.disable();
        }
    }

    public RelativeLayout getHotspotLayout() {
        // Exposes the layout that holds the hotspot frames.
        return hotspotLayout;
    }
}
