// Stand-in for the old WeChat SDK (sign-in and billing service): not WeChat's code; WeChat is
// not on this machine, so it sends and pays nothing.
// WeChat's reply intent, as this stand-in reads it (the extra names are its own):
//   EXTRA_TYPE int: responses 1 SendAuth.Resp, 2 SendMessageToWX.Resp, 5 PayResp;
//                   requests 3 and 6 (plain), 4 ShowMessageFromWX.Req
//   EXTRA_ERR_CODE int, EXTRA_ERR_STR, EXTRA_OPEN_ID: a response's errCode, errStr, openId
//   EXTRA_CODE: SendAuth.Resp's code
//   EXTRA_DESCRIPTION, EXTRA_EXT_INFO, EXTRA_FILE_PATH: ShowMessageFromWX.Req's message
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.sdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelpay.PayResp;

public class WXAPIFactory {
    public static final String TAG = "WXAPI";
    public static final String EXTRA_TYPE = "wx_type";
    public static final String EXTRA_ERR_CODE = "wx_err_code";
    public static final String EXTRA_ERR_STR = "wx_err_str";
    public static final String EXTRA_OPEN_ID = "wx_open_id";
    public static final String EXTRA_CODE = "wx_code";
    public static final String EXTRA_DESCRIPTION = "wx_description";
    public static final String EXTRA_EXT_INFO = "wx_ext_info";
    public static final String EXTRA_FILE_PATH = "wx_file_path";

    public static IWXAPI createWXAPI(Context context, String appId) {
        return createWXAPI(context, appId, false);
    }

    /**
     * appId and checkSignature are ignored and nothing is kept between calls, whereas WeChat's
     * factory ties the API to the app id.
     */
    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String appId) {
                // Always true, and nothing is registered with WeChat, unlike WeChat's registerApp.
                return true;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                // Never reaches WeChat: the request only goes to the log, and false tells the
                // caller it was not sent.
                Log.i(TAG, "WeChat is not installed, nothing sent: " + req);
                return false;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent == null || !intent.hasExtra(EXTRA_TYPE)) {
                    return false;
                }
                final int type = intent.getIntExtra(EXTRA_TYPE, 0);
                BaseResp resp = null;
                switch (type) {
                    case 1:
                        SendAuth.Resp auth = new SendAuth.Resp();
                        auth.code = intent.getStringExtra(EXTRA_CODE);
                        resp = auth;
                        break;
                    case 2:
                        resp = new SendMessageToWX.Resp();
                        break;
                    case 5:
                        resp = new PayResp();
                        break;
                    case 4:
                        ShowMessageFromWX.Req show = new ShowMessageFromWX.Req();
                        show.message = new WXMediaMessage();
                        show.message.description = intent.getStringExtra(EXTRA_DESCRIPTION);
                        WXAppExtendObject app = new WXAppExtendObject();
                        app.extInfo = intent.getStringExtra(EXTRA_EXT_INFO);
                        app.filePath = intent.getStringExtra(EXTRA_FILE_PATH);
                        show.message.mediaObject = app;
                        handler.onReq(show);
                        return true;
                    case 3:
                    case 6:
                        // Types 3 and 6 arrive as bare BaseReq objects, whereas WeChat's SDK
                        // builds GetMessageFromWX.Req and LaunchFromWX.Req for them.
                        handler.onReq(new BaseReq() {
                            @Override
                            public int getType() {
                                return type;
                            }
                        });
                        return true;
                    default:
                        return false;
                }
                resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_OK);
                resp.errStr = intent.getStringExtra(EXTRA_ERR_STR);
                resp.openId = intent.getStringExtra(EXTRA_OPEN_ID);
                handler.onResp(resp);
                return true;
            }
        };
    }
}
