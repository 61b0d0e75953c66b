/*
 * Robolectric tests that drive the account screens the way a user would, tapping views and typing
 * through AppDriver against the in-process BackendServer. Verification codes are read back with
 * BackendServer.lastCode rather than guessed. Each flow ends by waiting until the shared
 * ApplicationAttrs singleton holds the expected user info. Helpers chain screens: every click that
 * launches an activity is followed by next(), which opens the launched intent and returns the new
 * screen. Because AppDriver.setUp clears backend, preferences and login state, each test starts
 * like a fresh install.
 */
package com.talneza.molishuwu;

import static com.talneza.molishuwu.AppDriver.click;
import static com.talneza.molishuwu.AppDriver.next;
import static com.talneza.molishuwu.AppDriver.start;
import static com.talneza.molishuwu.AppDriver.texts;
import static com.talneza.molishuwu.AppDriver.type;
import static com.talneza.molishuwu.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.talneza.molishuwu.activity.EmailCheckActivity;
import com.talneza.molishuwu.activity.ForgetPasswordActivity;
import com.talneza.molishuwu.activity.IndexActivity;
import com.talneza.molishuwu.activity.LoginActivity;
import com.talneza.molishuwu.activity.MainActivity;
import com.talneza.molishuwu.activity.SignUpActivity;
import com.talneza.molishuwu.activity.SignUpInfoActivity;
import com.talneza.molishuwu.activity.WelcomeActivity;
import com.talneza.molishuwu.util.ApplicationAttrs;
import com.talneza.molishuwu.util.MacUtil;
import com.umeng.socialize.controller.UMServiceFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import backend.BackendServer;

