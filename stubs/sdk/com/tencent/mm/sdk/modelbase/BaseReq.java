// Stand-in for the old WeChat SDK (sign-in and billing service): not WeChat's code; WeChat is
// not on this machine, so it sends and pays nothing.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
    public String openId;

    public abstract int getType();
}
