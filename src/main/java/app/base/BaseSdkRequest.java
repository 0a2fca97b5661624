package app.base;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request to the payment SDK: a JSON object naming the module and the action asked for.
 */
public abstract class BaseSdkRequest {

    public abstract JSONObject getRequestJson() throws JSONException;

    public String getSdkVersion() {
        return "1.0.0";
    }

    public static JSONObject buildRequestJson(String module, String action) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("module", module);
        json.put("action", action);
        return json;
    }
}
