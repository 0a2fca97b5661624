package com.solnerel.pay;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.solnerel.data.NoScrollListView;
import com.solnerel.kaoshi.kjcj.Page_WebDis;
import com.solnerel.kaoshi.kjcj.R;
import com.solnerel.kaoshi.kjcj.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import app.alipay.AlipayUtil;
import app.alipay.PayResult;

import model.KeyValue;
import model.PriceItem;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import ui.AppConfig;

import app.util.DigestUtil;

import app.payment.VipActivateTask;
import app.payment.IdEncoder;
import app.payment.WxOrderTask;
import app.payment.PayConfig;

import okhttp3.RequestBody;
import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.OkHttpClient;

public class PayActivityV2 extends Activity{
	public static final String TAG = "MicroMsg.SDKSample.PayActivity";
	private ImageView weixinSelectIcon,alipaySelectIcon;
	private Button    payButton;
	
	private PayReq payReq;
	private Map<String,String> prepayResult;
	private StringBuffer signLog;
	private ProgressDialog progressDialog;
	private String subject = "KJCJ Vip Service";
	private String productTitle = "初级会计考试付费包";
	private String productDescription = "开通初级会计考试全部权限";
	
	private final IWXAPI weixinApi = WXAPIFactory.createWXAPI(this, null);
	private PriceAdapter priceAdapter;
	private int selectedIndex = 0;
	private List<PriceItem> priceList = new ArrayList<PriceItem>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay);
		
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
			int width = metrics.widthPixels;
			int height = metrics.heightPixels;
			double ratio = (float) height / width;
			if (ratio > 1.8 || ratio < 0.55) AppConfig.setStatusBarColor(PayActivityV2.this, R.color.topbanner);
		}


		PayConfig.defaultPlan=1;//1 alipay; 2 weixin Pay


		final LinearLayout alipayLayout = (LinearLayout)findViewById(R.id.btn_zhifubao);
		final LinearLayout weixinLayout = (LinearLayout)findViewById(R.id.btn_weixin);
		alipaySelectIcon = (ImageView)findViewById(R.id.select_zhifubao);
		weixinSelectIcon = (ImageView)findViewById(R.id.select_weixin);
		payButton        = (Button)findViewById(R.id.unifiedorder_btn);
		
		
		//加载价格配置，没有数据则采用备用配置
		parsePriceList(PayConfig.vipPlanList);
		if(priceList.size()==0) {
			parsePriceList(PayConfig.vipPlanListAlt);
		}


		ListView priceListView=(NoScrollListView)findViewById(R.id.pricelist);
		priceAdapter = new PriceAdapter(PayActivityV2.this, priceList);
		priceAdapter.setSelectedIndex(selectedIndex);
		priceAdapter.setPriceMode(PayConfig.defaultPlan);
		priceListView.setAdapter(priceAdapter);

		priceListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent,View v,int position,long id)
			{
				selectedIndex=position;

				refreshPriceSelection();

			}});

		refreshPriceSelection();
		((TextView)findViewById(R.id.jieshao)).setText(Html.fromHtml(
				"1、付款完成后将自动开通VIP权限；<br>"+
				"2、VIP将绑定您付款的这台设备（VIP权限仅限本设备使用，如需切换VIP权限到其他设备，请详见下方VIP更换手机说明），开通后卸载再安装本APP依然会自动激活VIP；<br>"+
				"3、开通后可以练习所有题目，并且可使用包括搜题、云笔记、模拟考试记录查询等所有功能，<strong>有效期内再无任何收费</strong>；<br>"+
				"4、付款后如未开通成功请联系QQ客服或email，有专人为您服务；<br>"));
		
		

		payReq=new PayReq();
		signLog=new StringBuffer();
		



		//注册微信
		
		weixinApi.registerApp("YOUR_WX_APP_ID");

		//set default payment type, if provided

		int payType=PayConfig.payType;

		//if no defined one, using the alipay
		if(payType==1) {
			alipayLayout.setVisibility(View.VISIBLE);
			weixinLayout.setVisibility(View.GONE);
			PayConfig.defaultPlan=1;		
			alipaySelectIcon.setImageResource(R.drawable.pay_select_on);
			weixinSelectIcon.setImageResource(R.drawable.pay_select_off);

		}else if(payType==2) {
			alipayLayout.setVisibility(View.GONE);
			weixinLayout.setVisibility(View.VISIBLE);
			PayConfig.defaultPlan=2;
			weixinSelectIcon.setImageResource(R.drawable.pay_select_on);
			alipaySelectIcon.setImageResource(R.drawable.pay_select_off);
		}else {
			PayConfig.defaultPlan=1;
			weixinSelectIcon.setImageResource(R.drawable.pay_select_off);
			alipaySelectIcon.setImageResource(R.drawable.pay_select_on);			
		}

		//切换到支付宝
		alipayLayout.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				PayConfig.defaultPlan=1;			
				weixinSelectIcon.setImageResource(R.drawable.pay_select_off);
				alipaySelectIcon.setImageResource(R.drawable.pay_select_on);

				refreshPriceSelection();
			}});

		//切换到微信支付
		weixinLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {					
				PayConfig.defaultPlan=2;
				weixinSelectIcon.setImageResource(R.drawable.pay_select_on);
				alipaySelectIcon.setImageResource(R.drawable.pay_select_off);
				refreshPriceSelection();
			}});
		

		//Goto trigger the payment process
		payButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				SharedPreferences sharaedPref = getSharedPreferences("myflag",MODE_PRIVATE);

				//to determine if it has already a payed user
				if(sharaedPref.getBoolean("payapp", false)){
					Toast.makeText(PayActivityV2.this, "您已经开启了高级权限，无需再次支付！谢谢！", Toast.LENGTH_LONG).show();
					return;
				}else if(PayConfig.defaultPlan==0){
					Toast.makeText(PayActivityV2.this, "请选择支付方式。", Toast.LENGTH_LONG).show();
					return;
				}				

				//start the selected payment
				if(PayConfig.defaultPlan==1) {
					startAlipayPay();
				}else if(PayConfig.defaultPlan==2) {
					new PrepayTask().execute();
				}

			}});
		
		Button vipBtn = (Button)findViewById(R.id.btn_vip);
		vipBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {

				Intent intent=new Intent();
				intent.setClass(PayActivityV2.this, Page_FCode.class);
				startActivity(intent);

			}});
		
		Button huanBtn = (Button)findViewById(R.id.huanji);
		huanBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {

				Intent intent=new Intent();
				Bundle bd=new Bundle();
				intent.setClass(PayActivityV2.this, Page_WebDis.class);
				bd.putString("url", "http://coupon.example/data/copyright/huanji.html");
				bd.putString("name", "Vip用户更换手机");
				intent.putExtras(bd);
				startActivity(intent);

			}});

		
		ImageButton backImage = (ImageButton)findViewById(R.id.ImageButton_back);
		backImage.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				queryPendingOrders();
				finish();
				overridePendingTransition(R.anim.popup_enter_left,R.anim.popup_exit_right);
			}});


	}


	//back button
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) 
		{
			queryPendingOrders();
			finish();
			overridePendingTransition(R.anim.popup_enter_left,R.anim.popup_exit_right);
		}
		return false;	
	}


	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		
		SharedPreferences sharaedPref = getSharedPreferences("myflag",MODE_PRIVATE);
		
		if(sharaedPref.getBoolean("payapp", false)){		
			finish();
		}
		
		IdEncoder isn= new IdEncoder();
		authInfo=isn.encrypt("/RI75Pma2kmE4t58LpayNTOhnku+W9xU4zDku40E7hwKVG+tSNEq6CdcVTfXfYv2UlkfiVufUYMn\n" +
				"wO7q9UGW++qTXiGH/JBrjAB3k7LdAG0w1wTApE0+fNfPM14dtfpVBf4G7P1GALxPdh9p2BruYHWN\n" +
				"R4exSPDcX0sd+wFlkRooaf3wlSHnaa/l04ehZKStw8B8gU0+GCkHSYX1GBFFe2g1a/VwCjhPLqal\n" +
				"kAvpyMqAEih9xMs8ZGTJz89umjDaGTzlj6Xb9aRDHzfkikcBBYQxVDWgkpsgdxF2lStB4M716q42\n" +
				"7ezD9Zm+Xkms6VZN7FV9j6MEbNnqs836ZYdT8nK6EWx7j/FCfmYnK1HKDijjh4OP1VpxgBIoTyp5\n" +
				"sEDTOPfOYEVHDb5Xu6kb7oG/SEyDobMuy+KEOF0kT3Kt/nZzYwWcICv8JK5fcXs+fBwiLJcl/3yN\n" +
				"IIoDAK75+D9ccyV0E++KsimPUsQbt+I24Vsgzo4t8LyacLzVDI72NctNGFhR4Ds0Q5xhbhno7U+M\n" +
				"0GvRZLRLVKyVEB0wslXF0ItxU8eny1Lh9kc+COROYakXaS5h95IOLWrP9w+B1ZzjXm8R2x0lhSmc\n" +
				"IrBLY7JufdVRNmqJIykA/pN4TthkFXwst7hySYT2aPsDJfYfKCsyGoFaGbc+RkmuL0ml+3EPCEbY\n" +
				"Gybgt1P1Fynn568xYzTeauoEYoOgQgImKSDYEvCObDUn6qysOz34CkrwUe4nxqEGrnU9G+3o2Jpc\n" +
				"U8wPH9Z73hupi8W9WflSQ79fiMI9hQy/DBPFQ0ltXpr/Uauujjm0l+8FkdOS903yILmIGPgNPY/p\n" +
				"KcLIDiDLIcTOlX+YHzdXGo5+0OZP1k1jMMGXbxI9AbmmZuf0l/grdXZQnoeBbg0Zy22emrvkQLDA\n" +
				"Mo/zwK1lXag26dAcEuQYFOv99lQA/EXmRJdA2lXp8DbmBL/r2Gbnsw18pEogamoxKX4cFrP7ChgR\n" +
				"CkSVZsXshev4wV9xma2f7wnj5Ptp8sgIWtIKA0HqdpfpAgK0wXz6FWbF53fYbsl2V2393gqDH/5T\n" +
				"KskSwK+uKiexdIWJ/a89OJh0U8Xh+97AHgu59o/ZxT6Q2IzafUZ0mRyiEtMi1aT8xXr1ztHJH45E\n" +
				"eL4YD9/VhOCQCAerw49sqaS/CbXPG8MgELemgfShWZuwsMBNkQrZh9EoPnVZCQu8OdcLkZJZDYLt\n" +
				"i/dPNplZwz/X79qw/8hkCsT/Fhqt859OT+TaATsZnRCNV06+YIh/JGCLz71oGcdhf3oSrEyZCYKI\n" +
				"FigMo5FhjAZZlpGUorwZ0fnXlfqHVOuxAkz6eJkW2cJW4D8wFRBnRYQB5/w+nXKpWcptyWLfETGt\n" +
				"hHeV9Et3ZnTjwHpCABWHyZjTIbgPmQwqVX6LXMnoHKKsg49tzhx6TtqSoNXYTQZMjiZXiV9+Sf+I\n" +
				"xAAKlMJulG3Zc5UNwCcF0AhCDV9BvKymnDa15joWvCdFvtA0y6yoHO2zps7OZF7F+CF6N2+BQ+Sr\n" +
				"prWfjohUMyDKyQUU4ehT2JsBaPNVMo4+qIav6y5chhNSKco/7lI5wp0KctaaLJDd5WJMkwmbTca8\n" +
				"Ue2l5CYXyc3TyEeDv5I9Se31hVr6Wi1CELjMDJs1YKLLacyDxDic33lQuhknDjhapYEYXOqw3nAQ\n" +
				"n5Nrh8nnIfYoHo8yLCw8eBeggtqz9KPm0gMcJ6wMWa3vS9dpZPsOwJIiWZUZQHEv/uNR0w0tCVCl\n" +
				"cvQ5DI7okA23WBIpHOjbMr2/4+0SDHTK77HLZnqVxYaT6l+wgHXmzUSnWZu2/GTNBS1ONKSUSgCT\n" +
				"Fegoxnpy27jOX+WHdQviDHV+m+Xv0k0kVWM49FayZAlmv3d80sYKvb5ftIQzjMAfgUmEb7jp74IQ\n" +
				"4E2HWlGuZ64K3O+IolZv3S+83kiMbN78yc6W9ltvjt+1kMOrt2WbsSrzgzU8sTLCHhZLwNMk0ei5\n" +
				"uM2sTPLc6H1AGdepJIxf+dZVguA2M4tK//VHYC2QUIcNfzRPMhLMyxALg6U1o2z1cnb8VbGQkSxP\n" +
				"0ajmqg9RGveoJonY5D0RXE6aLvLsTDz8sTEspY/OU7dKQjstJKqAG6ohVXVLWjx5l4iiLaAYw0M2\n" +
				"3oPyLBmtGFGODp46z3kI8xbyWfknLjrMiJr1/7zEjvSSM6YB\n");		
	}
	


	private void parsePriceList(String info) {
		try {
			String[] list = info.split("\\|");
			for(int i=0;i<list.length;i++)
			{
				PriceItem it=new PriceItem();
				String[] items=list[i].split("\\^");

				if(items.length==3) {
					it.setDescription(items[2]);
					it.setDays(Integer.valueOf(items[1]));

					String[] pinfo=items[0].split(":");

					if(pinfo.length==3) {
						it.setAlipayPrice(Float.parseFloat(pinfo[0]));//Price
						it.setWeixinPrice(Float.parseFloat(pinfo[1]));
						it.setOldPrice(pinfo[2]);//old price
						priceList.add(it);
					}
				}
			}

		}catch (Exception e){return;}

	}

	private void refreshPriceSelection(){

		PayConfig.halfYearDays=priceList.get(selectedIndex).getDuration();

		if(PayConfig.defaultPlan==1) PayConfig.basePrice=priceList.get(selectedIndex).getAlipayPrice() ;
		else PayConfig.basePrice=priceList.get(selectedIndex).getWeixinPrice() ;

		payButton.setText("立即支付"+PayConfig.basePrice+"元");

		priceAdapter.setSelectedIndex(selectedIndex);
		priceAdapter.setPriceMode(PayConfig.defaultPlan);
		priceAdapter.notifyDataSetChanged();
	}
	
	
	private String buildOrderXml(){
		String channel="wx5";
		StringBuffer sb=new StringBuffer();
		
		PackageManager pm = this.getPackageManager();
		try {
			ApplicationInfo appInfo = pm.getApplicationInfo(getPackageName(),PackageManager.GET_META_DATA);
			channel+=appInfo.metaData.getString("UMENG_CHANNEL").replace("channel","");            
		} catch (PackageManager.NameNotFoundException e) {}
		try{
			String nonceStr=generateNonceStr();
			String ci=AppConfig.getDeviceSn(this);
			
			String androidId= Settings.System.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
			
			String attachStr=ci+"|"+AppConfig.getDeviceSn(this)+"|"+PayConfig.halfYearDays+"|"+channel+"|"+androidId;
			if(AppConfig.phone!=null && AppConfig.userId>0) {
				attachStr=ci+"|"+AppConfig.getDeviceSn(this)+"|"+PayConfig.halfYearDays+"|"+channel+"|"+androidId+"|XXX|"+AppConfig.userId;
			}
			sb.append("</xml>");
			List<KeyValue> packageParams = new LinkedList<KeyValue>();
			packageParams.add(new KeyValue("appid", "YOUR_WX_APP_ID")); 
			packageParams.add(new KeyValue("attach",attachStr)); 
			packageParams.add(new KeyValue("body", subject+" D"+PayConfig.halfYearDays));
			packageParams.add(new KeyValue("mch_id", "YOUR_WX_MCH_ID")); 
			packageParams.add(new KeyValue("nonce_str",nonceStr)); 
			packageParams.add(new KeyValue("notify_url",AppConfig.baseUrl+"api/WXNotifyNew"));

			packageParams.add(new KeyValue("out_trade_no",generateOutTradeNo()));
			packageParams.add(new KeyValue("spbill_create_ip", "127.0.0.1"));

			BigDecimal bigTotal=new BigDecimal(PayConfig.basePrice);
			bigTotal=bigTotal.multiply(new BigDecimal("100.0"));
			bigTotal=bigTotal.setScale( 0, BigDecimal.ROUND_HALF_UP );

			packageParams.add(new KeyValue("total_fee",bigTotal.intValue()+"")); 
			packageParams.add(new KeyValue("trade_type","APP")); 


			String sign=computeWeixinSign(packageParams);

			packageParams.add(new KeyValue("sign",sign)); 

			return toXmlBody(packageParams);
		}catch(Exception e){return null;}

	}	

	
  	private void fillPayRequest(){

		payReq.appId = "YOUR_WX_APP_ID";
		payReq.partnerId = "YOUR_WX_MCH_ID";
		payReq.prepayId = prepayResult.get("prepay_id");
		payReq.packageValue = "Sign=WXPay";
		payReq.nonceStr=generateNonceStr();
		payReq.timeStamp = String.valueOf(currentTimestamp());



		List<KeyValue> signParams = new LinkedList<KeyValue>();
		signParams.add(new KeyValue("appid", payReq.appId));
		signParams.add(new KeyValue("noncestr", payReq.nonceStr));
		signParams.add(new KeyValue("package", payReq.packageValue));
		signParams.add(new KeyValue("partnerid", payReq.partnerId));
		signParams.add(new KeyValue("prepayid", payReq.prepayId));
		signParams.add(new KeyValue("timestamp", payReq.timeStamp));


		payReq.sign = signParams(signParams);                
		Log.e("orion", signParams.toString());
	}
	
	
	private String generateNonceStr(){
		int r=new Random().nextInt(Integer.MAX_VALUE);
		return (DigestUtil.hash(String.valueOf(r).getBytes()));


	}
	private String generateOutTradeNo(){
		int r=new Random().nextInt(Integer.MAX_VALUE);
		String str=DigestUtil.hash(String.valueOf(r).getBytes());
		SharedPreferences sharedPref = getSharedPreferences("myflag",MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("WXOutTradNo", str);
		editor.commit();

		return str;

	}
	private long currentTimestamp(){
		return System.currentTimeMillis()/1000;
	}

	private void sendWeixinPay(){
		weixinApi.registerApp("YOUR_WX_APP_ID");
		weixinApi.sendReq(payReq);
	}

	private String signParams(List<KeyValue> params){
		StringBuilder sb=new StringBuilder();
		for(int i=0; i<params.size(); ++i){
			sb.append(params.get(i).getKey());
			sb.append('=');
			sb.append(params.get(i).getValue());
			sb.append('&');
		}
		sb.append("key=");
		sb.append("YOUR_WX_API_KEY");
		signLog.append("sign str\n"+sb.toString()+"\n\n");        
		String result=DigestUtil.hash(sb.toString().getBytes()).toUpperCase();
		Log.e("orion",result);
		return result;
	}

	private String toXmlBody(List<KeyValue> params){
		StringBuilder sb=new StringBuilder();
		sb.append("<xml>");
		for(int i=0; i<params.size(); ++i){
			sb.append("<"+params.get(i).getKey()+">");
			sb.append(params.get(i).getValue());
			sb.append("</"+params.get(i).getKey()+">");        
		}
		sb.append("</xml>");

		Log.e("orion",sb.toString());
		return sb.toString();
	}


	private String computeWeixinSign(List<KeyValue> params){
		StringBuilder sb = new StringBuilder();
		for(int i=0; i<params.size(); ++i){
			sb.append(params.get(i).getKey());
			sb.append('=');
			sb.append(params.get(i).getValue());
			sb.append('&');
		}
		sb.append("key=");
		sb.append("YOUR_WX_API_KEY");
		String result = DigestUtil.hash(sb.toString().getBytes()).toUpperCase();
		Log.e("orion",result);
		return result;
	}


	private class PrepayTask extends AsyncTask<Void, Void, Map<String,String>> {

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(PayActivityV2.this,"信息提示", "正在初始化支付订单，如果15秒后未跳转请重新提交微信付款。", true, true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface arg0) {
					SharedPreferences sharedPref = getSharedPreferences("myflag",MODE_PRIVATE);
					SharedPreferences.Editor editor = sharedPref.edit();
					editor.putString("WXOutTradNo", null);
					editor.commit();
				}});
		}

		@Override
		protected void onPostExecute(Map<String,String> result) {
			prepayResult = result;
			if(result==null || result.get("return_code")==null || result.get("return_code").equals("FAIL") || result.get("prepay_id")==null){

				if (progressDialog != null) {
					progressDialog.dismiss();
				}				
				Toast.makeText(PayActivityV2.this, "获取支付信息失败！",Toast.LENGTH_LONG).show();
				return;
			}
			fillPayRequest();
			sendWeixinPay();
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}


		@Override
		protected Map<String,String> doInBackground(Void... params) {
			String url = String.format("https://api.mch.weixin.qq.com/pay/unifiedorder");
			String entity = buildOrderXml();
			Log.e("orion",entity);

			OkHttpClient client = new OkHttpClient();
			MediaType mediaType = MediaType.parse("text/x-markdown; charset=utf-8");	        

			Call call = client.newCall(new Request.Builder()
					.url(url)
					.post(RequestBody.create(mediaType, entity))
					.build() );



			String response="";
			try {			
				response=call.execute().body().string();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return parseXmlToMap(response);

		}		
	}

	public Map<String,String> parseXmlToMap(String xml){
		try{
			Map<String, String> payInfo = new HashMap<String, String>();
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(xml));
			int eventType = parser.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {
				String nodeName=parser.getName();
				switch(eventType){
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					if("xml".equals(nodeName)==false){
						payInfo.put(nodeName,parser.nextText());
					}
					break;					
				}
				eventType = parser.next();
			}


			return payInfo;
		}catch(Exception e){
			Log.e("orion",e.toString());
		}
		return null;
	}
	
	
	private void queryPendingOrders(){
		
		SharedPreferences sharedPref = getSharedPreferences("myflag",MODE_PRIVATE);
		String WxOutTradNo=sharedPref.getString("WXOutTradNo", null);
		String ZfbOutTradNo=sharedPref.getString("ZFBOutTradNo", null);
		boolean payapped=sharedPref.getBoolean("payapp", false);
		
		if(payapped) return;

		if(WxOutTradNo!=null) new WxOrderTask(this).execute(WxOutTradNo);
		
		if(ZfbOutTradNo!=null){
			String ci=AppConfig.getDeviceSn(this);
			new VipActivateTask(this,true).execute(ci);
		}
		
	}
	

	//alipay
	private static final int ALIPAY_PAY_FLAG = 1;
	private static final int ALIPAY_CHECK_FLAG = 2;
	private String authInfo="";

	public void startAlipayPay() {
		boolean hasAuthInfo=false;			
		if(authInfo.length()>0)  hasAuthInfo=true;

		Map<String, String> map_params = AlipayUtil.createParams(this, "YOUR_ALIPAY_APP_ID", hasAuthInfo,
				productTitle+"D"+PayConfig.halfYearDays, productDescription, ""+PayConfig.basePrice);
		String orderParam = AlipayUtil.buildOrderParam(map_params);
		String sign = AlipayUtil.sign(map_params, authInfo, hasAuthInfo);
		final String orderInfo = orderParam + "&" + sign;

		Runnable payRunnable = new Runnable() {
			@Override
			public void run() {
				PayTask alipay = new PayTask(PayActivityV2.this);
				Map<String,String> result = alipay.payV2(orderInfo,true);
				Log.i("msp", result.toString());
				Message msg = new Message();
				msg.what = ALIPAY_PAY_FLAG;
				msg.obj = result;
				handler.sendMessage(msg);
			}
		};
		new Thread(payRunnable).start();
	}

	Handler handler = new Handler(){
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ALIPAY_PAY_FLAG:
			{
				PayResult payResult = new PayResult((Map<String,String>) msg.obj);
				String resultInfo = payResult.getResult();
				String resultStatus = payResult.getResultStatus();
				// 判断resultStatus 为9000则代表支付成功
				if (TextUtils.equals(resultStatus, "9000")) {
					try {
						JSONObject jsonObject = new JSONObject(resultInfo);
						JSONObject response = jsonObject.getJSONObject("alipay_trade_app_pay_response");
						String trade_no = response.getString("trade_no");
						Intent intent = new Intent();
						intent.setClass(PayActivityV2.this, WXPayEntryActivity.class);
						Bundle bd=new Bundle();
						bd.putString("trade_no", trade_no);
						intent.putExtras(bd);
						startActivity(intent);
					} catch (JSONException e) {
						Toast.makeText(PayActivityV2.this, "支付结果确认中,如支付成功请勿重复支付！", Toast.LENGTH_SHORT).show();
					}
				} else {
					if(TextUtils.equals(resultStatus, "8000")){
						Toast.makeText(PayActivityV2.this, "支付结果确认中", Toast.LENGTH_SHORT).show();
					}else if(TextUtils.equals(resultStatus, "4000")){
						Toast.makeText(PayActivityV2.this, "请检查是否安装支付宝钱包，或者支付宝是否处于运行状态！", Toast.LENGTH_SHORT).show();
						SharedPreferences sharedPref = getSharedPreferences("myflag",MODE_PRIVATE);
						SharedPreferences.Editor editor = sharedPref.edit();
						editor.putString("ZFBOutTradNo", null);
						editor.commit();
					}else{
						// 其他值视为支付失败
						Toast.makeText(PayActivityV2.this, "支付失败！", Toast.LENGTH_SHORT).show();

						SharedPreferences sharedPref = getSharedPreferences("myflag",MODE_PRIVATE);
						SharedPreferences.Editor editor = sharedPref.edit();
						editor.putString("ZFBOutTradNo", null);
						editor.commit();
					}
				}
				break;
			}
			case ALIPAY_CHECK_FLAG:
			{
				Toast.makeText(PayActivityV2.this, "检查结果为：" + msg.obj, Toast.LENGTH_SHORT).show();
				break;
			}
			default:
				break;
			}
		};
	};




	class PriceAdapter extends ArrayAdapter<PriceItem> {
		private int selectedIndex=1;
		private int priceMode=1;


		public PriceAdapter(Activity context, List<PriceItem> rps) {
			super(context, 0, rps);
		}

		public void setSelectedIndex(int i){
			selectedIndex=i;
		}
		public void setPriceMode(int i){
			priceMode=i;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = ((Activity)getContext()).getLayoutInflater().inflate(R.layout.item_pay, null);
			TextView tv = (TextView)row.findViewById(R.id.price);
			TextView tvOld = (TextView)row.findViewById(R.id.oldprice);
			TextView tvInfo = (TextView)row.findViewById(R.id.info);
			ImageView iv=(ImageView) row.findViewById(R.id.select_price);
			PriceItem rp = getItem(position);
			if(priceMode==1) {
				tv.setText("￥"+rp.getAlipayPrice());	
			}else {
				tv.setText("￥"+rp.getWeixinPrice());
			}
			tvInfo.setText( rp.getDescription());
			tvOld.setText(Html.fromHtml("<s>"+rp.getOldPrice()+"</s>元"));
			if(position==selectedIndex) iv.setImageResource(R.drawable.pay_select_on);
			else iv.setImageResource(R.drawable.pay_select_off);
			return row;
		}
	}
}
