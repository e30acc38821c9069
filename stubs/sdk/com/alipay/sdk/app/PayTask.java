// Stand-in for Alipay's SDK (billing service): not Alipay's code; it pays nothing and always
// answers unpaid (6001, the user left) in Alipay's result form.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

    public PayTask(Activity activity) {
    }

    /**
     * orderInfo and showLoading are ignored; Alipay's PayTask sends the order to Alipay and waits
     * for the user.
     */
    public String pay(String orderInfo, boolean showLoading) {
        return "resultStatus={6001};memo={用户中途取消};result={}";
    }
}
