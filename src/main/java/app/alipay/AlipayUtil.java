/*
 * Prepares what the Alipay SDK needs to start an app payment. createParams fills the request
 * fields, buildOrderParam turns them into the URL-encoded query string, and sign signs the same
 * fields unencoded and returns the sign pair. Both buildOrderParam and sign go through join, which
 * sorts the keys, so the signed text and the sent text list the fields in one order. Both take the
 * map createParams returns, so createParams runs first, and it also commits the new order number
 * to preferences.
 */
package app.alipay;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * Builds an Alipay app-pay order: its parameters (a new order number, kept in myflag
 * ZFBOutTradNo so a pending order can be checked later), the order string and its RSA signature.
 */
public class AlipayUtil {

	public static Map<String, String> createParams(Context context, String appId, boolean rsa2,
			String subject, String body, String amount) {
		// nextInt(90000) + 10000 gives 10000 to 99999, so the number is always 14 time digits
		// followed by 5 random digits.
		String outTradeNo = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date())
				+ (new Random().nextInt(90000) + 10000);
		SharedPreferences.Editor editor = context.getSharedPreferences("myflag", Context.MODE_PRIVATE).edit();
		editor.putString("ZFBOutTradNo", outTradeNo);
		// commit writes synchronously, so the number is stored before this method returns.
		editor.commit();
		Map<String, String> map = new HashMap<String, String>();
		map.put("app_id", appId);
		map.put("biz_content", "{\"timeout_express\":\"30m\",\"product_code\":\"QUICK_MSECURITY_PAY\",\"total_amount\":\""
				+ amount + "\",\"subject\":\"" + subject + "\",\"body\":\"" + body + "\",\"out_trade_no\":\"" + outTradeNo + "\"}");
		map.put("charset", "utf-8");
		map.put("method", "alipay.trade.app.pay");
		map.put("sign_type", rsa2 ? "RSA2" : "RSA");
		map.put("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()));
		map.put("version", "1.0");
		return map;
	}

	/** key=URL-encoded value pairs in key order, joined by &. */
	public static String buildOrderParam(Map<String, String> map) {
		return join(map, true);
	}

	/** "sign=" and the URL-encoded signature of the unencoded pairs; empty when the key can't sign. */
	public static String sign(Map<String, String> map, String privateKey, boolean rsa2) {
		String signature = "";
		try {
			PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(
					new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.DEFAULT)));
			// RSA2 signs with SHA-256 and RSA with SHA-1, matching the sign_type field
			// createParams wrote.
			Signature signer = Signature.getInstance(rsa2 ? "SHA256WithRSA" : "SHA1WithRSA");
			signer.initSign(key);
			signer.update(join(map, false).getBytes("UTF-8"));
			// The signature becomes Base64 without line breaks, then is URL-encoded so it can be
			// appended after the order string.
			signature = URLEncoder.encode(Base64.encodeToString(signer.sign(), Base64.NO_WRAP), "UTF-8");
		} catch (Exception e) {
		}
		return "sign=" + signature;
	}

	private static String join(Map<String, String> map, boolean encode) {
		List<String> keys = new ArrayList<String>(map.keySet());
		// Sorting gives a fixed order: app_id, biz_content, charset, method, sign_type, timestamp,
		// version for the map createParams builds.
		Collections.sort(keys);
		StringBuilder sb = new StringBuilder();
		for (String k : keys) {
			if (sb.length() > 0) sb.append('&');
			String v = map.get(k);
			try {
				sb.append(k).append('=').append(encode ? URLEncoder.encode(v, "UTF-8") : v);
			} catch (Exception e) {
				// If encoding fails, the raw value is written, so the pair is still present.
				sb.append(k).append('=').append(v);
			}
		}
		return sb.toString();
	}
}
