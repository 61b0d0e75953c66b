/*
 * Drives the book reading screens from end to end under Robolectric, against the BackendServer
 * test backend. Most tests first register a fresh phone account through the SMS and registration
 * endpoints and log in. They then search a book by name in MainBookActivity and click its first
 * cover, and act on the BookActivity or the activity it starts. Results are checked through views,
 * toasts, the latest dialog, the MediaPlayers created during the test, and rows in BackendServer's
 * data, which is read and changed only while holding the BackendServer.class lock. A few tests
 * change that data or a served file and put it back in a finally block, so later tests see the
 * usual book.
 */
package com.talneza.molishuwu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.talneza.molishuwu.activity.BookActivity;
import com.talneza.molishuwu.activity.BookHelpWordActivity;
import com.talneza.molishuwu.activity.MainBookActivity;
import com.talneza.molishuwu.activity.MainSettingBuyActivity;
import com.talneza.molishuwu.activity.MainSettingCollectActivity;
import com.talneza.molishuwu.adapter.BookThumbAdapter;
import com.talneza.molishuwu.adapter.MainBookAdapter;
import com.talneza.molishuwu.model.Book;
import com.talneza.molishuwu.server.MainFileService;
import com.talneza.molishuwu.server.MainLoginService;
import com.talneza.molishuwu.server.MainService;
import com.talneza.molishuwu.util.ApplicationAttrs;
import com.talneza.molishuwu.util.BookUtil;
import com.talneza.molishuwu.weidgets.RoundProgressBar;
import com.umeng.socialize.controller.UMServiceFactory;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import backend.BackendServer;

// 读书: 从封面打开 (下载书籍包), 翻页, 点读, 自动读, 付费, 收藏, 分享, 练习, 笔顺, 帮个词
@RunWith(RobolectricTestRunner.class)
public class ReadBookTest {
	/**
	 * Taken from AppDriver when JUnit builds the test instance, which happens before setUp runs.
	 */
	private final Application context = AppDriver.app();
	/**
	 * Filled by the create listener from setUp with every MediaPlayer made during one test. JUnit
	 * makes a new instance per test, so the list starts empty each time.
	 */
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

	@Before
	public void setUp() throws Exception {
		AppDriver.setUp();
		// Registered again for each test so that the listener adds players to this instance's list
		// and not to a list from an earlier test.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	// 新注册一个账号 (手机号), 返回手机号
	private String newAccount() throws Exception {
		// Eleven digits: "1390" plus nanoTime modulo ten million, padded to seven digits. For
		// example, 123456789012 % 10000000 = 6789012 gives "13906789012", so each test gets its
		// own number.
		String phone = "1390" + String.format("%07d", System.nanoTime() % 10000000);
		// Sending, checking and registering must happen in this order, because the check uses the
		// code BackendServer recorded for this phone when the code was sent.
		post("/data/yxb/sendSmsCode", "phone", phone);
		post("/data/yxb/checkSmsCode", "phone", phone, "qrCode", BackendServer.lastCode(phone));
		// The password here is the same "123456" that open and the tests pass to
		// AppDriver.loggedIn.
		post("/data/appuser/registerByPhoneNum", "phoneNum", phone, "nickname", "读者" + phone, "password", "123456");
		return phone;
	}

	/**
	 * kv alternates key and value. No pairs posts an empty map, and an odd count throws on kv[i +
	 * 1].
	 */
	private void post(String path, String... kv) throws Exception {
		Map<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) {
			map.put(kv[i], kv[i + 1]);
		}
		new MainLoginService().post(context, path, map);
	}

	// 登录后从封面打开书
	private BookActivity open(String account, String bookName) {
		AppDriver.loggedIn(account, "123456");
		// Logs in first because opening a book needs a logged-in user (see
		// bookWithoutAUserJustCloses).
		return read(cover(bookName));
	}

	// 按书名搜索 (MainSearchActivity 发出的 Intent), 返回显示封面的列表
	private Activity cover(String bookName) {
		Bundle bundle = new Bundle();
		bundle.putString("bookName", bookName);
		// The book name goes inside a Bundle under "requestExtraMap", next to the search endpoint
		// in "url".
		Intent intent = new Intent(context, MainBookActivity.class).putExtra("url", "/data/moli/searchMoliBookNameAll").putExtra("requestExtraMap", bundle);
		Activity list = AppDriver.start(MainBookActivity.class, intent);
		// layout1 is the first cover, which exists only after the search answer has filled the
		// list.
		AppDriver.waitFor(() -> list.findViewById(R.id.layout1) != null);
		return list;
	}

