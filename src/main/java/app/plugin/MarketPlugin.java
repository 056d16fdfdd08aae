package app.plugin;

import io.flutter.plugin.common.MethodChannel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import io.flutter.embedding.engine.FlutterEngine;

import java.util.Locale;

/** 应用商店 */
public class MarketPlugin extends BasePlugin{
    /**
     * Uses the calling app's package name, so the opened page is always this app's listing.
     */
    public static boolean launchMarketComment(Context context) {
        return MarketUtils.launchMarket(context, context.getPackageName());
    }

    /**
     * @brief The Class MarketUtils.
     */
    public abstract static class MarketUtils {
        /**
         * Lanuch market, 启动到应用商店app详情界面.
         *
         * @param context the context
         * @param pkg     你应用的包名
         * @return true, if successful
         */
        public static boolean launchMarket(final Context context, final String pkg) {
            return tryLaunchMarket(context, pkg);
        }

        /**
         * 检测某应用包是否安装
         *
         * @param context    Context
         * @param packageName 应用包名
         * @return 是否安装
         */
        public static boolean isPackageInstalled(final @androidx.annotation.NonNull Context context,
                                          @androidx.annotation.NonNull String packageName) {
            // Starts as null so that a caught NameNotFoundException becomes a false result instead
            // of an exception; flag 0 asks only for basic info, which is enough to prove the
            // package exists.
            PackageInfo packageInfo = null;
            try {
                packageInfo = context.getPackageManager()
                        .getPackageInfo(packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                PluginUtils.log(e.toString());
            }
            return packageInfo != null;
        }

        /**
         * 根据厂商，获取其应用商店包名
         *
         * @param phoneModel    手机品牌，即Build.MANUFACTURER
         * @return              对应的应用商店包名
         */
        public static String getMarketPackage(String phoneModel) {
            // Lowercasing with Locale.ROOT makes the prefix match case-insensitive and independent
            // of the device locale. tryLaunchMarket passes an uppercased name, which is lowercased
            // again here. A null phoneModel throws at this call.
            phoneModel = phoneModel.toLowerCase(Locale.ROOT);
            // Stays null when no prefix matches, and callers treat null as no known store. The
            // matching uses startsWith, so any manufacturer string that begins with a listed
            // prefix also matches.
            String marketPackage = null;
            if (phoneModel.startsWith("huawei")) {
                marketPackage = "com.huawei.appmarket";
            } else if (phoneModel.startsWith("honor")) {
                marketPackage = "com.hihonor.appmarket";
            } else if (phoneModel.startsWith("xiaomi")) {
                marketPackage = "com.xiaomi.market";
            } else if (phoneModel.startsWith("vivo")) {
                marketPackage = "com.bbk.appstore";
            } else if (phoneModel.startsWith("oppo")) {
                marketPackage = "com.oppo.market";
            }
            return marketPackage;
        }

        /**
         * 将本app投放到某商店
         *
         * @param context       Context
         * @param appPkg        本应用包名
         * @param marketPackage 投放到某市场的包名
         */
        public static void openMarketPage(Context context, String appPkg, String marketPackage) {
            try {
                // The details?id= query names appPkg, and setPackage pins the intent to the one
                // chosen store, so no chooser appears.
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPkg));
                intent.setPackage(marketPackage);
                // Needed because context may be a non-Activity Context, and starting an activity
                // from one without NEW_TASK throws.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (final Exception e) {
                PluginUtils.log(e.toString());
            }
        }

        /**
         * Try to lanunch market.
         *
         * @param context the context
         * @param appPkg  你应用的包名
         * @return true, if successful
         */
        public static boolean tryLaunchMarket(final Context context, final String appPkg) {
            // The case chosen here has no effect on the match because getMarketPackage lowercases
            // it; an empty manufacturer ends the attempt before any lookup.
            final String phoneModel = android.os.Build.MANUFACTURER.toUpperCase(Locale.ROOT);
            if (android.text.TextUtils.isEmpty(phoneModel))
                return false;
            final String marketPackage = getMarketPackage(phoneModel);
            // A store matched by manufacturer is opened without an installed check; only the
            // fallback store is checked first.
            if (marketPackage != null) {
                openMarketPage(context, appPkg, marketPackage);
                return true;
            } else {
                // 如果找不到对应厂商的商店，则尝试应用宝；未安装则返回失败
                if (isPackageInstalled(context, "com.tencent.android.qqdownloader")) {
                    openMarketPage(context, appPkg, "com.tencent.android.qqdownloader");
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * 当设置 Flutter Method Channel 时调用，建议在其中做一些 Channel 关联的原生方法初始化
     *
     * @param activity FlutterFragmentActivity
     * @param flutterEngine FlutterEngine
     */
    public void setupMarketChannel(final Activity activity, final FlutterEngine flutterEngine) {
        // The Dart side must use the same prefixed channel name; each call is answered once, with
        // a boolean or notImplemented.
        final MethodChannel channel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(),
                prefixChannelName("my_app_market"));
        channel.setMethodCallHandler((call, result) -> {
            switch (call.method) {
                case "market_comment":
                    // 启动应用商店
                    result.success(launchMarketComment(activity));
                    break;
                default:
                    result.notImplemented();
                    break;
            }
        });
    }
}
