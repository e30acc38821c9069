// Stand-in for the old WeChat SDK (sign-in and billing service): not WeChat's code; WeChat is
// not on this machine, so it sends and pays nothing.
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class PayReq extends BaseReq {
    public String appId;
    public String partnerId;
    public String prepayId;
    public String nonceStr;
    public String timeStamp;
    public String packageValue;
    /**
     * WeChat's PayReq also has extData, which this one lacks.
     */
    public String sign;

    @Override
    public int getType() {
        return 5;
    }

    @Override
    public String toString() {
        return "PayReq appId=" + appId + " partnerId=" + partnerId + " prepayId=" + prepayId
                + " nonceStr=" + nonceStr + " timeStamp=" + timeStamp + " package=" + packageValue
                + " sign=" + sign;
    }
}
