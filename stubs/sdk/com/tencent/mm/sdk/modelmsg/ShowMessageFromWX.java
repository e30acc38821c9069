// Stand-in for the old WeChat SDK (sign-in and billing service): not WeChat's code; WeChat is
// not on this machine, so it sends and pays nothing.
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class ShowMessageFromWX {

    public static class Req extends BaseReq {
        public WXMediaMessage message;

        @Override
        public int getType() {
            return 4;
        }
    }
}
