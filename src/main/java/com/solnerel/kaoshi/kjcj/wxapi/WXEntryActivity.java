package com.solnerel.kaoshi.kjcj.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

//微信登录回调页面 com.solnerel.kaoshi.kjcj.wxapi.WXEntryActivity
public class WXEntryActivity extends WXCallbackActivity{

}
