/*
 * Receives WeChat SDK callbacks for share and login results and turns them into app events.
 * onCreate and onNewIntent pass the launching intent to api.handleIntent, which calls back into
 * onReq or onResp. A share result is posted on EventBus as a small JSON string carrying the
 * platform and state. A successful login posts the auth code and also sends it to the server on a
 * background thread. That thread reports through handler: 2 stores a login and closes the login
 * screens, 3 opens WXLoginActivity to bind a phone, 1 shows the server message, and 12 reports a
 * bad response.
 */
package com.oblarel.NewCloudApp.ttxxp.wxapi;

import Plugclass.HttpConn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.sdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.oblarel.NewCloudApp.ttxxp.R;

import myapp.MyApp;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import util.InfoEventMessage;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	private Context mcontext;
	/**
	 * Created in onCreate on the main thread, so getInformation's worker thread can post results
	 * here and have toasts and activity changes run on the UI thread.
	 */
	private Handler handler;
	private IWXAPI api;

	/**
	 * Application object that supplies the app id, the server base URL from getWebConfig and the
	 * share type used in the share JSON.
	 */
	private MyApp m = null;
	/**
	 * Broadcast after a completed login; WXLoginActivity sends the same action string.
	 */
	public static final String action = "jason.broadcast.action";
	/**
	 * First set from the SDK response, then replaced by the server's openid when the account has
	 * no phone; it is passed on to WXLoginActivity.
	 */
	private String openid;

	@Override
	public void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_start);
		mcontext = this;
		m = (MyApp) getApplicationContext();
		api = WXAPIFactory.createWXAPI(this, m.getAPPID(), false);
		// Dispatches the intent to onReq or onResp on this object.
		api.handleIntent(getIntent(), this);

		// Returning false from the callback also lets Handler.handleMessage run, which does
		// nothing here.
		handler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				Intent intent = new Intent();
				switch (msg.what) {
				case 1:
					Toast.makeText(mcontext, msg.obj.toString(),
							Toast.LENGTH_SHORT).show();
					break;
				case 2:
					MyApp.destoryActivity("LoginActivity");
					MyApp
							.destoryActivity("RegisterActivity");
					Intent mIntent = new Intent(action);
					sendBroadcast(mIntent);
					finish();
					break;
				// Registers this activity under "WXEntryActivity" so that WXLoginActivity can
				// destroy it later, through its close button or after a successful bind.
				case 3:
					MyApp
							.addDestoryActivity(WXEntryActivity.this,
									"WXEntryActivity");
					intent.setClass(WXEntryActivity.this, WXLoginActivity.class);
					intent.putExtra("openid", openid);
					Log.i("entry----", "bangding");
					startActivity(intent);
					break;
				// Sent when the server reply cannot be parsed or lacks an expected key.
				case 12:
					Toast.makeText(mcontext, "\u6570\u636e\u9519\u8bef\u8bf7\u8054\u7cfb\u5e73\u53f0",
							Toast.LENGTH_SHORT).show();
					break;
				}
				return false;
			}
		});
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// An existing instance that receives a new callback gets it here instead of in onCreate;
		// without these lines the second result would never reach onReq or onResp.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
		// Type 4 is cast to ShowMessageFromWX.Req, so only requests of that class may carry that
		// type; type 3 just closes the screen, and type 6 only shows a toast.
		switch (req.getType()) {
		case 3:
			Log.e("\u5fae\u4fe1\u5206\u4eab", "11111111");
			goToGetMsg();
			break;
		case 4:
			Log.e("\u5fae\u4fe1\u5206\u4eab", "22222222");
			goToShowMsg((ShowMessageFromWX.Req) req);
			break;
		case 6:
			Toast.makeText(this, "111", Toast.LENGTH_SHORT).show();
			break;
		default:
			break;
		}
	}

	/**
	 * Share and login responses are told apart by the class name in resp.toString(), which relies
	 * on the default Object.toString form "Class@hash". Any response that is not a share response
	 * is treated as a login.
	 */
	public void onResp(BaseResp resp) {
		openid = resp.openId;

		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			if (resp.toString().contains(
					"com.tencent.mm.sdk.modelmsg.SendMessageToWX$Resp")) {
				Toast.makeText(this, "\u5206\u4eab\u6210\u529f", Toast.LENGTH_LONG).show();
				// With a share type of "1", this yields {"platform":"1","state":"success"}; the
				// cancel and fail branches differ only in the state value.
				String json = "{\"platform\":\"" + m.getSharetype()
						+ "\",\"state\":\"success\"}";
				Log.e("\u5206\u4eab\u7ed3\u679cjson", json);
				EventBus.getDefault().post(
						new InfoEventMessage("\u5fae\u4fe1\u5206\u4eab", json));
				finish();
			} else {
				// 登录返回
				SendAuth.Resp authResp = (SendAuth.Resp) resp;
				Log.e("============", "22222   " + authResp.code);
				// The code goes both to EventBus subscribers and to the server exchange below.
				EventBus.getDefault().post(
						new InfoEventMessage("\u5fae\u4fe1\u767b\u5f55", authResp.code));
				getInformation(authResp.code);
				finish();
			}
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			if (resp.toString().contains(
					"com.tencent.mm.sdk.modelmsg.SendMessageToWX$Resp")) {
				Toast.makeText(this, "\u5206\u4eab\u53d6\u6d88", Toast.LENGTH_LONG).show();
				String json = "{\"platform\":\"" + m.getSharetype()
						+ "\",\"state\":\"cancel\"}";
				Log.e("\u5206\u4eab\u7ed3\u679cjson", json);
				EventBus.getDefault().post(
						new InfoEventMessage("\u5fae\u4fe1\u5206\u4eab", json));
				finish();
			} else {
				Toast.makeText(this, "\u767b\u5f55\u53d6\u6d88", Toast.LENGTH_LONG).show();
				finish();
			}

			break;
		case BaseResp.ErrCode.ERR_SENT_FAILED:
			if (resp.toString().contains(
					"com.tencent.mm.sdk.modelmsg.SendMessageToWX$Resp")) {
				Toast.makeText(this, "\u5206\u4eab\u5931\u8d25", Toast.LENGTH_LONG).show();
				String json = "{\"platform\":\"" + m.getSharetype()
						+ "\",\"state\":\"fail\"}";
				Log.e("\u5206\u4eab\u7ed3\u679cjson", json);
				EventBus.getDefault().post(
						new InfoEventMessage("\u5fae\u4fe1\u5206\u4eab", json));
				finish();
			} else {
				Toast.makeText(this, "\u767b\u5f55\u5931\u8d25", Toast.LENGTH_LONG).show();
				finish();
			}
			break;
		// Any other error code closes the screen without feedback.
		default:
			finish();
			break;
		}

	}

	private void goToGetMsg() {
		finish();

	}

	private void goToShowMsg(ShowMessageFromWX.Req showReq) {
		WXMediaMessage wxMsg = showReq.message;
		// Assumes the shown message carries a WXAppExtendObject; any other media object makes this
		// cast throw.
		WXAppExtendObject obj = (WXAppExtendObject) wxMsg.mediaObject;

		StringBuffer msg = new StringBuffer(); // 组织消息内容
		msg.append("description: ");
		msg.append(wxMsg.description);
		msg.append("\n");
		msg.append("extInfo: ");
		msg.append(obj.extInfo);
		msg.append("\n");
		msg.append("filePath: ");
		msg.append(obj.filePath);

		finish();
	}

	/**
	 * Runs the network call off the main thread, because Android forbids network access on the UI
	 * thread. Results go back only through handler.
	 */
	private void getInformation(final String code) {

		Thread thread = new Thread() {
			public void run() {
				super.run();
				String url = m.getWebConfig()
						+ "/index.php?ctrl=app&action=wxinfo&datatype=json&code="
						+ code;
				Log.e("getInformation---url", url);
				String str = HttpConn.getStr(url, m);
				Log.e("getInformation---str", str);
				Message msg = new Message();
				try {
					// The reply is expected to be {"error":..., "msg":...}. On error, msg is text;
					// otherwise it is an object with uid, phone, openid, temp_password and logo.
					// Android's org.json getString turns a boolean true into "true", so either
					// form matches.
					JSONObject obj = new JSONObject(str);

					if (obj.getString("error").equals("true")) {
						msg.obj = obj.getString("msg");
						msg.what = 1;
						handler.sendMessage(msg);
					} else {
						JSONObject datamsg = obj.getJSONObject("msg");
						// A missing, null or empty phone means the account is not yet bound, so
						// the user is sent to the phone-binding screen with the server's openid.
						if (datamsg.isNull("phone")
								|| datamsg.getString("phone").equals("")) {
							openid = datamsg.getString("openid");
							msg.what = 3;
							handler.sendMessage(msg);

						} else {
							// commit() writes synchronously, which is acceptable on this worker
							// thread. temp_password is stored under both "pass" and
							// "temppassword", and logintype "3" marks this login path.
							SharedPreferences sp = getSharedPreferences(
									"userInfo", Context.MODE_PRIVATE);
							sp.edit().putString("uid",
									datamsg.getString("uid")).commit();
							sp.edit().putString("username", "").commit();
							sp.edit().putString("pass",
									datamsg.getString("temp_password"))
									.commit();
							sp.edit().putString("phone",
									datamsg.getString("phone")).commit();
							sp.edit().putString("logo",
									datamsg.getString("logo")).commit();

							sp.edit().putString("temppassword",
									datamsg.getString("temp_password"))
									.commit();

							sp.edit().putString("is_bdqq", "0").commit();
							sp.edit().putString("is_bdwx", "1").commit();
							sp.edit().putString("logintype", "3").commit();

							// The login is recorded both in the application object and in the
							// preferences, so later reads of either source agree.
							m.setlogintype("applogin");
							m.setloginphone(datamsg.getString("phone"));
							sp.edit().putString("login", "applogin").commit();
							sp.edit().putString("loginphone",
									datamsg.getString("phone")).commit();
							msg.what = 2;
							handler.sendMessage(msg);

						}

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

}
