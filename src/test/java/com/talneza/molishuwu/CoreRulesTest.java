package com.talneza.molishuwu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.talneza.molishuwu.model.Book;
import com.talneza.molishuwu.server.BaseService;
import com.talneza.molishuwu.server.MainLoginService;
import com.talneza.molishuwu.server.MainService;
import com.talneza.molishuwu.util.ApplicationAttrs;
import com.talneza.molishuwu.util.BookUtil;
import com.talneza.molishuwu.util.DownloadUtil;
import com.talneza.molishuwu.util.JsonToModel;
import com.talneza.molishuwu.weidgets.RoundProgressBar;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import backend.BackendServer;

// 各个界面都依赖的规则: 登录会话, 书籍包的下载与解压
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {
	private final Context context = AppDriver.app();

	@Before
	public void setUp() throws Exception {
		AppDriver.setUp();
	}

	private String login() throws Exception {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("accountName", "xiaohong");
		map.put("password", "123456");
		return new MainLoginService().post(context, "/data/loginByEmailAndUserNameAndPhoneNum", map);
	}

	@Test
	public void sessionCookieFromLoginIsSentOnLaterCalls() throws Exception {
		assertEquals(0, new JSONObject(login()).getInt("state"));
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
		assertEquals(2, downloadUtil.checkBookPack(context, book));
		RoundProgressBar progressBar = new RoundProgressBar(context, null);
		assertEquals(0, downloadUtil.downAndUnZipPackBookWithCacheAndCancel(context, book, progressBar));
		assertEquals(progressBar.getMax(), progressBar.getProgress());
		assertEquals(book.getVersion(), new BookUtil(context).getHistoryVersion(book));
		assertEquals(0, downloadUtil.checkBookPack(context, book));
		BackendServer.bumpBookVersion("B6");
		book = new JsonToModel().analyze(new JSONObject(new MainService().post(context, "/data/moli/getMoLiBookByMoliID", map)).getString("msg"), Book.class);
		assertEquals(3, downloadUtil.checkBookPack(context, book));
	}
}
