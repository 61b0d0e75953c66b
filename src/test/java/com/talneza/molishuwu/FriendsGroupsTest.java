/*
 * Exercises friend requests and learning groups end to end. Each test registers new accounts,
 * carries out the other party's actions through backend endpoints, then drives the app's screens
 * and checks both the displayed text and the rows left in BackendServer's tables. call switches
 * the shared session to another account and restores it afterwards, and open logs in and starts a
 * group screen with the group JSON in its "group" extra. shows polls until every given text
 * appears, and in finds a control inside the item that shows a given text. The h1600dp qualifier
 * gives a tall screen so list items are laid out without scrolling.
 */
package com.talneza.molishuwu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.talneza.molishuwu.activity.BookCreaterActivity;
import com.talneza.molishuwu.activity.GroupContentActivity;
import com.talneza.molishuwu.activity.IndexActivity;
import com.talneza.molishuwu.activity.MainGroupContentActivity;
import com.talneza.molishuwu.adapter.GroupUserAdapter;
import com.talneza.molishuwu.adapter.MainGroupContentRecordAdapter;
import com.talneza.molishuwu.fragment.FriendAddedFragment;
import com.talneza.molishuwu.fragment.FriendAskFragment;
import com.talneza.molishuwu.fragment.MainGroupAddNoFragment;
import com.talneza.molishuwu.fragment.MainGroupFragment;
import com.talneza.molishuwu.fragment.MainSettingsFragment;
import com.talneza.molishuwu.model.GroupUser;
import com.talneza.molishuwu.server.MainFileService;
import com.talneza.molishuwu.server.MainLoginService;
import com.talneza.molishuwu.server.MainService;
import com.talneza.molishuwu.util.ApplicationAttrs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import backend.BackendServer;

