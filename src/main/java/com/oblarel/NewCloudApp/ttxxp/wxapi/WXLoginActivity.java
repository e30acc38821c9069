/*
 * Phone-binding screen for a third-party login whose account has no phone yet. Tapping
 * ll_phonetime sends a phone verification-code request through RequestManager and starts a
 * one-second countdown driven by handler message 13. phone_login then sends openid, phone and code
 * to the wxlogin or qqlogin action on a background thread in bangding. A success stores the
 * account in the "userInfo" preferences and in MyApp, then handler message 2 closes the entry,
 * login and register screens, broadcasts action and finishes. READ_PHONE_STATE supplies the device
 * id that goes into the code request and its MD5 token.
 */
package com.oblarel.NewCloudApp.ttxxp.wxapi;

import Plugclass.HttpConn;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.oblarel.NewCloudApp.ttxxp.R;

import java.util.HashMap;
import java.util.regex.Pattern;

import myapp.MyApp;
import myapp.Util;

import org.json.JSONException;
import org.json.JSONObject;

import util.MD5;
import util.PermissionUtil;
import util.RequestManager;

public class WXLoginActivity extends Activity {
	private Context mcontext;

	/**
	 * Stays empty until the phone-state permission is granted; if it is empty, the token is just
	 * the MD5 of the phone number.
	 */
	private String deviceId = "";
	/**
	 * Becomes true once the device id has been read; onRestart asks for the permission again until
	 * then.
	 */
	private boolean deviceFlag = false;
	/**
	 * Holds the server's msg from the last code request. While it is empty, the login button
	 * refuses to bind, and an error reply resets it to empty.
	 */
	private String getAuthCode = "";
	private EditText et_phone_phone;
	private EditText et_phone_authcode;
	/**
	 * Seconds left in the resend countdown; it starts from m.regtime and is reset only when it
	 * reaches zero.
	 */
	private int time;
	private LinearLayout ll_phonetime;
	private TextView tv_phonetime;
	/**
	 * Makes the next countdown tick stop early and re-enable the resend button; it is set by
	 * request failure or by message 14.
	 */
	private boolean isstop = false;
	private String phone_phone;
	private MyApp m = null;
	public static final String action = "jason.broadcast.action";
	private String openid = "";
	// QQOnBindActivity 绑定 QQ 时为 true
	protected boolean isQQ = false;

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_loginweixin);
		openid = getIntent().getStringExtra(isQQ ? "qqopenid" : "openid");
		Log.i("openid---------", openid);
		m = (MyApp) getApplication();
		mcontext = this;
		devicePermission();
		time = m.regtime;
		ll_phonetime = (LinearLayout) findViewById(R.id.ll_phonetime);
		et_phone_phone = (EditText) findViewById(R.id.et_phone_phone);
		et_phone_authcode = (EditText) findViewById(R.id.et_phone_authcode);
		tv_phonetime = (TextView) findViewById(R.id.tv_phonetime);
		LinearLayout ly_top = (LinearLayout) findViewById(R.id.top);
		// An app colour of "1" switches the top bar to the blue background.
		if (m.getAppcolor().equals("1"))
			ly_top.setBackgroundResource(R.color.appblue);

		ll_phonetime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// Percent signs and spaces are removed because the number goes into URLs; for
				// example " 138 0013 8000 " becomes "13800138000".
				phone_phone = et_phone_phone.getText().toString().trim().replaceAll("%", "").replace(" ", "");
				if (!phone_phone.equals("")) {
					String regex = "^((13[0-9])|(15[0-9])|(18[0-9])|(17[0-9]))\\d{8}$";
					Pattern p = Pattern.compile(regex);
					p.matcher(phone_phone);

					// Marks app-wide that a code countdown is running; case 13 sets it back to
					// true when the count reaches zero.
					m.regcode = false;
					// The first tick runs at once and lowers time by one, then each later tick is
					// scheduled 1000 ms apart.
					handler.sendEmptyMessage(13);
					getPhoneAuthCode();

					// Prevents a second request and a second countdown chain until the current one
					// ends or is stopped.
					ll_phonetime.setClickable(false);

				} else {
					Toast.makeText(mcontext, "\u624b\u673a\u53f7\u7801\u4e3a\u7a7a", Toast.LENGTH_SHORT)
							.show();
				}
			}
		});

		((TextView) findViewById(R.id.phone_login))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						if (Util.isFastDoubleClick()) {
							return;
						}
						phone_phone = et_phone_phone.getText().toString().trim().replaceAll("%", "").replace(" ", "");
						// The checks run in order: a phone is entered, a code request has
						// succeeded, and then both fields are non-empty.
						if (TextUtils.isEmpty(et_phone_phone.getText()
								.toString())) {
							Toast.makeText(WXLoginActivity.this,
									"\u8bf7\u8f93\u5165\u624b\u673a\u53f7", Toast.LENGTH_LONG).show();
						} else if (getAuthCode.equals("")) {
							Toast.makeText(WXLoginActivity.this,
									"\u8fd8\u672a\u53d1\u9001\u9a8c\u8bc1\u7801", Toast.LENGTH_LONG).show();

						} else {
							if (TextUtils.isEmpty(et_phone_phone.getText()
									.toString())
									|| TextUtils.isEmpty(et_phone_authcode
											.getText().toString())) {
								Toast.makeText(WXLoginActivity.this,
										"\u624b\u673a\u53f7\u6216\u9a8c\u8bc1\u7801\u4e0d\u80fd\u4e3a\u7a7a", Toast.LENGTH_LONG)
										.show();
							} else {
								// 绑定，验证码由商城核对
								bangding();
							}
						}
					}
				});

		((ImageView) findViewById(R.id.closebtn))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						if (Util.isFastDoubleClick()) {
							return;
						}
						// Also closes the WXEntryActivity that registered itself before opening
						// this screen.
						MyApp.destoryActivity("WXEntryActivity");
						finish();
					}
				});

	}

	
	/**
	 * Binds the phone to the third-party openid on a worker thread, sending the raw code text for
	 * the server to check. Results reach the UI through handler messages 1, 2 or 12.
	 */
	private void bangding() {

		Thread thread = new Thread() {
			public void run() {
				super.run();
				String url = m.getWebConfig()
						+ "/index.php?ctrl=app&action=" + (isQQ ? "qqlogin" : "wxlogin") + "&datatype=json&openid="
						+ openid + "&phone=" + phone_phone + "&phonecode="
						+ et_phone_authcode.getText().toString();
				Log.i("bangding---url", url);
				String str = HttpConn.getStr(url, m);
				Log.e("bandding--str", str);
				Message msg = new Message();
				try {
					JSONObject obj = new JSONObject(str);

					if (obj.getString("error").equals("true")) {
						msg.obj = obj.getString("msg");
						msg.what = 1;
						handler.sendMessage(msg);
					} else {
						JSONObject datamsg = obj.getJSONObject("msg");

						SharedPreferences sp = getSharedPreferences(
								"userInfo", Context.MODE_PRIVATE);
						sp.edit().putString("uid", datamsg.getString("uid"))
								.commit();
						sp.edit().putString("username", "").commit();

						sp.edit().putString("pass",
								datamsg.getString("temp_password")).commit();

						sp.edit().putString("phone",
								datamsg.getString("phone"))
								.commit();
						sp.edit().putString("logo",
								datamsg.getString("logo")).commit();

						sp.edit().putString("temppassword",
								datamsg.getString("temp_password"))
								.commit();

						// Exactly one of the two bind flags is "1", depending on isQQ.
						sp.edit().putString("is_bdqq", isQQ ? "1" : "0").commit();
						sp.edit().putString("is_bdwx", isQQ ? "0" : "1").commit();
						
					    // A temp_password equal to this fixed literal stores logintype "3"; any
					    // other value stores "0".
					    if(datamsg.getString("temp_password").equals("ghwmr123456789")) {
					    	sp.edit().putString("logintype", "3").commit();
					    }else {
					    	sp.edit().putString("logintype", "0").commit();
					    }
						

						m.setlogintype("applogin");
						m.setloginphone(datamsg.getString("phone"));
						sp.edit().putString("login", "applogin").commit();
						sp.edit().putString("loginphone",
								datamsg.getString("phone")).commit();

						msg.what = 2;
						handler.sendMessage(msg);
					}

				} catch (JSONException e) {
					e.printStackTrace();
					msg.what = 12;
					handler.sendMessage(msg);
				}
			}

			@Override
			public synchronized void start() {
				super.start();
			}

		};
		thread.start();

	}

	/**
	 * Created as a field while the activity is being built on the main thread, so its messages run
	 * on the UI thread.
	 */
	Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message message) {
			switch (message.what) {
			case 1:
				Toast.makeText(mcontext, message.obj.toString(), Toast.LENGTH_SHORT)
						.show();
				break;
			case 2:
				// WXEntryActivity is included because it registered itself before starting this
				// screen.
				MyApp.destoryActivity("WXEntryActivity");
				MyApp.destoryActivity("LoginActivity");
				MyApp.destoryActivity("RegisterActivity");
				Intent mIntent = new Intent(action);
				sendBroadcast(mIntent);
				finish();
				break;
			case 12:
				Toast.makeText(mcontext, "\u6570\u636e\u9519\u8bef\u8bf7\u8054\u7cfb\u5e73\u53f0", Toast.LENGTH_SHORT)
						.show();
				break;
			// Countdown tick. With a regtime of 60, the label shows 59 down to 0 over about 59
			// seconds. At zero, time is reset to 60, the button is re-enabled and m.regcode
			// becomes true.
			case 13:
				time--;
				tv_phonetime.setText("\u5269\u4f59" + time + "\u79d2");
				if (time <= 0) {
					ll_phonetime.setBackgroundColor(Color.parseColor("#00000000"));
					
					time = m.regtime;
					tv_phonetime.setTextColor(ContextCompat.getColor(WXLoginActivity.this, R.color.hearbackground));

					tv_phonetime.setText("\u91cd\u65b0\u83b7\u53d6\u9a8c\u8bc1\u7801");

					ll_phonetime.setClickable(true);
					m.regcode = true;
				} else {
					// Stopping early re-enables the button but leaves time at its current value
					// and m.regcode false, so the next countdown continues from the remaining
					// count.
					if (isstop) {
						isstop = false;

						tv_phonetime.setText("\u91cd\u65b0\u83b7\u53d6\u9a8c\u8bc1\u7801");
						ll_phonetime
								.setBackgroundColor(Color.parseColor("#00000000"));
						tv_phonetime
								.setTextColor(ContextCompat.getColor(WXLoginActivity.this, R.color.hearbackground));

						ll_phonetime.setClickable(true);

					} else
						handler.sendEmptyMessageDelayed(13, 1000);
				}
				break;
			case 14:
				// A success whose message equals this fixed literal still stops the countdown at
				// the next tick.
				if ("\u5f55\u5165\u7684\u624b\u673a\u53f7\u9519\u8bef\u9a8c\u8bc1\u5931\u8d25".equals(getAuthCode))
					isstop = true;
				break;
			// The server refused to send a code; the countdown keeps running until it ends.
			case 15:
				Toast.makeText(mcontext, message.obj.toString(), Toast.LENGTH_LONG)
						.show();
				break;

			}
			return false;
		}
	});

	@Override
	protected void onRestart() {
		super.onRestart();
		// Retries after returning to the screen, for example from the settings page, until the
		// device id has been read.
		if (!deviceFlag) {
			devicePermission();
		}
	}

	public void devicePermission() {
		// Before Android M, permissions are granted at install, so the id is read directly. On M
		// and later, a missing grant triggers a request with code 10 that ends in
		// onRequestPermissionsResult.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			int i = ActivityCompat.checkSelfPermission(this,
					Manifest.permission.READ_PHONE_STATE);
			if (i != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat
						.requestPermissions(
								this,
								new String[] { Manifest.permission.READ_PHONE_STATE,
										Manifest.permission.CALL_PHONE,
										Manifest.permission.WRITE_EXTERNAL_STORAGE },
								10);
			} else {
				TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				deviceId = tm.getDeviceId();
				deviceFlag = true;
			}
		} else {
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			deviceId = tm.getDeviceId();
			deviceFlag = true;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 10) {
			// Only the first result, READ_PHONE_STATE, decides. A result array with fewer than two
			// entries, such as the empty one from an interrupted request, is treated as a denial.
			if (grantResults.length > 1) {
				if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
					PermissionUtil.showPermissionDialog(WXLoginActivity.this);
				} else {
					TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
					deviceId = tm.getDeviceId();
					deviceFlag = true;
				}
			} else {
				PermissionUtil.showPermissionDialog(WXLoginActivity.this);
			}

		}
	}

	/**
	 * Posts a form with type "7", the phone, the device id and a token. For example, with an empty
	 * device id and phone "13800138000", the token is the MD5 of "13800138000".
	 */
	private void getPhoneAuthCode() {

		String url = m.getWebConfig()
				+ "/index.php?ctrl=app&action=sendregphone&datatype=json";
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("type", "7");
		map.put("phone", phone_phone);
		map.put("deviceId", deviceId);
		map.put("token", MD5.MD5Encode(deviceId + phone_phone));
		RequestManager.getInstance(mcontext).requestAsyn(url,
				RequestManager.TYPE_POST_FORM, map,
				new RequestManager.ReqCallBack() {

					@Override
					public void onReqSuccess(Object result) {

						Log.e("code--result", result.toString());
						Message msg = new Message();
						try {
							JSONObject obj = new JSONObject(result.toString());
							// A reply that is not JSON is only logged, so getAuthCode keeps its
							// old value and the countdown runs on.
							if (obj.getString("error").equals("true")) {
								getAuthCode = "";
								msg.what = 15;
								msg.obj = obj.getString("msg");
								handler.sendMessage(msg);
							} else {
								getAuthCode = obj.getString("msg");
								handler.sendEmptyMessage(14);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onReqFailed(String errorMsg) {
						Log.e("result", errorMsg);
						// Stops the countdown at its next tick so the user can request a new code.
						isstop = true;
						Toast.makeText(mcontext, errorMsg, Toast.LENGTH_LONG).show();
					}
				});

	}
}
