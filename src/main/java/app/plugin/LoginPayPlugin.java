/*
 * Bridges WeChat login, WeChat Pay and Alipay to Flutter over the "my_login_and_pay" channel. Each
 * answer is a map with "isSuc" set to "true" or "false" and an "info" string. setupLoginPayChannel
 * must run before any handler, because it sets the static activity reference they all read. WeChat
 * is asynchronous: the send methods park the Flutter result in WeChatHandler.pendingResult, and
 * onWxLoginResp or onWxPayResp answer it and clear it. Alipay instead runs the SDK's payV2 on a
 * new thread and answers from that thread.
 */
package app.plugin;

import io.flutter.plugin.common.MethodChannel;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.flutter.embedding.engine.FlutterEngine;

import res.StringRes;

import java.lang.ref.WeakReference;
import java.util.Map;

public class LoginPayPlugin extends BasePlugin {
    /**
     * Weak reference, so this static field does not keep the activity alive; the handlers answer
     * failure once it has been collected.
     */
    public static WeakReference<Activity> activityRef;

    public static WeakReference<Activity> getActivityRef() {
        return activityRef;
    }

    /**
     * authResult and payResult only forward to buildAuthMap and buildPayMap.
     */
    public static Map<String, String> authResult(boolean status, String value) {
        return buildAuthMap(status, value);
    }

    public static Map<String, String> payResult(boolean status, String value) {
        return buildPayMap(status, value);
    }

    /**
     * Both builders produce the same shape, with isSuc as a string rather than a boolean. For
     * example, (true, "abc") gives {isSuc: "true", info: "abc"}.
     */
    public static Map<String, String> buildAuthMap(boolean status, String value) {
        return MapBuilder.mapOf(
                "isSuc",
                status ? "true" : "false",
                "info",
                value
        );
    }

    public static Map<String, String> buildPayMap(boolean status, String value) {
        return MapBuilder.mapOf(
                "isSuc",
                status ? "true" : "false",
                "info",
                value
        );
    }

