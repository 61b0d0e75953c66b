/*
 * Drives the creator page, subscriptions, diamond purchases, coupons, and the diamond, coin and
 * listening-time logs through real activities under Robolectric, against an in-process
 * BackendServer. Most tests register a fresh reader, credit diamonds with BackendServer.credit,
 * log in, and then act through clicks and dialogs. Results are checked both in the screen text and
 * in server tables read by rows(), which locks BackendServer.class while reading. Replies arrive
 * off the test thread, so checks that depend on them go through waitFor. Payments are settled by
 * the test itself: PayTask and WXAPIFactory are told the next payment succeeds, and
 * BackendServer.confirmOrder confirms the order.
 */
package com.talneza.molishuwu;

import static com.talneza.molishuwu.AppDriver.click;
import static com.talneza.molishuwu.AppDriver.texts;
import static com.talneza.molishuwu.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.PayTask;
import com.talneza.molishuwu.activity.BookActivity;
import com.talneza.molishuwu.activity.BookCreaterActivity;
import com.talneza.molishuwu.activity.BookCreaterCommentActivity;
import com.talneza.molishuwu.activity.BookCreaterCommentSubmitActivity;
import com.talneza.molishuwu.activity.BookCreaterPreviewActivity;
import com.talneza.molishuwu.activity.MainSettingBuyActivity;
import com.talneza.molishuwu.activity.MainSettingBuyLogActivity;
import com.talneza.molishuwu.activity.MainSettingCouponsActivity;
import com.talneza.molishuwu.activity.MainSettingDiamondActivity;
import com.talneza.molishuwu.activity.MainSettingDurationActivity;
import com.talneza.molishuwu.activity.MainSettingSubscribeActivity;
import com.talneza.molishuwu.activity.MainSettingToolsActivity;
import com.talneza.molishuwu.adapter.MainBookAdapter;
import com.talneza.molishuwu.model.Book;
import com.talneza.molishuwu.model.UserInfo;
import com.talneza.molishuwu.server.MainService;
import com.talneza.molishuwu.server.UserService;
import com.talneza.molishuwu.util.ApplicationAttrs;
import com.talneza.molishuwu.weidgets.SwitchButton;
import com.previewlibrary.GPreviewActivity;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import backend.BackendServer;

// 创作者页、订阅、买钻石、优惠券和各种记录
@RunWith(RobolectricTestRunner.class)
public class CreatorMoneyTest {
	/**
	 * Application context from AppDriver, used for service calls and for formatting expected
	 * resource strings.
	 */
	private final Context context = AppDriver.app();

	@Before
	public void setUp() throws Exception {
		AppDriver.setUp();
	}

	/*----------------------------辅助----------------------------*/

	// 用邮箱注册一个新读者（没有钻石、没有订阅、新的优惠券），返回邮箱；钻石和订阅不受其他测试影响
	private String register() throws Exception {
		// The nanoTime suffix makes each email unique, so balances, coupons and subscriptions from
		// other tests never reach this reader.
		return AppDriver.newAccount("reader" + System.nanoTime());
	}

	private Activity login(String email) {
		return AppDriver.loggedIn(email, "123456");
	}

	private static UserInfo me() {
		return ApplicationAttrs.getInstance().getUserInfo();
	}