	// 点第一本书的封面, 返回打开的 BookActivity
	private BookActivity read(Activity list) {
		list.findViewById(R.id.layout1).performClick();
		// AppDriver.next returns the activity the click started. The cast fails if the click
		// opened something else, such as a dialog only.
		BookActivity book = (BookActivity) AppDriver.next();
		// The page counter gets text only after the pack is ready and the first page is shown, so
		// the returned book is already readable.
		AppDriver.waitFor(() -> page(book).length() > 0);
		return book;
	}

	private String page(Activity book) {
		return ((TextView) book.findViewById(R.id.pageText)).getText().toString();
	}

	// 书籍包里的文件
	private String packFile(String bookID, String name) {
		// The book ID appears twice: pack/B1/B1/name. With an empty name this gives the inner
		// folder.
		return Environment.getExternalStorageDirectory() + context.getString(R.string.appDirectory) + "/pack/" + bookID + "/" + bookID + "/" + name;
	}

	// 某个播放器最后播放的是这个声音 (时钟前进时可能已经播完)
	private boolean played(String path) {
		for (MediaPlayer player : players) {
			ShadowMediaPlayer shadow = shadowOf(player);
			// A completed state also counts, so a short sound that finished while the clock moved
			// still matches. A player whose state is none of the three, or that holds another data
			// source, does not match.
			if (EnumSet.of(State.STARTED, State.PAUSED, State.PLAYBACK_COMPLETED).contains(shadow.getState()) && DataSource.toDataSource(path).equals(shadow.getDataSource())) {
				return true;
			}
		}
		return false;
	}

	private void passTime(long ms) {
		// Moves the paused main looper's clock forward and runs every task that falls due in that
		// time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private String me() {
		return ApplicationAttrs.getInstance().getUserInfo().getId();
	}

	// 服务器替身某表中符合条件的记录数
	private int count(String table, String... kv) {
		// Takes the same lock the tests use when they change the data, so rows are not read
		// halfway through a change.
		synchronized (BackendServer.class) {
			JSONArray rows = BackendServer.data().getJSONArray(table);
			int n = 0;
			for (int i = 0; rows != null && i < rows.size(); i++) {
				boolean match = true;
				for (int j = 0; j < kv.length; j += 2) {
					// Each pair must equal the row's string value, so numbers are compared as text
					// (for example moliDiamod "0"). A missing field gives null and no match, no
					// pairs counts every row, and a missing table gives 0.
					match &= kv[j + 1].equals(rows.getJSONObject(i).getString(kv[j]));
				}
				n += match ? 1 : 0;
			}
			return n;
		}
	}

	private View dialogView(int id) {
		// Throws if no alert dialog has been shown yet. This is why the tests wait for the dialog
		// before using this.
		return ShadowAlertDialog.getLatestAlertDialog().getWindow().findViewById(id);
	}

