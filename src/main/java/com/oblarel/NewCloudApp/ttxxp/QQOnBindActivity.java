/*
 * Reuses the inherited binding screen, only setting its isQQ flag at construction.
 */
package com.oblarel.NewCloudApp.ttxxp;

import com.oblarel.NewCloudApp.ttxxp.wxapi.WXLoginActivity;

/**
 * QQ 登录后绑定手机号：与微信绑定同样的界面与步骤，绑定接口为 qqlogin
 */
public class QQOnBindActivity extends WXLoginActivity {

	public QQOnBindActivity() {
		isQQ = true;
	}
}
