/*
 * Seeds the shop with user 1 and order 1001 and stores the same uid and password in the userInfo
 * preferences. It then builds PayBalanceNewAcivity with the order extras and waits until the order
 * amount appears. Finally it prints the title, amounts, each visible payment method and the
 * confirm button text.
 */
package com.oblarel.NewCloudApp.ttxxp;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.concurrent.Callable;

import myapp.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import shop.ShopServer;

/**
 * The start (mvn test -Dtest=AppStart): the host's part and no more. Starts the shop back-end
 * replacement, leaves a signed-in user as the login screen would, opens the order payment screen
 * as an order screen does, and prints what it shows once the pay data has loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		ShopServer shop = TestHost.startShop();
		shop.addUser("1", "123456", "13800138000", "88.00");
		shop.addOrder("1001", "25.80", "示例商城订单", "1");
		// commit writes synchronously, so the stored login exists before the screen is built.
		RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", 0).edit()
				.putString("uid", "1").putString("pass", "123456").commit();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PayBalanceNewAcivity.class);
		intent.putExtra("orderid", "1001");
		intent.putExtra("paytype", "order");
		intent.putExtra("waitpay_cost", "25.80");
		// setup takes the activity through create, start and resume.
		final PayBalanceNewAcivity screen = Robolectric.buildActivity(PayBalanceNewAcivity.class, intent).setup().get();
		// Polls until tv_order_money is non-empty, the sign that the asynchronously loaded pay
		// data is on screen.
		TestHost.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return text(screen.findViewById(R.id.tv_order_money)).length() > 0;
			}
		});
		System.out.println(text(screen.findViewById(R.id.chong)) + "：" + text(screen.findViewById(R.id.dordertitle)));
		System.out.println("订单金额：" + text(screen.findViewById(R.id.tv_order_money)));
		System.out.println("还需支付：" + text(screen.findViewById(R.id.tv_also_pay_money)));
		ViewGroup methods = (ViewGroup) screen.findViewById(R.id.ll);
		// Only visible rows under R.id.ll are printed, and each row's first child is read as its
		// label.
		for (int i = 0; i < methods.getChildCount(); i++) {
			if (methods.getChildAt(i).getVisibility() == View.VISIBLE) {
				System.out.println("支付方式：" + text(((ViewGroup) methods.getChildAt(i)).getChildAt(0)));
			}
		}
		System.out.println(text(screen.findViewById(R.id.tv_sure_pay)));
		shop.stop();
	}

	/**
	 * Assumes the view is a TextView; any other view throws ClassCastException.
	 */
	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}
}
