// Stand-in for the WeChat OpenSDK (sign-in, payment and sharing through the WeChat app, which no
// machine here can have).
package com.tencent.mm.opensdk.modelmsg;

public class WXMediaMessage {
    /** What a message carries. */
    public interface IMediaObject {
    }

    public IMediaObject mediaObject;
}
