package com.oblarel.NewCloudApp.ttxxp.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import myapp.TestHost;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import shop.ShopServer;
import util.InfoEventMessage;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {
	private ShopServer shop;
	/**
	 * JUnit makes a new instance for each test, so each test gets an empty collector. It must be
	 * unregistered in tearDown, or the shared bus would keep the collectors of earlier tests.
	 */
	private Events events = new Events();

	/** Collects the app's EventBus messages as "name content". */
	public static class Events {
		/**
		 * Messages are kept in the order they were posted, and tests read them by index, so an
		 * extra or missing event shifts every later check.
		 */
		public final List<String> got = new ArrayList<String>();

		@Subscribe
		public void onEvent(InfoEventMessage message) {
			// For example, name "微信登录" with content "code-bound" is stored as "微信登录 code-bound".
			got.add(message.getName() + " " + message.getContent());
		}
	}

	@Before
	public void setUp() throws Exception {
		shop = TestHost.startShop();
		shop.addUser("40", "pw40", "13500000000", "0");
		shop.bind("wx", "wx-bound", "40");
		EventBus.getDefault().register(events);
	}

	@After
	public void tearDown() {
		EventBus.getDefault().unregister(events);
		shop.stop();
	}

	/** Plays WeChat: opens the screen with its reply intent. */
	public static <T extends Activity> T reply(Class<T> screen, int type, int errCode, String code) {
		Intent intent = new Intent().putExtra(WXAPIFactory.EXTRA_TYPE, type)
				.putExtra(WXAPIFactory.EXTRA_ERR_CODE, errCode).putExtra(WXAPIFactory.EXTRA_CODE, code);
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	@Test
	public void signInCodeOfBoundUserLogsIn() throws Exception {
		shop.addWxCode("code-bound", "wx-bound");
		reply(WXEntryActivity.class, 1, 0, "code-bound");
		// This is read without waiting: the sign-in event must already be posted when setup()
		// returns, with the code as its content.
		assertEquals("微信登录 code-bound", events.got.get(0));
		final SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", 0);
		// The first broadcast marks the end of sign-in, and the preferences are checked only after
		// it.
		TestHost.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty();
			}
		});
		assertEquals("40", sp.getString("uid", ""));
		assertEquals("1", sp.getString("is_bdwx", ""));
		assertEquals("13500000000", sp.getString("loginphone", ""));
	}

	@Test
	public void signInCodeOfUnboundUserOpensBindScreenAndUnknownCodeIsToasted() throws Exception {
		// The shop maps code-new to openid wx-new, which no user is bound to, so the screen must
		// open WXLoginActivity with that openid.
		shop.addWxCode("code-new", "wx-new");
		reply(WXEntryActivity.class, 1, 0, "code-new");
		Intent bind = TestHost.waitForStartedActivity();
		assertEquals(WXLoginActivity.class.getName(), bind.getComponent().getClassName());
		assertEquals("wx-new", bind.getStringExtra("openid"));

		// The same code sent again must be refused by the shop and shown as an invalid-code toast.
		reply(WXEntryActivity.class, 1, 0, "code-new");
		TestHost.waitForToast("微信授权码无效");
	}

	@Test
	public void shareRepliesPostTheirState() {
		// errCode 0, -2 and -3 must post, in this order, the states success, cancel and fail with
		// an empty platform.
		reply(WXEntryActivity.class, 2, 0, null);
		reply(WXEntryActivity.class, 2, -2, null);
		reply(WXEntryActivity.class, 2, -3, null);
		assertEquals("微信分享 {\"platform\":\"\",\"state\":\"success\"}", events.got.get(0));
		assertEquals("微信分享 {\"platform\":\"\",\"state\":\"cancel\"}", events.got.get(1));
		assertEquals("微信分享 {\"platform\":\"\",\"state\":\"fail\"}", events.got.get(2));
	}

	@Test
	public void weChatRequestsAreHandled() {
		// A type 3 request makes the screen finish at once.
		assertTrue(reply(WXEntryActivity.class, 3, 0, null).isFinishing());
		Intent show = new Intent().putExtra(WXAPIFactory.EXTRA_TYPE, 4)
				.putExtra(WXAPIFactory.EXTRA_DESCRIPTION, "订单").putExtra(WXAPIFactory.EXTRA_EXT_INFO, "id=1");
		assertTrue(Robolectric.buildActivity(WXEntryActivity.class, show).setup().get().isFinishing());
		// A type 6 request must show the toast "111".
		reply(WXEntryActivity.class, 6, 0, null);
		assertEquals("111", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void payRepliesShowResultAndPostTheirEvent() {
		// errCode 0 must finish the screen and show a dialog whose message is the result text
		// followed by the code.
		WXPayEntryActivity paid = reply(WXPayEntryActivity.class, 5, 0, null);
		assertTrue(paid.isFinishing());
		assertEquals("微信支付结果0", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		reply(WXPayEntryActivity.class, 5, -2, null);
		reply(WXPayEntryActivity.class, 5, -1, null);
		reply(WXPayEntryActivity.class, 5, -3, null);
		// Four events arrive in reply order: -2 is posted under its own cancel name with content
		// fail, and -1 and -3 both give fail.
		assertEquals("微信支付 success", events.got.get(0));
		assertEquals("微信支付取消 fail", events.got.get(1));
		assertEquals("微信支付 fail", events.got.get(2));
		assertEquals("微信支付 fail", events.got.get(3));
	}
}
