/*
 * Runs the account screens end to end under Robolectric against an in-process BackendServer,
 * covering password recovery, profile, password, portrait, phone and email edits, logout,
 * saved-login startup, session renewal and the update prompt. Each test acts through the real
 * activities and then checks three shared stores: the ApplicationAttrs singleton, the "UserInfo"
 * preferences and the backend's JSON data. Helpers build on one another: savedLogin seeds
 * preferences and boots IndexActivity, modify opens settings and then the account screen, and
 * verify plus finishBinding drive a code-check screen. Asynchronous work is awaited with waitFor
 * polls rather than fixed delays.
 */
package com.talneza.molishuwu;

import static com.talneza.molishuwu.AppDriver.click;
import static com.talneza.molishuwu.AppDriver.loggedIn;
import static com.talneza.molishuwu.AppDriver.next;
import static com.talneza.molishuwu.AppDriver.start;
import static com.talneza.molishuwu.AppDriver.type;
import static com.talneza.molishuwu.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.talneza.molishuwu.activity.ForgetActivity;
import com.talneza.molishuwu.activity.IndexActivity;
import com.talneza.molishuwu.activity.MainActivity;
import com.talneza.molishuwu.activity.ModifyUserInfoActivity;
import com.talneza.molishuwu.activity.ModifyUserPasswordActivity;
import com.talneza.molishuwu.activity.ModifyUserPortraitActivity;
import com.talneza.molishuwu.activity.WelcomeActivity;
import com.talneza.molishuwu.model.UserInfo;
import com.talneza.molishuwu.server.MainLoginService;
import com.talneza.molishuwu.server.MainService;
import com.talneza.molishuwu.server.UserService;
import com.talneza.molishuwu.util.ApplicationAttrs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import backend.BackendServer;

