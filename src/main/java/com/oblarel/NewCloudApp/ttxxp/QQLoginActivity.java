/*
 * Runs a QQ sign-in through the Tencent SDK as soon as the activity is created, then checks the
 * resulting openid against the app's own server. onCreate creates the static Tencent instance,
 * builds the main-thread handler and the login listener, and only then calls onClickLogin, because
 * every later step reports through that handler. When the SDK returns, BaseUiListener.onComplete
 * stores access_token and openid in fields, and get() reads them on a worker thread. The server
 * reply becomes a handler message: it shows an error, opens the phone-binding screen, or saves the
 * account to preferences, broadcasts success and finishes.
 */
package com.oblarel.NewCloudApp.ttxxp;

import Plugclass.HttpConn;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.connect.UserInfo;
import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import myapp.MyApp;
import myapp.Util;

import org.json.JSONException;
import org.json.JSONObject;

import util.SystemStatusManager;

public class QQLoginActivity extends Activity {
	private static final String TAG = QQLoginActivity.class.getName();
	/**
	 * Static so that the static initOpenidAndToken can set the token and openid on the same
	 * instance that onCreate creates.
	 */
	public static Tencent mTencent;
	private UserInfo mInfo;
	/**
	 * Filled in BaseUiListener.onComplete just before get() starts its thread, which builds its
	 * URL from this field and qqaccesstoken; message 2 also passes it to the binding screen.
	 */
	private String qqopenid;
	private String qqaccesstoken;
	private IUiListener loginListener;
	/**
	 * Static, so it outlives a single activity instance; each new login attempt and each cancel
	 * reset it to false.
	 */
	private static boolean isServerSideLogin = false;
	private Context context;
	/**
	 * Broadcast by message 3 once the server confirms a bound account.
	 */
	public static final String action = "jason.broadcast.action";
	LinearLayout ll_phonetime;
	MyApp m = null;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);
		context = this;
		setTranslucentStatus();
		m = (MyApp) getApplicationContext();
		SharedPreferences sp = getSharedPreferences("qqInfo", 0);
		String appid = sp.getString("qqappid", "");//QQ接口 appid
		mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", this);
		// Assigned before onClickLogin runs, because get()'s worker thread posts here and the
		// cases below then run on the main thread.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
					case 1://弹出错误信息
						Toast.makeText(context, msg.obj + "", Toast.LENGTH_LONG).show();
						break;
					case 2://QQ登陆成功，但该QQ未和手机号绑定，跳去绑定界面
						Log.e("-----", "onBind22");
						// Registers this activity under a name so that it can later be destroyed
						// by that name.
						MyApp.addDestoryActivity(QQLoginActivity.this, "QQLoginActivity");
						Intent QQonbindintent = new Intent(context, QQOnBindActivity.class);
						QQonbindintent.putExtra("qqopenid", qqopenid);
						startActivity(QQonbindintent);
						break;
					case 3://登陆跟绑定成功，执行登陆操作
						Log.e("-----", "success22");
						// Closes the other login and registration screens by name before
						// announcing success and finishing.
						MyApp.destoryActivity("LoginActivity");
						MyApp.destoryActivity("RegisterActivity");
						Intent intent = new Intent(action);
						sendBroadcast(intent);
						finish();
						break;
					case 4://返回数据解析失败
						Toast.makeText(context, "数据获取失败", Toast.LENGTH_LONG).show();
						break;

				}

			}
		};
		// onComplete calls doComplete before it reads the token, so initOpenidAndToken has already
		// put the token and openid into mTencent when getQQUserInfo asks for its QQToken.
		loginListener = new BaseUiListener() {
			@Override
			protected void doComplete(JSONObject values) {
				Log.e("SDKQQAgentPref", "AuthorSwitch_SDK:" + SystemClock.elapsedRealtime());
				initOpenidAndToken(values);
				updateUserInfo();
				updateLoginButton();
			}
		};
		onClickLogin();
	}

	/**
	 * Dims the window to alpha 0.7 while a centred popup is shown over ll_phonetime; its confirm
	 * button restores alpha 1, dismisses the popup and finishes the activity.
	 */
	private void getPopwindow() {
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.alpha = 0.7f;
		getWindow().setAttributes(params);
		View view = LayoutInflater.from(context).inflate(
				R.layout.ali_orderitem3, null);
		view.setBackgroundColor(Color.WHITE);
		final PopupWindow popWin = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
		popWin.setFocusable(true);
		popWin.showAtLocation(ll_phonetime, Gravity.CENTER, 0, 0);

		TextView tv_qr = (TextView) view.findViewById(R.id.sure);

		tv_qr.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popWin.dismiss();
				WindowManager.LayoutParams params = getWindow().getAttributes();
				params.alpha = 1f;
				getWindow().setAttributes(params);
				finish();
			}
		});
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void onClickLogin() {

		// Both branches end in mTencent.login, so a valid existing session is logged out and a
		// fresh authorization is always requested.
		if (!mTencent.isSessionValid()) {
			mTencent.login(QQLoginActivity.this, "all", loginListener);
			isServerSideLogin = false;
			Log.e("SDKQQAgentPref", "FirstLaunch_SDK:" + SystemClock.elapsedRealtime());
		} else {
			if (isServerSideLogin) { // Server-Side 模式的登陆, 先退出，再进行SSO登陆
				mTencent.logout(this);
				mTencent.login(this, "all", loginListener);
				isServerSideLogin = false;
				Log.e("SDKQQAgentPref", "FirstLaunch_SDK:" + SystemClock.elapsedRealtime());
				return;
			}
			mTencent.logout(this);
			mTencent.login(this, "all", loginListener);
			// Uses the session that was valid before logout; updateLoginButton only tests the
			// session.
			updateUserInfo();
			updateLoginButton();
		}
	}

	/**
	 * Runs only while the session is valid. The profile response is posted to mHandler as message
	 * 0, and a worker thread fetches the avatar from figureurl_qq_2 when figureurl is present and
	 * posts it as message 1.
	 */
	private void updateUserInfo() {
		if (mTencent != null && mTencent.isSessionValid()) {
			IUiListener listener = new IUiListener() {

				@Override
				public void onError(UiError e) {

				}

				@Override
				public void onComplete(final Object response) {
					Message msg = new Message();
					msg.obj = response;
					msg.what = 0;
					mHandler.sendMessage(msg);
					new Thread() {

						@Override
						public void run() {
							JSONObject json = (JSONObject) response;
							Log.e("QQ登录用户信息", response + "    信息");
							if (json.has("figureurl")) {
								Bitmap bitmap = null;
								try {
									// A JSONException here leaves bitmap null, and message 1 is
									// still posted.
									bitmap = Util.getbitmap(json.getString("figureurl_qq_2"));
								} catch (JSONException e) {

								}
								Message msg = new Message();
								msg.obj = bitmap;
								msg.what = 1;
								mHandler.sendMessage(msg);
							}
						}

					}.start();
				}

				@Override
				public void onCancel() {

				}
			};
			mInfo = new UserInfo(context, mTencent.getQQToken());
			mInfo.getUserInfo(listener);

		}
	}

	/**
	 * Only message 0 is handled, by logging the profile JSON.
	 */
	Handler mHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			if (msg.what == 0) {
				JSONObject response = (JSONObject) msg.obj;
				Log.e("mhander----", response.toString());
				response.has("nickname");
			}
		}
	};

	/**
	 * A cancel or an error finishes the activity, so the user returns to the previous screen
	 * without any result.
	 */
	private class BaseUiListener implements IUiListener {

		@Override
		public void onCancel() {
			if (isServerSideLogin) { // Server-Side 模式的登陆, 取消自动返回
				isServerSideLogin = false;
			}
			finish();
		}

		@Override
		public void onComplete(Object response) {
			if (null == response) {
				Log.e("获取到了response", "response为:" + response);
				Util.alertdialog(context, "登录失败", "返回为空");
				finish();
				return;
			}
			JSONObject jsonResponse = (JSONObject) response;
			// An empty object such as {} has length 0 and is reported as a failed login, just like
			// a null response.
			if (null != jsonResponse && jsonResponse.length() == 0) {
				Log.e("获取到了jsonResponse", "jsonResponse的长度为:" + jsonResponse.length());
				Util.alertdialog(context, "登录失败", "返回为空");
				finish();
				return;
			}
			doComplete(jsonResponse);

			// Reparses the response from its string form. If access_token or openid is missing,
			// getString throws, the exception is only printed, get() never runs and the activity
			// stays open.
			try {
				JSONObject mJsonObject = new JSONObject(response.toString());
				qqaccesstoken = mJsonObject.getString("access_token");//access_token
				qqopenid = mJsonObject.getString("openid");
				get();
				getQQUserInfo(qqopenid);//获取QQ用户信息
				getUserInfoInThread();
				// access_token 不写入日志
				String logged = TextUtils.isEmpty(qqaccesstoken) ? mJsonObject.toString()
						: mJsonObject.toString().replace(qqaccesstoken, "***");
				Log.e("获取到了55555", "111111     " + logged);
				Log.e("获取到了qqaccesstoken", "qqaccesstoken     " + (TextUtils.isEmpty(qqaccesstoken) ? "" : "***"));
				Log.e("获取到了qqopenid", "qqopenid      " + qqopenid);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		protected void doComplete(JSONObject values) {

		}

		@Override
		public void onError(UiError arg0) {
			finish();
		}

	}

	private void updateLoginButton() {
		if (mTencent != null && mTencent.isSessionValid()) {
		}
	}

	/**
	 * Updates mTencent only when all three values are non-empty. A missing key throws, the
	 * exception is swallowed, and the instance keeps its previous state.
	 */
	public static void initOpenidAndToken(JSONObject jsonObject) {
		try {
			String token = jsonObject.getString("access_token");
			String expires = jsonObject.getString("expires_in");
			String openId = jsonObject.getString("openid");
			if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(expires) && !TextUtils.isEmpty(openId)) {
				mTencent.setAccessToken(token, expires);
				mTencent.setOpenId(openId);
			}
		} catch (Exception e) {

		}
	}


	Handler handler;

	/**
	 * QQ登录获取到 access_token 和 openid 后请求接口，保存返回的用户信息
	 */
	private void get() {
		Log.i("getzougle", "get方法走了dd");
		new Thread() {
			@Override
			public void run() {
				super.run();
				// Server base address from MyApp, followed by the token and openid as query
				// parameters.
				String url = m.getWebConfig() + "/index.php?ctrl=app&action=qqinfo&access_token=" + qqaccesstoken + "&openid=" + qqopenid + "&datatype=json";
				// Logs the URL with the token masked.
				Log.e("get>>>>>>>>>>>>>>>>>>>>", url.replace("access_token=" + qqaccesstoken, "access_token=***"));

				String result = HttpConn.getStr(url, m);
				Log.e("get>>>>>>>>>>>>>>>>>>>>", result);
				Message msg = new Message();
				JSONObject object;
				try {
					object = new JSONObject(result);

					// The server flags failure with the string "true" in error. Its msg text
					// becomes the toast shown by message 1.
					if (object.getString("error").equals("true")) {
						msg.obj = object.getString("msg");
						msg.what = 1;
						handler.sendMessage(msg);
					} else {
						JSONObject jsonObject = object.getJSONObject("msg");
						// An empty phone means the QQ account is not yet bound to a phone number,
						// so message 2 opens the binding screen.
						if (jsonObject.getString("phone").equals("")) {//判断返回参数中phone是否为空，为空则是QQ登陆成功。还没有绑定手机号码
							handler.sendEmptyMessage(2);
						} else {
							// Each value is committed separately, and all of them are written
							// before message 3 finishes the activity.
							SharedPreferences sp = getSharedPreferences("userInfo", 0);
							sp.edit().putString("uid", jsonObject.getString("uid")).commit();
							sp.edit().putString("username", "").commit();
							sp.edit().putString("pass", jsonObject.getString("temp_password")).commit();
							sp.edit().putString("phone", jsonObject.getString("phone")).commit();
							sp.edit().putString("logo", jsonObject.getString("logo")).commit();
							sp.edit().putString("temppassword", jsonObject.getString("temp_password")).commit();
							// logintype becomes "3" only when temp_password matches this fixed
							// value, and "0" otherwise.
							if (jsonObject.getString("temp_password").equals("ghwmr123456789")) {
								sp.edit().putString("logintype", "3").commit();
							} else {
								sp.edit().putString("logintype", "0").commit();
							}

							m.setlogintype("applogin");
							m.setloginphone(jsonObject.getString("phone"));
							sp.edit().putString("is_bdqq", "1").commit();
							sp.edit().putString("is_bdwx", "0").commit();
							sp.edit().putString("login", "applogin").commit();
							sp.edit().putString("loginphone", jsonObject.getString("phone")).commit();
							handler.sendEmptyMessage(3);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(4);
				}


			}

			@Override
			public synchronized void start() {
				super.start();

			}
		}.start();
	}

	/**
	 * Requests the profile with the token set by initOpenidAndToken and only logs the result. The
	 * qqopenid argument is not read.
	 */
	public void getQQUserInfo(String qqopenid) {
		QQToken mQQToken = mTencent.getQQToken();
		UserInfo info = new UserInfo(this, mQQToken);
		info.getUserInfo(new IUiListener() {
			public void onError(UiError arg0) {
			}

			public void onComplete(Object arg0) {
				Log.e("获取QQ用户信息", arg0 + "   获取QQ用户信息");
			}

			@Override
			public void onCancel() {

			}
		});
	}

	/**
	 * Runs the login_info request off the main thread. On an exception the response stays null,
	 * and null is printed.
	 */
	public void getUserInfoInThread() {
		new Thread() {

			@Override
			public void run() {
				JSONObject response = null;
				try {
					response = mTencent.request("login_info", null, "GET");
				} catch (Exception e) {
					e.printStackTrace();
				}
				System.out.println(response);
			}

		}.start();
	}

	/**
	 * Only these two request codes are forwarded to the SDK, which delivers the outcome to
	 * loginListener. Any other result goes straight to the superclass.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.e(TAG, "-->onActivityResult " + requestCode
				+ " resultCode=" + resultCode);
		if (requestCode == 11101 ||
				requestCode == 10102) {
			Tencent.onActivityResultData(requestCode, resultCode, data, loginListener);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// 沉浸式状态栏
	public void setTranslucentStatus() {
		// The translucent status flag is set only on KitKat or later, but the tint manager is
		// enabled on every version, with tint resource 0.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {       //判断手机的版本号
			Window window = getWindow();
			WindowManager.LayoutParams attributes = window.getAttributes();
			attributes.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
			window.setAttributes(attributes);
		}
		SystemStatusManager tintManager = new SystemStatusManager(this);//开启状态栏的着色功能
		tintManager.setStatusBarTintEnabled(true);
		tintManager.setStatusBarTintResource(0);//着色颜色
	}
}