// 好友, 学习群 (群组页签、进入的群、我的群组); 高的屏幕, 列表项都显示得下
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class FriendsGroupsTest {
	/**
	 * Incremented before use, so the first account this class creates is named user_1.
	 */
	private static int seq;
	private final Context context = AppDriver.app();

	@Before
	public void setUp() throws Exception {
		AppDriver.setUp();
	}

	/*----------------------------好友----------------------------*/

	@Test
	public void askForFriendFromCreatorPage() throws Exception {
		// register returns {id, email, nickname}; the new account then logs in through the app.
		String[] a = register();
		AppDriver.loggedIn(a[1], "123456");
		Activity page = AppDriver.start(BookCreaterActivity.class, new Intent(context, BookCreaterActivity.class).putExtra("createrID", "U1"));
		// Waits for the add-friend label before tapping it, because the page loads its state
		// asynchronously.
		shows(page, context.getString(R.string.MainCreaterActivityAdd));
		AppDriver.click(page, R.id.addText);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.msgEdit)).setText("我是" + a[2]);
		dialog.findViewById(R.id.okBtn).performClick();
		AppDriver.waitFor(() -> context.getString(R.string.MainCreaterActivityApplyed).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(AppDriver.texts(page).contains(context.getString(R.string.MainCreaterActivityApplyed)));
		// Exactly one request row must exist, with state 0 and the typed message.
		assertEquals(1, count("friends", "askUserID", a[0], "otherUserID", "U1", "state", 0, "message", "我是" + a[2]));

		// 对方在"好友申请"里看到
		AppDriver.setUp();
		// After a second AppDriver.setUp, the app logs in as the requested creator and opens
		// friends from the settings tab. rightText then shows the requests list.
		Activity friends = fromSettings(AppDriver.loggedIn("linlaoshi", "123456"), R.id.frendLayout);
		AppDriver.click(friends, R.id.rightText);
		// Finds the first view of that type anywhere in the window.
		View asks = find(friends.getWindow().getDecorView(), FriendAskFragment.class);
		shows(asks, a[2] + "\n" + context.getString(R.string.friendAskMessage) + "我是" + a[2]);
	}

	@Test
	public void guestHasNoFriends() throws Exception {
		// Writes loginType 1 into the UserInfo preferences before launching from the main entry.
		// Opening friends must then give only a login toast.
		context.getSharedPreferences("UserInfo", 0).edit().putInt("loginType", 1).commit();
		AppDriver.start(IndexActivity.class, new Intent(Intent.ACTION_MAIN));
		Activity main = AppDriver.next();
		AppDriver.click(main, R.id.settingsLayout);
		settings(main).findViewById(R.id.frendLayout).performClick();
		assertEquals(context.getString(R.string.toastLogin), ShadowToast.getTextOfLatestToast());
		// No activity may have been started.
		assertNull(shadowOf(AppDriver.app()).getNextStartedActivity());
	}

	@Test
	public void acceptAndDenyFriendRequests() throws Exception {
		String[] me = register(), c = register(), d = register();
		// Both requests are sent with no message, so the list shows the no-message placeholder for
		// them.
		call(c[1], "/data/friend/askAddFriend", "askUserID", c[0], "otherUserID", me[0]);
		call(d[1], "/data/friend/askAddFriend", "askUserID", d[0], "otherUserID", me[0]);
		Activity friends = fromSettings(AppDriver.loggedIn(me[1], "123456"), R.id.frendLayout);
		View added = find(friends.getWindow().getDecorView(), FriendAddedFragment.class), asks = find(friends.getWindow().getDecorView(), FriendAskFragment.class);
		shows(asks, d[2], c[2] + "\n" + context.getString(R.string.friendAskMessage) + context.getString(R.string.friendAskMessageNone));
		// Accepting moves c to the friends list, and refusing d removes d from the requests. In
		// the backend, c's row must be left with state 1 and d's row deleted.
		in(asks, c[2], R.id.okText).performClick();
		AppDriver.waitFor(() -> AppDriver.texts(added).contains(c[2]) && !AppDriver.texts(asks).contains(c[2]));
		in(asks, d[2], R.id.noText).performClick();
		AppDriver.waitFor(() -> !AppDriver.texts(asks).contains(d[2]));
		shows(asks, context.getString(R.string.loadingNone));
		shows(added, c[2]);
		assertFalse(AppDriver.texts(added).contains(d[2]));
		assertEquals(1, count("friends", "askUserID", c[0], "otherUserID", me[0], "state", 1));
		assertEquals(0, count("friends", "askUserID", d[0], "otherUserID", me[0]));
	}

	@Test
	public void removeFriend() throws Exception {
		String[] me = register(), c = register();
		call(c[1], "/data/friend/askAddFriend", "askUserID", c[0], "otherUserID", me[0]);
		// Agreeing with operateType 0 leaves c in my friends list, as the test then expects.
		call(me[1], "/data/friend/agreeOrDenyFriend", "otherUserID", c[0], "operateType", 0);
		Activity friends = fromSettings(AppDriver.loggedIn(me[1], "123456"), R.id.frendLayout);
		View added = find(friends.getWindow().getDecorView(), FriendAddedFragment.class);
		shows(added, c[2]);
		// Delete asks for confirmation in a dialog titled friendAddedDelete. After OK, both the
		// row and c's backend record disappear.
		in(added, c[2], R.id.deleteText).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(context.getString(R.string.friendAddedDelete), ((TextView) dialog.findViewById(R.id.titleText)).getText().toString());
		dialog.findViewById(R.id.okBtn).performClick();
		AppDriver.waitFor(() -> !AppDriver.texts(added).contains(c[2]));
		shows(added, context.getString(R.string.loadingNone));
		assertEquals(0, count("friends", "askUserID", c[0], "otherUserID", me[0]));
	}

	/*----------------------------学习群页签----------------------------*/

	@Test
	public void groupsTabShowsJoinedAndNotJoinedWithCounts() throws Exception {
		String[] me = register(), other = register();
		// Group names are built from the unique nicknames, so they cannot collide with other
		// groups.
		String mine = me[2] + "的群", others = other[2] + "的群";
		call(me[1], "/data/LearnGroup/creatLearnGroup", "groupName", mine, "description", "我们一起读");
		call(other[1], "/data/LearnGroup/creatLearnGroup", "groupName", others, "description", "");
		Activity main = AppDriver.loggedIn(me[1], "123456");
		AppDriver.click(main, R.id.groupLayout);
		// Counts every group in the backend, including groups from fixtures. The not-joined tab
		// must show all but my one group.
		int total = BackendServer.data().getJSONArray("groups").size();
		String tabs = context.getString(R.string.MainGroupAdded, 1) + "\n" + context.getString(R.string.MainGroupAddNo, total - 1);
		// My group's row shows name, description, member count 1 and the enter label. The other
		// group's description is empty, so its row goes straight from name to count and shows the
		// join label.
		shows(main, tabs, mine + "\n我们一起读\n1\n" + context.getString(R.string.MainSettingGroupMyGoin));
		assertTrue(AppDriver.texts(main).contains(others + "\n1\n" + context.getString(R.string.MainSettingGroupMyJoin)));
	}

	// 学习群页签还在加载时就离开了 (界面销毁): 回来的结果不让应用崩溃
	@Test
	public void leavingWhileGroupsLoad() throws Exception {
		Activity main = AppDriver.loggedIn("xiaoming", "123456");
		// While this monitor is held, any backend code synchronized on BackendServer.class has to
		// wait. The group loads therefore start here but can be answered only after the activity
		// is destroyed.
		synchronized (BackendServer.class) {
			AppDriver.click(main, R.id.groupLayout);
			// Used only to make sure the child fragment exists, so its load has been requested.
			find(main, MainGroupFragment.class, MainGroupAddNoFragment.class);
			ShadowInstrumentation.getInstrumentation().callActivityOnPause(main);
			ShadowInstrumentation.getInstrumentation().callActivityOnStop(main);
			ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(main);
		}
		// 等后台线程做完, 处理它们发回的消息
		AppDriver.setUp();
	}

	@Test
	public void applyToJoinGroup() throws Exception {
		String[] me = register(), owner = register();
		// The new group's id comes back in the response's msg field.
		String name = owner[2] + "的群", id = call(owner[1], "/data/LearnGroup/creatLearnGroup", "groupName", name, "description", "").getString("msg");
		Activity main = AppDriver.loggedIn(me[1], "123456");
		AppDriver.click(main, R.id.groupLayout);
		View addNo = find(main, MainGroupFragment.class, MainGroupAddNoFragment.class);
		shows(addNo, name);
		// The join dialog is prefilled with a hint containing my nickname, and that hint is stored
		// unchanged as the application content.
		in(addNo, name, R.id.joinLayout1).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String hint = context.getString(R.string.MainSettingGroupMyJoinHint, me[2]);
		assertEquals(hint, ((EditText) dialog.findViewById(R.id.msgEdit)).getText().toString());
		dialog.findViewById(R.id.okBtn).performClick();
		AppDriver.waitFor(() -> context.getString(R.string.MainSettingGroupMyJoinToastOk).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, count("applies", "groupID", id, "userID", me[0], "content", hint));
	}

	@Test
	public void applyToAGroupJustDismissedFails() throws Exception {
		String[] me = register(), owner = register();
		String name = owner[2] + "的群", id = call(owner[1], "/data/LearnGroup/creatLearnGroup", "groupName", name, "description", "").getString("msg");
		Activity main = AppDriver.loggedIn(me[1], "123456");
		AppDriver.click(main, R.id.groupLayout);
		View addNo = find(main, MainGroupFragment.class, MainGroupAddNoFragment.class);
		shows(addNo, name);
		// The owner dismisses the group after the list has shown it, so the row on screen is
		// stale. Applying must fail with the no toast and leave no apply row.
		call(owner[1], "/data/LearnGroup/dismissGroup", "groupID", id, "userID", owner[0]);
		in(addNo, name, R.id.joinLayout1).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.okBtn).performClick();
		AppDriver.waitFor(() -> context.getString(R.string.MainSettingGroupMyJoinToastNo).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, count("applies", "groupID", id));
	}

	// 群成员两个一行
	@Test
	public void groupMembersShowTwoARow() {
		// The adapter pairs users two per row, so three users give two rows: the first with two
		// members, the second with one.
		List<GroupUser> users = new ArrayList<GroupUser>();
		for (String name : new String[] {"甲", "乙", "丙"}) {
			GroupUser user = new GroupUser();
			user.setNickname(name);
			users.add(user);
		}
		GroupUserAdapter adapter = new GroupUserAdapter(Robolectric.buildActivity(Activity.class).setup().get(), users);
		String go = context.getString(R.string.MainSettingGroupMyGoin) + "\n";
		assertEquals(2, adapter.getCount());
		assertEquals("甲\n" + go + "乙\n" + go, AppDriver.texts(adapter.getView(0, null, null)));
		assertEquals("丙\n" + go, AppDriver.texts(adapter.getView(1, null, null)));
	}

	/*----------------------------进入的群----------------------------*/

	@Test
	public void joinedGroupShowsMembersAndTheirRecordings() throws Exception {
		String[] owner = register(), me = register();
		String id = groupWith(owner, me);
		record(owner, "P21", "S211");
		record(me, "P11", "S111");
		Activity group = open(me, MainGroupContentActivity.class, id);
		shows(group, context.getString(R.string.MainGroupContentRecord, me[2]) + "\nThe Little Cat");
		// The member header shows a count of 2 and the search label, then the owner with the admin
		// label, then me.
		assertTrue(AppDriver.texts(group).contains(context.getString(R.string.MainSettingGroupContentNum, 2) + "\n" + context.getString(R.string.MainGroupContentSearch)
				+ "\n" + owner[2] + "\n" + context.getString(R.string.MainSettingGroupContentAdmin) + "\n" + me[2] + "\n"));
		((View) in(group.getWindow().getDecorView(), owner[2], R.id.textView).getParent()).performClick();
		// Tapping the owner switches the recordings to the owner's book, and mine is no longer
		// shown.
		shows(group, context.getString(R.string.MainGroupContentRecord, owner[2]) + "\nHoney Bear");
		assertFalse(AppDriver.texts(group).contains("The Little Cat"));
	}

	@Test
	public void filterRecordingsByBook() throws Exception {
		// groupWithMyTwoBooks returns the group screen once both of my books are shown.
		Activity group = groupWithMyTwoBooks(register());
		AppDriver.click(group, R.id.searchText);
		Activity search = AppDriver.next();
		AppDriver.type(search, R.id.searchEdit, "honey");
		AppDriver.click(search, R.id.searchImg);
		shows(search, "Honey Bear");
		// Picking a search result finishes the search screen, and result hands its outcome back so
		// the group shows only that book.
		in(search.getWindow().getDecorView(), "Honey Bear", R.id.layout1).performClick();
		result(search, group);
		AppDriver.waitFor(() -> !AppDriver.texts(group).contains("The Little Cat"));
		assertTrue(AppDriver.texts(group).contains("Honey Bear"));

		// 取消筛选: 又是全部的书
		AppDriver.click(group, R.id.searchText);
		Activity cancel = AppDriver.next();
		// otherText on the search screen clears the filter.
		AppDriver.click(cancel, R.id.otherText);
		result(cancel, group);
		shows(group, "The Little Cat", "Honey Bear");
	}

	@Test
	public void recordingListRefreshedWhilePlaying() throws Exception {
		String[] me = register();
		Activity group = groupWithMyTwoBooks(me);
		// The list wraps its adapter for the header, so the real adapter is unwrapped to read the
		// items.
		MainGroupContentRecordAdapter adapter = (MainGroupContentRecordAdapter) ((HeaderViewListAdapter) ((ListView) group.findViewById(R.id.listView)).getAdapter()).getWrappedAdapter();
		// 播放第二本书的录音时, 这段录音被删掉, 下拉刷新后列表只剩一本
		in(group.getWindow().getDecorView(), adapter.getItem(1).getName(), R.id.playImg).performClick();
		// The backend record is found through item 1's first audio path and then deleted while
		// that recording plays.
		call(me[1], "/data/moli/deleteUserRecord", "recordID", one("records", "audio", adapter.getItem(1).getRecordList().get(0).getAudio()).getString("id"));
		((MainGroupContentActivity) group).onRefresh();
		// The refreshed list drops the deleted book, leaving one item. The 3-second idle that
		// follows lets the playback timer fire against the shorter list.
		AppDriver.waitFor(() -> adapter.getCount() == 1);
		// 录音播完的时刻过去: 不再按旧的下标去取下一段
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
	}

	/*----------------------------我的群组----------------------------*/

	@Test
	public void createGroupWithPhoto() throws Exception {
		String[] me = register();
		// My groups screen is opened from the settings tab.
		Activity groups = fromSettings(AppDriver.loggedIn(me[1], "123456"), R.id.groupLayout);
		AppDriver.click(groups, R.id.addLayout);
		Activity add = AppDriver.next();
		assertTrue(AppDriver.texts(add).contains(context.getString(R.string.MainSettingGroupAddTitle)));
		// Confirming with an empty name shows only the name toast.
		AppDriver.click(add, R.id.okText);
		assertEquals(context.getString(R.string.MainSettingGroupAddNameToast), ShadowToast.getTextOfLatestToast());

		// 相册 -> 裁剪 -> 上传
		AppDriver.click(add, R.id.photoText);
		// The album choice starts a gallery request. The test answers it with a content URI, and
		// the app then asks for a crop with an "output" Uri extra.
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.albumText).performClick();
		ShadowActivity shadow = shadowOf(add);
		Intent gallery = shadow.getNextStartedActivityForResult().intent;
		shadow.receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		Intent crop = shadow.getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		// The test writes a 150×150 PNG to the crop output path before returning OK, standing in
		// for the cropped image.
		try (FileOutputStream out = new FileOutputStream(((Uri) crop.getParcelableExtra("output")).getPath())) {
			out.write(png.toByteArray());
		}
		shadow.receiveResult(crop, Activity.RESULT_OK, null);
		AppDriver.type(add, R.id.nameEdit, me[2] + "读书会");
		AppDriver.type(add, R.id.descriptionEdit, "周末一起读");
		AppDriver.click(add, R.id.okText);
		AppDriver.waitFor(add::isFinishing);
		assertEquals(context.getString(R.string.MainSettingGroupAddOkToast), ShadowToast.getTextOfLatestToast());
		JSONObject g = one("groups", "userID", me[0], "groupName", me[2] + "读书会", "description", "周末一起读");
		// The uploaded image must be byte for byte the PNG that was written.
		assertTrue(Arrays.equals(png.toByteArray(), download(g.getString("img"))));

		// 我的群组里出现
		Activity again = AppDriver.start(groups.getClass(), groups.getIntent());
		// The screen is reopened with its original Intent, so the list is loaded again and shows
		// the new group with one member.
		shows(again, me[2] + "读书会\n周末一起读\n1");
	}

	@Test
	public void editGroup() throws Exception {
		String[] me = register();
		String id = call(me[1], "/data/LearnGroup/creatLearnGroup", "groupName", "旧名字", "description", "旧简介").getString("msg");
		// The owner opens the group through GroupContentActivity.
		Activity group = open(me, GroupContentActivity.class, id);
		AppDriver.click(group, R.id.otherImg);
		Activity info = AppDriver.next();
		// The info screen shows the formatted name label followed by the description.
		assertTrue(AppDriver.texts(info).contains(context.getString(R.string.MainSettingGroupContentInfoName, "旧名字") + "\n旧简介"));
		AppDriver.click(info, R.id.otherText);
		Activity edit = AppDriver.next();
		assertTrue(AppDriver.texts(edit).contains(context.getString(R.string.MainSettingGroupAddTitleEdit)));
		// The edit form comes prefilled, so only the name is retyped.
		assertEquals("旧简介", ((EditText) edit.findViewById(R.id.descriptionEdit)).getText().toString());
		AppDriver.type(edit, R.id.nameEdit, "新名字");
		AppDriver.click(edit, R.id.okText);
		AppDriver.waitFor(edit::isFinishing);
		assertEquals(context.getString(R.string.MainSettingGroupAddOkToastEdit), ShadowToast.getTextOfLatestToast());
		// Only the name may change; the description stays as it was.
		assertEquals(1, count("groups", "id", id, "groupName", "新名字", "description", "旧简介"));
	}

	@Test
	public void acceptAndRefuseApplicants() throws Exception {
		String[] me = register(), p = register(), q = register();
		String id = call(me[1], "/data/LearnGroup/creatLearnGroup", "groupName", me[2], "description", "").getString("msg");
		call(p[1], "/data/LearnGroup/applyLearnGroup", "groupID", id, "content", "我是" + p[2]);
		call(q[1], "/data/LearnGroup/applyLearnGroup", "groupID", id, "content", "我是" + q[2]);
		Activity group = open(me, GroupContentActivity.class, id);
		View list = group.findViewById(R.id.listView);
		// The header shows 2 pending applications.
		shows(list, context.getString(R.string.MainSettingGroupContentApply, 2));
		shows(list, p[2] + "\n我是" + p[2]);
		// Accepting p raises the member count to 2 and lowers applications to 1.
		in(list, "我是" + p[2], R.id.okText).performClick();
		shows(list, context.getString(R.string.MainSettingGroupContentNum, 2), context.getString(R.string.MainSettingGroupContentApply, 1));
		// Refusing q lowers applications to 0. Afterwards q must be neither a member nor have any
		// apply row left for the group.
		in(list, "我是" + q[2], R.id.noText).performClick();
		shows(list, context.getString(R.string.MainSettingGroupContentApply, 0));
		assertEquals(context.getString(R.string.MainSettingGroupContentToastOk), ShadowToast.getTextOfLatestToast());
		assertEquals(1, count("members", "groupID", id, "userID", p[0]));
		assertEquals(0, count("members", "groupID", id, "userID", q[0]) + count("applies", "groupID", id));
	}

	@Test
	public void removeMember() throws Exception {
		String[] me = register(), m = register();
		String id = groupWith(me, m);
		Activity group = open(me, GroupContentActivity.class, id);
		shows(group, context.getString(R.string.MainSettingGroupContentNum, 2));
		AppDriver.click(group, R.id.editText);
		// In edit mode, the select control is hidden on the owner's own row and visible on the
		// member's row.
		View mine = in(group.getWindow().getDecorView(), me[2], R.id.selectImg), his = in(group.getWindow().getDecorView(), m[2], R.id.selectImg);
		assertEquals(View.GONE, mine.getVisibility());
		assertEquals(View.VISIBLE, his.getVisibility());
		his.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The confirm dialog names the member in moreText.
		assertEquals(context.getString(R.string.MainSettingGroupContentNumDeleteTitle, m[2]), ((TextView) dialog.findViewById(R.id.moreText)).getText().toString());
		dialog.findViewById(R.id.okBtn).performClick();
		shows(group, context.getString(R.string.MainSettingGroupContentNum, 1));
		assertEquals(context.getString(R.string.MainSettingGroupContentToastOk), ShadowToast.getTextOfLatestToast());
		assertEquals(0, count("members", "groupID", id, "userID", m[0]));
	}

	@Test
	public void dismissGroup() throws Exception {
		String[] me = register(), m = register();
		String id = groupWith(me, m);
		Activity group = open(me, GroupContentActivity.class, id);
		AppDriver.click(group, R.id.otherImg);
		Activity info = AppDriver.next();
		assertTrue(AppDriver.texts(info).contains(context.getString(R.string.MainSettingGroupContentInfoDismiss)));
		// Dismissing returns result code 1 to the group screen, which then finishes.
		confirmExit(info, R.string.MainSettingGroupContentInfoDismissDialogTitle);
		result(info, group);
		assertTrue(group.isFinishing());
		assertEquals(0, count("groups", "id", id) + count("members", "groupID", id));
	}

	@Test
	public void leaveGroup() throws Exception {
		String[] owner = register(), me = register();
		String id = groupWith(owner, me);
		Activity group = open(me, MainGroupContentActivity.class, id);
		AppDriver.click(group, R.id.otherImg);
		Activity info = AppDriver.next();
		// A member's info screen has no edit entry.
		assertFalse(AppDriver.texts(info).contains(context.getString(R.string.MainSettingGroupContentInfoEdit)));
		confirmExit(info, R.string.MainSettingGroupContentInfoExitDialogTitle);
		result(info, group);
		assertTrue(group.isFinishing());
		assertEquals(0, count("members", "groupID", id, "userID", me[0]));
		assertEquals(1, count("members", "groupID", id, "userID", owner[0]));
	}

	/*----------------------------出错、刷新中----------------------------*/

	// 群在别处解散了: 删成员、解散都失败, 加载框要关掉
	@Test
	public void failedRemoveAndDismissCloseTheSpinner() throws Exception {
		String[] me = register(), m = register();
		String id = groupWith(me, m);
		Activity group = open(me, GroupContentActivity.class, id);
		shows(group, m[2]);
		// The group is dismissed behind the app, so both removing the member and leaving fail.
		call(me[1], "/data/LearnGroup/dismissGroup", "groupID", id, "userID", me[0]);
		AppDriver.click(group, R.id.editText);
		in(group.getWindow().getDecorView(), m[2], R.id.selectImg).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.okBtn).performClick();
		AppDriver.waitFor(() -> context.getString(R.string.MainSettingGroupContentToastNo).equals(ShadowToast.getTextOfLatestToast()));
		// The loading dialog must be closed after the failure.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		AppDriver.click(group, R.id.otherImg);
		Activity info = AppDriver.next();
		// Toasts are cleared so the second wait cannot match the toast left by the first failure.
		ShadowToast.reset();
		AppDriver.click(info, R.id.exitText);
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.okBtn).performClick();
		AppDriver.waitFor(() -> context.getString(R.string.MainSettingGroupContentToastNo).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	// 下拉刷新还没回来时点成员
	@Test
	public void tapAMemberWhileTheGroupRefreshes() throws Exception {
		String[] me = register(), m = register();
		String id = groupWith(me, m);
		GroupContentActivity mine = (GroupContentActivity) open(me, GroupContentActivity.class, id);
		shows(mine, m[2]);
		// No idle runs after refresh, so the tap lands while the reload is still pending.
		mine.onRefresh();
		((View) in(mine.getWindow().getDecorView(), m[2], R.id.textView).getParent()).performClick();
		// On the owner's screen, tapping a member opens a dialog with that member's name.
		assertEquals(m[2], ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.nameText)).getText().toString());
		MainGroupContentActivity joined = (MainGroupContentActivity) open(m, MainGroupContentActivity.class, id);
		shows(joined, context.getString(R.string.MainSettingGroupContentNum, 2));
		// On a member's screen, the same tap switches the recordings header to that member.
		joined.onRefresh();
		((View) in(joined.getWindow().getDecorView(), me[2], R.id.textView).getParent()).performClick();
		shows(joined, context.getString(R.string.MainGroupContentRecord, me[2]));
	}

	// 服务器给的成员列表是空的: 照样打开, 没有页
	@Test
	public void groupWithNoMembersOpens() throws Exception {
		String[] owner = register(), me = register();
		String id = groupWith(owner, me);
		AppDriver.loggedIn(me[1], "123456");
		// The group JSON is fetched first, then the member rows are removed. The Intent carries
		// the group while the backend member list is empty.
		String group = post(false, "/data/LearnGroup/getGroupByGroupID", "groupID", id).getString("msg");
		synchronized (BackendServer.class) {
			// rows returns the backend's live list, so removeIf edits the table in place; it is
			// guarded by the same monitor as in leavingWhileGroupsLoad.
			rows("members").removeIf(o -> id.equals(((JSONObject) o).getString("groupID")));
		}
		Activity a = AppDriver.start(MainGroupContentActivity.class, new Intent(context, MainGroupContentActivity.class).putExtra("group", group));
		// With no members, the pager label reads 1/0.
		shows(a, "1/0");
	}

	/*----------------------------辅助----------------------------*/

	// 通过注册接口建一个新账号, 返回 {id, 邮箱, 昵称}
	private String[] register() throws Exception {
		// The value returned by newAccount is looked up as the email of the new users row to get
		// the id.
		String nick = "user_" + (++seq), email = AppDriver.newAccount(nick);
		return new String[] {one("users", "email", email).getString("id"), email, nick};
	}

	// 以某账号调用接口 (别人的操作), 之后 app 仍是原来的会话
	private JSONObject call(String account, String path, Object... kv) throws Exception {
		// Saves the app-wide session id, logs in as account (which replaces it), posts, then
		// restores the saved id so later UI actions stay with the original user.
		String session = ApplicationAttrs.getInstance().getSessionId();
		post(true, "/data/loginByEmailAndUserNameAndPhoneNum", "accountName", account, "password", "123456");
		JSONObject r = post(false, path, kv);
		ApplicationAttrs.getInstance().setSessionId(session);
		return r;
	}

	/**
	 * kv holds alternating key/value pairs. login chooses MainLoginService for the login endpoint,
	 * and the response string is parsed as JSON.
	 */
	private JSONObject post(boolean login, String path, Object... kv) throws Exception {
		Map<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) {
			map.put((String) kv[i], kv[i + 1]);
		}
		return JSON.parseObject(login ? new MainLoginService().post(context, path, map) : new MainService().post(context, path, map));
	}

	// owner 建群, member 申请后被同意; 返回群id
	private String groupWith(String[] owner, String[] member) throws Exception {
		// The new group has only this one application, so one finds it without ambiguity.
		String id = call(owner[1], "/data/LearnGroup/creatLearnGroup", "groupName", owner[2] + "的群", "description", "").getString("msg");
		call(member[1], "/data/LearnGroup/applyLearnGroup", "groupID", id, "content", "");
		String apply = one("applies", "groupID", id).getString("id");
		call(owner[1], "/data/LearnGroup/agreeLearnGroupApply", "applyID", apply, "userID", member[0], "groupID", id);
		return id;
	}

	// 我在群里, 录过两本书的音; 打开进入的群
	private Activity groupWithMyTwoBooks(String[] me) throws Exception {
		String id = groupWith(register(), me);
		record(me, "P11", "S111");
		record(me, "P21", "S211");
		Activity group = open(me, MainGroupContentActivity.class, id);
		shows(group, "Honey Bear", "The Little Cat");
		return group;
	}

	// 句子录音 (朗读页上传的)
	private void record(String[] user, String contentID, String sentenceID) throws Exception {
		// A 3-byte temp file is uploaded as the recording. The session is left logged in as user
		// afterwards, and open logs in again anyway.
		File f = File.createTempFile("record", ".mp3");
		Files.write(f.toPath(), new byte[] {1, 2, 3});
		post(true, "/data/loginByEmailAndUserNameAndPhoneNum", "accountName", user[1], "password", "123456");
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("contentID", contentID);
		map.put("sentenceID", sentenceID);
		new MainFileService().post(context, "/data/moli/addUserAudioUpload", f.getPath(), map);
	}

	// 登录后像列表那样带着群打开
	private Activity open(String[] user, Class<? extends Activity> c, String id) throws Exception {
		// The group is fetched under the user's own session, and its JSON is put in the "group"
		// extra as the group list would pass it.
		AppDriver.loggedIn(user[1], "123456");
		String group = post(false, "/data/LearnGroup/getGroupByGroupID", "groupID", id).getString("msg");
		return AppDriver.start(c, new Intent(context, c).putExtra("group", group));
	}

	// 退出或解散: 确认后返回结果1
	private void confirmExit(Activity info, int title) {
		AppDriver.click(info, R.id.exitText);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(context.getString(title), ((TextView) dialog.findViewById(R.id.titleText)).getText().toString());
		dialog.findViewById(R.id.okBtn).performClick();
		AppDriver.waitFor(info::isFinishing);
		assertEquals(context.getString(R.string.MainSettingGroupContentToastOk), ShadowToast.getTextOfLatestToast());
		// 1 is the result code the group screen receives after leaving or dismissing.
		assertEquals(1, shadowOf(info).getResultCode());
	}

	// 把 from 结束时的结果交给打开它的 to
	private void result(Activity from, Activity to) {
		// from's own Intent is used as the request key, with its result code and data. Draining
		// the looper afterwards runs onActivityResult's follow-up work.
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	// 等到界面上显示出这些文字
	private void shows(Object screen, String... parts) {
		// Accepts either an Activity, whose window is searched, or a View.
		View v = screen instanceof Activity ? ((Activity) screen).getWindow().getDecorView() : (View) screen;
		try {
			// texts(v) is read once per poll, and every part is checked against that snapshot;
			// order is not checked.
			AppDriver.waitFor(() -> Arrays.stream(parts).allMatch(AppDriver.texts(v)::contains));
		} catch (AssertionError e) {
			// Rethrows with the screen's current text so a failure shows what was displayed
			// instead.
			throw new AssertionError(Arrays.toString(parts) + " not in:\n" + AppDriver.texts(v));
		}
	}

	// 从"我的"页打开一项
	private Activity fromSettings(Activity main, int id) {
		// Switches to the settings tab, then taps the item with this id.
		AppDriver.click(main, R.id.settingsLayout);
		settings(main).findViewById(id).performClick();
		return AppDriver.next();
	}

	/**
	 * Returns the view of the top-level MainSettingsFragment, or throws if it is not attached.
	 */
	private View settings(Activity main) {
		for (Fragment f : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
			if (f instanceof MainSettingsFragment) {
				return f.getView();
			}
		}
		throw new AssertionError();
	}

	// 子 Fragment 的界面
	private View find(Activity activity, Class<? extends Fragment> parent, Class<? extends Fragment> c) {
		// Searches the child fragments of every top-level fragment of type parent and returns the
		// first matching child's view. An AssertionError names the class when none is found.
		for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
			if (parent.isInstance(f)) {
				for (Fragment child : f.getChildFragmentManager().getFragments()) {
					if (c.isInstance(child)) {
						return child.getView();
					}
				}
			}
		}
		throw new AssertionError(c.getSimpleName());
	}

	/**
	 * Depth-first search, root included, for the first view of type c; null when none is found.
	 */
	private View find(View root, Class<? extends View> c) {
		if (c.isInstance(root)) {
			return root;
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View v = find(((ViewGroup) root).getChildAt(i), c);
			if (v != null) {
				return v;
			}
		}
		return null;
	}

	// 显示 text 的那一项里的 id 控件
	private View in(View root, String text, int id) {
		// Children are tried first, so the innermost view whose text contains text and whose
		// subtree has id wins. For example, a name label has no okText and returns null, so its
		// row is tried next and returns the row's okText.
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View v = in(((ViewGroup) root).getChildAt(i), text, id);
			if (v != null) {
				return v;
			}
		}
		return AppDriver.texts(root).contains(text) ? root.findViewById(id) : null;
	}

	// 服务器里匹配的记录
	private int count(String table, Object... kv) {
		// Counts the rows of the table that match every pair.
		int n = 0;
		for (Object o : rows(table)) {
			n += match((JSONObject) o, kv) ? 1 : 0;
		}
		return n;
	}

	/**
	 * Returns the first matching row, or throws an AssertionError listing the table and the pairs.
	 */
	private JSONObject one(String table, Object... kv) {
		for (Object o : rows(table)) {
			if (match((JSONObject) o, kv)) {
				return (JSONObject) o;
			}
		}
		throw new AssertionError(table + Arrays.toString(kv));
	}

	private List<Object> rows(String table) {
		// The backend's live list is returned, so callers can modify the table. A missing table
		// yields a new empty list.
		List<Object> l = BackendServer.data().getJSONArray(table);
		return l == null ? new ArrayList<Object>() : l;
	}

	private boolean match(JSONObject o, Object... kv) {
		for (int i = 0; i < kv.length; i += 2) {
			// Values are compared as strings, so 0 matches "0". A field missing from the row never
			// matches because getString returns null.
			if (!String.valueOf(kv[i + 1]).equals(o.getString((String) kv[i]))) {
				return false;
			}
		}
		return true;
	}

	private byte[] download(String path) throws Exception {
		// Fetches the stored file from the upload base URL plus its path and returns all its
		// bytes.
		try (InputStream in = new URL(context.getString(R.string.appIpUpload) + path).openStream()) {
			return in.readAllBytes();
		}
	}
}
