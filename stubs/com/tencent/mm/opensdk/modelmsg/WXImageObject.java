// Stand-in for the WeChat OpenSDK (sign-in, payment and sharing through the WeChat app, which no
// machine here can have).
package com.tencent.mm.opensdk.modelmsg;

import android.graphics.Bitmap;

/** An image to share. */
public class WXImageObject implements WXMediaMessage.IMediaObject {
    public final Bitmap image;

    public WXImageObject(Bitmap image) {
        this.image = image;
    }
}
