// Stand-in for the WeChat OpenSDK (sign-in, payment and sharing through the WeChat app, which no
// machine here can have).
package com.tencent.mm.opensdk.openapi;

import com.tencent.mm.opensdk.modelbase.BaseResp;

/** Receives the answer that handleIntent reads from the WeChat app's intent. */
public interface IWXAPIEventHandler {
    void onResp(BaseResp resp);
}
