/*
 * Tests the QQ sign-in screen and the QQ bind screen against a ShopServer started for each test.
 * setUp has TestHost start the server and point MyApp.siteurl at it, then adds user 30 and binds
 * the openid "qq-bound" to that user; tearDown stops the server. signInWithQQ plays QQ's part by
 * answering the authorisation the screen asks for. The tests then read the stored userInfo
 * preferences, the first broadcast or the next started screen. The bind test reuses the SMS
 * helpers of WXLoginActivityTest.
 */
package com.oblarel.NewCloudApp.ttxxp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import com.oblarel.NewCloudApp.ttxxp.wxapi.WXLoginActivityTest;
import com.tencent.tauth.Tencent;

import myapp.TestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import shop.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class QQLoginActivityTest {
	private ShopServer shop;

	@Before
	public void setUp() throws Exception {
		shop = TestHost.startShop();
		shop.addUser("30", "pw30", "13600000000", "0");
		// Only "qq-bound" is bound; "qq-new" never is, which sends unboundQQUserOpensBindScreen
		// down the bind path.
		shop.bind("qq", "qq-bound", "30");
	}

	@After
	public void tearDown() {
		shop.stop();
	}

	/** Plays QQ: answers the authorisation QQLoginActivity started. */
	private QQLoginActivity signInWithQQ(String openid) {
		QQLoginActivity activity = Robolectric.buildActivity(QQLoginActivity.class).setup().get();
		ShadowActivity.IntentForResult authorize = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(11101, authorize.requestCode);
		// Also takes the authorisation intent off the started list, so a later
		// TestHost.waitForStartedActivity gets the next screen the activity opens and not this
		// one.
		shadowOf(activity).getNextStartedActivity();
		// expires_in is in seconds: 7776000 / 86400 = 90 days.
		shadowOf(activity).receiveResult(authorize.intent, Activity.RESULT_OK, new Intent()
				.putExtra("openid", openid).putExtra("access_token", "qq-token").putExtra("expires_in", "7776000"));
		return activity;
	}

	@Test
	public void boundQQUserIsSavedAndFinishes() throws Exception {
		// a QQ session still valid from before: the screen signs in anew
		Tencent session = Tencent.createInstance("YOUR_QQ_APP_ID", RuntimeEnvironment.getApplication());
		session.setAccessToken("old-token", "7776000");
		session.setOpenId("qq-bound");
		QQLoginActivity activity = signInWithQQ("qq-bound");
		TestHost.waitForFinish(activity);
		SharedPreferences sp = activity.getSharedPreferences("userInfo", 0);
		// uid, pass and phone must be the values given to user 30 in setUp, found through the
		// bound openid.
		assertEquals("30", sp.getString("uid", ""));
		assertEquals("pw30", sp.getString("pass", ""));
		assertEquals("13600000000", sp.getString("phone", ""));
		assertEquals("1", sp.getString("is_bdqq", ""));
		// get(0) requires the sign-in broadcast to be the first one the application sent in this
		// test.
		assertEquals(QQLoginActivity.action,
				shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
	}

	@Test
	public void unboundQQUserOpensBindScreen() throws Exception {
		QQLoginActivity activity = signInWithQQ("qq-new");
		Intent bind = TestHost.waitForStartedActivity();
		assertEquals(QQOnBindActivity.class.getName(), bind.getComponent().getClassName());
		assertEquals("qq-new", bind.getStringExtra("qqopenid"));
		// The sign-in screen stays open behind the bind screen.
		assertFalse(activity.isFinishing());
	}

	@Test
	public void qqBindRefusesWrongCodeThenBindsWithRightOne() throws Exception {
		QQOnBindActivity activity = Robolectric.buildActivity(QQOnBindActivity.class,
				new Intent().putExtra("qqopenid", "qq-new")).setup().get();
		WXLoginActivityTest.requestCode(activity, "13900000001");
		String code = shop.sentCode("13900000001");
		// The wrong code is "000000" unless the shop's code is exactly that, and then "111111", so
		// it never matches; for example, code 482913 gives 000000.
		WXLoginActivityTest.enterCodeAndBind(activity, "000000".equals(code) ? "111111" : "000000");
		TestHost.waitForToast("验证码错误");
		assertFalse(activity.isFinishing());

		WXLoginActivityTest.enterCodeAndBind(activity, code);
		TestHost.waitForFinish(activity);
		SharedPreferences sp = activity.getSharedPreferences("userInfo", 0);
		assertEquals("13900000001", sp.getString("phone", ""));
		assertEquals("1", sp.getString("is_bdqq", ""));
		// A new phone number gets a uid from the shop, so only a non-empty uid is checked.
		assertTrue(sp.getString("uid", "").length() > 0);
	}
}
