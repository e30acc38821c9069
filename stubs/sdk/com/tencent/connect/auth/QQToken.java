// Stand-in for QQ's connect SDK (sign-in service): not QQ's code; it signs nobody in by itself.
package com.tencent.connect.auth;

/** The session of one app: QQ's access token, its expiry and the user's openid. */
public class QQToken {
    public String appId;
    public String accessToken;
    public String openId;
    public long expiresAt;

    public QQToken(String appId) {
        this.appId = appId;
    }
}
