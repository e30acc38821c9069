/*
 * Tests the phone-binding screen opened for an unbound WeChat user, and provides requestCode and
 * enterCodeAndBind, which QQLoginActivityTest reuses on its own bind screen. The shop holds user
 * 20 with phone 13700000000, so binding that phone signs in as user 20. requestCode knows the shop
 * has answered by counting the screen's log lines under the tag "code--result", which ShadowLog
 * captures. enterCodeAndBind only clicks, so callers wait for the finish or the toast that
 * follows. The second test runs the countdown in simulated time by moving the main looper's clock
 * forward.
 */
package com.oblarel.NewCloudApp.ttxxp.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.oblarel.NewCloudApp.ttxxp.R;

import java.time.Duration;
import java.util.concurrent.Callable;

import myapp.TestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import shop.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class WXLoginActivityTest {
	private ShopServer shop;

	@Before
	public void setUp() throws Exception {
		shop = TestHost.startShop();
		shop.addUser("20", "pw20", "13700000000", "0");
	}

	@After
	public void tearDown() {
		shop.stop();
	}

	/** Types the phone and asks for the SMS code; waits until the screen has the shop's answer. */
	public static void requestCode(Activity activity, String phone) throws Exception {
		// The count is taken before the click, and the wait needs a larger one, so answers logged
		// by earlier requests in the same test don't count: 1 entry before means waiting for 2.
		final int answers = ShadowLog.getLogsForTag("code--result").size();
		((EditText) activity.findViewById(R.id.et_phone_phone)).setText(phone);
		activity.findViewById(R.id.ll_phonetime).performClick();
		TestHost.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ShadowLog.getLogsForTag("code--result").size() > answers;
			}
		});
	}

	public static void enterCodeAndBind(Activity activity, String code) throws Exception {
		((EditText) activity.findViewById(R.id.et_phone_authcode)).setText(code);
		// past Util.isFastDoubleClick's second
		Thread.sleep(1100);
		// There is no wait here; callers wait for the finish or for the wrong-code toast.
		activity.findViewById(R.id.phone_login).performClick();
	}

	@Test
	public void codeRequestCountsDownThenRightCodeBindsAndSignsIn() throws Exception {
		WXLoginActivity activity = Robolectric.buildActivity(WXLoginActivity.class,
				new Intent().putExtra("openid", "wx-open-2")).setup().get();
		// No phone has been typed yet, so this first click must be refused with the empty-phone
		// toast.
		activity.findViewById(R.id.ll_phonetime).performClick();
		assertEquals("手机号码为空", ShadowToast.getTextOfLatestToast());

		requestCode(activity, "13700000000");
		TextView countdown = (TextView) activity.findViewById(R.id.tv_phonetime);
		// Right after the answer, the countdown shows 59 seconds left, and the button can't be
		// clicked again until it ends.
		assertEquals("剩余59秒", countdown.getText().toString());
		assertFalse(activity.findViewById(R.id.ll_phonetime).isClickable());

		// sentCode returns the code the shop sent to this phone, which is the right code.
		enterCodeAndBind(activity, shop.sentCode("13700000000"));
		TestHost.waitForFinish(activity);
		SharedPreferences sp = activity.getSharedPreferences("userInfo", 0);
		assertEquals("20", sp.getString("uid", ""));
		assertEquals("pw20", sp.getString("pass", ""));
		assertEquals("1", sp.getString("is_bdwx", ""));
		// Binding through the WeChat screen marks WeChat as bound and QQ as not.
		assertEquals("0", sp.getString("is_bdqq", ""));
		assertEquals(WXLoginActivity.action,
				shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
	}

	@Test
	public void wrongPhoneStopsCountdownAndWrongCodeIsRefused() throws Exception {
		WXLoginActivity activity = Robolectric.buildActivity(WXLoginActivity.class,
				new Intent().putExtra("openid", "wx-open-3")).setup().get();
		((EditText) activity.findViewById(R.id.et_phone_phone)).setText("12345");
		activity.findViewById(R.id.ll_phonetime).performClick();
		final TextView countdown = (TextView) activity.findViewById(R.id.tv_phonetime);
		TestHost.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Each poll moves the main looper's clock forward one second, so the countdown
				// ends within waitUntil's 750 polls instead of in real time.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
				return "重新获取验证码".equals(countdown.getText().toString());
			}
		});
		// Once the label resets, the button is clickable again, which lets requestCode ask anew.
		assertTrue(activity.findViewById(R.id.ll_phonetime).isClickable());

		requestCode(activity, "13700000000");
		// Picks a code that differs from the shop's, in the same way as QQLoginActivityTest.
		enterCodeAndBind(activity, "000000".equals(shop.sentCode("13700000000")) ? "111111" : "000000");
		TestHost.waitForToast("验证码错误");
		assertFalse(activity.isFinishing());
	}
}
