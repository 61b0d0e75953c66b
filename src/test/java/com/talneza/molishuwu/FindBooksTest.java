/*
 * Drives the app's book-finding screens under Robolectric against the in-process BackendServer and
 * checks what the lists show and which Intents taps produce. Expected values are read straight
 * from the backend tables, so the tests follow the data rather than hard-coding it. Static helpers
 * find fragments and ListViews, walk a list one position at a time while draining the main looper
 * so rows get bound, and tap the nearest clickable ancestor of a label. Every test begins with
 * AppDriver.setUp, and most then log in and call home so the index list has finished loading.
 * Started activities are recorded by the application shadow rather than launched, so checks look
 * at each Intent's component and extras.
 */
package com.talneza.molishuwu;

import static com.talneza.molishuwu.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.talneza.molishuwu.activity.BookActivity;
import com.talneza.molishuwu.activity.BookCollectionActivity;
import com.talneza.molishuwu.activity.BookCreaterActivity;
import com.talneza.molishuwu.activity.MainBookActivity;
import com.talneza.molishuwu.activity.MainGradedReadActivity;
import com.talneza.molishuwu.activity.MainSearchActivity;
import com.talneza.molishuwu.activity.WebviewActivity;
import com.talneza.molishuwu.activity.WelcomeActivity;
import com.talneza.molishuwu.fragment.MainBookFragment;
import com.talneza.molishuwu.fragment.MainCreaterFragment;
import com.talneza.molishuwu.fragment.MainFindFragment;
import com.talneza.molishuwu.fragment.MainIndexFragment;
import com.talneza.molishuwu.fragment.WebviewFragment;
import com.talneza.molishuwu.server.MainLoginService;
import com.talneza.molishuwu.server.MainService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import backend.BackendServer;

// 找书: 书屋首页、横幅、栏目、搜索、分级阅读、专辑、创作者、网页
@RunWith(RobolectricTestRunner.class)
public class FindBooksTest {

	// Robolectric 的 WebView 不加载网页: 记下 postUrl 发出的地址和内容
	@Implements(WebView.class)
	public static class PostedWebView extends ShadowWebView {
		/**
		 * Both hold the arguments of the latest postUrl call and stay null until the page posts;
		 * the tests read them back through Shadow.extract.
		 */
		String url, data;

		@Implementation
		protected void postUrl(String url, byte[] postData) {
			this.url = url;
			// postData is decoded with the platform default charset so the form body can be
			// compared as a plain string.
			data = new String(postData);
		}
	}

	// 横幅类型 -> 打开的界面, 目标所在的 extra (书: 无, 看 book 的 id)
	static final Object[][] TARGETS = {{BookActivity.class, null}, {WebviewActivity.class, "url"}, {BookCollectionActivity.class, "collectionID"},
			{BookCreaterActivity.class, "createrID"}, {MainBookActivity.class, "url"}, {MainGradedReadActivity.class, "gradedReadID"}, {WebviewActivity.class, "url"}};

	/**
	 * Shared per-test preparation is left to AppDriver, so both test classes start from the same
	 * driver state.
	 */
	@Before
	public void setUp() throws Exception {
		AppDriver.setUp();
	}

	/**
	 * Runs every task queued on the main looper. Callers use it after a UI action so that posted
	 * layout, adapter and handler work has finished before any view is read.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Searches only the activity's top-level support fragments and returns the first instance of
	 * c. The cast fails for an activity that is not a FragmentActivity, and an AssertionError
	 * naming the class is thrown when no fragment matches.
	 */
	static <T extends Fragment> T fragment(Activity a, Class<T> c) {
		for (Fragment f : ((FragmentActivity) a).getSupportFragmentManager().getFragments()) {
			if (c.isInstance(f)) {
				return c.cast(f);
			}
		}
		throw new AssertionError(c.getName());
	}

	/**
	 * Every list screen tested here uses the same R.id.listView id.
	 */
	static ListView list(View root) {
		return (ListView) root.findViewById(R.id.listView);
	}

	/**
	 * getView is null until the fragment has created its view, so call this only once the fragment
	 * is on screen.
	 */
	static ListView list(Fragment f) {
		return list(f.getView());
	}

