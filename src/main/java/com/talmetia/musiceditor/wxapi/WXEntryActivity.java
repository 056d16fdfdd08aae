/*
 * Receives WeChat's answers to login, share and pay requests. onCreate has the WeChat API read the
 * launching intent, which calls back onResp on this activity, and then the activity finishes.
 * onResp picks the handler by the answer's type and passes the answer to the request waiting
 * there. The pay entry subclass reuses all of this.
 */
package com.talmetia.musiceditor.wxapi;

import app.plugin.LoginPayPlugin;
import app.plugin.ShareChannel;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信回调：WeChat starts this activity with its answer to a login or share request, which is
 * handed to the waiting plugin.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true).handleIntent(getIntent(), this);
        // finish runs whether or not the intent held a recognised answer, so the activity never
        // stays on screen.
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // Answers of any other type are dropped without a reply.
        if (resp instanceof SendAuth.Resp) {
            LoginPayPlugin.WeChatHandler.onWxLoginResp((SendAuth.Resp) resp);
        } else if (resp instanceof SendMessageToWX.Resp) {
            ShareChannel.WeChatShareHelper.onResponse((SendMessageToWX.Resp) resp);
        } else if (resp instanceof PayResp) {
            LoginPayPlugin.WeChatHandler.onWxPayResp((PayResp) resp);
        }
    }
}
