/*
 * Exercises the order payment screen against the local ShopServer, with one user holding 100.00
 * and two orders of 30.50 and 150.00. open builds the screen for an order and waits until either
 * the pay data shows or an alert appears, so both normal loads and refusals can be checked. The
 * tests cover paying from balance, too little balance, an unpaid Alipay answer, WeChat pay
 * replies, confirming without a method, and a refused login.
 */
package com.oblarel.NewCloudApp.ttxxp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.oblarel.NewCloudApp.ttxxp.wxapi.WXEntryActivityTest;
import com.oblarel.NewCloudApp.ttxxp.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.concurrent.Callable;

import myapp.TestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import shop.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class PayBalanceNewAcivityTest {
	private ShopServer shop;

	@Before
	public void setUp() throws Exception {
		shop = TestHost.startShop();
		shop.addUser("10", "secret", "13800000000", "100.00");
		shop.addOrder("501", "30.50", "外卖订单", "10");
		shop.addOrder("502", "150.00", "大额订单", "10");
		signIn("10", "secret");
	}

	@After
	public void tearDown() {
		shop.stop();
	}

	private void signIn(String uid, String pass) {
		// commit stores the credentials synchronously, so they are in place before the activity is
		// built.
		RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", 0).edit()
				.putString("uid", uid).putString("pass", pass).commit();
	}

	private PayBalanceNewAcivity open(String orderId) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PayBalanceNewAcivity.class);
		intent.putExtra("orderid", orderId);
		intent.putExtra("paytype", "order");
		// waitpay_cost is the same 30.50 for every order opened here.
		intent.putExtra("waitpay_cost", "30.50");
		final PayBalanceNewAcivity activity = Robolectric.buildActivity(PayBalanceNewAcivity.class, intent).setup().get();
		TestHost.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Loading ends either by filling tv_order_money or with an alert such as 未登录;
				// waiting for both keeps a refused login from hanging the wait.
				return text(activity, R.id.tv_order_money).length() > 0 || ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		});
		return activity;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String latestAlertMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void showsPayDataAndPaysWithBalance() throws Exception {
		PayBalanceNewAcivity activity = open("501");
		assertEquals("外卖订单", text(activity, R.id.dordertitle));
		// Order total and amount still due are both 30.50 since nothing is paid yet, and the
		// balance line shows the user's 100.00.
		assertEquals("¥30.50", text(activity, R.id.tv_order_money));
		assertEquals("¥30.50", text(activity, R.id.tv_also_pay_money));
		assertEquals("账号余额:¥100.00", text(activity, R.id.aouct_cost));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.alipaylay).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.weixinpaylay).getVisibility());

		// Pick balance payment, then confirm.
		activity.findViewById(R.id.acoutpaylay).performClick();
		activity.findViewById(R.id.tv_sure_pay).performClick();
		TestHost.waitForFinish(activity);
		assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
		// After a payment the screen is expected to finish with result code 1.
		assertEquals(1, shadowOf(activity).getResultCode());
		assertTrue(shop.isPaid("501"));
		// 100.00 minus 30.50 leaves 69.50 on the server.
		assertEquals("69.50", shop.balanceOf("10"));
		// the password goes in the request body, not into the shop's access log
		assertTrue(shop.accessLog().contains("&uid=10&"));
		assertFalse(shop.accessLog(), shop.accessLog().contains("secret"));
		// nor is the Alipay private key (PKCS#8 in Base64: "MII...") written to the log
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			assertFalse(item.msg, item.msg.contains("\"RSA_PRIVATE\":\"MII"));
		}
	}

	@Test
	public void balanceNotEnoughToastsShopReasonAndStays() throws Exception {
		// Order 502 costs 150.00, above the 100.00 balance, so the shop's refusal is toasted and
		// neither the order nor the balance changes.
		final PayBalanceNewAcivity activity = open("502");
		activity.findViewById(R.id.acoutpaylay).performClick();
		activity.findViewById(R.id.tv_sure_pay).performClick();
		TestHost.waitForToast("账户余额不足");
		assertFalse(activity.isFinishing());
		assertFalse(shop.isPaid("502"));
		assertEquals("100.00", shop.balanceOf("10"));
	}

	@Test
	public void alipayUnpaidAnswerFailsAndFinishes() throws Exception {
		// The Alipay answer here is not a success, which should toast 支付失败 yet still finish with
		// result 1 while the order stays unpaid.
		PayBalanceNewAcivity activity = open("501");
		activity.findViewById(R.id.alipaylay).performClick();
		activity.findViewById(R.id.tv_sure_pay).performClick();
		TestHost.waitForFinish(activity);
		assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
		assertEquals(1, shadowOf(activity).getResultCode());
		assertFalse(shop.isPaid("501"));
	}

	private PayBalanceNewAcivity payByWeixin(int errCode) throws Exception {
		PayBalanceNewAcivity activity = open("501");
		activity.findViewById(R.id.weixinpaylay).performClick();
		activity.findViewById(R.id.tv_sure_pay).performClick();
		assertEquals("正在调起支付...", ShadowToast.getTextOfLatestToast());
		// Feeds WXPayEntryActivity a pay reply with the given errCode; idling the looper delivers
		// it to the screen.
		WXEntryActivityTest.reply(WXPayEntryActivity.class, 5, errCode, null);
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void weixinPayRequestReachesWeChatApiAndItsReplyEndsTheScreen() throws Exception {
		PayBalanceNewAcivity paid = payByWeixin(0);
		// The first log under the WeChat API tag records the PayReq the screen sent.
		String sent = ShadowLog.getLogsForTag(WXAPIFactory.TAG).get(0).msg;
		assertTrue(sent, sent.contains("PayReq appId=wxshopapp partnerId=1900000000 prepayId=wx"));
		assertTrue(sent, sent.contains("package=Sign=WXPay"));
		assertTrue(paid.isFinishing());
		assertEquals(1, shadowOf(paid).getResultCode());

		// With errCode -2 the screen shows an alert instead of finishing, and only the alert's
		// positive button ends it.
		PayBalanceNewAcivity cancelled = payByWeixin(-2);
		assertEquals("微信支付失败", latestAlertMessage());
		assertFalse(cancelled.isFinishing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(cancelled.isFinishing());
	}

	@Test
	public void confirmWithoutMethodAsksForOneThenCloseEndsWithResultZero() throws Exception {
		PayBalanceNewAcivity activity = open("501");
		// Confirming with no method selected only raises an alert.
		activity.findViewById(R.id.tv_sure_pay).performClick();
		assertEquals("请选择支付方式", latestAlertMessage());
		assertFalse(activity.isFinishing());

		activity.findViewById(R.id.closebtn).performClick();
		assertTrue(activity.isFinishing());
		// Closing without paying finishes with result 0, unlike the 1 set after a payment attempt.
		assertEquals(0, shadowOf(activity).getResultCode());
	}

	@Test
	public void refusedUserGetsNoLoginAlertAndBackKeyEndsWithResultZero() throws Exception {
		// A wrong stored password makes the shop refuse the user, so loading ends in the 未登录
		// alert.
		signIn("10", "wrong");
		PayBalanceNewAcivity activity = open("501");
		assertEquals("未登录", latestAlertMessage());

		// The back key also finishes with result 0.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
		assertEquals(0, shadowOf(activity).getResultCode());
	}
}
