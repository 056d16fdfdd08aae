// Stand-in for the WeChat OpenSDK (sign-in, payment and sharing through the WeChat app, which no
// machine here can have). Requests count as handed over while the WeChat package is installed;
// the app's answer comes back as an intent to an entry activity, with the extras named below.
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayResp;

public final class WXAPIFactory {
    /** Which request is answered: "auth", "pay" or "share". */
    public static final String EXTRA_RESP_TYPE = "wx_resp_type";
    public static final String EXTRA_ERR_CODE = "wx_err_code";
    /** The sign-in code of an "auth" answer. */
    public static final String EXTRA_AUTH_CODE = "wx_auth_code";

    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            private PackageInfo weChat() {
                try {
                    return context.getPackageManager().getPackageInfo("com.tencent.mm", 0);
                } catch (PackageManager.NameNotFoundException e) {
                    return null;
                }
            }

            @Override
            public boolean isWXAppInstalled() {
                return weChat() != null;
            }

            @Override
            public boolean registerApp(String id) {
                return isWXAppInstalled();
            }

            @Override
            public boolean sendReq(BaseReq req) {
                return isWXAppInstalled();
            }

            /** The installed WeChat's version code, 0 without it. */
            @Override
            public int getWXAppSupportAPI() {
                PackageInfo info = weChat();
                return info == null ? 0 : info.versionCode;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                BaseResp resp;
                String type = intent.getStringExtra(EXTRA_RESP_TYPE);
                if ("auth".equals(type)) {
                    SendAuth.Resp auth = new SendAuth.Resp();
                    auth.code = intent.getStringExtra(EXTRA_AUTH_CODE);
                    resp = auth;
                } else if ("pay".equals(type)) {
                    resp = new PayResp();
                } else if ("share".equals(type)) {
                    resp = new SendMessageToWX.Resp();
                } else {
                    return false;
                }
                resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, 0);
                handler.onResp(resp);
                return true;
            }
        };
    }
}
