/*
 * Initialises a rewarded video ad library, loads one ad and shows it in answer to a single Dart
 * call, replying with a map of string values. handleMethodCall routes initLoadShowRewardAds to
 * initAds. On the first call initAds stores the ids in static fields, passes the built config to
 * v_2.d and loads once the callback registered with v_2.f reports success; after initialized is
 * true, later calls go straight to loadRewardVideo. A loaded ad goes to showRewardVideo, whose
 * listener answers when its c callback runs. One MethodChannel.Result is carried through the init,
 * load and show callbacks and is answered at whichever step ends the chain.
 */
package app.plugin;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

import java.util.Map;

import x1.b_2;
import x1.v_2;
import x1.z_2;

import z1.g_2;

/** 激励视频广告 */
public class RewardAdPlugin extends BasePlugin {

    // 已初始化
    public static boolean initialized = false;
    /**
     * These ids are static, so the values stored by the first initialization are shared by every
     * instance and read by buildAdConfig and buildRewardAdRequest.
     */
    public static String appId = "";
    public static String appName = "";
    public static String codeId = "";

    /**
     * Called from the init success callback with RewardAdPlugin.this, so loading runs on the
     * instance that took the call and answers the same result.
     */
    public static void loadRewardAdAfterInit(RewardAdPlugin rewardAdPlugin, Activity activity, MethodChannel.Result result) {
        rewardAdPlugin.loadRewardVideo(activity, result);
    }

    public static void showRewardAd(RewardAdPlugin rewardAdPlugin, Activity activity, x1.S_2 rewardAd, MethodChannel.Result result) {
        rewardAdPlugin.showRewardVideo(activity, rewardAd, result);
    }

    public static void setInitialized(boolean initialized) {
        RewardAdPlugin.initialized = initialized;
    }

    public static Map buildAdResult(boolean isSuc, String info, int errorCode, int gain) {
        return buildAdResultMap(isSuc, info, errorCode, gain);
    }

    /**
     * Reads the static appId and appName, so initAds must store them before it calls this.
     */
    public final x1.o_2 buildAdConfig(Context context) {
        return new x1.o_2.b_2()
                .a(appId)
                .b(appName)
                .h(true)
                .e(false)
                .g(0)
                .f(false)
                .d(buildAdSettings()) // 设置 SDK 获取权限时需要的个性化设置,
                .c();
    }

    /**
     * Reads the static codeId, so it carries the ad code id stored at the first initialization.
     */
    public final b_2 buildRewardAdRequest() {
        return new b_2.b_3()
                .g(codeId)
                .p(1)
                .o(new g_2.b_2()
                        .b(true)
                        .a())
                .a();
    }

    public static Map buildAdResultMap(boolean isSuc, String info, int errorCode, int gain) {
        // All values are strings: isSuc becomes true or false, and the numbers are written in
        // decimal. For example, (true, "", 0, 7) gives isSuc=true, info empty, errorCode=0 and
        // gain=7.
        return MapBuilder.mapOf("isSuc", isSuc? "true":"false",
                "info",info, "errorCode",""+errorCode, "gain",""+gain);
    }

    public final z_2 buildAdSettings() {
        // Every override here, including the nested object returned by f, returns a fixed value,
        // so the settings do not depend on runtime state.
        return new z_2() {
            @Override
            public E1.b_2 f() {
                return new E1.d_2() {
                    @Override
                    public boolean isProgrammaticRecommend() {
                        return true;
                    }

                    @Override
                    public boolean isLimitPersonalAds() {
                        return false;
                    }
                };
            }

            @Override
            public boolean h() {
                return true;
            }

            @Override
            public boolean i() {
                return false;
            }

            @Override
            public boolean l() {
                return false;
            }

            @Override
            public boolean m() {
                return false;
            }

            @Override
            public boolean n() {
                return true;
            }
        };
    }