	private void tap(View view) {
		// Sends a real DOWN and UP at (0,0) instead of performClick, so the block's touch handling
		// runs.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	// 点页面上的第n块
	private void tapBlock(Activity book, int n) {
		// Block views are added to verLayout with their number as view ID only after the page is
		// drawn, hence the wait.
		AppDriver.waitFor(() -> book.findViewById(R.id.verLayout).findViewById(n) != null);
		tap(book.findViewById(R.id.verLayout).findViewById(n));
	}

	private void clickThumb(Activity book, int position) {
		((AdapterView<?>) book.findViewById(R.id.thumbList)).performItemClick(null, position, 0);
	}

	private RoundProgressBar progressBar() {
		// The latest dialog is the download dialog while a pack is fetched.
		return ShadowDialog.getLatestDialog().findViewById(R.id.progressBar);
	}

	private String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void openBookFromCoverDownloadsItsPack() throws Exception {
		// File drops the trailing slash, so the file is .../pack/B1/B1 and its parent is
		// .../pack/B1.
		File pack = new File(packFile("B1", "")).getParentFile();
		if (pack.exists()) {
			try (Stream<Path> files = Files.walk(pack.toPath())) {
				// Reverse order deletes files before their folders, so the whole pack goes and
				// opening must download it again.
				files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
			}
		}
		BookActivity book = open(newAccount(), "Little Cat");
		assertTrue(progressBar().getMax() > 0);
		// The download bar is full: progress equals max, and max is above zero.
		assertEquals(progressBar().getMax(), progressBar().getProgress());
		assertTrue(new File(packFile("B1", "B1.txt")).exists());
		assertEquals("1/3", page(book));
		assertEquals(3, ((AdapterView<?>) book.findViewById(R.id.thumbList)).getAdapter().getCount());
		// Opening a book starts reading its first sentence at once.
		assertTrue(played(packFile("B1", "s1.mp3")));
	}

	@Test
	public void openingAgainUsesTheCopyUntilANewerVersionAppears() throws Exception {
		AppDriver.loggedIn(newAccount(), "123456");
		Activity list = cover("Rainy Day");
		// The first read downloads the pack. The second read from the same list must use the local
		// copy, which is why the progress stays 0.
		read(list).finish();
		assertEquals("1/1", page(read(list)));
		assertEquals(0, progressBar().getProgress());
		// With a newer version on the server, each cover click asks whether to update.
		BackendServer.bumpBookVersion("B10");
		list = cover("Rainy Day");
		// No is tried first and Ok second, on the same list, with one update dialog per click.
		for (int button : new int[] {R.id.noBtn, R.id.okBtn}) {
			list.findViewById(R.id.layout1).performClick();
			assertEquals(context.getString(R.string.bookUpdateTitle), ((TextView) dialogView(R.id.titleText)).getText().toString());
			dialogView(button).performClick();
			Book book = JSON.parseObject(AppDriver.next().getIntent().getStringExtra("book"), Book.class);
			// 不更新: 打开旧的; 更新: 重新下载
			assertEquals(button == R.id.okBtn, progressBar().getProgress() > 0 && progressBar().getProgress() == progressBar().getMax());
			// Only after Ok does the stored version equal the book's version. After No, the old
			// copy stays in use.
			assertEquals(button == R.id.okBtn, book.getVersion() == new BookUtil(context).getHistoryVersion(book));
		}
	}

	@Test
	public void pagesTurnAndTheThumbnailsFollow() throws Exception {
		BookActivity book = open(newAccount(), "Little Cat");
		BookThumbAdapter thumbs = (BookThumbAdapter) ((AdapterView<?>) book.findViewById(R.id.thumbList)).getAdapter();
		AppDriver.click(book, R.id.rightText);
		assertEquals("2/3", page(book));
		// getLastPosition is the zero-based page: "2/3" gives 1.
		assertEquals(1, thumbs.getLastPosition());
		clickThumb(book, 2);
		assertEquals("3/3", page(book));
		assertEquals(2, thumbs.getLastPosition());
		// Reaching the last page shows this toast.
		assertEquals(context.getString(R.string.bookLast), toast());
		AppDriver.click(book, R.id.leftText);
		assertEquals("2/3", page(book));
		assertEquals(1, thumbs.getLastPosition());
	}

	@Test
	public void tapOnAPageBlockPlaysItsSentenceOrShowsItsWord() throws Exception {
		BookActivity book = open(newAccount(), "Little Cat");
		// After five seconds, no player still holds s1 in a counted state, so the later wait
		// proves the tap itself played it.
		passTime(5000);
		assertFalse(book.isAutoingAll());
		assertFalse(played(packFile("B1", "s1.mp3")));
		// On page one, block 5 reads a sentence. On page two, block 2 reads a word and shows its
		// text.
		tapBlock(book, 5);
		AppDriver.waitFor(() -> played(packFile("B1", "s1.mp3")));
		AppDriver.click(book, R.id.rightText);
		passTime(5000);
		tapBlock(book, 2);
		AppDriver.waitFor(() -> played(packFile("B1", "w_big.mp3")));
		AppDriver.waitFor(() -> AppDriver.texts(book).contains("big"));
	}

	// 点阵格子的行列数不同 (2行8列): 小精灵停在点中的那一格的行上
	@Test
	public void dotMatrixElfStandsOnTheTappedRow() throws Exception {
		Map<String, Object> hot;
		// hot is the live object inside the server data, so the change reaches the next download.
		synchronized (BackendServer.class) {
			// B1 第一页的第二句, 点阵 [9, 10]: 8列时是第2行第2、3格
			hot = BackendServer.data().getJSONArray("books").getJSONObject(0).getJSONArray("contentJsonList").getJSONObject(0).getJSONArray("listMore").getJSONObject(1).getJSONObject("separateHot");
			hot.put("separateNum", 2);
			hot.put("separateColNum", 8);
		}
		try {
			BookActivity book = open(newAccount(), "Little Cat");
			passTime(5000);
			tapBlock(book, 9);
			ViewGroup layout = book.findViewById(R.id.hotImgageLayout);
			View page = (View) layout.getParent(), elf = null;
			for (int i = 0; i < layout.getChildCount(); i++) {
				// Finds the elf by the resource its drawable was made from. If none matches, elf
				// stays null and the wait below throws.
				if (layout.getChildAt(i) instanceof android.widget.ImageView && shadowOf(((android.widget.ImageView) layout.getChildAt(i)).getDrawable()).getCreatedFromResId() == R.drawable.book_elf) {
					elf = layout.getChildAt(i);
				}
			}
			// A final copy for the lambda, since elf is assigned inside the loop.
			View shown = elf;
			AppDriver.waitFor(() -> shown.getVisibility() == View.VISIBLE);
			int middle = ((ViewGroup.MarginLayoutParams) elf.getLayoutParams()).topMargin + elf.getHeight() / 2;
			// middle * 2 / height is 0 in the top half and 1 in the bottom half. For example,
			// middle 600 on a page 800 high gives 1200 / 800 = 1, the second of two rows.
			assertEquals(1, middle * 2 / page.getHeight());
		} finally {
			synchronized (BackendServer.class) {
				// Put back in finally so that later tests get a four-by-four grid whatever happens
				// above.
				hot.put("separateNum", 4);
				hot.put("separateColNum", 4);
			}
		}
	}

	@Test
	public void autoReadTurnsThePagesAndReportsListening() throws Exception {
		BookActivity book = open(newAccount(), "Little Cat");
		AppDriver.click(book, R.id.autoImg);
		assertEquals(context.getString(R.string.bookAutoStart), toast());
		// Moves up to ten seconds, one second at a time, stopping as soon as the page leaves 1/3.
		for (int i = 0; i < 10 && page(book).equals("1/3"); i++) {
			passTime(1000);
		}
		assertEquals("2/3", page(book));
		// By the time the page has turned, s4 from the pack has been played.
		assertTrue(played(packFile("B1", "s4.mp3")));
		// Auto reading writes both a listen record and a tool record for this user, and they
		// arrive from the background.
		AppDriver.waitFor(() -> count("listenLog", "userID", me()) > 0 && count("toolsLog", "userID", me()) > 0);
	}

	@Test
	public void continuousPlayMovesOnWithTheBookAudio() throws Exception {
		String all = packFile("B4", "all.mp3");
		// all.mp3 reports 6000 ms and every other file 1000 ms, both with no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(source.equals(DataSource.toDataSource(all)) ? 6000 : 1000, 0));
		// 每帧只推进1毫秒: 连播的进度循环每10毫秒一次, 帧间隔更长时主线程永远处理不完
		ShadowChoreographer.setFrameDelay(Duration.ofMillis(1));
		BookActivity book = open(newAccount(), "Sun and Moon");
		AppDriver.click(book, R.id.autoImg);
		assertTrue(played(all));
		// At most forty steps of 100 ms, that is four seconds.
		for (int i = 0; i < 40 && page(book).equals("1/2"); i++) {
			passTime(100);
		}
		assertEquals("2/2", page(book));
		// The page turned while the same all.mp3 kept going past 3000 ms, so the turn follows the
		// audio position and not a new file.
		assertTrue(book.getPlayer().getMediaPlayer().getCurrentPosition() >= 3000);
		assertTrue(played(all));
		AppDriver.waitFor(() -> count("listenLog", "userID", me()) > 0 && count("toolsLog", "userID", me()) > 0);
	}

	@Test
	public void pricedBookUnlocksWhenBoughtWithDiamonds() throws Exception {
		String account = newAccount();
		// Thirty diamonds is exactly enough: the dialog shows 30 and 30, and the balance ends at
		// "0".
		BackendServer.credit(account, 30);
		BookActivity book = open(account, "Honey Bear");
		// Before buying, the second page is refused with a hint, and the book stays on page one.
		clickThumb(book, 1);
		assertEquals(context.getString(R.string.bookBuyHintPage), toast());
		assertEquals("1/3", page(book));
		AppDriver.click(book, R.id.buyText);
		assertEquals(String.format(context.getString(R.string.bookBuyMore), 30, 30), ((TextView) dialogView(R.id.moreText)).getText().toString());
		dialogView(R.id.okBtn).performClick();
		AppDriver.waitFor(() -> context.getString(R.string.bookBuyOK).equals(toast()));
		assertEquals(View.GONE, book.findViewById(R.id.buyText).getVisibility());
		clickThumb(book, 1);
		assertEquals("2/3", page(book));
		assertEquals(1, count("buys", "userID", me(), "moliID", "B2"));
		assertEquals(1, count("users", "id", me(), "moliDiamod", "0"));
	}

	// 书包下载了却解压不开: 提示下载失败, 不当作已买的书打开
	@Test
	public void brokenBookPackIsNotOpened() throws Exception {
		// Served bytes that are not a zip. Passing null in finally puts the real pack back.
		BackendServer.replaceFile("/pack/B2/B2.zip", "not a zip".getBytes());
		try {
			AppDriver.loggedIn(newAccount(), "123456");
			cover("Honey Bear").findViewById(R.id.layout1).performClick();
			// Waits for either outcome so that neither one can hang the test. peek leaves the
			// started activity queued, so the check below still sees it.
			AppDriver.waitFor(() -> ShadowToast.getTextOfLatestToast() != null || shadowOf(context).peekNextStartedActivity() != null);
			assertEquals(context.getString(R.string.bookPack), ShadowToast.getTextOfLatestToast());
			assertEquals(null, shadowOf(context).getNextStartedActivity());
		} finally {
			BackendServer.replaceFile("/pack/B2/B2.zip", null);
		}
	}

	@Test
	public void tooFewDiamondsSendToRecharge() throws Exception {
		// A new account has no diamonds, so buying shows the pricing dialog, and Ok leads to
		// recharging.
		BookActivity book = open(newAccount(), "Honey Bear");
		AppDriver.click(book, R.id.buyText);
		assertEquals(context.getString(R.string.bookPricingTitle), ((TextView) dialogView(R.id.titleText)).getText().toString());
		dialogView(R.id.okBtn).performClick();
		assertEquals(MainSettingBuyActivity.class.getName(), shadowOf(context).getNextStartedActivity().getComponent().getClassName());
		assertEquals(0, count("buys", "userID", me()));
	}

	@Test
	public void collectedAndLikedBookShowsInSettings() throws Exception {
		BookActivity book = open(newAccount(), "Bus Ride");
		AppDriver.click(book, R.id.collectImg);
		AppDriver.waitFor(() -> context.getString(R.string.bookCollectOk).equals(toast()));
		// likeText must hold a plain integer.
		int likes = Integer.parseInt(((TextView) book.findViewById(R.id.likeText)).getText().toString());
		AppDriver.click(book, R.id.likeLayout);
		assertEquals(context.getString(R.string.bookLikeOk), toast());
		assertEquals(likes + 1 + "", ((TextView) book.findViewById(R.id.likeText)).getText().toString());
		AppDriver.waitFor(() -> count("likes", "userID", me(), "moliID", "B11") == 1);
		// After a like, and after having read the book, it appears both in the liked list and in
		// the read list.
		for (String url : new String[] {"/data/moli/getUserMoliLike", "/data/moli/getUserMoliRead"}) {
			Activity list = AppDriver.start(MainBookActivity.class, new Intent(context, MainBookActivity.class).putExtra("url", url));
			AppDriver.waitFor(() -> AppDriver.texts(list).contains("Bus Ride"));
		}
		Intent intent = new Intent(context, MainSettingCollectActivity.class).putExtra("title", context.getString(R.string.MainSettingCollect)).putExtra("url", "/data/moli/getUserMoliCollect");
		Activity collect = AppDriver.start(MainSettingCollectActivity.class, intent);
		AppDriver.waitFor(() -> AppDriver.texts(collect).contains("Bus Ride"));
		// otherText, then deleteImg1, then otherText again leads to the delete confirmation
		// dialog.
		AppDriver.click(collect, R.id.otherText);
		AppDriver.click(collect, R.id.deleteImg1);
		AppDriver.click(collect, R.id.otherText);
		assertEquals(context.getString(R.string.MainCollectDelete), ((TextView) dialogView(R.id.titleText)).getText().toString());
		dialogView(R.id.okBtn).performClick();
		// 后台线程做完请求: 书要等主线程处理回答时才移出列表
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().startsWith("Thread-")) {
				// Waits up to five seconds for each thread with a default "Thread-" name, which
				// includes the request thread.
				t.join(5000);
			}
		}
		ListView list = (ListView) collect.findViewById(R.id.listView);
		// The request is done, but the item is still in the list until the main looper handles the
		// answer.
		assertEquals(1, ((MainBookAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).getDataList().size());
		// waitFor lets the looper run. The removal then shows the toast and drops the title.
		AppDriver.waitFor(() -> context.getString(R.string.bookCollectNo).equals(toast()));
		assertFalse(AppDriver.texts(collect).contains("Bus Ride"));
		assertEquals(0, count("collects", "userID", me()));
	}

