/*
 * Supplies the request JSON for the cashier main call by passing "cashier" and "main" to the
 * shared builder.
 */
package app.sdk;

import org.json.JSONException;
import org.json.JSONObject;

import app.base.BaseSdkRequest;

public final class CashierMainRequest extends BaseSdkRequest {

    @Override
    public final JSONObject getRequestJson() throws JSONException {
        return BaseSdkRequest.buildRequestJson("cashier", "main");
    }
}
