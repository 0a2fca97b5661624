/*
 * Runs the same signed XML order query as WxOrderQueryTask but has no callback. For a paid order
 * it stores the new expiry in the "myflag" preferences and reports the payment with channel "wx5"
 * plus the app's channel metadata. The flow is to sign the four request values, put them and the
 * signature into XML, POST it to the order-query endpoint, and parse the reply on the main thread.
 * Unlike the query task, it leaves the stored order numbers in place and keeps the whole
 * transaction id. It shows a toast only when no reply arrived; other failures are silent.
 */
package app.payment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Xml;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import model.KeyValue;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xmlpull.v1.XmlSerializer;

import ui.AppConfig;

import app.util.DigestUtil;

public class WxOrderTask extends AsyncTask<String, Void, String> {

	public Activity activity;
	public final static String ALPHABET = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

	public WxOrderTask(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Builds key=value& for each pair in list order, appends the API key, hashes the result with
	 * DigestUtil and upper-cases it; the pairs are added alphabetically by key.
	 */
	private String sign(List<KeyValue> params) {
		// merge all parameters
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < params.size(); i++) {
			builder.append(params.get(i).getKey());
			builder.append('=');
			builder.append(params.get(i).getValue());
			builder.append('&');
		}
		// sign
		builder.append("key="+"YOUR_WX_API_KEY");
		String sign = DigestUtil.hash(builder.toString().getBytes()).toUpperCase();
		Log.e("orion", sign);
		return sign;
	}

	@Override
	public void onPreExecute() {
		super.onPreExecute();
	}

