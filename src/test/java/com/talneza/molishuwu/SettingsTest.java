/*
 * Robolectric tests of the "我的" tab: each test signs in, or enters as a guest from
 * WelcomeActivity, opens the tab with settings(), then clicks its rows. The checks cover the
 * resulting screens, toasts, the "Settings" shared preferences, book files on external storage,
 * and rows BackendServer recorded, which logs() reads. The helpers chain: settings() returns the
 * fragment's view once clearText is filled, and open() clicks a row and returns the activity
 * AppDriver.next() yields. resume() makes the tab refresh again after a test has changed server
 * data or deleted files.
 */
package com.talneza.molishuwu;

import static com.talneza.molishuwu.AppDriver.click;
import static com.talneza.molishuwu.AppDriver.next;
import static com.talneza.molishuwu.AppDriver.texts;
import static com.talneza.molishuwu.AppDriver.type;
import static com.talneza.molishuwu.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.format.Formatter;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.talneza.molishuwu.activity.MainSettingAboutActivity;
import com.talneza.molishuwu.activity.MainSettingClearActivity;
import com.talneza.molishuwu.activity.MainSettingMoreActivity;
import com.talneza.molishuwu.activity.WelcomeActivity;
import com.talneza.molishuwu.fragment.MainSettingsFragment;
import com.talneza.molishuwu.model.Book;
import com.talneza.molishuwu.server.MainService;
import com.talneza.molishuwu.util.ApplicationAttrs;
import com.talneza.molishuwu.util.DownloadUtil;
import com.talneza.molishuwu.util.JsonToModel;
import com.talneza.molishuwu.weidgets.RoundProgressBar;
import com.umeng.socialize.controller.UMServiceFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import backend.BackendServer;

