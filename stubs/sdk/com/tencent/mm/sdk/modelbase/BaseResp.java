// Stand-in for the old WeChat SDK (sign-in and billing service): not WeChat's code; WeChat is
// not on this machine, so it sends and pays nothing.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {
    public int errCode;
    public String errStr;
    public String openId;

    public abstract int getType();

    /**
     * There are only three codes here; WeChat's SDK also has ERR_COMM -1, ERR_AUTH_DENIED -4 and
     * ERR_UNSUPPORT -5.
     */
    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_USER_CANCEL = -2;
        int ERR_SENT_FAILED = -3;
    }
}
