/*
 * Shows a list of recommended apps that it downloads as XML over HTTP. onCreate starts a
 * background thread that parses each "pinfo" entry into an AppInfo in the shared items list,
 * leaving out the entry for this app itself. The thread then calls sendMessage with code 3 if any
 * apps were found or 4 if none. The handler reacts on the main thread by hiding the progress bar
 * and either binding a RecommendAdapter to the list or showing a toast. Tapping a row opens that
 * app's purl with ACTION_VIEW.
 */
package com.solnerel.recommend;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solnerel.kaoshi.kjcj.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ui.AppConfig;

import recommendlist.RecommendAdapter;
import recommendlist.AppInfo;

public class recommend extends Activity {
	public RecommendAdapter adapter = null;
	public List<AppInfo> items = null;
	public ProgressBar progressBar;
	public TextView infoText;
	public ListView listView = null;
	public PopupWindow popupWindow = null;
	public String packageName;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rec_main);
		// On API 26 and up, the status bar gets the topbanner color only for screens with a
		// height/width ratio above 1.8 or below 0.55. For example, 2340/1080 ≈ 2.17 qualifies, and
		// so does landscape 1080/2340 ≈ 0.46, while 1920/1080 ≈ 1.78 does not.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			DisplayMetrics mDisplayMetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getRealMetrics(mDisplayMetrics);
			int width = mDisplayMetrics.widthPixels;
			int height = mDisplayMetrics.heightPixels;
			float ratio = (float) height / width;
			if (ratio > 1.8 || ratio < 0.55) {
				AppConfig.setStatusBarColor(this, R.color.topbanner);
			}
		}

		// Resolves this app's own package name, which the parse loop compares with each entry's
		// uri so the app never recommends itself.
		try {
			PackageInfo pi = getPackageManager()
					.getPackageInfo(getPackageName(), 0);
			packageName = pi.packageName;
		} catch (PackageManager.NameNotFoundException e) {
		}

		listView = (ListView) findViewById(R.id.plist);
		items = new ArrayList<AppInfo>();

		// Network access and parsing run off the main thread, and results reach the UI only
		// through handler messages.
		new Thread(new Runnable() {

			@Override
			public void run() {
				DocumentBuilderFactory factory = DocumentBuilderFactory
						.newInstance();
				try {

					URL url;
					url = new URL("http://apps.example/apk/rec_kaoshi.xml");
					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					conn.setDoInput(true);
					conn.connect();

					InputStream is = conn.getInputStream();
					// parse the input stream here, Example: if content is XML
					DocumentBuilder builder = factory.newDocumentBuilder();
					Document document = builder.parse(is);
					Element root = document.getDocumentElement();
					AppInfo appInfo = null;
					// Each pinfo element becomes one AppInfo: its mode attribute plus the text of
					// its name, purl, uri, pic and info children; any other child tag is ignored.
					NodeList lstNode = root.getElementsByTagName("pinfo");
					for (int i = 0; i < lstNode.getLength(); i++) {
						appInfo = new AppInfo();
						Element node = (Element) lstNode.item(i);
						String mode = node.getAttribute("mode");
						appInfo.setMode(mode);
						NodeList childNodes = node.getChildNodes();
						for (int j = 0; j < childNodes.getLength(); j++) {
							Node childNode = childNodes.item(j);
							// The whitespace text nodes between tags are skipped, so only element
							// children are matched by tag name.
							if (childNode.getNodeType() == Node.ELEMENT_NODE) {
								Element child = (Element) childNode;
								if ("name".equals(child.getNodeName())) {
									appInfo.setName(child.getFirstChild()
											.getNodeValue());
								} else if ("purl".equals(child.getNodeName())) {
									appInfo.setPurl(child.getFirstChild()
											.getNodeValue());
								} else if ("uri".equals(child.getNodeName())) {
									appInfo.setUri(child.getFirstChild()
											.getNodeValue());
								} else if ("pic".equals(child.getNodeName())) {
									appInfo.setPic(child.getFirstChild()
											.getNodeValue());
								} else if ("info".equals(child.getNodeName())) {
									appInfo.setInfo(child.getFirstChild()
											.getNodeValue());
								}
							}
						}
						// 不推荐当前应用自身
						if (!packageName.equals(appInfo.getUri()))
							items.add(appInfo);
					}
					is.close();
				} catch (Exception ex) {
					// A network or parse failure is only printed, and entries added before it stay
					// in items and are still shown.
					ex.printStackTrace();
				}

				// Code 3 means at least one app was collected and 4 means none.
				if (!items.isEmpty())
					sendMessage(3, 0, 0, null);
				else
					sendMessage(4, 0, 0, null);
			}
		}).start();

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes items directly, so the adapter must show items in the same
				// order as the list.
				Uri uri = Uri.parse(items.get(position).getPurl());
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}

		});
		ImageButton backBtn = (ImageButton) findViewById(R.id.ImageButton_back);
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}

	/**
	 * The back key finishes the activity and the event is still passed on to the superclass.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			onDestroy();
			System.gc();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * @Fields apkDirectory : 存放apk的目录
	 * @Field:当调用getAbsolutePath, 返回的路径是: sdcard的绝对路径
	 */
	public final String apkDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + "/HDWallpaper" + "/apk";

	/**
	 * Created during activity construction on the main thread, so messages posted from the
	 * download thread are handled on the main thread, where views may be touched.
	 */
	public Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {

				switch (msg.what) {

				case 3:
					((ProgressBar) findViewById(R.id.progressbars)).setVisibility(android.view.View.GONE);
					try {

						// If the adapter constructor throws, the exception is printed and adapter
						// keeps whatever value it had before.
						adapter = new RecommendAdapter(recommend.this, items);
					} catch (Exception e) {
						e.printStackTrace();
					}
					listView.setAdapter(adapter);
					// The field is cleared once the list holds the adapter, and the list keeps its
					// own reference.
					adapter = null;
					break;
				case 4:
					((ProgressBar) findViewById(R.id.progressbars)).setVisibility(android.view.View.GONE);
					Toast.makeText(recommend.this, "没有获取到数据！", Toast.LENGTH_LONG).show();
					break;
				case -1:
					// Case -1 takes its text from the "error" key of the message's Bundle, not
					// from obj.
					String infostr = msg.getData().getString("error");
					Toast.makeText(recommend.this, infostr, Toast.LENGTH_LONG)
							.show();

					break;

				default:
					break;
				}

			}
			// The default Handler processing runs after every message, whether or not the thread
			// reports an interrupt.
			super.handleMessage(msg);
		}
	};

	// 向Handler发送Message的方法
	// 该方法根据不同的参数来构建不同的消息
	private void sendMessage(int what, int arg1, int arg2, Object obj) {
		// 创建空的Message
		Message msg = new Message();
		msg.what = what;
		msg.arg1 = arg1;
		msg.arg2 = arg2;
		msg.obj = obj;
		// 发送消息
		handler.sendMessage(msg);
	}
}