// 账号: 首次启动、登录、游客、QQ/微信、注册、游客转正式账号、找回密码
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
	/**
	 * attrs is a process-wide singleton that AppDriver.setUp resets before each test, so every
	 * test reads the same instance.
	 */
	private final Context context = AppDriver.app();
	private final ApplicationAttrs attrs = ApplicationAttrs.getInstance();

	@Before
	public void setUp() throws Exception {
		AppDriver.setUp();
	}

	// 点"获取验证码", 等验证码发出 (倒计时开始)
	private void getCode(Activity a) {
		click(a, R.id.getCodeText);
		// The button turning unclickable marks that the countdown has started, and only then does
		// the caller read BackendServer.lastCode.
		waitFor(() -> !a.findViewById(R.id.getCodeText).isClickable());
	}

	// 注册页: 手机号、验证码, 再填昵称和密码, 登录后到首页
	private Activity phoneSignUp(Activity signUp, String phone, String nickname) {
		type(signUp, R.id.phoneEdit, phone);
		getCode(signUp);
		type(signUp, R.id.codeEdit, BackendServer.lastCode(phone));
		click(signUp, R.id.textBtn);
		// Once the code is accepted the info screen opens, and from there the flow is shared with
		// email sign-up.
		return signUpInfo(next(), nickname);
	}

	private Activity signUpInfo(Activity info, String nickname) {
		assertTrue(info instanceof SignUpInfoActivity);
		type(info, R.id.nickEdit, nickname);
		type(info, R.id.passEdit, "secret");
		click(info, R.id.textBtn);
		Activity main = next();
		// next() returns as soon as MainActivity is built, but user info arrives later. The wait
		// matches the nickname, not just non-null, because after a guest login the guest's info is
		// already set and a plain non-null check would pass too early.
		waitFor(() -> attrs.getUserInfo() != null && nickname.equals(attrs.getUserInfo().getNickname()));
		return main;
	}

	// 登录页点"忘记密码"(手机或邮箱), 验证码, 两次输入新密码, 确认后回到登录页
	private Activity forgot(String account, int forgetText, String password) {
		Activity login = start(LoginActivity.class, new Intent());
		type(login, R.id.accountNameEdit, account);
		// forgetText picks the phone or the email link, and the code is later looked up by the
		// same account string typed here.
		click(login, forgetText);
		Activity check = next();
		getCode(check);
		type(check, R.id.codeEdit, BackendServer.lastCode(account));
		click(check, R.id.textBtn);
		Activity reset = next();
		assertTrue(reset instanceof ForgetPasswordActivity);
		type(reset, R.id.newEdit, password);
		type(reset, R.id.againEdit, password);
		click(reset, R.id.textBtn);
		// The success dialog is closed with its own OK button, and that returns to the login
		// screen which next() opens.
		alert(R.string.forgetPasswordSuccessTitile).getWindow().findViewById(R.id.okBtn).performClick();
		return next();
	}

	private Activity logIn(Activity login, String account, String password) {
		type(login, R.id.accountNameEdit, account);
		type(login, R.id.passwordEdit, password);
		click(login, R.id.loginBtn);
		return next();
	}

	// 等对话框弹出, 检查标题
	private AlertDialog alert(int title) {
		// The dialog may appear after a background reply, so this polls until one exists.
		// Resetting afterwards keeps the next alert() call from seeing this dialog again.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		ShadowAlertDialog.reset();
		// The title sits in the custom layout's titleText view, so it is read from the dialog
		// window.
		assertEquals(context.getString(title), ((TextView) d.getWindow().findViewById(R.id.titleText)).getText().toString());
		return d;
	}

	private void waitForToast(int id) {
		waitFor(() -> context.getString(id).equals(ShadowToast.getTextOfLatestToast()));
	}

	private JSONObject user(String id) {
		// Reads the backend's stored users directly and returns null when no user has the id.
		for (Object u : BackendServer.data().getJSONArray("users")) {
			if (id.equals(((JSONObject) u).getString("id"))) {
				return (JSONObject) u;
			}
		}
		return null;
	}

	@Test
	public void firstStartOpensWelcome() {
		start(IndexActivity.class, new Intent(Intent.ACTION_MAIN));
		Activity welcome = next();
		assertTrue(welcome instanceof WelcomeActivity);
		assertTrue(texts(welcome).contains(context.getString(R.string.welcomeLogin)));
		// -1 is also the default used when loginType is read from preferences, so it means no
		// login type has been set.
		assertEquals(-1, attrs.getLoginType());
	}

	@Test
	public void logInWithAccountAndPassword() {
		click(start(WelcomeActivity.class, new Intent()), R.id.btn_login);
		Activity login = next();
		assertTrue(login instanceof LoginActivity);
		type(login, R.id.accountNameEdit, "xiaoming");
		type(login, R.id.passwordEdit, "wrong");
		// A wrong password must show the failure toast and start no activity. A null
		// peekNextStartedActivity shows the login screen stayed.
		click(login, R.id.loginBtn);
		waitForToast(R.string.loginFail);
		assertNull(shadowOf(AppDriver.app()).peekNextStartedActivity());
		assertTrue(logIn(login, "xiaoming", "123456") instanceof MainActivity);
		waitFor(() -> attrs.getUserInfo() != null);
		assertEquals("小明", attrs.getUserInfo().getNickname());
		// The login type must also be written to the UserInfo preferences, which
		// AppDriver.loggedIn relies on for auto-login at the next start.
		assertEquals(attrs.getLoginNormal(), context.getSharedPreferences("UserInfo", 0).getInt("loginType", -1));
	}

	@Test
	public void guestLogin() {
		click(start(WelcomeActivity.class, new Intent()), R.id.guestText);
		assertTrue(next() instanceof MainActivity);
		waitFor(() -> attrs.getUserInfo() != null);
		assertEquals(attrs.getLoginGuset(), attrs.getLoginType());
		// The user record the backend created for this session carries guest = 1.
		assertEquals(1, user(attrs.getUserInfo().getId()).getIntValue("guest"));
	}

	// 游客的身份属于这台设备: 再登录发出的还是它, 另一台设备 (新装的应用) 发出的是另一个
	@Test
	public void eachDeviceHasItsOwnGuest() {
		guestLogin();
		// The guest record keeps the device address sent at guest login, and it must equal what
		// MacUtil reports now.
		String mac = user(attrs.getUserInfo().getId()).getString("mac");
		assertEquals(mac, new MacUtil().getAddress(context));
		// Clearing UserInfo is how a fresh install is modelled. MacUtil then gives a different
		// address, which stands for another device.
		context.getSharedPreferences("UserInfo", 0).edit().clear().commit();
		assertNotEquals(mac, new MacUtil().getAddress(context));
	}

	@Test
	public void qqAndWeixinLogin() {
		Map<String, Object> info = new HashMap<String, Object>();
		info.put("screen_name", "QQ小朋友");
		info.put("profile_image_url", "http://127.0.0.1:18080/upload/portrait/qq.png");
		// Sets the account and profile that the social login hands back for this openid. Only this
		// account is set, and the WeChat tap further down is expected to end in the login-fail
		// toast.
		UMServiceFactory.setAccount("qq-openid-1", info);
		Activity welcome = start(WelcomeActivity.class, new Intent());
		click(welcome, R.id.qqImage);
		assertTrue(next() instanceof MainActivity);
		waitFor(() -> attrs.getUserInfo() != null);
		assertEquals("QQ小朋友", attrs.getUserInfo().getNickname());
		assertEquals(attrs.getLoginQQ(), attrs.getLoginType());
		click(start(WelcomeActivity.class, new Intent()), R.id.weixinImage);
		assertEquals(context.getString(R.string.umengToastLoginFail), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void signUpByPhone() {
		click(start(WelcomeActivity.class, new Intent()), R.id.btn_regist);
		Activity main = phoneSignUp(next(), "13900000501", "手机注册");
		assertTrue(main instanceof MainActivity);
		assertEquals(context.getString(R.string.SignUpToastSuccess), ShadowToast.getTextOfLatestToast());
		assertEquals("13900000501", attrs.getUserInfo().getPhoneNum());
		assertEquals(attrs.getLoginNormal(), attrs.getLoginType());
	}

	@Test
	public void usedPhoneAndWrongCodeAreRefused() {
		Activity signUp = start(SignUpActivity.class, new Intent());
		type(signUp, R.id.phoneEdit, "13800000003");
		// This number is expected to be registered already, so asking for a code gives the
		// failed-phone alert and no countdown.
		click(signUp, R.id.getCodeText);
		alert(R.string.SignUpToastFailPhone);
		type(signUp, R.id.phoneEdit, "13900000502");
		getCode(signUp);
		// Right after the code is sent, the button shows the remaining-time text formatted with
		// 60.
		assertEquals(String.format(context.getString(R.string.emailCheckSendTimeRemain), 60), ((TextView) signUp.findViewById(R.id.getCodeText)).getText().toString());
		// Picks a code that cannot be the one sent: if the real code is 000000 it types 111111,
		// otherwise 000000.
		type(signUp, R.id.codeEdit, "000000".equals(BackendServer.lastCode("13900000502")) ? "111111" : "000000");
		click(signUp, R.id.textBtn);
		waitForToast(R.string.emailCheckCheckFail);
		assertNull(shadowOf(AppDriver.app()).peekNextStartedActivity());
		// Advancing the main looper by 61 seconds runs out the 60-second countdown, so the button
		// shows the get-code text again and is clickable.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals(context.getString(R.string.emailCheckGet), ((TextView) signUp.findViewById(R.id.getCodeText)).getText().toString());
		assertTrue(signUp.findViewById(R.id.getCodeText).isClickable());
	}

	@Test
	public void signUpByEmail() {
		// The email icon on the sign-up screen leads to the email check screen.
		click(start(SignUpActivity.class, new Intent()), R.id.emailImg);
		Activity check = next();
		assertTrue(check instanceof EmailCheckActivity);
		type(check, R.id.emailEdit, "signup@example.com");
		getCode(check);
		type(check, R.id.codeEdit, BackendServer.lastCode("signup@example.com"));
		click(check, R.id.textBtn);
		assertTrue(signUpInfo(next(), "邮箱注册") instanceof MainActivity);
		assertEquals("signup@example.com", attrs.getUserInfo().getEmail());
	}

	@Test
	public void guestTurnsIntoAccount() {
		click(start(WelcomeActivity.class, new Intent()), R.id.guestText);
		Activity main = next();
		waitFor(() -> attrs.getUserInfo() != null);
		// Opening settings on the main screen must show the guest label while the session is a
		// guest one.
		click(main, R.id.settingsLayout);
		assertTrue(texts(main).contains(context.getString(R.string.MainSettingGuest)));
		click(main, R.id.accountLayout);
		Activity signUp = next();
		assertTrue(signUp instanceof SignUpActivity);
		phoneSignUp(signUp, "13900000503", "游客转正");
		// After converting, the login type moves from guest to normal, and the nickname is the one
		// chosen at sign-up.
		assertEquals(attrs.getLoginNormal(), attrs.getLoginType());
		assertEquals("游客转正", attrs.getUserInfo().getNickname());
	}

	@Test
	public void forgottenPasswordByPhoneAndEmail() {
		// Each reset is followed by a login with the account name, not the phone or email, so all
		// three must point to one user.
		Activity login = forgot("13800000005", R.id.forgetPhoneText, "phone99");
		assertTrue(login instanceof LoginActivity);
		assertTrue(logIn(login, "xiaoli", "phone99") instanceof MainActivity);
		login = forgot("xiaoli@example.com", R.id.forgetEmailText, "email99");
		assertTrue(logIn(login, "xiaoli", "email99") instanceof MainActivity);
		// The backend record of user U5 holds the password from the later, email-based reset.
		assertEquals("email99", user("U5").getString("password"));
	}
}
