/*
 * Requests SDK configuration by passing "sdkConfig" and "obtain" to the shared JSON builder, and
 * reports a fixed SDK version string.
 */
package app.sdk;

import org.json.JSONException;
import org.json.JSONObject;

import app.base.BaseSdkRequest;

public final class SdkConfigRequest extends BaseSdkRequest {
    /**
     * 获取SDK版本号
     */
    @Override
    public final String getSdkVersion() {
        return "5.0.0";
    }

    /**
     * 获取SDK配置参数
     *
     * @return JSONObject
     */
    @Override
    public final JSONObject getRequestJson() throws JSONException {
        return BaseSdkRequest.buildRequestJson("sdkConfig", "obtain");
    }
}
