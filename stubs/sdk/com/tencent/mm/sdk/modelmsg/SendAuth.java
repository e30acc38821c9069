// Stand-in for the old WeChat SDK (sign-in and billing service): not WeChat's code; WeChat is
// not on this machine, so it sends and pays nothing.
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseResp;

public class SendAuth {

    /** Sign-in reply: the code the shop turns into the user's openid. */
    public static class Resp extends BaseResp {
        /**
         * Only code is carried; WeChat's SendAuth.Resp also carries state, lang and country.
         */
        public String code;

        @Override
        public int getType() {
            return 1;
        }
    }
}
