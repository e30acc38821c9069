// Stand-in for QQ's connect SDK (sign-in service): not QQ's code; it signs nobody in by itself.
// login() starts QQ's authorisation (action ACTION_AUTHORIZE) for result with REQUEST_LOGIN;
// only the result that comes back (RESULT_OK with extras openid, access_token, expires_in) signs in.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
    public static final String ACTION_AUTHORIZE = "com.tencent.tauth.AUTHORIZE";
    public static final int REQUEST_LOGIN = 11101;

    private static Tencent instance;
    private QQToken token;

    private Tencent(String appId) {
        token = new QQToken(appId);
    }

    /** The same instance for the same app id, so a session outlives the screen that signed in. */
    public static synchronized Tencent createInstance(String appId, Context context) {
        if (instance == null || !instance.token.appId.equals(appId)) {
            instance = new Tencent(appId);
        }
        return instance;
    }

    public boolean isSessionValid() {
        return token.accessToken != null && token.openId != null
                && token.expiresAt > System.currentTimeMillis();
    }

    public int login(Activity activity, String scope, IUiListener listener) {
        Intent intent = new Intent(ACTION_AUTHORIZE);
        intent.putExtra("app_id", token.appId);
        intent.putExtra("scope", scope);
        activity.startActivityForResult(intent, REQUEST_LOGIN);
        return 0;
    }

    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (requestCode != REQUEST_LOGIN) {
            return false;
        }
        if (resultCode != Activity.RESULT_OK || data == null || data.getStringExtra("openid") == null) {
            listener.onCancel();
            return true;
        }
        try {
            JSONObject values = new JSONObject();
            values.put("openid", data.getStringExtra("openid"));
            values.put("access_token", data.getStringExtra("access_token"));
            values.put("expires_in", data.getStringExtra("expires_in"));
            listener.onComplete(values);
        } catch (JSONException e) {
            listener.onError(new UiError(-1, e.getMessage()));
        }
        return true;
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        token.accessToken = accessToken;
        token.expiresAt = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
    }

    public void setOpenId(String openId) {
        token.openId = openId;
    }

    public QQToken getQQToken() {
        return token;
    }

    public void logout(Context context) {
        token.accessToken = null;
        token.openId = null;
        token.expiresAt = 0;
    }

    /** QQ's open API can't be reached from here. */
    public JSONObject request(String graphPath, Bundle params, String httpMethod) throws Exception {
        // This stub always throws, whereas the real SDK's request() calls QQ's open API for the
        // given path and returns its JSON answer.
        throw new Exception("QQ open API is not reachable here: " + graphPath);
    }
}