	// 用app自己的接口准备数据，返回state
	private int post(String path, Object... kv) throws Exception {
		Map<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) {
			map.put((String) kv[i], kv[i + 1]);
		}
		return JSON.parseObject(new MainService().post(context, path, map)).getIntValue("state");
	}

	// 服务器表里符合条件的行（锁住服务器，后台请求可能正在写）
	private static List<JSONObject> rows(String table, Object... kv) {
		List<JSONObject> l = new ArrayList<JSONObject>();
		synchronized (BackendServer.class) {
			// A table the server has not created yet counts as empty, so rows returns an empty
			// list instead of throwing.
			for (Object o : BackendServer.data().getJSONArray(table) == null ? new ArrayList<Object>() : BackendServer.data().getJSONArray(table)) {
				boolean ok = true;
				for (int i = 0; i < kv.length; i += 2) {
					// Conditions are ANDed and compared as text, so ("isUsed", 0) matches a row
					// whose isUsed reads back as "0". With no kv pairs, every row matches.
					ok &= String.valueOf(kv[i + 1]).equals(((JSONObject) o).getString((String) kv[i]));
				}
				if (ok) {
					l.add((JSONObject) o);
				}
			}
		}
		return l;
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	private static View dialogView(int id) {
		// Reads from the latest AlertDialog's window, so it assumes the click before it opened
		// one.
		return ShadowAlertDialog.getLatestAlertDialog().getWindow().findViewById(id);
	}

	private static String dialogText(int id) {
		return ((TextView) dialogView(id)).getText().toString();
	}

	// 创作者页；王老师要订阅，看到的是订阅页，林老师免费，看到作品
	private BookCreaterActivity creater(String id) {
		BookCreaterActivity a = AppDriver.start(BookCreaterActivity.class, new Intent(context, BookCreaterActivity.class).putExtra("createrID", id));
		// A creator that needs a subscription shows the subscription scroll, while a free one
		// loads the book list; the wait ends on whichever comes first.
		waitFor(() -> a.findViewById(R.id.subscribeScroll).isShown() || books(a).size() > 0);
		return a;
	}

	// XListView 里（去掉头尾）的适配器
	private static ListAdapter adapter(Activity a) {
		// The list view wraps its adapter to add header and footer views, so unwrapping gives a
		// count of data rows only.
		return ((HeaderViewListAdapter) ((ListView) a.findViewById(R.id.listView)).getAdapter()).getWrappedAdapter();
	}

	// 列表里的书名
	private static List<String> books(Activity a) {
		List<String> l = new ArrayList<String>();
		// Reads the names from MainBookAdapter's data list rather than from views, so rows that
		// are not laid out still count.
		for (Book b : ((MainBookAdapter) adapter(a)).getDataList()) {
			l.add(b.getName());
		}
		return l;
	}

	private String string(int id, Object... args) {
		return context.getString(id, args);
	}

	/*----------------------------创作者----------------------------*/

	@Test
	public void creatorPageShowsProfileBooksAndCollections() {
		AppDriver.loggedIn("xiaoming", "123456");
		BookCreaterActivity a = creater("U1");
		assertTrue(texts(a).contains("林老师"));
		assertTrue(texts(a).contains(string(R.string.MainCreaterActivityNum, 12, 11, 1)));
		assertTrue(texts(a).contains(string(R.string.MainCreaterActivityCollection, 12)));
		// Ten books show on the first load, before any category is chosen.
		assertEquals(10, books(a).size());
		assertEquals("The Little Cat", books(a).get(0));
		click(a, R.id.collectionText);
		ViewGroup content = (ViewGroup) dialogView(R.id.contentLayout);
		// The collection dialog is expected to hold four rows, and the one at index 2 is the
		// category that is tapped.
		assertEquals(4, content.getChildCount());
		TextView item = content.getChildAt(2).findViewById(R.id.textView);
		String name = "日常英语 (6" + string(R.string.MainCreaterActivityCategoryDialogBook) + ")";
		assertEquals(name, item.getText().toString());
		item.performClick();
		waitFor(() -> !books(a).contains("The Little Cat"));
		// Choosing the category replaces the list with exactly its six books, in this order.
		assertEquals(List.of("Share Me", "Sun and Moon", "Red Apple", "My Family", "Colors", "Numbers"), books(a));
		assertTrue(texts(a).contains(string(R.string.MainCreaterActivityCollectionOther, name)));
	}

	@Test
	public void subscribeToCreatorWithDiamonds() throws Exception {
		String email = register();
		BackendServer.credit(email, 100);
		login(email);
		BookCreaterActivity a = creater("U2");
		// The subscribe button shows the number of subscription rows the server holds for U2.
		assertTrue(texts(a).contains(string(R.string.MainCreaterSubscribeDo, rows("subscribes", "friendID", "U2").size())));
		click(a, R.id.subDoText);
		assertEquals(string(R.string.MainCreaterSubscribeDoHave, 100), dialogText(R.id.haveText));
		((SwitchButton) dialogView(R.id.switchButton)).setChecked(false);
		// With the switch turned off, the dialog prices the subscription at the full 100 diamonds
		// rather than the discounted 80 seen in the coupon test.
		assertEquals(string(R.string.MainCreaterSubscribeDoDiamond, 100), dialogText(R.id.diamondText));
		dialogView(R.id.doText).performClick();
		waitFor(() -> books(a).size() == 3);
		assertEquals(string(R.string.MainCreaterSubscribeDoOk), toast());
		assertFalse(a.findViewById(R.id.subscribeScroll).isShown());
		// The stored num is the 100 diamonds paid. The balance, 100 credited minus 100, reaches 0
		// only once the app refreshes it, and the 0.8 coupon stays unused.
		assertEquals(100, rows("subscribes", "userID", me().getId(), "friendID", "U2").get(0).getIntValue("num"));
		waitFor(() -> me().getMoliDiamod() == 0);
		assertEquals(0, rows("coupons", "userID", me().getId(), "couponsDiscount", "0.8").get(0).getIntValue("isUsed"));
	}

	@Test
	public void couponLowersTheSubscriptionPriceAndIsUsedUp() throws Exception {
		String email = register();
		BackendServer.credit(email, 80);
		login(email);
		BookCreaterActivity a = creater("U2");
		click(a, R.id.subDoText);
		// The new reader's 0.8 coupon is applied by default: 100 × 0.8 = 80 is the price, and the
		// old 100 is shown beside it.
		assertEquals("订阅八折券", dialogText(R.id.couponsNameText));
		assertEquals(string(R.string.MainCreaterSubscribeDoDiamond, 80), dialogText(R.id.diamondText));
		assertEquals(string(R.string.MainCreaterSubscribeDoDiamondOld, 100), dialogText(R.id.diamondDiscountText));
		dialogView(R.id.doText).performClick();
		waitFor(() -> books(a).size() == 3);
		assertEquals(80, rows("subscribes", "userID", me().getId(), "friendID", "U2").get(0).getIntValue("num"));
		JSONObject coupon = rows("coupons", "userID", me().getId(), "couponsDiscount", "0.8").get(0);
		// The coupon is marked used and records U2 as the target it was spent on.
		assertEquals(1, coupon.getIntValue("isUsed"));
		assertEquals("U2", coupon.getString("otherID"));
		waitFor(() -> me().getMoliDiamod() == 0);
	}

	@Test
	public void tooFewDiamondsGoesToTheBuyScreen() throws Exception {
		// A freshly registered reader has no diamonds, so tapping subscribe opens the pricing
		// dialog instead of paying.
		login(register());
		BookCreaterActivity a = creater("U2");
		click(a, R.id.subDoText);
		dialogView(R.id.doText).performClick();
		assertEquals(string(R.string.bookPricingTitle), dialogText(R.id.titleText));
		dialogView(R.id.okBtn).performClick();
		assertTrue(AppDriver.next() instanceof MainSettingBuyActivity);
		// Going to the buy screen must leave no subscription row behind.
		assertTrue(rows("subscribes", "userID", me().getId()).isEmpty());
	}

	@Test
	public void subscriberPreviewListsTheCreatorsBooks() throws Exception {
		String email = register();
		BackendServer.credit(email, 100);
		login(email);
		BookCreaterActivity a = creater("U2");
		// Tapping the other image opens BookCreaterPreviewActivity, where the reader subscribes.
		click(a, R.id.otherImg);
		BookCreaterPreviewActivity p = (BookCreaterPreviewActivity) AppDriver.next();
		waitFor(() -> texts(p).contains("龟兔赛跑"));
		assertTrue(texts(p).contains("小蝌蚪找妈妈"));
		assertTrue(texts(p).contains(string(R.string.MainCreaterActivityCategoryDialogAll, 3)));
		click(p, R.id.subDoText);
		dialogView(R.id.doText).performClick();
		waitFor(p::isFinishing);
		// The preview finishes with result code 1. Robolectric does not hand that result to the
		// creator page on its own, so the test passes it back with receiveResult. The balance is
		// then 100 - 80 = 20, because the coupon applies by default.
		assertEquals(1, shadowOf(p).getResultCode());
		shadowOf(a).receiveResult(p.getIntent(), 1, null);
		waitFor(() -> books(a).size() == 3);
		assertEquals(string(R.string.MainCreaterSubscribeDoOk), toast());
		assertEquals(1, rows("subscribes", "userID", me().getId(), "friendID", "U2").size());
		waitFor(() -> me().getMoliDiamod() == 20);
	}

	@Test
	public void readTheCreatorsComments() throws Exception {
		login(register());
		BookCreaterActivity a = creater("U2");
		// The expected comment count comes from the server table, and the page must show the same
		// number.
		int count = rows("comments", "friendID", "U2").size();
		assertTrue(texts(a).contains(string(R.string.MainCreaterSubscribeRateNum, count + "")));
		click(a, R.id.subCommentAllText);
		BookCreaterCommentActivity c = (BookCreaterCommentActivity) AppDriver.next();
		// The list is expected to show at most 10 comments on its first load, so a creator with 15
		// comments shows 10.
		waitFor(() -> adapter(c).getCount() == Math.min(count, 10));
		// The last comment row in the server table must be among the comments shown.
		String newest = rows("comments", "friendID", "U2").get(count - 1).getString("comment");
		assertTrue(texts(c).contains(newest));
	}

	@Test
	public void writeACommentAfterSubscribing() throws Exception {
		String email = register();
		BackendServer.credit(email, 100);
		login(email);
		BookCreaterActivity a = creater("U2");
		click(a, R.id.subCommentDoText);
		// Without a subscription, the comment button only warns that the reader must subscribe
		// first.
		assertEquals(string(R.string.MainCreaterSubscribeCommentSubFirst), dialogText(R.id.warnText));
		// The subscription is made through the API, and the page is opened again so that it loads
		// the subscribed state.
		assertEquals(0, post("/data/moli/addSubscribeMoliFriend", "friendID", "U2", "num", 100));
		a = creater("U2");
		// For a subscriber the page shows the book list first; this click brings the subscription
		// page back, where the comment button is.
		click(a, R.id.descriptionLongText);
		click(a, R.id.subCommentDoText);
		BookCreaterCommentSubmitActivity s = (BookCreaterCommentSubmitActivity) AppDriver.next();
		// Submission is checked in order: a rating first, then a title, and only then is the
		// comment sent.
		click(s, R.id.btnSumbit);
		assertEquals(string(R.string.MainCreaterSubscribeCommentSubmitRateToast), toast());
		((RatingBar) s.findViewById(R.id.rateBar)).setRating(4);
		click(s, R.id.btnSumbit);
		assertEquals(string(R.string.MainCreaterSubscribeCommentSubmitTitleToast), toast());
		AppDriver.type(s, R.id.titleEdit, "好看");
		AppDriver.type(s, R.id.commentEdit, "每天都读");
		click(s, R.id.btnSumbit);
		waitFor(s::isFinishing);
		assertEquals(string(R.string.MainCreaterSubscribeCommentSubmitOk), toast());
		// The new reader has written only this one comment, so the first row is it, stored with
		// the rating of 4 set above.
		JSONObject comment = rows("comments", "userID", me().getId()).get(0);
		assertEquals("U2", comment.getString("friendID"));
		assertEquals("每天都读", comment.getString("comment"));
		assertEquals(4, comment.getIntValue("score"));
	}

	@Test
	public void askToBeTheCreatorsFriend() throws Exception {
		login(register());
		BookCreaterActivity a = creater("U1");
		assertEquals(string(R.string.MainCreaterActivityAdd), ((TextView) a.findViewById(R.id.addText)).getText().toString());
		click(a, R.id.addText);
		((EditText) dialogView(R.id.msgEdit)).setText("我是新读者");
		dialogView(R.id.okBtn).performClick();
		// The toast comes after the request reply, so the wait is keyed on its text before the
		// button label is checked.
		waitFor(() -> string(R.string.MainCreaterActivityApplyed).equals(toast()));
		assertEquals(string(R.string.MainCreaterActivityApplyed), ((TextView) a.findViewById(R.id.addText)).getText().toString());
		JSONObject ask = rows("friends", "askUserID", me().getId(), "otherUserID", "U1").get(0);
		// A new friend request is stored with state 0 and carries the typed message.
		assertEquals(0, ask.getIntValue("state"));
		assertEquals("我是新读者", ask.getString("message"));
	}

	@Test
	public void coverPreviewShowsTheChosenCover() throws Exception {
		login(register());
		BookCreaterActivity a = creater("U2");
		ViewGroup covers = a.findViewById(R.id.subPreviewLayout);
		// The subscription page shows three covers, and tapping the second opens GPreviewActivity
		// with the upload host plus that cover's path.
		assertEquals(3, covers.getChildCount());
		covers.getChildAt(1).performClick();
		Activity preview = AppDriver.next();
		assertTrue(preview instanceof GPreviewActivity);
		assertEquals(string(R.string.appIpUpload) + "/cover/B14.png", preview.getIntent().getStringExtra("url"));
	}

	// 订阅者从作品列表再看订阅页: 评论、封面和评分条各算一次
	@Test
	public void subscriptionPageShownAgainCountsEachCommentOnce() throws Exception {
		String email = register();
		BackendServer.credit(email, 100);
		login(email);
		assertEquals(0, post("/data/moli/addSubscribeMoliFriend", "friendID", "U2", "num", 100));
		BookCreaterActivity a = creater("U2");
		List<String> seen = new ArrayList<String>();
		// The subscription page is shown twice in one activity. Each pass records the comment and
		// cover child counts and the five rating bar values, and equal strings show that the
		// second showing added nothing again.
		for (int i = 0; i < 2; i++) {
			click(a, R.id.descriptionLongText);
			String s = ((ViewGroup) a.findViewById(R.id.subCommentLayout)).getChildCount() + " " + ((ViewGroup) a.findViewById(R.id.subPreviewLayout)).getChildCount();
			for (int bar : new int[] {R.id.subProgressBar1, R.id.subProgressBar2, R.id.subProgressBar3, R.id.subProgressBar4, R.id.subProgressBar5}) {
				s += " " + ((ProgressBar) a.findViewById(bar)).getProgress();
			}
			seen.add(s);
			click(a, R.id.returnBtn);
		}
		assertEquals(seen.get(0), seen.get(1));
	}

	// 订阅请求还在路上就离开评论页, 请求随后失败 (创作者刚改了价, 页面带着旧价)
	@Test
	public void leavingTheCommentsWhileASubscriptionFails() throws Exception {
		String email = register();
		BackendServer.credit(email, 100);
		login(email);
		click(creater("U2"), R.id.subCommentAllText);
		// The comment screen's intent is taken from the queue and started by hand with
		// subscriptPrice changed to 50. The dialog then offers a price the server no longer
		// accepts.
		Intent intent = shadowOf(AppDriver.app()).getNextStartedActivity();
		JSONObject friend = JSON.parseObject(intent.getStringExtra("friendInfo"));
		friend.put("subscriptPrice", 50);
		ActivityController<BookCreaterCommentActivity> c = Robolectric.buildActivity(BookCreaterCommentActivity.class, intent.putExtra("friendInfo", friend.toJSONString())).setup();
		click(c.get(), R.id.subDoText);
		dialogView(R.id.doText).performClick();
		// The activity is destroyed while the subscription request is still running, so its
		// failure reply arrives after the screen is gone.
		c.pause().stop().destroy();
		// The wait ends when no thread with a default Thread- name remains, that is once the
		// request thread has ended. Only then is the absence of a subscription row meaningful.
		waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("Thread-")));
		assertTrue(rows("subscribes", "userID", me().getId()).isEmpty());
	}

	/*----------------------------买钻石----------------------------*/

	// 等服务器记下新订单（主线程不跑，app还没处理支付结果），再由测试确认这笔已付款
	private static void confirmNewOrder(int before) throws Exception {
		// Polls every 10 ms until the orders table grows past before, giving up after about 1500
		// tries (roughly 15 seconds).
		for (int i = 0; rows("orders").size() == before; i++) {
			if (i > 1500) {
				throw new AssertionError("no order");
			}
			Thread.sleep(10);
		}
		BackendServer.confirmOrder();
	}

	@Test
	public void buyDiamondsWithAlipay() throws Exception {
		login(register());
		MainSettingBuyActivity b = AppDriver.start(MainSettingBuyActivity.class, new Intent(context, MainSettingBuyActivity.class));
		click(b, R.id.textLayout1);
		click(b, R.id.buyText);
		// No successful payment is queued, so the first purchase ends with the cancel toast. It
		// still leaves an unpaid order for 250 diamonds with payType 1.
		waitFor(() -> string(R.string.MainSettingBuyPayCancel).equals(toast()));
		JSONObject order = rows("orders", "userID", me().getId()).get(0);
		assertEquals(250, order.getIntValue("num"));
		assertEquals(1, order.getIntValue("payType"));
		assertEquals(string(R.string.MainSettingBuyPayName, 250), order.getString("subject"));
		assertEquals(0, order.getIntValue("paid"));
		assertEquals(0, me().getMoliDiamod());
		// The second purchase is told to succeed. The new order is confirmed on the server before
		// the app checks it, and only then does the balance reach 250.
		PayTask.setNextPaid();
		int before = rows("orders").size();
		click(b, R.id.buyText);
		confirmNewOrder(before);
		waitFor(() -> me().getMoliDiamod() == 250);
		assertEquals(string(R.string.MainSettingBuyPayYes), toast());
	}

	@Test
	public void buyDiamondsWithWeChat() throws Exception {
		login(register());
		MainSettingBuyActivity b = AppDriver.start(MainSettingBuyActivity.class, new Intent(context, MainSettingBuyActivity.class));
		// Choosing WeChat and the third package gives an order for 1170 diamonds with payType 2.
		// The WeChat request's prepayId must be that order's id.
		click(b, R.id.weixinLayout);
		click(b, R.id.textLayout3);
		click(b, R.id.buyText);
		// The WeChat attempt opens a screen, and next() runs it so that the cancel result comes
		// back.
		AppDriver.next();
		waitFor(() -> string(R.string.MainSettingBuyPayCancel).equals(toast()));
		JSONObject order = rows("orders", "userID", me().getId()).get(0);
		assertEquals(1170, order.getIntValue("num"));
		assertEquals(2, order.getIntValue("payType"));
		assertEquals(order.getString("id"), WXAPIFactory.getLastReq().prepayId);
		WXAPIFactory.setNextPaid();
		click(b, R.id.buyText);
		// A paid WeChat attempt reports back through a started screen. The order is confirmed
		// before next() runs that screen, so the app finds it paid.
		waitFor(() -> shadowOf(AppDriver.app()).peekNextStartedActivity() != null);
		BackendServer.confirmOrder();
		AppDriver.next();
		waitFor(() -> me().getMoliDiamod() == 1170);
		assertEquals(string(R.string.MainSettingBuyPayYes), toast());
	}

	/*----------------------------优惠券、购买、订阅----------------------------*/

	@Test
	public void couponsScreenShowsValidThenUsedAndExpiredCoupons() throws Exception {
		login(register());
		MainSettingCouponsActivity c = AppDriver.start(MainSettingCouponsActivity.class, new Intent(context, MainSettingCouponsActivity.class));
		// Before any coupon is used, the valid list shows the 8 discount with its type and expiry,
		// and no 5 discount.
		waitFor(() -> texts(c).contains(string(R.string.MainSettingCouponsDiscount, "8")));
		assertTrue(texts(c).contains(string(R.string.MainSettingCouponsType200)));
		assertTrue(texts(c).contains(string(R.string.MainSettingCouponsTime, "2099-12-31 23:59:59")));
		assertFalse(texts(c).contains(string(R.string.MainSettingCouponsDiscount, "5")));
		String coupon = rows("coupons", "userID", me().getId(), "isUsed", 0, "couponsDiscount", "0.8").get(0).getString("id");
		// useType 2 spends the 0.8 coupon on U2. Then the last row of the list, the link to
		// invalid coupons, opens a second coupons screen, which must show both the used 8 and the
		// 5 discount.
		assertEquals(0, post("/data/moli/userUseCoupons", "useType", 2, "otherID", "U2", "couponsID", coupon));
		ListView listView = c.findViewById(R.id.listView);
		listView.getChildAt(listView.getChildCount() - 1).performClick();
		MainSettingCouponsActivity invalid = (MainSettingCouponsActivity) AppDriver.next();
		waitFor(() -> texts(invalid).contains(string(R.string.MainSettingCouponsDiscount, "5")));
		assertTrue(texts(invalid).contains(string(R.string.MainSettingCouponsDiscount, "8")));
		assertTrue(texts(invalid).contains(string(R.string.MainSettingCouponsInvalidTitle)));
	}

	// 新读者买下 Honey Bear, 打开购买记录, 等它出现
	private MainSettingBuyLogActivity buyLog() throws Exception {
		// Credits exactly 30 diamonds and buys B2 for 30 through the API, so the log has one entry
		// before the screen opens.
		String email = register();
		BackendServer.credit(email, 30);
		login(email);
		assertEquals(0, post("/data/moli/addBookBuy", "bookID", "B2", "num", 30));
		MainSettingBuyLogActivity l = AppDriver.start(MainSettingBuyLogActivity.class, new Intent(context, MainSettingBuyLogActivity.class));
		waitFor(() -> texts(l).contains("Honey Bear"));
		return l;
	}

	@Test
	public void purchaseLogReopensABoughtBook() throws Exception {
		MainSettingBuyLogActivity l = buyLog();
		assertTrue(texts(l).contains("x30"));
		ListView listView = l.findViewById(R.id.listView);
		// Child 0 is the list header, so index 1 is the bought book's row.
		listView.getChildAt(1).performClick();
		waitFor(() -> shadowOf(AppDriver.app()).peekNextStartedActivity() != null);
		Intent intent = shadowOf(AppDriver.app()).getNextStartedActivity();
		assertEquals(BookActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("B2", JSON.parseObject(intent.getStringExtra("book")).getString("id"));
		// The tapped row opens BookActivity for B2 with isBuy set to 1.
		assertEquals(1, intent.getIntExtra("isBuy", -1));
	}

	// 加载更多还没回来时下拉刷新: 那本书只出现一次
	@Test
	public void refreshWhileLoadingMoreKeepsThePurchaseLogRight() throws Exception {
		MainSettingBuyLogActivity l = buyLog();
		// Threads alive before the calls are recorded, so only the threads started by onLoadMore
		// and onRefresh are joined, each for up to 5 seconds. The main looper is then idled so
		// both results are applied before counting.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		l.onLoadMore();
		l.onRefresh();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(t)) {
				t.join(5000);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, adapter(l).getCount());
	}

	@Test
	public void subscriptionsShowInSettingsAndTheirScreen() throws Exception {
		String email = register();
		BackendServer.credit(email, 100);
		Activity main = login(email);
		assertEquals(0, post("/data/moli/addSubscribeMoliFriend", "friendID", "U2", "num", 100));
		click(main, R.id.settingsLayout);
		// The subscribe entry appears only after the settings screen has loaded the reader's data,
		// hence the wait before clicking it.
		waitFor(() -> main.findViewById(R.id.subscribeLayout).isShown());
		click(main, R.id.subscribeLayout);
		MainSettingSubscribeActivity s = (MainSettingSubscribeActivity) AppDriver.next();
		waitFor(() -> texts(s).contains("王老师"));
		// The subscriptions screen must show the time exactly as the server stored it.
		assertTrue(texts(s).contains(rows("subscribes", "userID", me().getId()).get(0).getString("time")));
	}

	/*----------------------------钻石、金币、听读时长记录----------------------------*/

	private static String today() {
		// Local date in yyyy-MM-dd form, matching the day label the log screens are expected to
		// show.
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	@Test
	public void diamondLogShowsRechargesAndSpending() throws Exception {
		login(register());
		// Requesting a WeChat signature creates an order for 540, and confirmOrder pays it, so the
		// log lists a 540 WeChat recharge and the 100 spent on the subscription.
		assertEquals(0, post("/data/moli/getWeixinSign", "num", 540, "price", 45));
		BackendServer.confirmOrder();
		assertEquals(0, post("/data/moli/addSubscribeMoliFriend", "friendID", "U2", "num", 100));
		MainSettingDiamondActivity d = AppDriver.start(MainSettingDiamondActivity.class, new Intent(context, MainSettingDiamondActivity.class));
		waitFor(() -> texts(d).contains(string(R.string.diamondAdd, string(R.string.MainSettingBuyWeixin), 540)));
		assertTrue(texts(d).contains(string(R.string.diamondUse, 100)));
	}

	@Test
	public void coinLogSumsEachDay() throws Exception {
		login(register());
		for (int i = 0; i < 2; i++) {
			// Two entries with toolsNum 1 on the same day must appear as one row for today summing
			// to 2.
			assertEquals(0, post("/data/moli/addMoliToolsLog", "contentID", "P11", "toolsID", "00000000000000000010", "toolsNum", "1"));
		}
		MainSettingToolsActivity t = AppDriver.start(MainSettingToolsActivity.class, new Intent(context, MainSettingToolsActivity.class));
		waitFor(() -> texts(t).contains(today()));
		assertTrue(texts(t).contains(string(R.string.coinRecordPer, 2)));
	}

	@Test
	public void listeningTimeLogShowsTheTotalAndEachDay() throws Exception {
		login(register());
		// The two values add up to 125000, and the screen is expected to show 00:02:05, which is
		// 125 seconds; the value is therefore counted in milliseconds.
		assertEquals(0, post("/data/moli/addUserListenDuration", "seconds", 65000));
		assertEquals(0, post("/data/moli/addUserListenDuration", "seconds", 60000));
		// getMyself refreshes the stored user info, and the total at the top of the screen is read
		// from it.
		new UserService().getMyself(context);
		MainSettingDurationActivity t = AppDriver.start(MainSettingDurationActivity.class, new Intent(context, MainSettingDurationActivity.class));
		waitFor(() -> texts(t).contains(today()));
		// 头上的总时长和今天那一行都是2分5秒
		assertEquals(2, texts(t).split("00:02:05", -1).length - 1);
	}
}