	// 列表的数据行数 (不算头尾)
	static int rows(ListView list) {
		ListAdapter a = list.getAdapter();
		// Headers and footers make ListView wrap the real adapter in a HeaderViewListAdapter, so
		// the inner count is used and header and footer views are excluded. A list with no adapter
		// yet counts as 0, which lets waitFor keep polling until the first load arrives.
		return a == null ? 0 : a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter().getCount() : a.getCount();
	}

	// 从头滚到尾, 各行显示的文字
	static String all(ListView list) {
		// Keyed by adapter position, so rows come out in list order. A row that is visible at
		// several selections is overwritten rather than repeated, so each row's text appears once
		// even though the visible windows overlap.
		Map<Integer, String> rows = new TreeMap<Integer, String>();
		for (int p = 0; p < list.getCount(); p++) {
			// Selecting each position in turn makes the ListView lay out and bind that stretch of
			// the list. Only visible children exist, so the whole list is read one window at a
			// time.
			list.setSelection(p);
			idle();
			for (int c = 0; c < list.getChildCount(); c++) {
				// First visible position plus the child index turns a child slot into its adapter
				// position, and header and footer views count as positions too.
				rows.put(list.getFirstVisiblePosition() + c, texts(list.getChildAt(c)));
			}
		}
		// Row texts are concatenated in position order with no separator added.
		return String.join("", rows.values());
	}

