/*
 * Checks AplipayConfig's order string and PayResult parsing. The first test makes a new 1024-bit
 * RSA pair, gives AplipayConfig the private key Base64-encoded, and builds an order. Everything
 * before &sign=" must hold the order number, amount and subject. The sign value, URL-decoded and
 * then Base64-decoded, must verify with the public key as SHA1withRSA over exactly that part. The
 * second test reads resultStatus out of answers in Alipay's result form.
 */
package com.wmr.aplipay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.net.URLDecoder;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AplipayConfigTest {

	@Test
	public void orderStringIsSignedWithShopKeyAndCarriesOrder() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair keys = generator.generateKeyPair();
		// getEncoded gives X.509 for the public key and PKCS#8 for the private one; Base64.DEFAULT
		// inserts line breaks.
		String publicKey = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.DEFAULT);
		AplipayConfig config = new AplipayConfig();
		config.setPARTNER("2088001", "pay@shop.example",
				Base64.encodeToString(keys.getPrivate().getEncoded(), Base64.DEFAULT), publicKey, "http://127.0.0.1/notify");

		String order = config.OrderStr("W501", "外卖订单", "30.50");
		// &sign=" is 7 characters, so signAt + 7 is the first character of the signature, which
		// runs to the next quote.
		int signAt = order.indexOf("&sign=\"");
		String content = order.substring(0, signAt);
		assertTrue(content, content.contains("out_trade_no=\"W501\""));
		assertTrue(content, content.contains("total_fee=\"30.50\""));
		assertTrue(content, content.contains("subject=\"外卖订单\""));
		assertTrue(order, order.endsWith("\"&sign_type=\"RSA\""));

		String sign = URLDecoder.decode(order.substring(signAt + 7, order.indexOf('"', signAt + 7)), "UTF-8");
		Signature verifier = Signature.getInstance("SHA1WithRSA");
		verifier.initVerify(KeyFactory.getInstance("RSA")
				.generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT))));
		// The signed text ends before &sign, so sign_type, which follows the signature, is not
		// covered by it.
		verifier.update(content.getBytes("UTF-8"));
		assertTrue(verifier.verify(Base64.decode(sign, Base64.DEFAULT)));
	}

	@Test
	public void payResultReadsStatusOfAlipayAnswer() {
		assertEquals("9000", new PayResult("resultStatus={9000};memo={};result={partner=\"1\"}").getResultStatus());
		assertEquals("6001", new PayResult("resultStatus={6001};memo={用户中途取消};result={}").getResultStatus());
		// An empty answer has no resultStatus, so the status is null.
		assertNull(new PayResult("").getResultStatus());
	}
}