    public void setupLoginPayChannel(Activity activity, @NonNull FlutterEngine flutterEngine) {
        // Each setup call replaces the reference, so the handlers use the most recently set
        // activity.
        activityRef = new WeakReference<>(activity);
        MethodChannel channel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), BasePlugin.prefixChannelName("my_login_and_pay"));

        channel.setMethodCallHandler((call, result) -> {
            Map<String, String> paramMap = call.arguments();
            switch (call.method) {
                case "loginByWX":
                    WeChatHandler.loginByWx(result);
                    break;
                case "wxPay":
                    WeChatHandler.wxPay(result, paramMap);
                    break;
                case "aliPay":
                    AliPayHandler.aliPay(result, paramMap.get("orderInfo"));
                    break;
                default:
                    result.notImplemented();
            }
        });
    }

    /**
     * Login and pay share the single pendingResult slot, so a later accepted send replaces
     * whatever result was parked before.
     */
    public abstract static class WeChatHandler {
        // 等待微信回调的结果
        public static MethodChannel.Result pendingResult = null;

        public static void loginByWx(MethodChannel.Result result) {
            sendWxLogin(result);
        }

        public static void wxPay(MethodChannel.Result result, Map<String, String> map) {
            sendWxPay(result, map);
        }

        public static void sendWxLogin(MethodChannel.Result result) {
            Context context = getActivityRef().get();
            // If the activity is gone, the Flutter result is answered with failure.
            if (context == null) {
                result.success(LoginPayPlugin.buildAuthMap(false, ""));
                return;
            }

            // 通过工厂类去获取微信的api
            IWXAPI wxApi = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", true);

            // Every early failure answers the result immediately and leaves pendingResult
            // unchanged.
            if (!wxApi.isWXAppInstalled()) {
                result.success(LoginPayPlugin.buildAuthMap(
                        false,
                        context.getString(StringRes.wechatNotInstalled)
                ));
                return;
            }

            // 这一步是将自己的应用注册在微信的SDK里面，表明自己的应用是微信SDK允许授权登陆
            final boolean isRegistered = wxApi.registerApp("YOUR_WECHAT_APP_ID");
            if (!isRegistered) {
                result.success(LoginPayPlugin.buildAuthMap(
                        false,
                        context.getString(StringRes.operationFailed)
                ));
                return;
            }

            // 进行微信的授权登陆
            SendAuth.Req req = new SendAuth.Req();

            // 获取用户的信息
            req.scope = "snsapi_userinfo";
            req.state = "wechat_sdk_demo_test";
            boolean isSent = wxApi.sendReq(req);
            if (isSent) {
                // The result is parked only when the SDK accepted the request; onWxLoginResp
                // answers it later.
                pendingResult = result;
            } else {
                result.success(LoginPayPlugin.buildAuthMap(
                        false,
                        context.getString(StringRes.operationFailed)
                ));
            }
        }

        public static void onWxLoginResp(SendAuth.Resp baseResp) {
            // Ignores a response when nothing is waiting, for example a repeated callback after
            // the slot was cleared.
            if (pendingResult == null) return;
            // A non-null code means the login succeeded, and that code is passed back as info.
            if (baseResp.code != null) {
                // 请求成功
                pendingResult.success(LoginPayPlugin.buildAuthMap(true, baseResp.code));
            } else {
                // 请求失败
                pendingResult.success(LoginPayPlugin.buildAuthMap(false, ""));
            }
            pendingResult = null;
        }

        public static void onWxPayResp(PayResp payResp) {
            Context context = getActivityRef().get();
            // The activity is needed to look up the error text. If the activity is gone or nothing
            // is waiting, the response is ignored and pendingResult is left as it was.
            if (context == null || pendingResult == null) return;
            // errCode 0 maps to success. -1 maps to failure with the operation-failed text. -2 and
            // any other code map to failure with empty info.
            switch (payResp.errCode) {
                case 0:
                    // 支付回调(成功/失败/取消)
                    pendingResult.success(LoginPayPlugin.buildPayMap(
                            true,
                            ""
                    ));
                    break;
                case -1:
                    // 支付回调(成功/失败/取消)
                    pendingResult.success(LoginPayPlugin.buildPayMap(
                            false,
                            context.getString(StringRes.operationFailed)
                    ));
                    break;
                case -2:
                    // 支付回调(成功/失败/取消)
                    pendingResult.success(LoginPayPlugin.buildPayMap(
                            false,
                            ""
                    ));
                    break;
                default:
                    pendingResult.success(LoginPayPlugin.buildPayMap(
                            false,
                            ""
                    ));
                    break;
            }
            pendingResult = null;
        }

        public static void sendWxPay(MethodChannel.Result result, Map<String, String> map) {
            Context context = getActivityRef().get();
            if (context == null) {
                result.success(LoginPayPlugin.buildPayMap(false, ""));
                return;
            }

            // 通过工厂类去获取微信的api
            IWXAPI wxApi = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", true);

            if (!wxApi.isWXAppInstalled()) {
                result.success(LoginPayPlugin.buildPayMap(
                        false,
                        context.getString(StringRes.wechatNotInstalled)
                ));
                return;
            }

            // 这一步是将自己的应用注册在微信的SDK里面，表明自己的应用是微信SDK允许授权登陆
            final boolean isRegistered = wxApi.registerApp("YOUR_WECHAT_APP_ID");
            if (!isRegistered) {
                result.success(LoginPayPlugin.buildPayMap(
                        false,
                        context.getString(StringRes.operationFailed)
                ));
                return;
            }

            // 进行微信的支付发起
            PayReq req = new PayReq();
            req.appId = "YOUR_WECHAT_APP_ID";

            // Fields are copied as-is from the Dart map keys partnerid, prepayid, package,
            // noncestr, timestamp and sign; a missing key leaves its field null.
            req.partnerId = map.get("partnerid");
            req.prepayId = map.get("prepayid");
            req.packageValue = map.get("package");
            req.nonceStr = map.get("noncestr");
            req.timeStamp = map.get("timestamp");
            req.sign = map.get("sign");

            boolean isSent = wxApi.sendReq(req);
            if (isSent) {
                pendingResult = result;
            } else {
                result.success(LoginPayPlugin.buildPayMap(
                        false,
                        context.getString(StringRes.operationFailed)
                ));
            }
        }
    }

    public abstract static class AliPayHandler {
        public static void aliPay(MethodChannel.Result result, String orderInfo) {
            startAliPay(result, orderInfo);
        }

        public static void startAliPay(
                final MethodChannel.Result result,
                final String orderInfo
        ) {
            // The activity is taken from the reference before the thread starts and is captured by
            // the runnable.
            Activity act = LoginPayPlugin.getActivityRef().get();
            if (act == null) {
                result.success(LoginPayPlugin.buildPayMap(false, ""));
                return;
            }
            Runnable payRunnable = new Runnable() {
                @Override
                public void run() {
                    // 调用支付接口，获取支付结果
                    Map<String, String> map = new PayTask(act).payV2(orderInfo, true);
                    String resultStatus = map.get("resultStatus");
                    String resultInfo = map.get("result");
                    // 支付成功
                    if (resultStatus != null && resultStatus.equals("9000")) {
                        result.success(LoginPayPlugin.buildPayMap(true, ""));
                    } else if (resultInfo != null && resultInfo.contains("ACQ.TRADE_HAS_SUCCESS")) {
                        result.success(LoginPayPlugin.buildPayMap(false, "pay_error_order_has_completed"));
                    } else {
                        result.success(LoginPayPlugin.buildPayMap(false, ""));
                    }
                }
            };

            // payV2 returns its result map only when the pay flow ends, so it runs on a new thread
            // and result.success is called from that thread.
            new Thread(payRunnable).start();
        }
    }
}