	@Test
	public void bookNeedingAShareOpensOnceShared() throws Exception {
		BookActivity book = open(newAccount(), "Share Me");
		AppDriver.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && dialogView(R.id.shareImg) != null);
		// Without a share result the gate stays open. With result 200 the share succeeds, the gate
		// closes and the book stays open.
		dialogView(R.id.shareImg).performClick();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		UMServiceFactory.setShareResult(200);
		dialogView(R.id.shareImg).performClick();
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(context.getString(R.string.bookNeedShareOk), toast());
		assertFalse(book.isFinishing());
		AppDriver.waitFor(() -> count("shares", "userID", me(), "moliID", "B3") == 1);
	}

	@Test
	public void closingTheShareGateWithoutSharingClosesTheBook() throws Exception {
		BookActivity book = open(newAccount(), "Share Me");
		AppDriver.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && dialogView(R.id.shareImg) != null);
		// Cancelling without sharing finishes the book and records no share.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		AppDriver.waitFor(() -> book.isFinishing());
		assertEquals(0, count("shares", "userID", me()));
	}

	@Test
	public void similarBooksAndTheShopLink() throws Exception {
		BookActivity book = open(newAccount(), "Honey Bear");
		// The shop row appears after the book's data has loaded. Its text opens the book's shop
		// address with a toast.
		AppDriver.waitFor(() -> book.findViewById(R.id.proxyLayout).getVisibility() == View.VISIBLE);
		AppDriver.click(book, R.id.proxyText);
		assertEquals(context.getString(R.string.bookProxyTaobaoOpen), toast());
		assertEquals("https://shop.example.com/item/B2", shadowOf(context).getNextStartedActivity().getDataString());
		ViewGroup similar = book.findViewById(R.id.recommendContentLayout);
		AppDriver.waitFor(() -> similar.getChildCount() > 0);
		assertEquals(View.VISIBLE, book.findViewById(R.id.recommendImg).getVisibility());
		// Each similar book view carries its Book as tag. Clicking it opens that book and finishes
		// this one.
		Book first = (Book) similar.getChildAt(0).getTag();
		similar.getChildAt(0).performClick();
		BookActivity other = (BookActivity) AppDriver.next();
		assertEquals(first.getId(), JSON.parseObject(other.getIntent().getStringExtra("book")).getString("id"));
		assertTrue(book.isFinishing());
	}

	@Test
	public void listenWithAnotherUsersVoicePack() throws Exception {
		String other = newAccount();
		// Logged in as the other user, so the upload and the pack belong to that user.
		post("/data/loginByEmailAndUserNameAndPhoneNum", "accountName", other, "password", "123456");
		// The temp file name starts with the sentence ID, and its three bytes are enough for the
		// upload.
		File mp3 = File.createTempFile("S911", ".mp3");
		Files.write(mp3.toPath(), new byte[] {1, 2, 3});
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("contentID", "P91");
		map.put("sentenceID", "S911");
		new MainFileService().post(context, "/data/moli/addUserAudioUpload", mp3.getPath(), map);
		map.clear();
		map.put("moliID", "B9");
		// The pack request answers with the new pack's ID in "msg", which is also its folder under
		// userrecord.
		String packID = new JSONObject(new MainService().post(context, "/data/moli/packUserSentenceRecord", map)).getString("msg");
		BookActivity book = open(newAccount(), "At the Zoo");
		AppDriver.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && dialogView(R.id.listView) != null);
		// A second new account opens the same book (B9), and the voice chooser lists the first
		// user's nickname.
		assertTrue(AppDriver.texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).contains("读者" + other));
		((AdapterView<?>) dialogView(R.id.listView)).performItemClick(null, 2, 0);
		AppDriver.waitFor(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
		String voice = Environment.getExternalStorageDirectory() + context.getString(R.string.appDirectory) + "/userrecord/" + packID + "/B9/S911.mp3";
		assertTrue(new File(voice).exists());
		AppDriver.click(book, R.id.autoImg);
		assertTrue(played(voice));
	}

	@Test
	public void practiseThePageKeyWords() throws Exception {
		BookActivity book = open(newAccount(), "Little Cat");
		String practice = context.getString(R.string.bookPractice);
		// A short wait lets the page add its practice label before it is searched.
		passTime(100);
		ViewGroup layout = book.findViewById(R.id.hotImgageLayout);
		for (int i = 0; i < layout.getChildCount(); i++) {
			// Clicks every TextView whose text equals the practice label.
			if (layout.getChildAt(i) instanceof TextView && practice.equals(((TextView) layout.getChildAt(i)).getText().toString())) {
				layout.getChildAt(i).performClick();
			}
		}
		Activity practise = AppDriver.next();
		// The shown word decides which of the page's two words is expected.
		String word = ((TextView) practise.findViewById(R.id.wordText)).getText().toString().equals("猫") ? "cat" : "jump";
		assertTrue(played(packFile("B1", "w_" + word + ".mp3")));
		AppDriver.type(practise, R.id.englishAnswerEdit, "dog");
		AppDriver.click(practise, R.id.submitText);
		// A wrong answer leaves the button reading submit. The right word in capitals is accepted,
		// so the check ignores case.
		assertEquals(context.getString(R.string.submit), ((TextView) practise.findViewById(R.id.submitText)).getText().toString());
		AppDriver.type(practise, R.id.englishAnswerEdit, word.toUpperCase());
		AppDriver.click(practise, R.id.submitText);
		assertEquals(View.VISIBLE, practise.findViewById(R.id.resultImg).getVisibility());
		assertEquals(context.getString(R.string.bookPracticeNext), ((TextView) practise.findViewById(R.id.submitText)).getText().toString());
	}

	@Test
	public void strokeOrderOfACharacter() throws Exception {
		BookActivity book = open(newAccount(), "Little Cat");
		passTime(5000);
		// Block 13 holds a character. Tapping it reads the word and opens the stroke screen with
		// its video.
		tapBlock(book, 13);
		Activity stroke = AppDriver.next();
		assertTrue(played(packFile("B1", "w_da.mp3")));
		AppDriver.waitFor(() -> "大".equals(((TextView) stroke.findViewById(R.id.wordText)).getText().toString()));
		VideoView video = stroke.findViewById(R.id.videoView);
		assertEquals(packFile("B1", "da.mp4"), shadowOf(video).getVideoURIString());
		assertEquals(View.VISIBLE, video.getVisibility());
		AppDriver.click(stroke, R.id.exerciseText);
		assertEquals(View.GONE, video.getVisibility());
		View strokeView = stroke.findViewById(R.id.strokeView);
		// Each touch returns true, so the stroke view handles the drawing after exercise mode
		// hides the video.
		assertTrue(strokeView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));
		assertTrue(strokeView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 60, 60, 0)));
		assertTrue(strokeView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 60, 60, 0)));
		AppDriver.click(stroke, R.id.showText);
		assertEquals(View.VISIBLE, video.getVisibility());
	}

	@Test
	public void helpWordQuizPlaysAWordToPick() throws Exception {
		BookActivity book = open(newAccount(), "Little Cat");
		AppDriver.click(book, R.id.helpWordImg);
		Activity quiz = AppDriver.next();
		TextView[] answers = new TextView[4];
		int[] ids = {R.id.anwserText1, R.id.anwserText2, R.id.anwserText3, R.id.anwserText4};
		for (int i = 0; i < 4; i++) {
			answers[i] = quiz.findViewById(ids[i]);
		}
		// The fourth answer is filled last, so the wait means all four words have arrived.
		AppDriver.waitFor(() -> answers[3].getText().length() > 0);
		TextView right = null;
		for (TextView answer : answers) {
			// The right answer is the one whose word audio, served from the upload address, has
			// been played. If none matches, right stays null and the next line throws.
			if (played(context.getString(R.string.appIpUpload) + "/page/B1/w_" + answer.getText() + ".mp3")) {
				right = answer;
			}
		}
		String word = right.getText().toString();
		right.performClick();
		// Reaches through the quiz's pool field to its SoundPool to see that the yes sound was
		// played.
		SoundPool pool = (SoundPool) field(field(quiz, "pool"), "soundPool");
		assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.yes));
		// 下一题换了一个词
		AppDriver.waitFor(() -> true);
		// The next question plays another word, so the old word's audio is no longer held in a
		// counted state.
		assertFalse(played(context.getString(R.string.appIpUpload) + "/page/B1/w_" + word + ".mp3"));
	}

	@Test
	public void helpWordQuizNeedsMoreThanFourWords() throws Exception {
		BookActivity book = open(newAccount(), "Red Apple");
		AppDriver.click(book, R.id.helpWordImg);
		Activity quiz = AppDriver.next();
		// With too few words the quiz closes itself and shows the data failure toast.
		AppDriver.waitFor(() -> quiz.isFinishing());
		assertEquals(context.getString(R.string.bookHelpWordDataFail), toast());
	}

	// 没有分句时间的书: 读完后按播放键接着播
	@Test
	public void playButtonResumesABookWithoutContinuousAudio() throws Exception {
		BookActivity book = open(newAccount(), "Little Cat");
		// After five seconds the opening sentence has ended. Play then sets the button's tag to
		// true and starts the player again.
		passTime(5000);
		AppDriver.click(book, R.id.playImg);
		assertTrue((Boolean) book.findViewById(R.id.playImg).getTag());
		assertTrue(book.getPlayer().getMediaPlayer().isPlaying());
	}

	// 设置栏收起再打开, 帮个词按钮回来
	@Test
	public void settingsBarShowsTheHelpWordButtonAgain() throws Exception {
		BookActivity book = open(newAccount(), "Little Cat");
		// Three toggles, each followed by a second for the animation, leave the bar in the
		// opposite state from where it began.
		for (int i = 0; i < 3; i++) {
			AppDriver.click(book, R.id.settingImg);
			passTime(1000);
		}
		assertEquals(View.VISIBLE, book.findViewById(R.id.helpWordImg).getVisibility());
		assertTrue(book.findViewById(R.id.helpWordImg).isClickable());
	}

	// 没有登录时阅读页直接关掉
	@Test
	public void bookWithoutAUserJustCloses() {
		// No book extra and no logged-in user: onCreate already finishes the activity, and destroy
		// is safe afterwards.
		BookActivity book = Robolectric.buildActivity(BookActivity.class, new Intent(context, BookActivity.class)).create().destroy().get();
		assertTrue(book.isFinishing());
	}

	// 书籍包里没有页面: 显示没有内容, 点分享不出错
	@Test
	public void bookWithoutPagesCanStillBeLeftAlone() throws Exception {
		AppDriver.loggedIn(newAccount(), "123456");
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("moliID", "B1");
		// Takes the real B1 record from the server and points its pack at another file, so the
		// book opens with no pages.
		com.alibaba.fastjson.JSONObject b = JSON.parseObject(new MainService().post(context, "/data/moli/getMoLiBookByMoliID", map)).getJSONObject("msg");
		b.put("pack", "/pack/none.zip");
		BookActivity book = AppDriver.start(BookActivity.class, new Intent(context, BookActivity.class).putExtra("book", b.toJSONString()));
		// The loading text turns into the no-content message once the pack has been handled.
		AppDriver.waitFor(() -> context.getString(R.string.bookNone).equals(((TextView) book.findViewById(R.id.loadingText)).getText().toString()));
		AppDriver.click(book, R.id.shareImg);
		assertFalse(book.isFinishing());
	}

	// 帮个词: 题目到来之前点播放, 等题目来了再听
	@Test
	public void helpWordPlayBeforeTheWordsArrive() throws Exception {
		BookActivity book = open(newAccount(), "Little Cat");
		AppDriver.click(book, R.id.helpWordImg);
		// Only created, not resumed, so play is pressed before the words arrive. The quiz must
		// then wait for them and stay open.
		BookHelpWordActivity quiz = Robolectric.buildActivity(BookHelpWordActivity.class, shadowOf(context).getNextStartedActivity()).create().get();
		quiz.findViewById(R.id.playImg).performClick();
		AppDriver.waitFor(() -> ((TextView) quiz.findViewById(R.id.anwserText4)).getText().length() > 0);
		assertFalse(quiz.isFinishing());
	}

	private Object field(Object object, String name) throws Exception {
		// Looks only at fields declared on the object's own class. An inherited field throws
		// NoSuchFieldException.
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}
}
