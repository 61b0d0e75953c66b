/*
 * Runs the reader app's sentence recording, match recording, recording history and image hotspot
 * features end to end under Robolectric. Each test drives real activities through AppDriver and
 * checks the result both on screen and in BackendServer's tables. setUp collects every MediaPlayer
 * the app creates, so played() can match a URL against each player's data source and state. It
 * also swaps the microphone for a paced source that reports full buffers. Helpers chain together:
 * openBook fetches a book and opens it through BookOpenUtil, recorder or the hot button opens a
 * feature, and await advances the main looper in 20 ms steps until a condition holds.
 */
package com.talneza.molishuwu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.talneza.molishuwu.activity.BookActivity;
import com.talneza.molishuwu.activity.BookRecordActivity;
import com.talneza.molishuwu.adapter.BookRecordAdapter;
import com.talneza.molishuwu.model.Book;
import com.talneza.molishuwu.model.BookContentMore;
import com.talneza.molishuwu.model.BookRecord;
import com.talneza.molishuwu.server.MainFileService;
import com.talneza.molishuwu.server.MainService;
import com.talneza.molishuwu.util.ApplicationAttrs;
import com.talneza.molishuwu.util.BookOpenUtil;
import com.talneza.molishuwu.util.JsonToModel;
import com.talneza.molishuwu.weidgets.RoundProgressBar;
import com.umeng.socialize.controller.UMServiceFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

// 录音与热点: 逐句录音, 比赛录音, 我的录音, 页面热点, 我的热点 (屏幕高一些, 句子列表一屏放得下)
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h880dp")
public class RecordHotTest {
	/**
	 * Shared application from AppDriver, used for string resources and for the application shadow
	 * that exposes the latest popup window.
	 */
	private final Application context = AppDriver.app();
	/**
	 * Players in creation order, appended by the create listener and scanned by played(); JUnit 4
	 * builds a new instance per test, so it starts empty in each test.
	 */
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