	@SuppressWarnings("resource")
	@Override
	public String doInBackground(String... params) {
		// prepare values to sign
		String nonce_str = randomString(16, ALPHABET);
		String out_trade_no=params[0];
		List<KeyValue> signParams = new LinkedList<KeyValue>();
		signParams.add(new KeyValue("appid", "YOUR_WX_APP_ID"));
		signParams.add(new KeyValue("mch_id", "YOUR_WX_MCH_ID"));
		signParams.add(new KeyValue("nonce_str", nonce_str));
		signParams.add(new KeyValue("out_trade_no", out_trade_no));

		String sign = sign(signParams);

		// The XML must carry exactly the values that were signed, or the sign field no longer
		// matches them.
		String xmlstring = null;
		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			final XmlSerializer s = Xml.newSerializer();
			s.setOutput(os, "UTF-8");
			s.startDocument("UTF-8", null);
			{
				s.startTag(null, "xml");
				{
					s.startTag(null, "appid");
					{
						s.text("YOUR_WX_APP_ID");
					}
					s.endTag(null, "appid");
					s.startTag(null, "mch_id");
					{
						s.text("YOUR_WX_MCH_ID");
					}
					s.endTag(null, "mch_id");
					s.startTag(null, "out_trade_no");
					{
						s.text(out_trade_no);
					}
					s.endTag(null, "out_trade_no");
					s.startTag(null, "nonce_str");
					{
						s.text(nonce_str);
					}
					s.endTag(null, "nonce_str");
					s.startTag(null, "sign");
					{
						s.text(sign);
					}
					s.endTag(null, "sign");
				}
				s.endTag(null, "xml");
			}
			s.endDocument();
			byte[] buf = os.toByteArray();
			xmlstring = new String(buf, "UTF-8");
			os.flush();
			os.close();
		} catch (Exception e) {
			return null;
		}
		String SubmitUrl = "https://api.mch.weixin.qq.com/pay/orderquery";
		OutputStream outputStream = null;
		String result = null;
		try {
			URL url = new URL(SubmitUrl);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false);
			con.setRequestMethod("POST");
			// The body is written before getInputStream, which sends the request; an error status
			// throws, and null is returned.
			outputStream = con.getOutputStream();
			outputStream.write(xmlstring.getBytes("utf-8"));
			InputStream inputStream = con.getInputStream();
			StringBuffer buffer = new StringBuffer();
			BufferedReader bReader = new BufferedReader(
					new InputStreamReader(inputStream));
			String temp = null;
			while (null != (temp = bReader.readLine())) {
				buffer.append(temp);
			}
			result = buffer.toString();
			outputStream.close();
			return result;
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public void onPostExecute(String result) {
		// Starts as "wx5" and only gets the metadata suffix on the success path, just before
		// reporting.
		String channel = "wx5";
		// A null reply shows a toast and changes nothing else.
		if (result == null) {
			Toast.makeText(activity, "支付订单查询失败！", Toast.LENGTH_SHORT).show();
			return;
		}
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			InputStream is = new ByteArrayInputStream(result.getBytes());
			DocumentBuilder builder = dbf.newDocumentBuilder();
			Document doc = builder.parse(is);
			is.close();

			Element rootElt = doc.getDocumentElement();
			
			Element retCode = (Element) rootElt.getElementsByTagName("return_code").item(0);
			
			Element tradeState = (Element) rootElt.getElementsByTagName("trade_state").item(0);
			// A missing element makes item(0) null; the exception is caught in silence and nothing
			// is stored.
			if (retCode.getFirstChild().getNodeValue().equals("SUCCESS") && tradeState.getFirstChild().getNodeValue().equals("SUCCESS"))
			{
				
				Element transaction_id_node=(Element)rootElt.getElementsByTagName("transaction_id").item(0);
				String transaction_id = transaction_id_node.getFirstChild().getNodeValue();
				
				Element out_trade_no_node=(Element)rootElt.getElementsByTagName("out_trade_no").item(0);
				String out_trade_no = out_trade_no_node.getFirstChild().getNodeValue();
				
				Element attach_node=(Element)rootElt.getElementsByTagName("attach").item(0);
				String attach = attach_node.getFirstChild().getNodeValue();
				// With fewer than three '|' parts, neither storage nor report happens.
				if(attach.split("\\|").length>=3)
				{
				// e.g. attach "a|b|365" sets the expiry 365 days from now; a non-numeric field
				// throws and is swallowed.
				int addedday=Integer.valueOf(attach.split("\\|")[2]);
				Calendar c = Calendar.getInstance();
				c.add(Calendar.DATE, addedday);     //当日加上天数
				SimpleDateFormat   format   =   new   SimpleDateFormat("yyyy-MM-dd");
				String enddate = format.format(c.getTime());
				
				SharedPreferences myflag = activity.getSharedPreferences("myflag", Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = myflag.edit();
				edit.putBoolean("payapp", true);
				edit.putString("qixiandate", enddate);
				// commit writes synchronously, so the expiry is stored before the report task
				// starts.
				edit.commit();
				//执行上报服务器
				String deviceInfo;
				String androidId="";
				try {
					// "channel7" as metadata turns "wx5" into "wx57"; NameNotFoundException leaves
					// "wx5".
					channel+=activity.getPackageManager().getApplicationInfo(
							activity.getPackageName(),
							PackageManager.GET_META_DATA).metaData
							.getString("UMENG_CHANNEL").replace("channel", "");
				} catch (PackageManager.NameNotFoundException e) {
				}
				String phoneid=AppConfig.getDeviceSn(activity);
				androidId = android.provider.Settings.System.getString(  activity.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
				// Fields joined by '|': phoneid, basePrice, appId, channel, halfYearDays,
				// androidId, reportTag.
				deviceInfo=phoneid+"|"+PayConfig.basePrice+"|"+AppConfig.appId+"|"+channel+"|"+PayConfig.halfYearDays+"|"+androidId+"|"+AppConfig.reportTag;
				PayReportTask asyncTask=new PayReportTask(activity);
				asyncTask.execute(deviceInfo);
				}
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Draws length characters uniformly from symbol with java.util.Random; an empty symbol makes
	 * nextInt throw.
	 */
	public static String randomString(int length, String symbol) { 
		StringBuffer sb = new StringBuffer(); 
		Random random = new Random(); 
		for (int i = 0; i < length; i++) 
		{ 
		sb.append(symbol.charAt(random.nextInt(symbol.length()))); 
		} 
		String strRandom = sb.toString(); 
		return strRandom; 
	} 
}