// "我的"标签: 资料、分享、评分、反馈、关于、更多设置、清理已下载的书
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * The application from AppDriver, used for string resources, shared preferences, popup and
	 * activity shadows, and as the context of direct MainService calls.
	 */
	private final Application context = AppDriver.app();

	@Before
	public void setUp() throws Exception {
		AppDriver.setUp();
	}

	/**
	 * Pairs alternating key and value arguments, e.g. map("moliID", "B7") gives {moliID=B7}. A
	 * repeated key keeps the later value, a non-String key throws ClassCastException, and an odd
	 * count throws ArrayIndexOutOfBoundsException on the last key.
	 */
	private Map<String, Object> map(Object... kv) {
		Map<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) {
			map.put((String) kv[i], kv[i + 1]);
		}
		return map;
	}

	// 注册一个新账号, 再像保存过登录一样启动应用, 返回 MainActivity
	private Activity newAccount(String nickname) throws Exception {
		// Hands whatever AppDriver.newAccount returns, with the password 123456, to
		// AppDriver.loggedIn; callers then read the new user's id from ApplicationAttrs.
		return AppDriver.loggedIn(AppDriver.newAccount(nickname), "123456");
	}

	// 打开"我的"标签, 等刷新完 (最后显示下载大小), 返回它的界面
	private View settings(Activity main) {
		click(main, R.id.settingsLayout);
		// The tab is found by type among the activity's support fragments, not by id or tag; the
		// first MainSettingsFragment is used, and if none is attached the test fails with an
		// AssertionError.
		for (Fragment f : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
			if (f instanceof MainSettingsFragment) {
				waitFor(() -> text(f.getView(), R.id.clearText).length() > 0);
				return f.getView();
			}
		}
		throw new AssertionError("no settings tab");
	}

	private Activity open(View settings, int row) {
		settings.findViewById(row).performClick();
		// Only meaningful for rows whose click starts an activity, since the result is whatever
		// AppDriver.next() returns after the click.
		return next();
	}

	private String text(View view, int id) {
		// The id must name a TextView in the given view: another view type throws
		// ClassCastException, and an absent id throws NullPointerException.
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	// 从别的界面回来: 暂停再恢复
	private void resume(Activity main) {
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(main);
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(main);
	}

	// 像打开书一样下载并解压书籍包
	private void download(String id) throws Exception {
		// Asks MainService for the book, parses the reply's "msg" string into a Book, and requires
		// the download-and-unzip call to return 0; the progress bar is only there to receive
		// progress.
		String msg = JSON.parseObject(new MainService().post(context, "/data/moli/getMoLiBookByMoliID", map("moliID", id))).getString("msg");
		Book book = new JsonToModel().analyze(msg, Book.class);
		assertEquals(0, new DownloadUtil().downAndUnZipPackBookWithCacheAndCancel(context, book, new RoundProgressBar(context, null)));
	}

	// 服务器替身里这个用户的记录
	private List<JSONObject> logs(String table, String userID) {
		// Reads under the lock on BackendServer.class. A table that does not exist yet gives an
		// empty list, and rows are kept only when their "userID" string equals userID, so records
		// of other accounts are ignored.
		synchronized (BackendServer.class) {
			JSONArray a = BackendServer.data().getJSONArray(table);
			return a == null ? new ArrayList<JSONObject>() : a.stream().map(o -> (JSONObject) o).filter(o -> userID.equals(o.getString("userID"))).collect(Collectors.toList());
		}
	}

	@Test
	public void profileHeaderRefreshedOnResume() throws Exception {
		Activity main = newAccount("资料头");
		String id = ApplicationAttrs.getInstance().getUserInfo().getId();
		BackendServer.credit(id, 5);
		new MainService().post(context, "/data/moli/addUserListenDuration", map("seconds", 3723000));
		new MainService().post(context, "/data/moli/addMoliToolsLog", map("contentID", "B7", "toolsID", "00000000000000000010", "toolsNum", 7));
		View v = settings(main);
		// Waiting on the diamond count first means the header refresh has come back before the
		// other fields are compared.
		waitFor(() -> text(v, R.id.diamondText).equals("5"));
		assertEquals("资料头", text(v, R.id.nickText));
		assertEquals("7", text(v, R.id.toolsText));
		assertEquals("01:02:03", text(v, R.id.durationText));
		ImageView portrait = (ImageView) v.findViewById(R.id.portraitImg);
		// The portrait counts as loaded once universal-image-loader's rounded displayer has set a
		// RoundedDrawable on the ImageView.
		waitFor(() -> portrait.getDrawable() instanceof RoundedBitmapDisplayer.RoundedDrawable);
		// 3 more on top of the earlier 5 makes 8; the header can only show 8 if the resume below
		// fetches the profile again.
		BackendServer.credit(id, 3);
		resume(main);
		waitFor(() -> text(v, R.id.diamondText).equals("8"));
	}

	// 游客: 显示游客编号, 没有金币
	@Test
	public void guestHeaderShowsGuestNumber() {
		click(AppDriver.start(WelcomeActivity.class, new Intent()), R.id.guestText);
		Activity main = next();
		// The guest's id is needed for the expected nickname, so the test waits until
		// ApplicationAttrs holds user info.
		waitFor(() -> ApplicationAttrs.getInstance().getUserInfo() != null);
		View v = settings(main);
		assertEquals(context.getString(R.string.MainSettingGuest) + ": " + ApplicationAttrs.getInstance().getUserInfo().getId(), text(v, R.id.nickText));
		// A guest has no tools count, so toolsText must stay empty.
		assertEquals("", text(v, R.id.toolsText));
	}

	// 游客的资料还在刷新时就离开了 (界面销毁): 回来的结果不让应用崩溃
	@Test
	public void leavingWhileTheHeaderRefreshes() throws Exception {
		click(AppDriver.start(WelcomeActivity.class, new Intent()), R.id.guestText);
		Activity main = next();
		waitFor(() -> ApplicationAttrs.getInstance().getUserInfo() != null);
		settings(main);
		List<Throwable> crashes = new ArrayList<Throwable>();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// Exceptions thrown on any thread are collected instead of ending the run; the finally
		// restores the previous handler, so other tests keep it.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try {
			// Resume starts a header refresh, and pause, stop and destroy follow while this thread
			// holds the lock on BackendServer.class. If the server's handling takes that lock, the
			// refresh can only answer after the activity is destroyed.
			synchronized (BackendServer.class) {
				resume(main);
				ShadowInstrumentation.getInstrumentation().callActivityOnPause(main);
				ShadowInstrumentation.getInstrumentation().callActivityOnStop(main);
				ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(main);
			}
			// 等后台线程做完, 处理它们发回的消息
			AppDriver.setUp();
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
		// Comparing with an empty list makes a failure print the collected throwables.
		assertEquals(new ArrayList<Throwable>(), crashes);
	}

	@Test
	public void shareTheAppWithSharePop() throws Exception {
		Activity main = newAccount("分享者");
		String id = ApplicationAttrs.getInstance().getUserInfo().getId();
		View v = settings(main);
		v.findViewById(R.id.shareLayout).performClick();
		// Robolectric's application shadow gives the popup most recently shown, which here is the
		// share menu.
		PopupWindow pop = shadowOf(context).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		// With no share result set, the UMServiceFactory stub reports 40000 for this WeChat share;
		// the test only checks that choosing a platform closes the menu.
		pop.getContentView().findViewById(R.id.wechat).performClick();
		assertFalse(pop.isShowing());
		// Only the next share reports 200, because the stub resets the code after one use, so the
		// QQ share below is the one that succeeds.
		UMServiceFactory.setShareResult(200);
		v.findViewById(R.id.shareLayout).performClick();
		shadowOf(context).getLatestPopupWindow().getContentView().findViewById(R.id.qq).performClick();
		waitFor(() -> !logs("toolsLog", id).isEmpty());
		// Exactly one toolsLog row shows that the earlier WeChat share earned nothing; the QQ
		// share earned 20 of tool 00000000000000000010.
		assertEquals(1, logs("toolsLog", id).size());
		assertEquals(20, logs("toolsLog", id).get(0).getIntValue("num"));
		assertEquals("00000000000000000010", logs("toolsLog", id).get(0).getString("toolsID"));
	}

	@Test
	public void rateTheApp() {
		View v = settings(AppDriver.loggedIn("xiaohong", "123456"));
		v.findViewById(R.id.rateLayout).performClick();
		// getNextStartedActivity takes the intent the rate row started off the queue; the expected
		// data is a market URI built from this app's package name.
		Intent it = shadowOf(context).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, it.getAction());
		assertEquals("market://details?id=" + context.getPackageName(), it.getDataString());
	}

	@Test
	public void sendFeedback() throws Exception {
		Activity main = newAccount("反馈者");
		String id = ApplicationAttrs.getInstance().getUserInfo().getId();
		Activity feedback = open(settings(main), R.id.feedbackLayout);
		// Sending while contentEdit is empty must only toast feedbackContentNone.
		click(feedback, R.id.otherText);
		assertEquals(context.getString(R.string.feedbackContentNone), ShadowToast.getTextOfLatestToast());
		type(feedback, R.id.contentEdit, "书页翻得太慢");
		type(feedback, R.id.concactEdit, "fb@example.com");
		click(feedback, R.id.otherText);
		// A successful send finishes the activity; the toast and the single feedback row are
		// checked only after that.
		waitFor(() -> feedback.isFinishing());
		assertEquals(context.getString(R.string.feedbackContentSuccessful), ShadowToast.getTextOfLatestToast());
		assertEquals(1, logs("feedback", id).size());
		assertEquals("书页翻得太慢", logs("feedback", id).get(0).getString("content"));
		assertEquals("fb@example.com", logs("feedback", id).get(0).getString("contact"));
	}

	@Test
	public void about() {
		Activity about = open(settings(AppDriver.loggedIn("xiaohong", "123456")), R.id.aboutLayout);
		assertTrue(about instanceof MainSettingAboutActivity);
		assertTrue(texts(about).contains(context.getString(R.string.about)));
		assertTrue(texts(about).contains(context.getString(R.string.appDescription)));
	}

	@Test
	public void moreSettingsAreSavedForTheBooks() {
		View v = settings(AppDriver.loggedIn("xiaohong", "123456"));
		// Searched within the tab's view, R.id.settingsLayout is the row that opens
		// MainSettingMoreActivity.
		Activity more = open(v, R.id.settingsLayout);
		assertTrue(more instanceof MainSettingMoreActivity);
		CompoundButton answer = (CompoundButton) more.findViewById(R.id.answerSwitch);
		assertFalse(answer.isChecked());
		answer.performClick();
		more.findViewById(R.id.showSwitch).performClick();
		// Each click is written to the "Settings" preferences at once. The default false in these
		// reads means a missing key fails the check.
		assertTrue(context.getSharedPreferences("Settings", 0).getBoolean("isShowAnswer", false));
		assertTrue(context.getSharedPreferences("Settings", 0).getBoolean("isShowCoin", false));
		// A fresh activity reads the stored value, so answerSwitch now starts checked.
		more = open(v, R.id.settingsLayout);
		assertTrue(((CompoundButton) more.findViewById(R.id.answerSwitch)).isChecked());
		more.findViewById(R.id.answerSwitch).performClick();
		// The default true here means only a stored false passes.
		assertFalse(context.getSharedPreferences("Settings", 0).getBoolean("isShowAnswer", true));
	}

	// 清理: 不选不删, 选一本删一本, 全选删全部; "我的"里的下载大小跟着变
	@Test
	public void clearDownloadedBooks() throws Exception {
		Activity main = AppDriver.loggedIn("xiaohong", "123456");
		download("B7");
		download("B8");
		// Books unpack under external storage plus the appDirectory string, and the tab's
		// clearText must show this folder's total size.
		File dir = new File(Environment.getExternalStorageDirectory() + context.getString(R.string.appDirectory));
		long size = MainSettingClearActivity.getDirSize(dir);
		View v = settings(main);
		waitFor(() -> text(v, R.id.clearText).equals(Formatter.formatFileSize(context, size)));
		Activity clear = open(v, R.id.clearLayout);
		ListView list = (ListView) clear.findViewById(R.id.listView);
		waitFor(() -> list.getAdapter().getCount() == 2);
		click(clear, R.id.otherText);
		// Deleting with nothing selected must leave B7's zip in place.
		click(clear, R.id.deleteText);
		assertTrue(new File(dir, "pack/B7/B7.zip").exists());
		// Judging by the file checks that follow, the row showing "Colors" is book B7.
		row(list, "Colors").performClick();
		click(clear, R.id.deleteText);
		waitFor(() -> context.getString(R.string.clearOK).equals(ShadowToast.getTextOfLatestToast()));
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertFalse(new File(dir, "pack/B7/B7.zip").exists() || new File(dir, "pack/B7/B7").exists());
		assertTrue(new File(dir, "pack/B8/B8/B8.txt").exists());
		resume(main);
		// After the resume, the tab must show only what pack/B8 holds, since B7's zip and folder
		// are gone.
		waitFor(() -> text(v, R.id.clearText).equals(Formatter.formatFileSize(context, MainSettingClearActivity.getDirSize(new File(dir, "pack/B8")))));
		click(clear, R.id.otherText);
		click(clear, R.id.checkAllText);
		click(clear, R.id.deleteText);
		waitFor(() -> list.getAdapter().getCount() == 0);
		assertFalse(new File(dir, "pack/B8/B8.zip").exists());
		resume(main);
		// With both books deleted, the tab shows the formatting of 0 bytes.
		waitFor(() -> text(v, R.id.clearText).equals(Formatter.formatFileSize(context, 0)));
	}

	private View row(ListView list, String name) {
		// Only rows currently laid out as children of the list are searched, so a row outside the
		// visible area is not found.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (texts(list.getChildAt(i)).contains(name)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + name);
	}
}
