/*
 * Exercises the client rules every screen relies on, against an in-process BackendServer under
 * Robolectric. Logging in stores a session cookie in ApplicationAttrs, and later service calls
 * send it. Book packs and user-record packs are downloaded, unzipped and version-tracked on disk.
 * Uploaded form fields keep their Chinese text, a stalled server makes a book download fail, and
 * the download dialogs pass the back key to a cancel handler. Each test starts from
 * AppDriver.setUp(), and most log in first because the data endpoints depend on that session.
 */
package com.talneza.molishuwu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import com.talneza.molishuwu.model.Book;
import com.talneza.molishuwu.model.BookContentUserRecord;
import com.talneza.molishuwu.server.BaseService;
import com.talneza.molishuwu.server.MainFileService;
import com.talneza.molishuwu.server.MainLoginService;
import com.talneza.molishuwu.server.MainService;
import com.talneza.molishuwu.util.ApplicationAttrs;
import com.talneza.molishuwu.util.BookUtil;
import com.talneza.molishuwu.util.DownloadUtil;
import com.talneza.molishuwu.util.JsonToModel;
import com.talneza.molishuwu.util.JsonToModelList;
import com.talneza.molishuwu.weidgets.DownLoadingDialog;
import com.talneza.molishuwu.weidgets.DownLoadingDialogWithCancel;
import com.talneza.molishuwu.weidgets.RoundProgressBar;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import java.util.HashMap;
import java.util.Map;

import backend.BackendServer;

