// Stand-in for the WeChat OpenSDK (sign-in, payment and sharing through the WeChat app, which no
// machine here can have).
package com.tencent.mm.opensdk.modelbase;

/** A request handed to the WeChat app. */
public abstract class BaseReq {
    public String transaction;
}