	/**
	 * Depth-first search for a TextView whose whole text equals text. A view that is not VISIBLE
	 * cuts off its whole subtree, so labels inside hidden parts are never matched, and the result
	 * is null when nothing matches.
	 */
	static View find(View root, String text) {
		if (root.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View v = find(((ViewGroup) root).getChildAt(i), text);
				if (v != null) {
					return v;
				}
			}
		}
		return null;
	}

	// 滚动列表直到看到这段文字
	static View scrollTo(ListView list, String text) {
		// Scrolls one position at a time and searches the whole list after each layout, returning
		// the first match. An AssertionError is thrown if no position brings the text on screen.
		for (int p = 0; p < list.getCount(); p++) {
			list.setSelection(p);
			idle();
			View v = find(list, text);
			if (v != null) {
				return v;
			}
		}
		throw new AssertionError("not shown: " + text);
	}

	// 点这个文字 (或包含它的可点的部分)
	static void tap(View v) {
		// Climbs from the label to the nearest ancestor that has a click listener, because rows
		// often listen on their container rather than on the TextView. The view must therefore sit
		// under some clickable ancestor.
		while (!v.hasOnClickListeners()) {
			v = (View) v.getParent();
		}
		v.performClick();
		idle();
	}

	// 下拉刷新
	static void pull(ListView list) {
		// Pull-to-refresh only starts from the top, so the list is scrolled to position 0 first.
		list.setSelection(0);
		idle();
		// Simulates a downward drag from y 10 to y 600, a 590-pixel pull, by handing the events
		// straight to onTouchEvent instead of dispatching them.
		list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 600, 0));
		list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 600, 0));
		idle();
	}

	// 点底部的"查看更多"
	static void loadMore(ListView list) {
		// The last adapter position is taken to be the load-more footer. Its view is fetched from
		// the adapter and clicked directly, so it never needs to be scrolled into view.
		ListAdapter a = list.getAdapter();
		a.getView(a.getCount() - 1, null, list).performClick();
		idle();
	}

	// 应用发出的下一个 Intent (不打开)
	static Intent started() {
		// Waits until the app has recorded a started Intent and then pops it. Each call consumes
		// one Intent, so successive calls see the Intents in start order.
		waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
		return shadowOf(app()).getNextStartedActivity();
	}

	// 下载书包、查过是否购买后, 打开阅读界面
	static void assertBookOpens(String bookID) {
		Intent intent = started();
		assertEquals(BookActivity.class.getName(), intent.getComponent().getClassName());
		// The book arrives as a JSON string in the "book" extra, and only its id is compared.
		assertEquals(bookID, JSON.parseObject(intent.getStringExtra("book")).getString("id"));
	}

	/**
	 * kv holds alternating String keys and values. The request is posted with whatever session the
	 * app holds at that moment, and the raw response string is returned.
	 */
	static String post(String url, Object... kv) throws Exception {
		Map<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) {
			map.put((String) kv[i], kv[i + 1]);
		}
		return new MainService().post(app(), url, map);
	}

	/**
	 * Replaces the app's session with this account's, so later post calls act as that user. The
	 * login response is ignored.
	 */
	static void loginAs(String account) throws Exception {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("accountName", account);
		map.put("password", "123456");
		new MainLoginService().post(app(), "/data/loginByEmailAndUserNameAndPhoneNum", map);
	}

	static List<JSONObject> table(String name) {
		// Reads the named table from the backend's current data as a list of JSON objects.
		return BackendServer.data().getJSONArray(name).toJavaList(JSONObject.class);
	}

	/**
	 * Linear search on the "id" field that returns null when no row matches; name on an unknown id
	 * therefore throws a NullPointerException.
	 */
	static JSONObject row(String table, String id) {
		for (JSONObject o : table(table)) {
			if (id.equals(o.getString("id"))) {
				return o;
			}
		}
		return null;
	}

	static String name(String bookID) {
		return row("books", bookID).getString("name");
	}

	// 登录后的书屋列表, 等首页的三次加载都回来
	static ListView home(Activity main) {
		ListView list = list(fragment(main, MainIndexFragment.class));
		// There is one condition per load: book rows, the banner pager's adapter and the button
		// pager's adapter. Both pagers are found through the list, so they live inside it.
		waitFor(() -> rows(list) > 0 && ((ViewPager) list.findViewById(R.id.viewPager)).getAdapter() != null
				&& ((ViewPager) list.findViewById(R.id.btnViewPager)).getAdapter() != null);
		return list;
	}

	static ListView list(Activity a) {
		// Searches the whole window, for activities whose list is not inside a fragment.
		return list(a.getWindow().getDecorView());
	}

	static String title(Activity a) {
		// Reads the shared title bar text.
		return ((TextView) a.findViewById(R.id.titleText)).getText().toString();
	}

	// 各段文字依次出现
	static void assertInOrder(String shown, String... parts) {
		// Each part is searched for from the index where the previous part started, not where it
		// ended. Order is therefore judged by start position, and assertInOrder("ab", "a", "a")
		// passes because both parts match the same "a".
		int at = 0;
		for (String part : parts) {
			at = shown.indexOf(part, at);
			assertTrue(part, at >= 0);
		}
	}

	static List<String> ids(String table, String id) {
		// The row's "books" array lists book ids in display order; it is used for index sections
		// and graded sets.
		return row(table, id).getJSONArray("books").toJavaList(String.class);
	}

	// 横幅类型对应的界面和目标
	static void assertOpens(JSONObject banner, String target) {
		Intent intent = started();
		// The banner type minus 2 indexes TARGETS, so types 2 to 8 map onto its seven rows. For
		// example, type 4 selects row 2, which expects BookCollectionActivity with the target in
		// the "collectionID" extra. Type 2 has no extra name, so its target is the id inside the
		// "book" JSON.
		Object[] t = TARGETS[banner.getIntValue("type") - 2];
		assertEquals(((Class<?>) t[0]).getName(), intent.getComponent().getClassName());
		assertEquals(target, t[1] == null ? JSON.parseObject(intent.getStringExtra("book")).getString("id") : intent.getStringExtra((String) t[1]));
	}

	static String warnText() {
		// Returns null when there is no dialog or it has no warnText view. This lets waitFor keep
		// polling until the expected warning dialog appears.
		Dialog d = ShadowDialog.getLatestDialog();
		View v = d == null ? null : d.findViewById(R.id.warnText);
		return v == null ? null : ((TextView) v).getText().toString();
	}

	@Test
	public void homeTabShowsBannersNewestBooksAndSections() {
		Activity main = loggedIn("xiaoming", "123456");
		ListView list = home(main);
		// Only books with isPublic 1 are kept, newest first. Times are compared as strings, which
		// matches time order for fixed-width timestamps.
		List<String> newest = table("books").stream().filter(b -> b.getIntValue("isPublic") == 1).sorted((a, b) -> b.getString("time").compareTo(a.getString("time")))
				.map(b -> b.getString("name")).collect(Collectors.toList());
		// The title is the index label followed by the public book count in parentheses.
		assertEquals(main.getString(R.string.MainIndex) + " (" + newest.size() + ")", title(main));
		assertEquals(table("banners").size(), ((ViewPager) list.findViewById(R.id.viewPager)).getAdapter().getCount());
		String btns = texts(list.findViewById(R.id.btnViewPager));
		for (JSONObject b : table("bannerBtns")) {
			assertTrue(btns.contains(b.getString("title")));
		}
		String all = all(list), more = main.getString(R.string.MainIndexMore);
		// Expects the newest-books header with its more link, then the six newest names in order,
		// then the next section's header.
		assertInOrder(all, main.getString(R.string.MainIndexNew) + "\n" + more, newest.get(0), newest.get(1), newest.get(2), newest.get(3), newest.get(4), newest.get(5), "精选推荐\n" + more);
		// 横排的中文故事没有"更多"
		List<String> x1 = ids("index", "X1");
		// Expects the X1 section's items 0, 1 and 5 in order, followed by the horizontal section's
		// header with the footer label after it.
		assertInOrder(all, "精选推荐\n" + more, name(x1.get(0)), name(x1.get(1)), name(x1.get(5)), "中文故事\n" + main.getString(R.string.MainIndexFoot));
		// The strip is found two parents above the section title. Its first child must hold
		// exactly one view per book id in X2.
		View strip = ((View) scrollTo(list, "中文故事").getParent().getParent()).findViewById(R.id.horizontalScroll);
		assertEquals(ids("index", "X2").size(), ((ViewGroup) ((ViewGroup) strip).getChildAt(0)).getChildCount());
	}

	@Test
	public void pullToRefreshReloadsHome() throws Exception {
		Activity main = loggedIn("xiaoming", "123456");
		ListView list = home(main);
		// 别人读了最新的书
		post("/data/moli/addMoliReadNum", "moliID", "B13");
		String read = main.getString(R.string.bookRead) + row("books", "B13").getIntValue("readNum") + "\n";
		assertFalse(texts(list).contains(read));
		pull(list);
		waitFor(() -> texts(list).contains(read));
		// Once the new data is shown, the refresh header must report success.
		assertTrue(texts(list).contains(main.getString(R.string.header_hint_refresh_finish_success)));
	}

	@Test
	public void bannersOpenTheirTargets() {
		ListView list = home(loggedIn("xiaoming", "123456"));
		ViewPager top = (ViewPager) list.findViewById(R.id.viewPager), btns = (ViewPager) list.findViewById(R.id.btnViewPager);
		List<JSONObject> banners = table("banners");
		for (int i = 0; i < banners.size(); i++) {
			// Jumps to page i without smooth scrolling. After idle, the page on screen is the
			// child whose left edge equals the pager's scrollX, and only that child is tapped.
			top.setCurrentItem(i, false);
			idle();
			for (int c = 0; c < top.getChildCount(); c++) {
				if (top.getChildAt(c).getLeft() == top.getScrollX()) {
					tap(top.getChildAt(c));
				}
			}
			JSONObject b = banners.get(i);
			// Type 2 banners carry their target in moliID; every other type carries it in content.
			assertOpens(b, b.getString(b.getIntValue("type") == 2 ? "moliID" : "content"));
		}
		// 按钮的书在 content 里
		for (JSONObject b : table("bannerBtns")) {
			// Button banners are tapped on their image, found as a sibling of the title label.
			tap(((View) find(btns, b.getString("title")).getParent()).findViewById(R.id.imageView));
			assertOpens(b, b.getString("content"));
		}
	}

	@Test
	public void sectionMoreOpensItsBooksPaged() {
		Activity main = loggedIn("xiaoming", "123456");
		ListView list = home(main);
		// Taps the featured section's more link. Its title label is the text searched for, and the
		// link is a sibling.
		tap(((View) scrollTo(list, "精选推荐").getParent()).findViewById(R.id.titleMoreText));
		Activity books = next();
		assertEquals("精选推荐", title(books));
		ListView bookList = list(fragment(books, MainBookFragment.class));
		waitFor(() -> rows(bookList) > 0);
		List<String> x1 = ids("index", "X1");
		// The first page ends at X1 index 9 and does not yet include index 10. The wait on rows ==
		// 6 ties the test to how many adapter rows the second page yields.
		assertTrue(all(bookList).contains(name(x1.get(9))));
		assertFalse(all(bookList).contains(name(x1.get(10))));
		loadMore(bookList);
		waitFor(() -> rows(bookList) == 6);
		assertTrue(all(bookList).contains(name(x1.get(10))));
		// 最新上架的"更多": 全部绘本
		tap(((View) scrollTo(list, main.getString(R.string.MainIndexNew)).getParent()).findViewById(R.id.titleMoreText));
		// This more link is checked only through its Intent: the all-books title and the
		// by-category URL.
		Intent intent = started();
		assertEquals(main.getString(R.string.MainIndexAll), intent.getStringExtra("title"));
		assertEquals("/data/moli/getMoLiListByCategory", intent.getStringExtra("url"));
	}

	@Test
	public void searchBooksByName() {
		Activity main = loggedIn("xiaoming", "123456");
		// On the main screen, otherImg opens the search screen.
		click(main, R.id.otherImg);
		Activity search = next();
		click(search, R.id.searchImg);
		// An empty query only shows a toast and starts nothing.
		assertEquals(search.getString(R.string.toastInput), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app()).peekNextStartedActivity());
		type(search, R.id.searchEdit, "小");
		click(search, R.id.searchImg);
		Activity result = next();
		// The search screen finishes itself when it opens results, and the results title is the
		// query.
		assertTrue(search.isFinishing());
		assertEquals("小", title(result));
		ListView list = list(fragment(result, MainBookFragment.class));
		waitFor(() -> rows(list) > 0);
		String all = all(list);
		// In the backend data, the query matches B13 and B14 but not B15.
		assertTrue(all.contains(name("B13")) && all.contains(name("B14")));
		assertFalse(all.contains(name("B15")));
	}

	@Test
	public void gradedReadingOpensABook() {
		Activity main = loggedIn("xiaoming", "123456");
		// collectLayout switches the main screen to the tab whose list shows the graded sets.
		click(main, R.id.collectLayout);
		ListView sets = list(fragment(main, MainFindFragment.class));
		waitFor(() -> rows(sets) > 0);
		assertInOrder(all(sets), "一级", "二级");
		tap(scrollTo(sets, "一级"));
		Activity graded = next();
		assertEquals("一级", title(graded));
		ListView map = list(graded);
		waitFor(() -> rows(map) > 0);
		String all = all(map);
		// Every book id in graded set D1 must appear on that set's page.
		for (String id : ids("graded", "D1")) {
			assertTrue(all.contains(name(id)));
		}
		tap(scrollTo(map, name("B5")));
		assertBookOpens("B5");
	}

	// 专辑的书已经送到, 还没显示就离开
	@Test
	public void leavingACollectionAsItsBooksArrive() throws Exception {
		loggedIn("xiaoming", "123456");
		// The activity is built by hand so its lifecycle can be driven through destroy. The loop
		// sleeps up to 1500 × 10 ms = 15 s until the main looper has a queued task, meaning a
		// reply has been posted but not yet handled.
		ActivityController<BookCollectionActivity> c = Robolectric.buildActivity(BookCollectionActivity.class, new Intent(app(), BookCollectionActivity.class).putExtra("collectionID", "C1")).create().start().resume();
		for (int i = 0; i < 1500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
			Thread.sleep(10);
		}
		// The activity is destroyed first and the looper drained afterwards, so the queued reply
		// reaches a destroyed activity. The test passes as long as nothing throws.
		c.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(c.get().isDestroyed());
	}

	@Test
	public void collectionPageShowsHeaderAndBooks() {
		loggedIn("xiaoming", "123456");
		Activity page = start(BookCollectionActivity.class, new Intent(app(), BookCollectionActivity.class).putExtra("collectionID", "C1"));
		ListView list = list(page);
		waitFor(() -> rows(list) > 0);
		assertEquals("动物故事", ((TextView) page.findViewById(R.id.nameText)).getText().toString());
		// The creator and time labels go through format strings, so the expected text is built the
		// same way.
		assertEquals(String.format(page.getString(R.string.collectionCreator), "林老师"), ((TextView) page.findViewById(R.id.nickText)).getText().toString());
		assertEquals(String.format(page.getString(R.string.collectionTime), "2016-03-01"), ((TextView) page.findViewById(R.id.timeText)).getText().toString());
		assertEquals("小动物的故事", ((TextView) page.findViewById(R.id.descriptionText)).getText().toString());
		String all = all(list);
		// Five books of C1 are checked by name.
		for (String id : new String[] {"B1", "B2", "B9", "B10", "B11"}) {
			assertTrue(all.contains(name(id)));
		}
		// 只给好友看的书不在里面
		assertFalse(all.contains(name("B12")));
	}

	@Test
	public void creatorsTabPagesAndOpensACreator() {
		Activity main = loggedIn("xiaoming", "123456");
		click(main, R.id.createrLayout);
		ListView list = list(fragment(main, MainCreaterFragment.class));
		waitFor(() -> rows(list) > 0);
		List<JSONObject> creators = new ArrayList<JSONObject>();
		for (JSONObject u : table("users")) {
			// A creator is any user who owns at least one book in the books table.
			if (table("books").stream().anyMatch(b -> u.getString("id").equals(b.getString("userID")))) {
				creators.add(u);
			}
		}
		// The first page holds exactly ten creators, and load more must bring in the rest.
		assertEquals(10, rows(list));
		loadMore(list);
		waitFor(() -> rows(list) == creators.size());
		assertTrue(all(list).contains(creators.get(creators.size() - 1).getString("nickname")));
		// Tapping a creator opens their page, whose books must list B1, B2 and B3 in order.
		tap(scrollTo(list, "林老师"));
		Activity creater = next();
		ListView books = list(creater);
		waitFor(() -> rows(books) > 0);
		assertEquals("林老师", ((TextView) creater.findViewById(R.id.nickText)).getText().toString());
		assertInOrder(all(books), name("B1"), name("B2"), name("B3"));
	}

	@Test
	public void searchCreatorsByNickname() {
		Activity main = loggedIn("xiaoming", "123456");
		click(main, R.id.createrLayout);
		// Opening search from the creators tab searches creators. The matches are shown by a
		// MainCreaterFragment inside the search activity itself.
		click(main, R.id.otherImg);
		Activity search = next();
		type(search, R.id.searchEdit, "老师");
		click(search, R.id.searchImg);
		ListView list = list(fragment(search, MainCreaterFragment.class));
		waitFor(() -> rows(list) > 0);
		// Exactly two nicknames match the query.
		assertEquals(2, rows(list));
		assertInOrder(all(list), "林老师", "王老师");
	}

	@Test
	@Config(shadows = PostedWebView.class)
	public void webPageIsPostedAndItsLinksOpenScreens() throws Exception {
		ListView list = home(loggedIn("xiaoming", "123456"));
		// The footer label on the home list opens the web page screen.
		tap(scrollTo(list, app().getString(R.string.MainIndexFoot)));
		Activity web = next();
		WebView webView = fragment(web, WebviewFragment.class).getWebView();
		// Returns the PostedWebView installed through @Config, which holds what was posted.
		PostedWebView posted = Shadow.extract(webView);
		String url = "http://www.readerhelp.example/mobile/help";
		assertEquals(url, posted.url);
		// The form body carries isApp=1, the logged-in user's id and the URL-encoded page address.
		assertEquals("isApp=1&userID=U3&url=" + URLEncoder.encode(url, "utf-8"), posted.data);
		WebViewClient client = posted.getWebViewClient();
		client.shouldOverrideUrlLoading(webView, "album://C2");
		Intent intent = started();
		assertEquals(BookCollectionActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("C2", intent.getStringExtra("collectionID"));
		client.shouldOverrideUrlLoading(webView, "book://B3");
		assertBookOpens("B3");
		// An ordinary http link is loaded in the same WebView.
		client.shouldOverrideUrlLoading(webView, "http://www.readerhelp.example/mobile/activity");
		assertEquals("http://www.readerhelp.example/mobile/activity", posted.getLastLoadedUrl());
		client.shouldOverrideUrlLoading(webView, "activity://welcome");
		assertEquals(web.getString(R.string.webviewSignHint), ShadowToast.getTextOfLatestToast());
		assertEquals(WelcomeActivity.class.getName(), started().getComponent().getClassName());
		assertTrue(web.isFinishing());
	}

	// 没有取到用户信息 (如取"我的"资料失败) 时打开网页: 照样打开, userID为空
	@Test
	@Config(shadows = PostedWebView.class)
	public void webPageOpensWithoutUserInfo() throws Exception {
		String url = "http://www.readerhelp.example/mobile/help";
		// Started without logging in, so no user info is available.
		Activity web = start(WebviewActivity.class, new Intent(app(), WebviewActivity.class).putExtra("url", url));
		PostedWebView posted = Shadow.extract(fragment(web, WebviewFragment.class).getWebView());
		assertEquals("isApp=1&userID=&url=" + URLEncoder.encode(url, "utf-8"), posted.data);
	}

	@Test
	public void privateBookLinkNeedsFriendship() throws Exception {
		// The private book is refused with one warning before any friend request and another after
		// it. It opens only once the creator has agreed.
		loggedIn("zuozhe2", "123456");
		Activity web = start(WebviewActivity.class, new Intent(app(), WebviewActivity.class).putExtra("url", "http://www.readerhelp.example/mobile/activity"));
		WebView webView = fragment(web, WebviewFragment.class).getWebView();
		WebViewClient client = shadowOf(webView).getWebViewClient();
		client.shouldOverrideUrlLoading(webView, "book://B12");
		waitFor(() -> String.format(web.getString(R.string.webviewUseHint), "林老师").equals(warnText()));
		// 申请加林老师为好友
		post("/data/friend/askAddFriend", "otherUserID", "U1");
		client.shouldOverrideUrlLoading(webView, "book://B12");
		waitFor(() -> String.format(web.getString(R.string.webviewUseHinted), "林老师").equals(warnText()));
		// 林老师同意后再点
		loginAs("linlaoshi");
		post("/data/friend/agreeOrDenyFriend", "otherUserID", "UC2", "operateType", 0);
		loginAs("zuozhe2");
		client.shouldOverrideUrlLoading(webView, "book://B12");
		assertBookOpens("B12");
	}

	@Test
	public void emptyOrMissingListsTellTheUser() {
		loggedIn("xiaoming", "123456");
		// 热门搜索词没有书
		Activity search = start(MainSearchActivity.class, new Intent(app(), MainSearchActivity.class));
		// Taps a hot search word that has no books. The results screen must show the loading-none
		// text and zero rows.
		tap(find(search.getWindow().getDecorView(), search.getString(R.string.MainSearchHot5)));
		Activity result = next();
		waitFor(() -> texts(result).contains(result.getString(R.string.loadingNone)));
		assertEquals(0, rows(list(fragment(result, MainBookFragment.class))));
		// 已经没有的分级阅读和专辑
		Activity graded = start(MainGradedReadActivity.class, new Intent(app(), MainGradedReadActivity.class).putExtra("gradedReadID", "D9"));
		// An unknown graded id makes the screen finish itself with a failure toast.
		waitFor(graded::isFinishing);
		assertEquals(graded.getString(R.string.gradedReadGetFail), ShadowToast.getTextOfLatestToast());
		Activity collection = start(BookCollectionActivity.class, new Intent(app(), BookCollectionActivity.class).putExtra("collectionID", "C9"));
		// An unknown collection stays open and shows the loading-none text.
		waitFor(() -> texts(collection).contains(collection.getString(R.string.loadingNone)));
	}
}
