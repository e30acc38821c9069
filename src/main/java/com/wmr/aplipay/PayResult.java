/*
 * Splits the raw payment reply on ';' and keeps only the text inside resultStatus={...};
 * getResultStatus stays null for empty input or when that field is absent.
 */
package com.wmr.aplipay;

import android.text.TextUtils;

/**
 * 支付宝返回结果：resultStatus={...};memo={...};result={...}
 */
public class PayResult {
	private String resultStatus;

	public PayResult(String rawResult) {
		if (TextUtils.isEmpty(rawResult)) {
			return;
		}
		for (String resultParam : rawResult.split(";")) {
			if (resultParam.startsWith("resultStatus={")) {
				resultStatus = resultParam.substring("resultStatus={".length(), resultParam.lastIndexOf("}"));
			}
		}
	}

	public String getResultStatus() {
		return resultStatus;
	}
}
