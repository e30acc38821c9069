/*
 * Builds a signed order string for the Alipay payment call. setPARTNER must run first to store
 * partner, seller, private key and notify URL. OrderStr then concatenates fixed key="value"
 * parameters with the order id, product name and amount, signs that exact text through sign, and
 * appends the URL-encoded signature and sign_type. If signing fails, the unsigned parameter string
 * is returned instead.
 */
package com.wmr.aplipay;

import android.util.Base64;

import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * 商城的支付宝配置，生成交给 PayTask 的签名订单串
 */
public class AplipayConfig {
	private String partner;
	private String seller;
	private String rsaPrivate;
	private String rsaPublic;
	private String notifyUrl;

	public void setPARTNER(String partner, String seller, String rsaPrivate, String rsaPublic, String notifyUrl) {
		this.partner = partner;
		this.seller = seller;
		this.rsaPrivate = rsaPrivate;
		this.rsaPublic = rsaPublic;
		this.notifyUrl = notifyUrl;
	}

	/**
	 * @param wmrid   订单号
	 * @param paytype 商品名称
	 * @param allcost 金额
	 * @return 订单参数，加上 sign 与 sign_type
	 */
	public String OrderStr(String wmrid, String paytype, String allcost) {
		// The signature covers this exact text, so nothing may alter it between signing and the
		// returned string.
		String orderInfo = "partner=\"" + partner + "\"" + "&seller_id=\"" + seller + "\""
				+ "&out_trade_no=\"" + wmrid + "\"" + "&subject=\"" + paytype + "\""
				+ "&body=\"" + paytype + "\"" + "&total_fee=\"" + allcost + "\""
				+ "&notify_url=\"" + notifyUrl + "\"" + "&service=\"mobile.securitypay.pay\""
				+ "&payment_type=\"1\"" + "&_input_charset=\"utf-8\"" + "&it_b_pay=\"30m\""
				+ "&return_url=\"m.alipay.com\"";
		try {
			// The Base64 signature is URL-encoded so that its +, / and = characters survive inside
			// the parameter string.
			String sign = URLEncoder.encode(sign(orderInfo), "UTF-8");
			return orderInfo + "&sign=\"" + sign + "\"&sign_type=\"RSA\"";
		} catch (Exception e) {
			e.printStackTrace();
			// On any failure, such as an unset or malformed key, the order string is returned
			// without sign or sign_type.
			return orderInfo;
		}
	}

	/**
	 * SHA1withRSA 签名，私钥为 PKCS#8 Base64
	 */
	private String sign(String content) throws Exception {
		PrivateKey key = KeyFactory.getInstance("RSA")
				.generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(rsaPrivate, Base64.DEFAULT)));
		Signature signature = Signature.getInstance("SHA1WithRSA");
		signature.initSign(key);
		signature.update(content.getBytes("UTF-8"));
		// NO_WRAP keeps the signature on one line, with no inserted newlines.
		return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
	}
}
