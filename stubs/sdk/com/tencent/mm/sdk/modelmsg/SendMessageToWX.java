// Stand-in for the old WeChat SDK (sign-in and billing service): not WeChat's code; WeChat is
// not on this machine, so it sends and pays nothing.
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseResp;

public class SendMessageToWX {

    /** Share reply; keeps Object's toString, which names the class. */
    public static class Resp extends BaseResp {
        @Override
        public int getType() {
            return 2;
        }
    }
}
