/*
 * Gathers device, locale and app facts and answers them to Flutter over the "my_device_info"
 * channel, whose name goes through BasePlugin.prefixChannelName. Most static getters read one
 * value from Build, Locale, Settings.Secure or PackageManager and fall back to "" or "0" when that
 * read fails. getOaid is the one blocking call. It starts the MdidSdkHelper SDK with a listener
 * that writes into an AtomicReference, then polls that reference until a value appears or time
 * runs out. setupDeviceInfoChannel feeds its activity to the getters that need a context.
 */
package app.plugin;

import io.flutter.plugin.common.MethodChannel;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.provider.Settings.Secure;
import android.util.Base64;

import androidx.annotation.NonNull;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;
import com.bun.miitmdid.pojo.IdSupplierImpl;

import io.flutter.embedding.engine.FlutterEngine;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class DeviceInfoPlugin extends BasePlugin {
    @NonNull
    public static String getAndroidId(Context context) {
        // Secure.getString can return null, for example when no id is set; null becomes "" so the
        // @NonNull contract holds.
        String androidId = Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
        return androidId == null ? "" : androidId;
    }

    @NonNull
    public static String getAppVersionCode(Context context) {
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            // Uses the int versionCode field, so a version code of 42 comes back as "42".
            return String.valueOf(packageInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            // If the app's own package is not found, the method returns "0" instead of throwing.
            return "0";
        }
    }

    @NonNull
    public static String getDeviceModelName() {
        // Locale.ROOT keeps lowercasing independent of the user's locale. For example,
        // manufacturer "Acme", brand "Acme" and device "X1" give "acme-acme-x1".
        return (Build.MANUFACTURER + "-" + Build.BRAND + "-" + Build.DEVICE).toLowerCase(Locale.ROOT);
    }

    @NonNull
    public static String getLanguage() {
        Locale locale = Locale.getDefault();
        // Returns only the language code, such as "en", with no region part.
        return locale.getLanguage();
    }

    @NonNull
    public static String getManufacturer() {
        return Build.MANUFACTURER.toLowerCase(Locale.ROOT);
    }

    public static String getOaid(Context context, String cert) {
        // Holds the result that the listener writes, maybe from another thread, and the polling
        // loop reads; null means the listener has not reported yet.
        AtomicReference<String> tempOAID = new AtomicReference<>();
        System.loadLibrary("msaoaidsec");
        try {
            // Only Error is caught, such as a linkage failure from the native side. Either failure
            // point returns "" at once, before a listener exists.
            MdidSdkHelper.InitCert(context, cert);
        } catch (Error e) {
            PluginUtils.log("Android: getOaid() get oaid error! (003)");
            return "";
        }
        IIdentifierListener idListener = supplier -> {
            if (supplier == null) {
                PluginUtils.log("Android: getOaid() get oaid error! (005)");
                tempOAID.set("");
                return;
            }
            String oaid = supplier.getOAID();
            PluginUtils.log("Android: getOaid() oaid=" + oaid);
            // Ids shorter than 3 characters or starting with "000" are stored as "", so an
            // all-zero id counts as no id. Storing "" rather than leaving null also ends the
            // polling loop below.
            if (oaid == null || oaid.length() < 3 || oaid.startsWith("000")) {
                tempOAID.set("");
            } else {
                tempOAID.set(oaid);
            }
        };
        int errCode;
        try {
            // The returned code is matched below against the constants whose meanings are given in
            // their log messages.
            errCode = MdidSdkHelper.InitSdk(context, false, true, false, false, idListener);
        } catch (Error e) {
            PluginUtils.log("Android: getOaid() get oaid error! (004)");
            return "";
        }
        IdSupplier idSupplier = new IdSupplierImpl(); //创建IdSupplier对象~
        // For each failure code, the listener is called by hand with an empty IdSupplierImpl, so a
        // value is stored at once instead of waiting out the poll. The async-delay and sync-ok
        // codes leave reporting to the SDK. An unknown code goes straight to polling.
        if (errCode == 1008616
        ) {
            PluginUtils.log("Android: getOaid() cert not init or check not pass");
            idListener.onSupport(idSupplier);
        } else if (errCode == 1008612
        ) {
            PluginUtils.log("Android: getOaid() device not supported");
            idListener.onSupport(idSupplier);
        } else if (errCode == 1008613
        ) {
            PluginUtils.log("Android: getOaid() failed to load config file");
            idListener.onSupport(idSupplier);
        } else if (errCode == 1008611
        ) {
            PluginUtils.log("Android: getOaid() manufacturer not supported");
            idListener.onSupport(idSupplier);
        } else if (errCode == 1008614
        ) {
            PluginUtils.log("Android: getOaid() result delay (async)");
        } else if (errCode == 1008615
        ) {
            PluginUtils.log("Android: getOaid() sdk call error");
            idListener.onSupport(idSupplier);
        } else if (errCode == 1008610
        ) {
            PluginUtils.log("Android: getOaid() result ok (sync)");
        } else {
            PluginUtils.log("Android: getOaid() getDeviceIds: unknown code: " + errCode);
        }
        // 轮询等待回调结果，最多约6秒
        for (int i = 0; i < 30; i++) {
            // Thirty rounds of 200 ms cap the wait at about 6 s. The check runs before each sleep,
            // so a value set during InitSdk returns with no delay.
            if (tempOAID.get() != null) {
                return tempOAID.get();
            }
            try {
                Thread.sleep(200);
            } catch (Exception ignored) {
            }
        }
        // Timed out because the listener never stored a value.
        return "";
    }

    @NonNull
    public static String getSdkVersion() {
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    @NonNull
    public static String getOsVersion() {
        return "android" + Build.VERSION.RELEASE;
    }

    @NonNull
    public static String getAppSignature(Context context) {
        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();
        Signature[] signs;
        try {
            // Above API 28 (P), the signing-certificates API is used. Older versions read the
            // legacy signatures field.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                SigningInfo sInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo;
                signs = sInfo.getApkContentsSigners();
            } else {
                signs = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
            }
        } catch (Exception e) {
            PluginUtils.log(e.toString());
            return "";
        }
        String[] res = new String[signs.length];
        for (int i = 0; i < signs.length; ++i) {
            // NO_WRAP keeps each Base64 encoding on a single line with no line breaks.
            res[i] = Base64.encodeToString(signs[i].toByteArray(), Base64.NO_WRAP);
        }
        // Only the first signer's encoding is returned.
        return res[0];
    }

    public void setupDeviceInfoChannel(Activity activity, FlutterEngine flutterEngine) {
        MethodChannel channel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), BasePlugin.prefixChannelName("my_device_info"));
        channel.setMethodCallHandler((call, result) -> {
            switch (call.method) {
                case "getCommonDevInfo":
                    // These keys form the map the Dart side reads. "deviceBrandName" holds the
                    // manufacturer-brand-device string and "aps" holds the Base64 app signature.
                    Map<String, String> res = new HashMap<>();
                    res.put("manufacturer", getManufacturer());
                    res.put("deviceBrandName", getDeviceModelName());
                    res.put("osName", getOsVersion());
                    res.put("osApi", getSdkVersion());
                    res.put("language", getLanguage());
                    res.put("appVersionCode", getAppVersionCode(activity));
                    res.put("aps", getAppSignature(activity));
                    result.success(res);
                    break;
                case "getAnoId":
                    result.success(DeviceInfoPlugin.getAndroidId(activity));
                    break;
                case "getAdsId":
                    // A missing or null "cert" argument gives "" without calling
                    // into the SDK.
                    Map<String, String> paramMap = call.arguments();
                    if (paramMap == null || paramMap.get("cert") == null) {
                        result.success("");
                    } else {
                        // getOaid blocks for up to about 6 seconds, so it runs off the main thread,
                        // where the SDK may deliver the id.
                        new Thread(() -> result.success(getOaid(activity, paramMap.get("cert")))).start();
                    }
                    break;
                default:
                    result.notImplemented();
            }
        });
    }
}
