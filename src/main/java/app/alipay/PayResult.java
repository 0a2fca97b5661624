package app.alipay;

import java.util.Map;

/** The answer of the Alipay SDK: its status code and result text. */
public class PayResult {
	private String resultStatus, result;

	public PayResult(Map<String, String> rawResult) {
		if (rawResult == null) return;
		resultStatus = rawResult.get("resultStatus");
		result = rawResult.get("result");
	}

	public String getResultStatus() { return resultStatus; }
	public String getResult() { return result; }
}