// 账号: 找回密码(ForgetActivity)、账号管理(资料、密码、头像、手机、邮箱)、退出、自动登录、保持登录、版本更新
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {
	/**
	 * Application context shared by all helpers; string resources are resolved through it so
	 * assertions compare against the same localized text the screens show.
	 */
	private final Context context = AppDriver.app();
	private final ApplicationAttrs attrs = ApplicationAttrs.getInstance();
	/**
	 * Mode 0 is MODE_PRIVATE; this file holds the saved login keys (loginType, accountName,
	 * password, socialID) that IndexActivity reads at launch and that logout clears.
	 */
	private final SharedPreferences prefs = context.getSharedPreferences("UserInfo", 0);

	@Before
	public void setUp() throws Exception {
		// Runs before every test; tests that try several login kinds in a row call AppDriver.setUp
		// again between them to start from a fresh state.
		AppDriver.setUp();
	}

	// 用邮箱注册一个新账号 (后台的验证码和注册接口), 密码123456
	private String newAccount() throws Exception {
		// System.nanoTime makes the name unique, so tests sharing one backend data set never
		// collide on an account.
		String email = AppDriver.newAccount("u" + System.nanoTime());
		// The session left by registration is dropped, so the new account is not signed in until a
		// test logs in explicitly.
		attrs.setSessionId(null);
		return email;
	}

	// 保存过游客(1)或QQ/微信(2/3)登录再启动应用, 返回 MainActivity
	private Activity savedLogin(int loginType, String socialID) {
		// commit writes synchronously, so the values are stored before IndexActivity reads them;
		// socialID is also stored as the nickname, which the auto-login test later checks.
		prefs.edit().putInt("loginType", loginType).putString("socialID", socialID).putString("socialNickName", socialID).commit();
		start(IndexActivity.class, new Intent(Intent.ACTION_MAIN));
		Activity main = next();
		// The activity is returned only after a login has filled in the user info, so callers can
		// rely on attrs.getUserInfo() being non-null.
		waitFor(() -> attrs.getUserInfo() != null);
		return main;
	}

	// 打开设置页, 等它取完我的信息
	private void settings(Activity main) {
		// The settings screen replaces the UserInfo object when it fetches the profile, so the
		// wait compares references: a refresh counts even when the returned data is identical.
		UserInfo before = attrs.getUserInfo();
		click(main, R.id.settingsLayout);
		waitFor(() -> attrs.getUserInfo() != before);
	}

	// 设置页的账号一栏 -> ModifyActivity
	private Activity modify(Activity main) {
		settings(main);
		click(main, R.id.accountLayout);
		return next();
	}

	// 回到账号管理页 (onResume 刷新)
	private String resumed(Activity modify, int id) {
		// Pausing and then resuming runs the activity's onResume, which is where the account
		// screen re-reads the user info; the label is read after that refresh.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(modify);
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(modify);
		return ((TextView) modify.findViewById(id)).getText().toString();
	}

	// 验证码页: 填号码 (能改时), 获取验证码, 填验证码, 下一步
	private void verify(Activity check, int edit, String to) {
		// When an existing binding is being checked, the screen prefills the number and disables
		// the field, so typing is skipped in that case.
		if (check.findViewById(edit).isEnabled()) {
			type(check, edit, to);
		}
		click(check, R.id.getCodeText);
		// The button stops being clickable once the code request has gone through, which signals
		// that the backend has recorded a code for lastCode to return.
		waitFor(() -> !check.findViewById(R.id.getCodeText).isClickable());
		type(check, R.id.codeEdit, BackendServer.lastCode(to));
		click(check, R.id.textBtn);
	}

	// 绑定完成的对话框: 点确定, 页面关闭
	private void finishBinding(Activity check, int title) {
		// The dialog is built asynchronously after the backend reply, so both its existence and
		// its showing state are polled before it is read.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(context.getString(title), ((TextView) dialog.findViewById(R.id.titleText)).getText().toString());
		dialog.findViewById(R.id.okBtn).performClick();
		// Pressing OK must close the check screen at once; no wait is used here.
		assertTrue(check.isFinishing());
	}

	private void waitToast(int id) {
		// Passes only when the most recent toast has this exact text; an earlier toast with the
		// same text would also satisfy it.
		waitFor(() -> context.getString(id).equals(ShadowToast.getTextOfLatestToast()));
	}

	// 后台的用户 (按某一项找)
	private static JSONObject user(String key, String value) {
		// Linear scan over the backend's users array that returns the first record whose field
		// equals value, or null; value must not be null because equals is called on it.
		for (Object u : BackendServer.data().getJSONArray("users")) {
			if (value.equals(((JSONObject) u).getString(key))) {
				return (JSONObject) u;
			}
		}
		return null;
	}

	// 后台当前session对应的用户
	private String sessionUser() {
		// Removes the "JSESSIONID=" prefix (11 characters), so "JSESSIONID=abc" becomes the key
		// "abc" in the backend sessions map, whose value is a user id.
		return BackendServer.data().getJSONObject("sessions").getString(attrs.getSessionId().substring("JSESSIONID=".length()));
	}

	@Test
	public void resetPasswordByEmailOnOneScreen() throws Exception {
		String email = newAccount();
		// ForgetActivity is launched directly, without any login, because recovery works while
		// signed out.
		Activity forget = start(ForgetActivity.class, new Intent(context, ForgetActivity.class));
		type(forget, R.id.emailEdit, email);
		click(forget, R.id.getCodeText);
		waitToast(R.string.forgetCodeSend);
		type(forget, R.id.codeEdit, BackendServer.lastCode(email));
		click(forget, R.id.verifyText);
		// The new password fields are filled only after the code is confirmed, matching the
		// single-screen order of send, verify, then reset.
		waitToast(R.string.forgetCodeSuccess);
		type(forget, R.id.newPasswordEdit, "654321");
		type(forget, R.id.passwordConfirmEdit, "654321");
		click(forget, R.id.confirmBtn);
		waitFor(forget::isFinishing);
		assertEquals(context.getString(R.string.forgetPasswordSuccess), ShadowToast.getTextOfLatestToast());
		assertEquals("654321", user("email", email).getString("password"));
		// Logging in with the new password reaching MainActivity shows the backend accepts it,
		// beyond the stored field alone.
		assertTrue(loggedIn(email, "654321") instanceof MainActivity);
	}

	@Test
	public void editProfile() throws Exception {
		String email = newAccount(), nick = "小新" + System.nanoTime();
		Activity modify = modify(loggedIn(email, "123456"));
		click(modify, R.id.infoLayout);
		Activity info = next();
		type(info, R.id.nickEdit, nick);
		click(info, R.id.sexLayout);
		// Tapping the sex row opens a chooser dialog; the female option is clicked inside it, and
		// the backend stores that choice as "1".
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.female).performClick();
		type(info, R.id.ageEdit, "8");
		type(info, R.id.addressEdit, "杭州");
		click(info, R.id.submitBtn);
		waitFor(info::isFinishing);
		assertEquals(context.getString(R.string.modifyInfoSuccess), ShadowToast.getTextOfLatestToast());
		JSONObject u = user("email", email);
		// Joins the four stored fields into one string so a single assertion covers them, e.g.
		// "小新123/1/8/杭州".
		assertEquals(nick + "/1/8/杭州", u.getString("nickname") + "/" + u.getString("sex") + "/" + u.getString("age") + "/" + u.getString("address"));
		// The account screen shows the new nickname only after its onResume refresh.
		assertEquals(nick, resumed(modify, R.id.nickText));
	}

	@Test
	public void changePasswordThenLogInAgain() throws Exception {
		String email = newAccount();
		Activity modify = modify(loggedIn(email, "123456"));
		click(modify, R.id.passwordLayout);
		Activity password = next();
		type(password, R.id.oldEdit, "123456");
		type(password, R.id.newEdit, "abcdef");
		type(password, R.id.againEdit, "abcdef");
		click(password, R.id.submitBtn);
		// A successful password change signs the user out and sends them to WelcomeActivity
		// instead of returning to the account screen.
		Activity welcome = next();
		assertTrue(welcome instanceof WelcomeActivity);
		assertEquals(context.getString(R.string.modifyPasswordToastSuccess), ShadowToast.getTextOfLatestToast());
		assertTrue(modify.isFinishing());
		// -1 in loginType and the removed password mean the next launch will not sign in
		// automatically.
		assertEquals(-1, prefs.getInt("loginType", 0));
		assertNull(prefs.getString("password", null));
		assertEquals("abcdef", user("email", email).getString("password"));
		// Logging in again through the normal welcome and login screens proves the old session
		// state does not block the new password.
		click(welcome, R.id.btn_login);
		Activity login = next();
		type(login, R.id.accountNameEdit, email);
		type(login, R.id.passwordEdit, "abcdef");
		click(login, R.id.loginBtn);
		assertTrue(next() instanceof MainActivity);
	}

	@Test
	public void changePortrait() throws Exception {
		String email = newAccount();
		Activity modify = modify(loggedIn(email, "123456"));
		click(modify, R.id.portraitLayout);
		Activity portrait = next();
		click(portrait, R.id.shotImg);
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.albumText).performClick();
		// Robolectric does not open a gallery, so the pick request is read back and answered with
		// a made-up media Uri.
		Intent pick = shadowOf(portrait).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		Uri picked = Uri.parse("content://media/external/images/media/7");
		shadowOf(portrait).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		// 系统的裁剪: 把结果写到 EXTRA_OUTPUT 的文件, 返回 RESULT_OK
		Intent crop = shadowOf(portrait).getNextStartedActivityForResult().intent;
		// The picked Uri must be passed on to the system crop action, which the test answers the
		// same way.
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(picked, crop.getData());
		// The crop result is written to the file named in EXTRA_OUTPUT, here a 150x150 PNG, since
		// no crop app runs.
		File out = new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		try (FileOutputStream fos = new FileOutputStream(out)) {
			Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, fos);
		}
		shadowOf(portrait).receiveResult(crop, Activity.RESULT_OK, null);
		// A preview width of 150 shows the screen loaded the cropped file rather than the picked
		// image.
		assertEquals(150, ((BitmapDrawable) ((ImageView) portrait.findViewById(R.id.photoImg)).getDrawable()).getBitmap().getWidth());
		click(portrait, R.id.submit);
		waitFor(portrait::isFinishing);
		assertEquals(context.getString(R.string.modifyPortraitToastSuccess), ShadowToast.getTextOfLatestToast());
		String path = user("email", email).getString("portraitUser");
		// The stored portraitUser path is appended to the upload base URL, and the served bytes
		// must match the cropped file exactly.
		try (InputStream in = new URL(context.getString(R.string.appIpUpload) + path).openStream()) {
			assertTrue(Arrays.equals(Files.readAllBytes(out.toPath()), in.readAllBytes()));
		}
		// The local user info picks up the new portrait path only after a later refresh, so it is
		// polled.
		waitFor(() -> path.equals(attrs.getUserInfo().getPortraitUser()));
	}

	@Test
	public void bindThenChangePhoneNumber() {
		// Builds an 11-digit number from the clock, e.g. nanoTime ending 12345678 gives
		// "13912345678"; replaceFirst changes only that leading 139, giving "13712345678".
		String phone = String.format("139%08d", System.nanoTime() % 100000000), phone2 = phone.replaceFirst("139", "137");
		// A QQ saved login (type 2) starts with no phone, so the screen first shows the "none"
		// label.
		Activity modify = modify(savedLogin(2, "qq" + phone));
		assertEquals(context.getString(R.string.modifyPhoneNone), resumed(modify, R.id.phoneText));
		click(modify, R.id.phoneLayout);
		Activity check = next();
		verify(check, R.id.phoneEdit, phone);
		finishBinding(check, R.string.modifyPhoneFinish);
		assertEquals(phone, resumed(modify, R.id.phoneText));
		// 修改: 先验证原手机, 再绑定新手机
		click(modify, R.id.phoneLayout);
		check = next();
		// For an already bound phone the number field is disabled: the old number must be proven
		// before a new one can be entered.
		assertFalse(check.findViewById(R.id.phoneEdit).isEnabled());
		verify(check, R.id.phoneEdit, phone);
		// Passing the check on the old number opens a second check screen for the new one.
		check = next();
		verify(check, R.id.phoneEdit, phone2);
		finishBinding(check, R.string.modifyPhoneFinish);
		assertEquals(phone2, resumed(modify, R.id.phoneText));
		// The backend record that holds the new number must belong to the signed-in user.
		assertEquals(attrs.getUserInfo().getId(), user("phoneNum", phone2).getString("id"));
	}

	@Test
	public void bindThenChangeEmail() {
		// Prefixing "c" gives a second address that is distinct yet unique to this run.
		String email = "b" + System.nanoTime() + "@example.com", email2 = "c" + email;
		// A WeChat saved login (type 3) starts without an email.
		Activity modify = modify(savedLogin(3, "wx" + email));
		assertEquals(context.getString(R.string.modifyEmailNone), resumed(modify, R.id.emailText));
		click(modify, R.id.emailLayout);
		Activity check = next();
		verify(check, R.id.emailEdit, email);
		finishBinding(check, R.string.modifyEmailFinish);
		assertEquals(email, resumed(modify, R.id.emailText));
		// 修改: 先验证原邮箱, 再绑定新邮箱
		click(modify, R.id.emailLayout);
		check = next();
		assertFalse(check.findViewById(R.id.emailEdit).isEnabled());
		verify(check, R.id.emailEdit, email);
		check = next();
		verify(check, R.id.emailEdit, email2);
		finishBinding(check, R.string.modifyEmailFinish);
		assertEquals(email2, resumed(modify, R.id.emailText));
		assertEquals(attrs.getUserInfo().getId(), user("email", email2).getString("id"));
	}

	@Test
	public void logOutFromSettings() {
		Activity main = loggedIn("xiaoming", "123456");
		// The backend session key is kept so its removal can be checked after logout.
		String sid = attrs.getSessionId().substring("JSESSIONID=".length());
		settings(main);
		click(main, R.id.logouText);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(context.getString(R.string.MainSettingLogoutTitle), ((TextView) dialog.findViewById(R.id.titleText)).getText().toString());
		dialog.findViewById(R.id.okBtn).performClick();
		waitFor(main::isFinishing);
		// Logout restarts from IndexActivity, which sends the signed-out user on to
		// WelcomeActivity.
		assertTrue(next() instanceof IndexActivity);
		assertTrue(next() instanceof WelcomeActivity);
		assertEquals(-1, prefs.getInt("loginType", 0));
		assertNull(prefs.getString("password", null));
		// Logout must also end the session on the backend, not only clear local preferences.
		assertFalse(BackendServer.data().getJSONObject("sessions").containsKey(sid));
	}

	@Test
	public void autoLoginAtStartWithSavedLogin() throws Exception {
		assertTrue(loggedIn("xiaoming", "123456") instanceof MainActivity);
		// Checks that a password login produces a backend session bound to the id the backend data
		// holds for that account.
		assertEquals("U3", sessionUser());
		assertEquals(attrs.getLoginNormal(), attrs.getLoginType());
		AppDriver.setUp();
		assertTrue(savedLogin(attrs.getLoginGuset(), null) instanceof MainActivity);
		assertEquals(attrs.getUserInfo().getId(), sessionUser());
		// A guest start-up creates a backend user flagged with guest = 1 and binds the session to
		// it.
		assertEquals(1, user("id", attrs.getUserInfo().getId()).getIntValue("guest"));
		AppDriver.setUp();
		String socialID = "qq" + System.nanoTime();
		assertTrue(savedLogin(attrs.getLoginQQ(), socialID) instanceof MainActivity);
		assertEquals(attrs.getLoginQQ(), attrs.getLoginType());
		// For a social login the nickname comes from the saved socialNickName, which savedLogin
		// sets equal to socialID.
		assertEquals(socialID, attrs.getUserInfo().getNickname());
	}

	// 后台的session失效后, 下一次调用 (打开设置页) 用原来的方式重新登录
	private void staysLoggedIn(Activity main) {
		String id = attrs.getUserInfo().getId(), old = attrs.getSessionId();
		// After all sessions expire, opening settings must silently log in again with the same
		// method and user.
		BackendServer.expireSessions();
		settings(main);
		// Both a new session id and the same user id behind it are required, so a login as another
		// user does not pass.
		waitFor(() -> !old.equals(attrs.getSessionId()) && id.equals(sessionUser()));
		// A guest's account row shows the guest label plus the user id; other kinds show the
		// nickname.
		String shown = attrs.getLoginType() == attrs.getLoginGuset() ? context.getString(R.string.MainSettingGuest) + ": " + id : attrs.getUserInfo().getNickname();
		waitFor(() -> shown.equals(((TextView) main.findViewById(R.id.accountLayout).findViewById(R.id.nickText)).getText().toString()));
	}

	@Test
	public void stayLoggedInWhenSessionExpires() throws Exception {
		staysLoggedIn(loggedIn("xiaoming", "123456"));
		AppDriver.setUp();
		staysLoggedIn(savedLogin(attrs.getLoginGuset(), null));
		AppDriver.setUp();
		staysLoggedIn(savedLogin(attrs.getLoginWeixin(), "wx" + System.nanoTime()));
	}

	@Test
	public void updateDialogWhenNewerVersion() throws Exception {
		// The backend offers a newer version only for this test; the finally block puts back
		// version 1 so later tests do not get the prompt.
		BackendServer.offerVersion(2, "2.0");
		try {
			loggedIn("xiaoming", "123456");
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(context.getString(R.string.MainIndexUpdateTitle), ((TextView) dialog.findViewById(R.id.titleText)).getText().toString());
			// The dialog text is the MainIndexUpdateMore template filled with version "2.0", size
			// "1M" and "2.0" again.
			assertEquals(String.format(context.getString(R.string.MainIndexUpdateMore), "2.0", "1M", "2.0"), ((TextView) dialog.findViewById(R.id.moreText)).getText().toString());
			dialog.findViewById(R.id.okBtn).performClick();
			waitFor(() -> shadowOf(AppDriver.app()).peekNextStartedActivity() != null);
			Intent install = shadowOf(AppDriver.app()).getNextStartedActivity();
			// Accepting the update must start an installer intent carrying the APK MIME type.
			assertEquals("application/vnd.android.package-archive", install.getType());
		} finally {
			BackendServer.offerVersion(1, "1.0");
		}
	}

	@Test
	public void forgetScreenRefusesUnknownEmailWrongCodeAndMismatch() {
		Activity forget = start(ForgetActivity.class, new Intent(context, ForgetActivity.class));
		// An address that no account uses gets the generic email toast and no code.
		type(forget, R.id.emailEdit, "nobody" + System.nanoTime() + "@example.com");
		click(forget, R.id.getCodeText);
		waitToast(R.string.toastEmail);
		type(forget, R.id.codeEdit, "000000x");
		click(forget, R.id.verifyText);
		waitToast(R.string.forgetCodeFail);
		type(forget, R.id.newPasswordEdit, "654321");
		type(forget, R.id.passwordConfirmEdit, "654322");
		click(forget, R.id.confirmBtn);
		// Checked without waiting, so the mismatched confirmation is refused on the click itself,
		// and the screen stays open.
		assertEquals(context.getString(R.string.forgetPasswordError), ShadowToast.getTextOfLatestToast());
		assertFalse(forget.isFinishing());
	}

	@Test
	public void wrongOldPasswordAndUsedNicknameAreRefused() {
		loggedIn("xiaoming", "123456");
		Activity password = start(ModifyUserPasswordActivity.class, new Intent(context, ModifyUserPasswordActivity.class));
		type(password, R.id.oldEdit, "wrong");
		type(password, R.id.newEdit, "abcdef");
		type(password, R.id.againEdit, "abcdef");
		click(password, R.id.submitBtn);
		waitToast(R.string.modifyPasswordToastOld);
		Activity info = start(ModifyUserInfoActivity.class, new Intent(context, ModifyUserInfoActivity.class));
		// This nickname is already taken in the backend data, so the backend must refuse it.
		type(info, R.id.nickEdit, "小红");
		click(info, R.id.submitBtn);
		waitToast(R.string.modifyInfoNickUsed);
		assertFalse(password.isFinishing() || info.isFinishing());
		JSONObject u = user("email", "xiaoming@example.com");
		// Neither refused request may change the backend record.
		assertEquals("123456/小明", u.getString("password") + "/" + u.getString("nickname"));
	}

	@Test
	public void usedPhoneOrWrongCodeIsNotBound() {
		Activity modify = modify(savedLogin(2, "qq" + System.nanoTime()));
		click(modify, R.id.phoneLayout);
		Activity check = next();
		// This number is already registered in the backend data, so the code request is answered
		// with a failure dialog.
		type(check, R.id.phoneEdit, "13800000001");
		click(check, R.id.getCodeText);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(context.getString(R.string.SignUpToastFailPhone), ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.titleText)).getText().toString());
		type(check, R.id.phoneEdit, "13911112222");
		// A code that was never sent must be refused with no binding made.
		type(check, R.id.codeEdit, "000000x");
		click(check, R.id.textBtn);
		waitToast(R.string.emailCheckCheckFail);
		assertFalse(check.isFinishing());
		assertNull(attrs.getUserInfo().getPhoneNum());
	}

	@Test
	public void portraitFromCameraIsCroppedFromThePhoto() throws Exception {
		loggedIn("xiaoming", "123456");
		Activity portrait = start(ModifyUserPortraitActivity.class, new Intent(context, ModifyUserPortraitActivity.class));
		click(portrait, R.id.shotImg);
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.cameraText).performClick();
		Intent capture = shadowOf(portrait).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// The camera is asked to write into a content Uri served by the app's own FileProvider
		// authority.
		Uri photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals("com.talneza.molishuwu.fileprovider", photo.getAuthority());
		shadowOf(portrait).receiveResult(capture, Activity.RESULT_OK, null);
		Intent crop = shadowOf(portrait).getNextStartedActivityForResult().intent;
		assertEquals(photo, crop.getData());
		// 照片在外部存储的头像目录, 裁剪结果也写在那里
		File dir = new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).getParentFile();
		// Stripping "/external" from the provider path and resolving the rest under external
		// storage must give the same folder.
		assertEquals(new File(Environment.getExternalStorageDirectory(), photo.getPath().substring("/external".length())).getParentFile(), dir);
		assertTrue(dir.isDirectory());
	}

	@Test
	public void whenLoggingInAgainFailsTheAppStartsOverAtWelcome() throws Exception {
		// A saved normal login with a wrong password fails at start-up and lands on
		// WelcomeActivity.
		prefs.edit().putInt("loginType", 0).putString("accountName", "xiaoming").putString("password", "wrong").commit();
		start(IndexActivity.class, new Intent(Intent.ACTION_MAIN));
		assertTrue(next() instanceof WelcomeActivity);
		// 会话失效时密码已在别处改掉: 重新登录失败, 应用重新启动
		String email = newAccount();
		prefs.edit().putInt("loginType", 0).putString("accountName", email).putString("password", "123456").commit();
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("accountName", email);
		map.put("password", "123456");
		// The login, profile fetch and password change are made straight through the service
		// classes, so no screen takes part and the saved password becomes stale.
		new MainLoginService().post(context, "/data/loginByEmailAndUserNameAndPhoneNum", map);
		// Setting the normal login type makes a later re-login use the saved account name and
		// password.
		attrs.setLoginType(attrs.getLoginNormal());
		new UserService().getMyself(context);
		map.put("oldPW", "123456");
		map.put("newPW1", "changed");
		map.put("newPW2", "changed");
		new MainService().post(context, "/data/appuser/password", map);
		BackendServer.expireSessions();
		Activity info = start(ModifyUserInfoActivity.class, new Intent(context, ModifyUserInfoActivity.class));
		// Submitting after the sessions expired forces a re-login with the stale password; its
		// failure must show toastFailed and restart the app at IndexActivity and then
		// WelcomeActivity.
		click(info, R.id.submitBtn);
		waitToast(R.string.toastFailed);
		assertTrue(info.isFinishing());
		assertTrue(next() instanceof IndexActivity);
		assertTrue(next() instanceof WelcomeActivity);
	}
}
