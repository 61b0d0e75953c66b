/*
 * Opens IndexActivity as the launcher would and follows each activity the app starts by itself. It
 * stops after three seconds with no new start, then prints the last screen's class and visible
 * texts.
 */
package com.talneza.molishuwu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.talneza.molishuwu.activity.IndexActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// 启动应用 (不是测试): mvn -B test -Dtest=AppStart
// 在宿主 Robolectric 中像启动器一样打开 IndexActivity, 等界面稳定后打印到达的界面
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		AppDriver.setUp();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Activity screen = AppDriver.start(IndexActivity.class, launcher);
		long quiet = System.currentTimeMillis() + 3000;
		while (System.currentTimeMillis() < quiet) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			if (shadowOf(AppDriver.app()).peekNextStartedActivity() != null) {
				// Each new screen restarts the three-second quiet window.
				screen = AppDriver.next();
				quiet = System.currentTimeMillis() + 3000;
			}
		}
		System.out.println("Screen reached: " + screen.getClass().getName());
		System.out.println(AppDriver.texts(screen));
	}
}
