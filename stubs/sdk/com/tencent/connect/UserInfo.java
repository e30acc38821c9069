// Stand-in for QQ's connect SDK (sign-in service): not QQ's code; it signs nobody in by itself.
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

public class UserInfo {

    public UserInfo(Context context, QQToken token) {
    }

    /** QQ's open API can't be reached from here: answers with an error. */
    public void getUserInfo(IUiListener listener) {
        // The listener is called at once on the caller's thread; QQ's UserInfo answers later,
        // after a network request.
        listener.onError(new UiError(-1, "QQ open API is not reachable here"));
    }
}