// 各个界面都依赖的规则: 登录会话, 书籍包的下载与解压
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {
	/**
	 * Application context from AppDriver, passed to every service call and used to build storage
	 * paths.
	 */
	private final Context context = AppDriver.app();

	@Before
	public void setUp() throws Exception {
		AppDriver.setUp();
	}

	/**
	 * Posts a fixture account's credentials through MainLoginService and returns the raw JSON
	 * reply; a successful login carries state 0 and leaves the session in ApplicationAttrs.
	 */
	private String login() throws Exception {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("accountName", "xiaohong");
		map.put("password", "123456");
		return new MainLoginService().post(context, "/data/loginByEmailAndUserNameAndPhoneNum", map);
	}

	@Test
	public void sessionCookieFromLoginIsSentOnLaterCalls() throws Exception {
		assertEquals(0, new JSONObject(login()).getInt("state"));
		// The stored session id is the cookie header value itself, which is why it begins with the
		// cookie name.
		assertTrue(ApplicationAttrs.getInstance().getSessionId().startsWith("JSESSIONID="));
		assertTrue(new BaseService().Check(context));
		JSONObject me = new JSONObject(new MainService().post(context, "/data/appuser/getMyself", null));
		assertEquals("小红", me.getJSONObject("msg").getString("nickname"));
	}

	@Test
	public void bookPackUnzipsWhereTheReaderReadsIt() throws Exception {
		login();
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("moliID", "B6");
		String msg = new JSONObject(new MainService().post(context, "/data/moli/getMoLiBookByMoliID", map)).getString("msg");
		Book book = new JsonToModel().analyze(msg, Book.class);
		DownloadUtil downloadUtil = new DownloadUtil();
		// The test pins three codes from checkBookPack: 2 before any pack is on disk, 0 once the
		// unzipped version matches, and 3 after the server's version moves ahead.
		assertEquals(2, downloadUtil.checkBookPack(context, book));
		RoundProgressBar progressBar = new RoundProgressBar(context, null);
		assertEquals(0, downloadUtil.downAndUnZipPackBookWithCacheAndCancel(context, book, progressBar));
		// The round progress bar must be driven all the way to its maximum by a finished download.
		assertEquals(progressBar.getMax(), progressBar.getProgress());
		// BookUtil's history version is the version recorded for the unzipped pack, and
		// checkBookPack compares it with the Book's version.
		assertEquals(book.getVersion(), new BookUtil(context).getHistoryVersion(book));
		assertEquals(0, downloadUtil.checkBookPack(context, book));
		BackendServer.bumpBookVersion("B6");
		// The Book is fetched again because bumpBookVersion changes only server data; the local
		// object still carries the old version.
		book = new JsonToModel().analyze(new JSONObject(new MainService().post(context, "/data/moli/getMoLiBookByMoliID", map)).getString("msg"), Book.class);
		assertEquals(3, downloadUtil.checkBookPack(context, book));
	}

	/**
	 * kv alternates key and value, so an odd count throws at kv[i + 1]. A null filePath sends a
	 * plain MainService post, and any other path goes as a file upload through MainFileService;
	 * only the reply's msg field is returned.
	 */
	private String post(String url, String filePath, String... kv) throws Exception {
		Map<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) {
			map.put(kv[i], kv[i + 1]);
		}
		return new JSONObject(filePath == null ? new MainService().post(context, url, map) : new MainFileService().post(context, url, filePath, map)).getString("msg");
	}

	@Test
	public void uploadedFieldsKeepTheirChineseText() throws Exception {
		login();
		// The empty temp .png is the group image, and the returned msg is the new group's id,
		// which is used in the lookup below.
		String id = post("/data/LearnGroup/creatLearnGroup", File.createTempFile("group", ".png").getPath(), "groupName", "读书会", "description", "一起读绘本");
		assertEquals("读书会", new JSONObject(post("/data/LearnGroup/getGroupByGroupID", null, "groupID", id)).getString("groupName"));
	}

	// 别人的录音包出了新版本, 再下载一次: 解压后去掉文件名前缀, 仍然成功
	@Test
	public void userRecordPackDownloadsAgainWhenItHasANewVersion() throws Exception {
		// The nanoTime remainder below 100000 gives the account name up to five varying digits, so
		// repeated runs register new names.
		AppDriver.newAccount("录音包" + System.nanoTime() % 100000);
		// createTempFile puts random characters between the S911 prefix and .mp3, yet the check
		// below expects exactly S911.mp3 after unzipping.
		File mp3 = File.createTempFile("S911", ".mp3");
		Files.write(mp3.toPath(), new byte[] {1, 2, 3});
		DownloadUtil downloadUtil = new DownloadUtil();
		// Round one must yield record version 1 and round two version 2, so the second download
		// runs over a pack that was already unpacked.
		for (int i = 0; i < 2; i++) {
			post("/data/moli/addUserAudioUpload", mp3.getPath(), "contentID", "P91", "sentenceID", "S911");
			post("/data/moli/packUserSentenceRecord", null, "moliID", "B9");
			BookContentUserRecord record = new JsonToModelList().analyze(post("/data/moli/getMoliRecordPackageUser", null, "moliID", "B9"), BookContentUserRecord.class).get(0);
			assertEquals(i + 1, record.getVersion());
			assertTrue("download " + i, downloadUtil.downAndUnZipPackUserRecordWithCache(context, record, new RoundProgressBar(context, null)));
			// The unzipped files land in a B9 folder beside the pack, under external storage plus
			// the app directory string.
			String dir = new File(Environment.getExternalStorageDirectory() + context.getString(R.string.appDirectory) + record.getPackPath()).getParent();
			assertTrue(new File(dir + "/B9/S911.mp3").exists());
		}
	}

	// 服务器不再回答时, 书籍包的下载超时失败, 下载线程不会一直等下去
	@Test
	public void bookPackDownloadGivesUpWhenTheServerStopsAnswering() throws Exception {
		login();
		Book book = new JsonToModel().analyze(post("/data/moli/getMoLiBookByMoliID", null, "moliID", "B7"), Book.class);
		// Seeded with 9 so that a thread which never stored a result cannot satisfy the -1
		// assertion.
		int[] state = {9};
		Thread download = new Thread(() -> state[0] = new DownloadUtil().downAndUnZipPackBookWithCacheAndCancel(context, book, new RoundProgressBar(context, null)));
		// While this test holds the BackendServer class lock, the server does not answer. The
		// download must give up and return -1 within the 25-second join; after that the lock is
		// released and the plain join waits for the thread to end.
		synchronized (BackendServer.class) {
			download.start();
			download.join(25000);
		}
		download.join();
		assertEquals(-1, state[0]);
	}

	// 下载对话框可以取消时, 按返回键会执行调用者的取消处理
	@Test
	public void backKeyOnTheDownloadDialogRunsTheCancelHandler() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		int[] cancelled = {0};
		// true makes the dialog cancellable, and the lambda counts each time the cancel handler
		// runs.
		new DownLoadingDialog(activity, true, d -> cancelled[0]++).show();
		ShadowDialog.getLatestDialog().onBackPressed();
		new DownLoadingDialogWithCancel(activity, true, d -> cancelled[0]++).show();
		ShadowDialog.getLatestDialog().onBackPressed();
		// Idling the main looper runs any queued cancel callbacks before counting. Each of the two
		// dialog classes must add one, giving 2.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, cancelled[0]);
	}
}