	@Before
	public void setUp() throws Exception {
		AppDriver.setUp();
		// Must be registered before any activity builds a player, otherwise played() could never
		// see that player.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// 麦克风: 每次读取等一会儿, 交出一段静音
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			// Each read pauses 20 ms of real time, leaves audioData untouched and reports the
			// whole requested size as read, so the recorder always gets full buffers.
			public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					// An interrupted read reports zero bytes instead of propagating the
					// interruption.
					return 0;
				}
				return sizeInBytes;
			}
		});
	}

	@After
	public void tearDown() {
		// The audio source is static shadow state, so it is removed after each test.
		ShadowAudioRecord.clearSource();
	}

	// 像首页横幅那样: 取书, 经 BookOpenUtil 下载打开, 等第一页读入
	private BookActivity openBook(Activity from, String bookID) throws Exception {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("moliID", bookID);
		// The backend answers with JSON whose "msg" string holds the book itself; that string is
		// what JsonToModel turns into a Book.
		String msg = new org.json.JSONObject(new MainService().post(from, "/data/moli/getMoLiBookByMoliID", map)).getString("msg");
		new BookOpenUtil(from, false).open(new JsonToModel().analyze(msg, Book.class));
		// The reader started by open() is taken from AppDriver, so this relies on open() starting
		// exactly that activity next.
		BookActivity reader = (BookActivity) AppDriver.next();
		// pageText reads "current/total", so a "1/" prefix means the first page is in; for B1 it
		// becomes "1/3", and one step right gives "2/3".
		await(() -> page(reader).startsWith("1/"));
		return reader;
	}

	private String page(Activity reader) {
		return ((TextView) reader.findViewById(R.id.pageText)).getText().toString();
	}

	// 阅读页的录音按钮, 等句子列表出来
	private BookRecordActivity recorder(BookActivity reader) {
		AppDriver.click(reader, R.id.recordImg);
		BookRecordActivity record = (BookRecordActivity) AppDriver.next();
		// Waits past the first child, because the list is filled after the activity starts.
		await(() -> list(record).getChildCount() > 1);
		return record;
	}

	private ListView list(Activity activity) {
		return (ListView) activity.findViewById(R.id.listView);
	}

	// 列表第position行 (列表正在重排时为null)
	private View row(ListView list, int position) {
		// getChildAt only indexes children that are on screen, so the adapter position is shifted
		// by the first visible position. The result is null when the row is off screen or the list
		// is mid-relayout; the tall screen qualifier keeps these lists on one screen.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private boolean shown(ListView list, int position, int id) {
		// The null check comes first because a relayout between frames can leave the row missing;
		// the id itself is expected in every row.
		return row(list, position) != null && row(list, position).findViewById(id).getVisibility() == View.VISIBLE;
	}

	// 按下录音, 说一会儿, 再按一下停止 (停止后上传)
	private void speak(Activity activity, int id) {
		AppDriver.click(activity, id);
		// 300 ms of looper time between the two presses lets callbacks posted by the start press
		// run before the stop press.
		passTime(300);
		AppDriver.click(activity, id);
	}

	// 让时间一帧帧地走 (列表要到下一帧才重排), 直到条件成立
	private void await(BooleanSupplier condition) {
		// Each poll first moves the clock 20 ms, so state that only changes on the next frame,
		// such as list relayout, can become true before the condition is checked.
		AppDriver.waitFor(() -> {
			passTime(20);
			return condition.getAsBoolean();
		});
	}

	private void passTime(long ms) {
		// Advances the paused main looper's clock and runs every task that falls due in that span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private String upload(Object path) {
		// Joins the upload host from resources to a server path, e.g. "/record/U1/R1.mp3"; the
		// parameter is Object so JSON values pass straight in, and a null becomes the text "null".
		return context.getString(R.string.appIpUpload) + path;
	}

	// 这个地址播放了 (正在播或已播完; 界面动画会让时钟走过整段音频)
	private boolean played(String url) {
		// Both the source and the state must match; a player set to this URL but only prepared or
		// stopped does not count.
		for (MediaPlayer player : players) {
			ShadowMediaPlayer.State state = shadowOf(player).getState();
			// toDataSource builds the same key the shadow stores for setDataSource(String), so
			// equality compares the source strings.
			if (DataSource.toDataSource(url).equals(shadowOf(player).getDataSource()) && (state == ShadowMediaPlayer.State.STARTED || state == ShadowMediaPlayer.State.PLAYBACK_COMPLETED)) {
				return true;
			}
		}
		return false;
	}

	// 服务器替身某表中符合条件的记录
	private List<JSONObject> rows(String table, Object... kv) {
		// Scans while holding the BackendServer class monitor.
		synchronized (BackendServer.class) {
			List<JSONObject> l = new ArrayList<JSONObject>();
			JSONArray a = BackendServer.data().getJSONArray(table);
			// A missing table yields an empty list.
			for (int i = 0; a != null && i < a.size(); i++) {
				boolean match = true;
				for (int j = 0; j < kv.length; j += 2) {
					// kv alternates column name and value; values compare as String.valueOf, so
					// ("num", 20) matches a stored 20 because both become "20". A missing column
					// gives null and never matches, and an empty kv matches every row.
					match &= String.valueOf(kv[j + 1]).equals(a.getJSONObject(i).getString((String) kv[j]));
				}
				if (match) {
					l.add(a.getJSONObject(i));
				}
			}
			return l;
		}
	}

	private AlertDialog dialog() {
		// Null until some alert dialog has been created.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	// 对话框上的按钮 (window.setContentView 的布局)
	private void clickInDialog(int id) {
		// These dialogs put their layout on the window with setContentView, so buttons are looked
		// up there; the 20 ms step then runs work the click posted.
		dialog().getWindow().findViewById(id).performClick();
		passTime(20);
	}

	private String dialogTitle() {
		return ((TextView) dialog().getWindow().findViewById(R.id.titleText)).getText().toString();
	}

	private String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	// 等出现带这个控件的对话框
	private void awaitDialogWith(int id) {
		// Checks showing state and the wanted view as well, so an older dialog that is still the
		// latest one is not taken for the new one.
		await(() -> dialog() != null && dialog().isShowing() && dialog().getWindow().findViewById(id) != null);
	}

	// 等加载框关掉
	private void awaitLoaded() {
		// Precondition: some dialog must already have been shown, because the latest dialog is
		// read without a null check.
		await(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	// 点页面上的第n块
	private void tapBlock(Activity reader, int n) {
		// n is a view id inside verLayout; tapping block 100 later shows up as 100 in the
		// hotspot's "arr".
		View block = reader.findViewById(R.id.verLayout).findViewById(n);
		// A synthetic down/up pair reaches touch listeners, which performClick would bypass; both
		// events sit at (0,0) at time 0.
		block.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		block.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		passTime(20);
	}

	// 图片上的星星 (热点)
	private List<View> stars(Activity activity, int drawable) {
		List<View> l = new ArrayList<View>();
		ViewGroup layout = (ViewGroup) activity.findViewById(R.id.hotImgageLayout);
		for (int i = 0; i < layout.getChildCount(); i++) {
			View v = layout.getChildAt(i);
			// Stars are told apart by the resource their drawable came from, so yellow and purple
			// stars are counted separately.
			if (v instanceof ImageView && ((ImageView) v).getDrawable() != null && shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId() == drawable) {
				l.add(v);
			}
		}
		return l;
	}

	// "我的"标签里的一行
	private Activity fromSettings(Activity main, int row) {
		// The settings tab builds its rows asynchronously, so the wait must finish before the row
		// is clicked.
		AppDriver.click(main, R.id.settingsLayout);
		await(() -> main.findViewById(row) != null);
		main.findViewById(row).performClick();
		return AppDriver.next();
	}

	// 列表里显示这段文字的那一行, 没有则null
	private View rowWith(ListView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			// Matches a substring of all text in the row, so a title or timestamp is enough to
			// find it.
			if (AppDriver.texts(list.getChildAt(i)).contains(text)) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	// 本页热点录音的文件夹里录好的mp3 (raw已转完删掉), 没有则null
	private File recorded(String contentID) {
		// The user folder is fixed to U3, the ID the xiaoming login gets in these tables.
		File[] files = new File(Environment.getExternalStorageDirectory() + context.getString(R.string.appDirectory) + "/record/U3/" + contentID + "/hot/").listFiles();
		File mp3 = null;
		// listFiles returns null for a missing folder, which is treated as empty.
		for (File f : files == null ? new File[0] : files) {
			if (f.getName().endsWith(".raw")) {
				// Any .raw file means conversion is still running, so nothing counts yet;
				// otherwise the last file in listing order is returned, and that order is
				// unspecified.
				return null;
			}
			mp3 = f;
		}
		return mp3;
	}

	// 我 (小明) 这一页的比赛录音
	private String follow(String contentID) {
		List<JSONObject> l = rows("follows", "userID", "U3", "contentID", contentID);
		// Audio path of the first matching follows row, or null when the page has none.
		return l.isEmpty() ? null : l.get(0).getString("audio");
	}

	// 服务器上这个用户在这张图上的热点字
	private List<JSONObject> hotWords(String userID, String imageID) {
		List<JSONObject> l = new ArrayList<JSONObject>();
		// Each hots row carries a "separate" array of word objects; words from every row for this
		// user and image are gathered into one list.
		for (JSONObject h : rows("hots", "userID", userID, "imageID", imageID)) {
			for (int i = 0; i < h.getJSONArray("separate").size(); i++) {
				l.add(h.getJSONArray("separate").getJSONObject(i));
			}
		}
		return l;
	}

	private JSONObject hotWord(String userID, String imageID, String word) {
		for (JSONObject w : hotWords(userID, imageID)) {
			// word.equals keeps entries without a "word" field (sound-only hotspots) from
			// throwing.
			if (word.equals(w.getString("word"))) {
				return w;
			}
		}
		return null;
	}

	@Test
	public void recordPlayAndDeleteASentence() throws Exception {
		BookRecordActivity record = recorder(openBook(AppDriver.loggedIn("xiaoming", "123456"), "B1"));
		RoundProgressBar progress = (RoundProgressBar) record.findViewById(R.id.progressBar);
		ListView list = list(record);
		// For B1 the progress maximum settles at 4; progress then counts recorded sentences, 0
		// before, 1 after one take and 0 again after deleting it.
		await(() -> progress.getMax() == 4);
		assertEquals(0, progress.getProgress());
		assertFalse(shown(list, 0, R.id.playLayout2));
		speak(record, R.id.startImg);
		await(() -> progress.getProgress() == 1 && shown(list, 0, R.id.playLayout2));
		JSONObject mine = rows("records", "userID", "U3", "sentenceID", "S111").get(0);
		// Downloads the stored upload through its server path.
		byte[] mp3 = new URL(upload(mine.get("audio"))).openStream().readAllBytes();
		// 0xFF is the first byte of an MP3 frame sync, showing the upload was encoded rather than
		// raw samples.
		assertEquals((byte) 0xFF, mp3[0]);
		row(list, 0).findViewById(R.id.playLayout2).performClick();
		await(() -> played(upload(mine.get("audio"))));

		// otherImg switches to delete mode, where the same play control asks to delete instead.
		AppDriver.click(record, R.id.otherImg);
		row(list, 0).findViewById(R.id.playLayout2).performClick();
		assertEquals(context.getString(R.string.bookRecorDeleteTitle), dialogTitle());
		clickInDialog(R.id.okBtn);
		// The row may be null while the list relayouts, so it is checked before visibility.
		await(() -> progress.getProgress() == 0 && row(list, 0) != null && !shown(list, 0, R.id.playLayout2));
		assertTrue(rows("records", "userID", "U3", "sentenceID", "S111").isEmpty());
	}

	// 停下一句马上录下一句: 两句录音各自上传
	@Test
	public void recordTheNextSentenceRightAfterStopping() throws Exception {
		// A fresh account guarantees no earlier records for S111 or S112; nanoTime keeps the name
		// unique.
		BookRecordActivity record = recorder(openBook(AppDriver.loggedIn(AppDriver.newAccount("录音" + System.nanoTime()), "123456"), "B1"));
		// The new account's ID is only known from the app's logged-in state.
		String me = ApplicationAttrs.getInstance().getUserInfo().getId();
		speak(record, R.id.startImg);
		// Selects the second sentence straight after stopping the first, while the first upload
		// may still be pending.
		row(list(record), 1).performClick();
		speak(record, R.id.startImg);
		await(() -> rows("records", "userID", me, "sentenceID", "S111").size() == 1 && rows("records", "userID", me, "sentenceID", "S112").size() == 1);
	}

	// 没有登录, 或书的句子文件不在: 录音页关掉 (句子不在时提示没有内容)
	@Test
	public void recordingScreenClosesWithoutAUserOrSentences() throws Exception {
		// The pack path names a zip that the server does not have, so the sentence data is
		// missing.
		Intent intent = new Intent(context, BookRecordActivity.class).putExtra("book", "{\"id\":\"B1\",\"pack\":\"/pack/none.zip\"}");
		// isFinishing after create shows onCreate called finish; the first run has no user logged
		// in.
		assertTrue(Robolectric.buildActivity(BookRecordActivity.class, intent).create().destroy().get().isFinishing());
		AppDriver.loggedIn("xiaoming", "123456");
		assertTrue(Robolectric.buildActivity(BookRecordActivity.class, intent).create().destroy().get().isFinishing());
		// The "no content" toast is only expected in the logged-in run, where the missing
		// sentences are the reason.
		assertEquals(context.getString(R.string.bookNone), toast());
	}

	@Test
	public void publishThePackOnlyOnceEverySentenceIsRecorded() throws Exception {
		BookRecordActivity record = recorder(openBook(AppDriver.loggedIn("xiaoming", "123456"), "B7"));
		RoundProgressBar progress = (RoundProgressBar) record.findViewById(R.id.progressBar);
		// Before any take, upload is refused with the "finish" message.
		AppDriver.click(record, R.id.uploadLayout);
		assertEquals(context.getString(R.string.bookRecordUploadFinish), toast());
		speak(record, R.id.startImg);
		// One take is enough for B7 here: after it, upload succeeds.
		await(() -> progress.getProgress() == 1);
		AppDriver.click(record, R.id.uploadLayout);
		await(() -> context.getString(R.string.bookRecordUploadOk).equals(toast()));
		// Exactly one pack row shows the refused attempt created nothing.
		assertEquals(1, rows("packs", "userID", "U3", "moliID", "B7").size());
	}

	@Test
	public void listenToOtherUsersRecordingsAndShareMine() throws Exception {
		BookRecordActivity record = recorder(openBook(AppDriver.loggedIn("xiaoming", "123456"), "B1"));
		AppDriver.click(record, R.id.shareLayout);
		PopupWindow share = shadowOf(context).getLatestPopupWindow();
		// The share link is the ELFstudy host plus book, user and a trailing 1, read from the
		// popup's private targetUrl field.
		assertEquals(context.getString(R.string.appIpELFstudy) + "/mobile/record/share/B1/U3/1", ReflectionHelpers.getField(share, "targetUrl"));
		// Makes the share call report status 200, after which a toolsLog row with num 20 must
		// appear.
		UMServiceFactory.setShareResult(200);
		share.getContentView().findViewById(R.id.wechat).performClick();
		await(() -> rows("toolsLog", "userID", "U3", "contentID", "B1", "num", 20).size() == 1);

		AppDriver.click(record, R.id.titleText);
		awaitDialogWith(R.id.listView);
		// The picker's list lives on the dialog window, not on the activity.
		ListView users = (ListView) dialog().getWindow().findViewById(R.id.listView);
		await(() -> rowWith(users, "林老师") != null);
		users.performItemClick(rowWith(users, "林老师"), users.getPositionForView(rowWith(users, "林老师")), 0);
		ListView list = list(record);
		await(() -> shown(list, 0, R.id.playLayout2));
		assertEquals(String.format(context.getString(R.string.bookRecord), "林老师"), ((TextView) record.findViewById(R.id.titleText)).getText().toString());
		// While another user's recordings are shown, the bottom recording controls are hidden.
		assertEquals(View.GONE, record.findViewById(R.id.bottomLayout).getVisibility());
		row(list, 0).findViewById(R.id.playLayout2).performClick();
		await(() -> played(upload("/record/U1/R1.mp3")));
	}

	@Test
	public void matchRecordEveryPageThenUploadAll() throws Exception {
		BookActivity reader = openBook(AppDriver.loggedIn("xiaoming", "123456"), "B1");
		// The match button becomes visible only after the reader has checked the book and user.
		await(() -> reader.findViewById(R.id.matchRecordImg).getVisibility() == View.VISIBLE);
		AppDriver.click(reader, R.id.matchRecordImg);
		speak(reader, R.id.startImg);
		// The play button's tag holds the uploaded audio path, so the wait needs both the server
		// row and a tag equal to it.
		await(() -> follow("P11") != null && follow("P11").equals(reader.findViewById(R.id.matchPlayImg).getTag()));
		AppDriver.click(reader, R.id.matchPlayImg);
		await(() -> played(upload(follow("P11"))));

		// With only P11 recorded, upload is refused with the "finish" message.
		AppDriver.click(reader, R.id.uploadImg);
		await(() -> context.getString(R.string.bookRecordUploadFinish).equals(toast()));
		for (String p : new String[] {"P12", "P13"}) {
			// rightText turns to the next page, first P12, then P13.
			AppDriver.click(reader, R.id.rightText);
			speak(reader, R.id.startImg);
			await(() -> follow(p) != null);
		}
		AppDriver.click(reader, R.id.uploadImg);
		await(() -> context.getString(R.string.bookRecordUploadOk).equals(toast()));
		// allContentID lists the pages comma-separated in page order.
		assertEquals("P11,P12,P13", rows("matches", "userID", "U3", "moliID", "B1").get(0).getString("allContentID"));
	}

	@Test
	public void matchRecordOnlyForEnrolledReadersOfMatchBooks() throws Exception {
		BookActivity reader = openBook(AppDriver.loggedIn("xiaohong", "123456"), "B1");
		// Checked once the first page is in; this account is not enrolled in B1's match, so the
		// button stays gone.
		assertEquals(View.GONE, reader.findViewById(R.id.matchRecordImg).getVisibility());
	}

	@Test
	public void myRecordingsListPlayAndDelete() throws Exception {
		Activity history = fromSettings(AppDriver.loggedIn("linlaoshi", "123456"), R.id.recordLayout);
		ListView list = list(history);
		await(() -> rowWith(list, "The dog is big.") != null);
		assertTrue(AppDriver.texts(list).contains("This is a cat."));
		assertTrue(AppDriver.texts(rowWith(list, "The dog is big.")).contains("The Little Cat"));
		rowWith(list, "The dog is big.").findViewById(R.id.playImg).performClick();
		await(() -> played(upload("/record/U1/R2.mp3")));

		// Delete mode again turns the play control into a delete control.
		AppDriver.click(history, R.id.otherImg);
		rowWith(list, "The dog is big.").findViewById(R.id.playImg).performClick();
		assertEquals(context.getString(R.string.bookRecorDeleteTitle), dialogTitle());
		clickInDialog(R.id.okBtn);
		await(() -> rowWith(list, "The dog is big.") == null && rowWith(list, "This is a cat.") != null);
		// The deleted row must be gone from the server as well as the list.
		assertTrue(rows("records", "id", "R2").isEmpty());
	}

	// 新账号登录, 带着三条数据 (每条: 接口, 参数...) 打开"我的"里的一行
	private Activity withThree(int row, String url, String[][] items) throws Exception {
		// Only five digits of the clock go into the account name.
		Activity main = AppDriver.loggedIn(AppDriver.newAccount("三条" + System.nanoTime() % 100000), "123456");
		// createTempFile makes an empty file, which serves as the uploaded audio for every item.
		File f = File.createTempFile("rec", ".mp3");
		for (String[] kv : items) {
			Map<String, Object> map = new HashMap<String, Object>();
			for (int i = 0; i < kv.length; i += 2) {
				// Items are flat name/value pairs, all sent as strings.
				map.put(kv[i], kv[i + 1]);
			}
			new MainFileService().post(context, url, f.getPath(), map);
		}
		return fromSettings(main, row);
	}

	// 删除状态下很快地删掉前两行 (第一个回答到达之前): 剩下的是第三行
	private void deleteFirstTwoQuickly(Activity screen) {
		ListView list = list(screen);
		// Position 0 is the list header, so row 3 being present means all three items are drawn.
		await(() -> row(list, 3) != null);
		String third = AppDriver.texts(row(list, 3));
		AppDriver.click(screen, R.id.otherImg);
		// Gives the switch to delete mode time to reach the rows.
		passTime(100);
		for (int position = 1; position <= 2; position++) {
			// No time passes between the two deletes, so position 2 still refers to the second
			// item, not the third that would slide up after a refresh.
			row(list, position).findViewById(R.id.playImg).performClick();
			dialog().getWindow().findViewById(R.id.okBtn).performClick();
		}
		// The wrapped adapter's count leaves out the header, so 1 means exactly one item is left.
		await(() -> ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() == 1);
		passTime(100);
		// After relayout the only item sits at position 1 and must be the former third row.
		assertEquals(third, AppDriver.texts(row(list, 1)));
	}

	@Test
	public void deleteTwoRecordingsQuickly() throws Exception {
		deleteFirstTwoQuickly(withThree(R.id.recordLayout, "/data/moli/addUserAudioUpload",
				new String[][] {{"contentID", "P11", "sentenceID", "S111"}, {"contentID", "P12", "sentenceID", "S121"}, {"contentID", "P13", "sentenceID", "S131"}}));
	}

	@Test
	public void deleteTwoHotspotImagesQuickly() throws Exception {
		deleteFirstTwoQuickly(withThree(R.id.hotLayout, "/data/moli/addUserImageHotSpotNew",
				new String[][] {{"imageID", "I11", "separate", "[{\"word\":\"a\"}]"}, {"imageID", "I21", "separate", "[{\"word\":\"b\"}]"}, {"imageID", "I41", "separate", "[{\"word\":\"c\"}]"}}));
	}

	// 页面没有句子也没有热点字, 录音都对应句子: 新录音按日期命名
	@Test
	public void recordingOnAPageWithoutSentencesIsNamedByDate() throws Exception {
		BookRecordActivity record = recorder(openBook(AppDriver.loggedIn("xiaoming", "123456"), "B1"));
		// The list adapter is a HeaderViewListAdapter wrapping the BookRecordAdapter.
		BookRecordAdapter adapter = (BookRecordAdapter) ((HeaderViewListAdapter) list(record).getAdapter()).getWrappedAdapter();
		BookRecord tied = new BookRecord();
		tied.setSentenceID("S111");
		List<BookRecord> records = new ArrayList<BookRecord>();
		records.add(tied);
		adapter.replace(new ArrayList<BookContentMore>(), true, true);
		// The one record is tied to sentence S111, which is not on the now-empty page.
		adapter.replaceRecordList(records, true);
		// Only digits and dashes, i.e. a date-style name, not one taken from a sentence.
		assertTrue(adapter.getFileName().matches("[-0-9]+"));
	}

	@Test
	public void seeWhoMadeHotspotsOnAPageAndShowTheirs() throws Exception {
		BookActivity reader = openBook(AppDriver.loggedIn("xiaoming", "123456"), "B1");
		ImageView hotImg = (ImageView) reader.findViewById(R.id.hotImg);
		// The hot button switches to the "have" drawable when the page already has hotspots.
		await(() -> hotImg.getDrawable() != null && shadowOf(hotImg.getDrawable()).getCreatedFromResId() == R.drawable.button_book_hot_have);
		AppDriver.click(reader, R.id.hotImg);
		awaitDialogWith(R.id.elseOkText);
		ListView users = (ListView) dialog().getWindow().findViewById(R.id.listView);
		await(() -> rowWith(users, "林老师") != null);
		View lin = rowWith(users, "林老师");
		users.performItemClick(lin, users.getPositionForView(lin), 0);
		passTime(20);
		// The check mark shows the tapped user is selected.
		assertEquals(View.VISIBLE, rowWith(users, "林老师").findViewById(R.id.checkImg).getVisibility());
		clickInDialog(R.id.elseOkText);
		// The selected user's hotspot appears as a single purple star.
		await(() -> stars(reader, R.drawable.animation_book_hot_star_purple).size() == 1);
		// Block 52 lies inside that hotspot, so tapping it plays its word audio.
		tapBlock(reader, 52);
		await(() -> played(upload("/hot/U1/kitten.mp3")));
	}

	@Test
	public void makeAHotspotWithATypedWordAndHearIt() throws Exception {
		BookActivity reader = openBook(AppDriver.loggedIn("xiaoming", "123456"), "B1");
		AppDriver.click(reader, R.id.hotImg);
		awaitDialogWith(R.id.makeBtn);
		clickInDialog(R.id.makeBtn);
		// Read right away, before the loading dialog closes.
		assertEquals(context.getString(R.string.bookHotStart), toast());
		awaitLoaded();
		tapBlock(reader, 100);
		await(() -> reader.findViewById(R.id.hotLayout).getVisibility() == View.VISIBLE);
		AppDriver.type(reader, R.id.hotEdit, "cat");
		AppDriver.click(reader, R.id.hotListenText);
		await(() -> played(upload("/page/B1/w_cat.mp3")));
		// Yellow star count before confirming, compared after the save.
		int stars = stars(reader, R.drawable.animation_book_hot_star_yellow).size();
		AppDriver.click(reader, R.id.okBtn);
		await(() -> hotWord("U3", "I11", "cat") != null && reader.findViewById(R.id.hotLayout).getVisibility() != View.VISIBLE);
		// 新的星星留在图上, 没有"失败"提示
		assertEquals(stars, stars(reader, R.drawable.animation_book_hot_star_yellow).size());
		// The latest toast is still the start message, so no failure toast followed.
		assertEquals(context.getString(R.string.bookHotStart), toast());
		assertEquals("/page/B1/w_cat.mp3", hotWord("U3", "I11", "cat").getString("audio"));
		// "arr" holds the ids of the tapped blocks, here the 100 tapped above.
		assertTrue(hotWord("U3", "I11", "cat").getJSONArray("arr").contains(100));
	}

	// 打开B1, 开始做热点, 点第block块, 填上字
	private BookActivity editHotspot(int block, String word) throws Exception {
		BookActivity reader = openBook(AppDriver.loggedIn("xiaoming", "123456"), "B1");
		AppDriver.click(reader, R.id.hotImg);
		awaitDialogWith(R.id.makeBtn);
		clickInDialog(R.id.makeBtn);
		awaitLoaded();
		tapBlock(reader, block);
		await(() -> reader.findViewById(R.id.hotLayout).getVisibility() == View.VISIBLE);
		AppDriver.type(reader, R.id.hotEdit, word);
		return reader;
	}

	@Test
	public void makeAHotspotWithARecordedWord() throws Exception {
		BookActivity reader = editHotspot(200, "meow");
		speak(reader, R.id.hotRecordImg);
		await(() -> recorded("P11") != null);
		AppDriver.click(reader, R.id.hotPlayImg);
		// Plays the local recording from its file path, not from the server.
		await(() -> played(recorded("P11").getPath()));
		AppDriver.click(reader, R.id.okBtn);
		await(() -> hotWord("U3", "I11", "meow") != null);
		// A recorded sound is uploaded under the user's own hot folder instead of the page's word
		// audio.
		assertTrue(hotWord("U3", "I11", "meow").getString("audio").startsWith("/hot/U3/"));
	}

	// 停止后马上再录: 第二段另起文件录好, 播放和上传的都是它
	@Test
	public void recordAgainRightAfterStopping() throws Exception {
		BookActivity reader = editHotspot(300, "purr");
		speak(reader, R.id.hotRecordImg);
		// A short real-time pause before the second take.
		Thread.sleep(2);
		speak(reader, R.id.hotRecordImg);
		// Two files and no .raw left means both takes have finished converting.
		await(() -> recorded("P11") != null && recorded("P11").getParentFile().list().length == 2);
		File dir = recorded("P11").getParentFile();
		String[] names = dir.list();
		Arrays.sort(names);
		// Index 1 of the sorted names is treated as the second take.
		File second = new File(dir, names[1]);
		AppDriver.click(reader, R.id.hotPlayImg);
		await(() -> played(second.getPath()));
		AppDriver.click(reader, R.id.okBtn);
		await(() -> hotWord("U3", "I11", "purr") != null);
		// The uploaded bytes must equal the second local file.
		assertArrayEquals(Files.readAllBytes(second.toPath()), new URL(upload(hotWord("U3", "I11", "purr").get("audio"))).openStream().readAllBytes());
	}

	@Test
	public void deleteMyHotspotOnAPage() throws Exception {
		BookActivity reader = openBook(AppDriver.loggedIn("xiaoming", "123456"), "B1");
		AppDriver.click(reader, R.id.rightText);
		await(() -> page(reader).equals("2/3"));
		AppDriver.click(reader, R.id.hotImg);
		awaitDialogWith(R.id.makeBtn);
		clickInDialog(R.id.makeBtn);
		// Page 2's own hotspot (image I12) shows as one yellow star once making starts.
		await(() -> stars(reader, R.drawable.animation_book_hot_star_yellow).size() == 1);
		stars(reader, R.drawable.animation_book_hot_star_yellow).get(0).performLongClick();
		assertEquals(context.getString(R.string.bookHotDelete), dialogTitle());
		clickInDialog(R.id.okBtn);
		// Deleting the only star removes the whole hots row for I12.
		await(() -> rows("hots", "userID", "U3", "imageID", "I12").isEmpty());
		assertTrue(stars(reader, R.drawable.animation_book_hot_star_yellow).isEmpty());
	}

	@Test
	public void aHotspotNeedsAWordOrASound() throws Exception {
		BookActivity reader = openBook(AppDriver.loggedIn("xiaoming", "123456"), "B8");
		AppDriver.click(reader, R.id.hotImg);
		awaitDialogWith(R.id.makeBtn);
		// Nobody else has hotspots on B8, so the dialog has no user list.
		assertNull(dialog().getWindow().findViewById(R.id.listView));
		clickInDialog(R.id.makeBtn);
		awaitLoaded();
		tapBlock(reader, 0);
		await(() -> reader.findViewById(R.id.hotLayout).getVisibility() == View.VISIBLE);
		AppDriver.click(reader, R.id.hotListenText);
		// With no word, listening asks for a word first.
		assertEquals(context.getString(R.string.bookHotNoneWord), toast());
		AppDriver.click(reader, R.id.okBtn);
		// Saving with neither word nor sound is refused.
		assertEquals(context.getString(R.string.bookHotNone), toast());
		AppDriver.type(reader, R.id.hotEdit, "xyzzy");
		AppDriver.click(reader, R.id.hotListenText);
		// A word with no audio on the server gives the "no sound" message, and nothing is saved.
		await(() -> context.getString(R.string.bookHotListenNone).equals(toast()));
		assertTrue(rows("hots", "userID", "U3", "imageID", "I81").isEmpty());
	}

	@Test
	public void myHotspotsShowMarksPlayAndDeleteOne() throws Exception {
		Activity hots = fromSettings(AppDriver.loggedIn("linlaoshi", "123456"), R.id.hotLayout);
		ListView list = list(hots);
		// The row is found by its timestamp text.
		await(() -> rowWith(list, "2016-07-02 09:00:00") != null);
		assertTrue(AppDriver.texts(rowWith(list, "2016-07-02 09:00:00")).contains("The Little Cat"));
		View row = rowWith(list, "2016-07-02 09:00:00");
		list.performItemClick(row, list.getPositionForView(row), 0);
		Activity display = AppDriver.next();
		// Two words on this image give two yellow stars.
		await(() -> stars(display, R.drawable.animation_book_hot_star_yellow).size() == 2);
		stars(display, R.drawable.animation_book_hot_star_yellow).get(0).performClick();
		// Tapping a star plays its audio and shows its word.
		await(() -> played(upload("/hot/U1/puppy.mp3")) && AppDriver.texts(display).contains("puppy"));
		stars(display, R.drawable.animation_book_hot_star_yellow).get(1).performLongClick();
		assertEquals(context.getString(R.string.bookHotDelete), dialogTitle());
		clickInDialog(R.id.okBtn);
		// One word is left in the image's separate list.
		await(() -> hotWords("U1", "I12").size() == 1);
		assertEquals("puppy", hotWords("U1", "I12").get(0).getString("word"));
		assertEquals(1, stars(display, R.drawable.animation_book_hot_star_yellow).size());
	}

	@Test
	public void aHotspotWithOnlyASoundPlaysIt() throws Exception {
		Activity main = AppDriver.loggedIn(AppDriver.newAccount("hotspot" + System.nanoTime()), "123456");
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("imageID", "I13");
		// Grid size for the image, with the hotspot on block 75.
		map.put("rowNum", 50);
		map.put("colNum", 30);
		// The entry has audio but no word, so tapping its star can only play the sound.
		map.put("separate", "[{\"audio\":\"/hot/U1/moon.mp3\",\"arr\":[75]}]");
		new MainService().post(context, "/data/moli/addUserImageHotSpotNew", map);
		Activity hots = fromSettings(main, R.id.hotLayout);
		ListView list = list(hots);
		await(() -> rowWith(list, "The Little Cat") != null);
		list.performItemClick(rowWith(list, "The Little Cat"), list.getPositionForView(rowWith(list, "The Little Cat")), 0);
		Activity display = AppDriver.next();
		await(() -> stars(display, R.drawable.animation_book_hot_star_yellow).size() == 1);
		stars(display, R.drawable.animation_book_hot_star_yellow).get(0).performClick();
		await(() -> played(upload("/hot/U1/moon.mp3")));
	}

	@Test
	public void deleteAWholeImageFromMyHotspots() throws Exception {
		Activity hots = fromSettings(AppDriver.loggedIn("linlaoshi", "123456"), R.id.hotLayout);
		ListView list = list(hots);
		await(() -> rowWith(list, "2016-07-03 09:00:00") != null);
		AppDriver.click(hots, R.id.otherImg);
		await(() -> rowWith(list, "2016-07-03 09:00:00").findViewById(R.id.playImg).getVisibility() == View.VISIBLE);
		rowWith(list, "2016-07-03 09:00:00").findViewById(R.id.playImg).performClick();
		// Deleting a whole image uses its own title, unlike deleting one word.
		assertEquals(context.getString(R.string.MainSettingHotDelete), dialogTitle());
		clickInDialog(R.id.okBtn);
		await(() -> rowWith(list, "2016-07-03 09:00:00") == null && rowWith(list, "The Little Cat") != null);
		// H4 is the server row for that image, which must be gone.
		assertTrue(rows("hots", "id", "H4").isEmpty());
	}
}
