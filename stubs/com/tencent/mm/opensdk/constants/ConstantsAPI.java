// Stand-in for the WeChat open SDK's com.tencent.mm.opensdk.constants.ConstantsAPI: request and
// response type codes.
package com.tencent.mm.opensdk.constants;

public final class ConstantsAPI {
    /** Type of a WeChat Pay request and its response. */
    public static final int COMMAND_PAY_BY_WX = 5;

    private ConstantsAPI() {
    }
}
