/*
 * Receives the WeChat SDK callback when a payment or authorization started elsewhere returns to
 * the app. onCreate and onNewIntent hand each incoming intent to the SDK, which calls onReq or
 * onResp on this activity. For a payment response it shows the error code in a dialog, posts a
 * success, failure or cancel event on the default EventBus, forwards an arg1 code through
 * PayBalanceNewAcivity.h when that field is set, and then finishes.
 */
package com.oblarel.NewCloudApp.ttxxp.wxapi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.oblarel.NewCloudApp.ttxxp.PayBalanceNewAcivity;
import com.oblarel.NewCloudApp.ttxxp.R;

import org.greenrobot.eventbus.EventBus;

import util.InfoEventMessage;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
	
	private static final String TAG = "MicroMsg.SDKSample.WXPayEntryActivity";
	
    private IWXAPI api;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_result);
        
		api = WXAPIFactory.createWXAPI(this,"YOUR_WECHAT_APP_ID", false);

        
        // handleIntent parses the launching intent and dispatches it to onReq or onResp on this
        // handler.
        api.handleIntent(getIntent(), this);
    }

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent() in step with the latest delivery when an existing instance
		// is reused.
		setIntent(intent);
        api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
		Log.e(TAG, "onPayFinish, errCode = " + req.openId);
	}

	@Override
	public void onResp(BaseResp resp) {
		Log.e(TAG, "onPayFinish, errCode = " + resp.errCode + resp.errStr+"xxx");

		// 5: pay response
		if (resp.getType() == 5) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("提示");
			builder.setMessage("微信支付结果" + String.valueOf(resp.errCode));
			Log.e("----------》》》》",String.valueOf(resp.errCode));
			builder.show();
			Message msg = new Message();
			// The outcome has three cases, keyed on errCode. For example, -1 lands here with arg1
			// 89 and a "fail" event. Only ERR_OK and ERR_USER_CANCEL reach the next test, where
			// the "-2" match picks out cancel (also arg1 89), which leaves 0 as success with arg1
			// 88.
			if (resp.errCode != BaseResp.ErrCode.ERR_OK && resp.errCode != BaseResp.ErrCode.ERR_USER_CANCEL) {
				msg.arg1 = 89;
				EventBus.getDefault().post(new InfoEventMessage("微信支付","fail"));
			}else if (String.valueOf(resp.errCode).equals("-2")) {
				msg.arg1 = 89;
				EventBus.getDefault().post(new InfoEventMessage("微信支付取消","fail"));
			}else{
				msg.arg1 = 88;
				EventBus.getDefault().post(new InfoEventMessage("微信支付","success"));
			}
			// When this field is null, the EventBus post above is the only notification sent.
			if (PayBalanceNewAcivity.h != null) {
				PayBalanceNewAcivity.h.sendMessage(msg);
			}
			finish();
		}
		// 1: auth response
		if (resp.getType() == 1) {
			Toast.makeText(this, "code = " + ((SendAuth.Resp) resp).code, Toast.LENGTH_SHORT).show();
		}
		if(resp.errCode != -4){
		}
	}

	
}
