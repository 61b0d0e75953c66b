/*
 * Static helpers shared by the UI tests. setUp starts BackendServer and wipes what the previous
 * test left, and waitFor pumps the main looper while background threads work. start, next, click
 * and type move a test through screens as a user would, and next() links the screens: it takes the
 * intent the last click started and builds that activity, so a test clicks first and then calls
 * next(). loggedIn signs in through the app's own auto-login, while newAccount registers by
 * posting straight to the endpoints.
 */
package com.talneza.molishuwu;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.talneza.molishuwu.activity.IndexActivity;
import com.talneza.molishuwu.server.MainLoginService;
import com.talneza.molishuwu.util.ApplicationAttrs;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

// 测试辅助: 启动服务器替身, 像用户一样驱动界面
public class AppDriver {

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	// 每个测试之前: 服务器替身, 用户会给的权限, 没有登录状态
	public static void setUp() throws Exception {
		BackendServer.start();
		// Grants the permissions a user would accept, so no prompt blocks a screen. Every media
		// source reports a 1000 ms length with no prepare delay, so players can start.
		shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// 上一个测试留下的后台线程: 等它们做完, 在清空登录状态之前处理它们发回主线程的消息
		long end = System.currentTimeMillis() + 3000;
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Only default-named threads, those made with new Thread() and no name, are joined.
			if (thread.getName().startsWith("Thread-")) {
				// All joins share one 3-second deadline, and each join gets at least 1 ms because
				// join(0) would wait forever.
				thread.join(Math.max(1, end - System.currentTimeMillis()));
			}
		}
		// Idling before resetApp runs the callbacks those threads posted now, so they cannot fill
		// in user info after the reset.
		shadowOf(Looper.getMainLooper()).idle();
		ApplicationAttrs.getInstance().resetApp();
		app().getSharedPreferences("UserInfo", 0).edit().clear().commit();
		// FileProvider 缓存着上一个测试的外部存储目录
		Field cache = FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
	}

	// 让后台线程跑, 处理主线程消息, 直到条件成立
	public static void waitFor(BooleanSupplier condition) {
		// Gives up after 15 seconds. Each pass idles the main looper, checks, then sleeps 20 ms so
		// background threads can progress.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	public static <T extends Activity> T start(Class<T> c, Intent intent) {
		// setup() takes the activity through its start-up lifecycle to a resumed, visible state.
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	// 等待界面发出的下一个 Intent, 并像系统一样打开它
	public static Activity next() {
		// getNextStartedActivity also removes the intent from the queue, so each started intent is
		// opened once.
		waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
		Intent intent = shadowOf(app()).getNextStartedActivity();
		try {
			// The intent must name its component, whose class is loaded by name.
			return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	// 保存过登录的账号再启动应用: IndexActivity 自动登录, 返回 MainActivity
	public static Activity loggedIn(String accountName, String password) {
		// loginType 0 plus saved credentials is what IndexActivity auto-logs in with.
		app().getSharedPreferences("UserInfo", 0).edit().putInt("loginType", 0).putString("accountName", accountName).putString("password", password).commit();
		start(IndexActivity.class, new Intent(Intent.ACTION_MAIN));
		Activity main = next();
		waitFor(() -> ApplicationAttrs.getInstance().getUserInfo() != null);
		return main;
	}

	// 用邮箱注册一个新账号 (发验证码, 校验, 注册), 密码123456, 返回邮箱; 注册留下它的会话
	public static String newAccount(String nickname) throws Exception {
		// nanoTime makes each generated address different from earlier calls.
		String email = "u" + System.nanoTime() + "@example.com";
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("email", email);
		new MainLoginService().post(app(), "/data/moli/sendEmailCode", map);
		// The same map grows across the three posts, so later requests send the email and code
		// again.
		map.put("qrCode", BackendServer.lastCode(email));
		new MainLoginService().post(app(), "/data/moli/checkEmailCode", map);
		map.put("nickname", nickname);
		map.put("password", "123456");
		// Registration must answer with state 0; otherwise the test fails with the nickname in the
		// message.
		if (new JSONObject(new MainLoginService().post(app(), "/data/appuser/registerNew", map)).getInt("state") != 0) {
			throw new AssertionError("register " + nickname);
		}
		return email;
	}

	public static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		// Idling after the click runs whatever the click posted to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	// 界面上显示的所有文字
	public static String texts(View view) {
		StringBuilder sb = new StringBuilder();
		// A hidden or gone view adds nothing, and neither does anything under it.
		if (view.getVisibility() != View.VISIBLE) {
			return "";
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			sb.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			// Depth first in child order, one line for each non-empty TextView.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				sb.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return sb.toString();
	}

	public static String texts(Activity activity) {
		return texts(activity.getWindow().getDecorView());
	}
}
