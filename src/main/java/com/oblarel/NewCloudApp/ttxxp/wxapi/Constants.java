/*
 * Holds one static app id string for the WeChat SDK.
 */
package com.oblarel.NewCloudApp.ttxxp.wxapi;

public class Constants {

	// 微信相关的常量定义
	/**
	 * 登录微信所用的appid
	 * 
	 * */
	public static final String APP_ID = "YOUR_WECHAT_APP_ID";


}
