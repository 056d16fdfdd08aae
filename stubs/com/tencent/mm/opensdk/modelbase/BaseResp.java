// Stand-in for the WeChat OpenSDK (sign-in, payment and sharing through the WeChat app, which no
// machine here can have).
package com.tencent.mm.opensdk.modelbase;

/** The WeChat app's answer: 0 for success, -1 for an error, -2 when the user cancelled. */
public abstract class BaseResp {
    public int errCode;
}