    /**
     * 当设置 Flutter Method Channel 时调用，建议在其中做一些 Channel 关联的原生方法初始化
     *
     * @param activity FlutterFragmentActivity
     * @param flutterEngine FlutterEngine
     */
    public void setupChannel(final Activity activity, final FlutterEngine flutterEngine) {
        final MethodChannel channel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(),
                prefixChannelName("my_ads_csj"));
        channel.setMethodCallHandler((call, result) -> handleMethodCall(activity, call, result));
    }

    public final void handleMethodCall(Activity activity, MethodCall call, MethodChannel.Result result) {
        // Assumes a map of strings; a missing key passes a null id on to initAds.
        Map<String, String> arguments = call.arguments();
        switch (call.method) {
            case "initLoadShowRewardAds":
                initAdsAndLoad(activity, result, arguments.get("adsAppId"), arguments.get("adsAppName"), arguments.get("adsCodeId"));
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    public final void initAdsAndLoad(Activity activity, MethodChannel.Result result, String adsAppId, String adsAppName, String adsCodeId) {
        initAds(activity, result, adsAppId, adsAppName, adsCodeId);
    }

    public final void initAds(Activity activity, MethodChannel.Result result, String adsAppId, String adsAppName, String adsCodeId) {
        // Only an uninitialized plugin stores the ids, so ids sent in later calls are ignored and
        // the stored ones stay in use.
        if (!initialized) {
            RewardAdPlugin.appId = adsAppId;
            RewardAdPlugin.appName = adsAppName;
            RewardAdPlugin.codeId = adsCodeId;
            v_2.d(activity, buildAdConfig(activity));
            // On failure, b resets initialized so the next call tries init again, and it answers
            // the result itself; on success, a moves on to loading.
            v_2.f(new v_2.a_2() {
                @Override
                public void b(int code, String message) {
                    setInitialized(false);
                    // Failure is sent as a normal reply with isSuc false and error code 0, not as
                    // a channel error.
                    result.success(buildAdResult(false,"广告初始化失败，请检查网络是否正常",0, 0));
                    PluginUtils.log("广告初始化失败: "+message+" errorCode="+code);
                }

                @Override
                public void a() {
                    setInitialized(true);
                    loadRewardAdAfterInit(RewardAdPlugin.this, activity, result);
                }
            });
        } else {
            loadRewardVideo(activity, result);
        }
    }

    public final void loadRewardVideo(Activity activity, MethodChannel.Result result) {
        // In this listener a replies with the load error code and b shows the ad; c and d are
        // empty and do not answer the result.
        v_2.c().createAdNative(activity).loadRewardVideoAd(
                buildRewardAdRequest(),
                new x1.u_2.g_2() {

                    @Override
                    public void d() {
                    }

                    @Override
                    public void a(int code, String message) {
                        result.success(buildAdResult(false, "广告加载失败，请重试", code, 0));
                        PluginUtils.log("广告加载失败: "+message+" errorCode="+code);
                    }

                    @Override
                    public void b(x1.S_2 rewardAd) {
                        showRewardAd(RewardAdPlugin.this, activity, rewardAd, result);
                    }

                    @Override
                    public void c(x1.S_2 rewardAd) {
                    }
                });
    }


    public final void showRewardVideo(Activity activity, x1.S_2 rewardAd, MethodChannel.Result result) {
        // A missing activity or ad is answered at once with the same result map and isSuc false.
        if (activity == null || rewardAd == null) {
            result.success(buildAdResultMap(false, "广告无效，请重试", 0, 0));
            return;
        }
        rewardAd.setRewardAdInteractionListener(new x1.S_2.a_2() {
            // Holds the latest verification passed to b; c reads it for the reply, so it stays
            // false if b never ran.
            public boolean rewardVerify = false;

            @Override
            public void f() {
            }

            @Override
            public void a() {
            }

            @Override
            public void b(boolean rewardVerify, int rewardAmount, Bundle extraInfo) {
                // 激励视频广告的奖励验证回调
                if (rewardVerify) {
                    // 广告可发放奖励
                    this.rewardVerify = true;
                    return;
                }
                this.rewardVerify = false;
            }

            @Override
            public void c() {
                // 返回奖励验证结果及按 eCPM 计算的收益
                int gain = 0;
                try {
                    F1.b_2 mediationManager = rewardAd.getMediationManager();
                    if (mediationManager != null && mediationManager.getShowEcpm() != null) {
                        String ecpm = mediationManager.getShowEcpm().getEcpm();
                        if (ecpm != null) {
                            // The eCPM string is divided by 1000, multiplied by 10 and truncated:
                            // 250 gives 0.25, then 2.5, then a gain of 2. A non-numeric string
                            // throws NumberFormatException, which is caught and leaves gain at 0.
                            double show = Double.parseDouble(ecpm) / 1000;
                            gain = (int)(10*show);
                        }
                    }
                } catch (Exception e) {
                    PluginUtils.log(e.toString());
                }
                // This is the success reply of the init, load and show chain, sending the
                // verification flag and the gain together.
                result.success(buildAdResult(rewardVerify, "", 0, gain));
            }

            @Override
            public void e() {
            }

            @Override
            public void d(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg) {
            }

            @Override
            public void onVideoComplete() {
                //激励视频播放完毕时回调，表示整个激励视频窗口播放完毕
            }

            @Override
            public void g() {

            }
        });
        rewardAd.showRewardVideoAd(activity);
    }
}
