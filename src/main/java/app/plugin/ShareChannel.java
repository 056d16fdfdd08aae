/*
 * Serves the "_pmy_share" method channel. It shares an image to WeChat through its SDK, or a
 * single file through the system share chooser. Both paths answer with a two-entry map from
 * buildResultMap. The WeChat path answers later: it keeps the Flutter result in a static slot
 * until onResponse delivers the SDK outcome. The activity is reached through a static weak
 * reference, and every operation fails with an empty info when that reference has been cleared.
 */
package app.plugin;

import res.StringRes;

import io.flutter.plugin.common.MethodChannel;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import androidx.core.content.FileProvider;

import io.flutter.embedding.engine.FlutterEngine;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Map;

public class ShareChannel extends BasePlugin {
    public static WeakReference<Activity> activityRef;

    public void setupChannel(Activity activity, final FlutterEngine flutterEngine) {
        activityRef = new WeakReference<>(activity); // 使 activityRef 指向 activity
        MethodChannel channel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), prefixChannelName("my_share"));
        channel.setMethodCallHandler((call, result) -> {
            final String method = call.method;
            // Arguments are read as a string map with no null check, so both methods require a
            // map.
            final Map<String, String> params = call.arguments();
            switch (method) {
                case "shareImgToWX":  //  分享 图片
                    WeChatShareHelper.shareImageToWeChat(result, params.get("imgPath"));
                    break;
                case "shareFile":  //  分享 文件
                    // The paths string is split, but only a single path is accepted by shareFiles.
                    shareFiles(result, PluginUtils.splitPaths(params.get("filePaths")));
                    break;
                default:
                    result.notImplemented();
            }
        });
    }

    public static abstract class WeChatShareHelper {
        /**
         * There is a single slot, so only one share can wait for an SDK response at a time.
         */
        public static MethodChannel.Result pendingResult;  //  用于回复微信SDK返回的结果
        //  本插件做了封装，以便其它类访问
        public static void onResponse(final SendMessageToWX.Resp resp) {
            if (pendingResult == null) {
                return;
            }
            // An errCode of 0 counts as success. Any other code is reported as a plain failure
            // with an empty info.
            if (resp.errCode == 0) {
                pendingResult.success(buildResult(true, ""));
            } else {
                pendingResult.success(buildResult(false, ""));
            }
            // Clearing the slot means a repeated or stray response is ignored.
            pendingResult = null;
        }

        /**
         * Checks that WeChat is installed and that registration succeeds on the calling thread.
         * Decoding and sending happen on a new thread, so a large image does not block the
         * handler.
         */
        public static void shareImageToWeChat(final MethodChannel.Result result, final String imgPath) {
            Activity activity = activityRef.get();
            if (activity == null) {
                result.success(buildResult(false, ""));
                return;
            }
            String appId = "YOUR_WECHAT_APP_ID";
            IWXAPI api = WXAPIFactory.createWXAPI(activity, appId, true);
            if (!api.isWXAppInstalled()) {
                result.success(buildResult(false, activity.getString(StringRes.tip_no_wxapp)));
                return;
            }
            if (!api.registerApp(appId)) {
                result.success(buildResult(false, activity.getString(StringRes.tip_wxapp_fail)));
                return;
            }
            new Thread(() -> {
                Bitmap bitmap = BitmapFactory.decodeFile(imgPath);
                if (bitmap == null) {
                    result.success(buildResult(false, activity.getString(StringRes.tip_wxapp_fail)));
                    return;
                }
                WXImageObject imgObj = new WXImageObject(bitmap);
                WXMediaMessage msg = new WXMediaMessage();
                msg.mediaObject = imgObj;
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = "shareImgToWX";
                req.message = msg;
                // When the support level reported by the SDK is at least this constant, the
                // request goes to the timeline scene. Otherwise it goes to a chat session.
                if (api.getWXAppSupportAPI() >= 0x21020001) {
                    req.scene = SendMessageToWX.Req.WXSceneTimeline;
                } else {
                    req.scene = SendMessageToWX.Req.WXSceneSession;
                }
                // A successful send only means the request was handed over. The reply to Flutter
                // waits for onResponse.
                if (api.sendReq(req)) {
                    pendingResult = result;  //  发送成功，等待 onResponse 回复结果
                } else {
                    result.success(buildResult(false, activity.getString(StringRes.tip_wxapp_fail)));
                }
            }).start();
        }
    }

    /**
     * Produces {"isSuc": "true" or "false", "info": payload}. The payload must not be null,
     * because Map.ofEntries rejects null values.
     */
    public static Map buildResult(boolean isSucc, String payload) {
        return buildResultMap(isSucc, payload);
    }
    public static Map buildResultMap(boolean isSucc, String payload) {
        return MapBuilder.mapOf(
                "isSuc", isSucc ? "true" : "false",
                "info", payload
        );
    }
    public static WeakReference<Activity> getActivityRef() {
        return activityRef;
    }

    /**
     * Requires exactly one readable path. FileProvider throws for a file outside its configured
     * roots. In that case the file is copied into the temp directory and the URI is taken from the
     * copy. A success reply means the chooser was shown, not that a target app received the file.
     */
    public static void shareFiles(final MethodChannel.Result result, final String[] filePath) {
        Activity activity = activityRef.get();
        if (activity == null) {
            result.success(buildResultMap(false, ""));
            return;
        }
        if (filePath.length != 1) {
            result.success(buildResultMap(false, activity.getString(StringRes.error_share_file)));
            return;
        }
        File sourceFile = new File(filePath[0]);
        if (!sourceFile.canRead()) {
            result.success(buildResultMap(false, activity.getString(StringRes.tip_share_file_missing)));
            return;
        }
        Uri uri;
        try {
            uri = FileProvider.getUriForFile(activity, "com.talmetia.musiceditor", sourceFile);
        }
        catch (Exception ex) {
            PluginUtils.log(ex.toString());
            //  拷贝文件到临时目录后再次获取 Uri
            try {
                if (sourceFile.canRead()) {
                    File destFile = new File(PluginUtils.getTempDir(), sourceFile.getName());
                    // An older copy with the same name is removed first, so the share always
                    // carries the current content.
                    if (destFile.exists()) {
                        destFile.delete();
                    }
                    PluginUtils.copyFile(sourceFile.getAbsolutePath(), destFile.getAbsolutePath());
                    // The temporary copy is removed only when the JVM exits, so it stays available
                    // while the receiving app reads it.
                    destFile.deleteOnExit();  //  程序退出时删除该文件
                    uri = FileProvider.getUriForFile(activity, "com.talmetia.musiceditor", destFile);
                }
                else {
                    uri = null;
                }
            }
            catch (Exception ex2) {
                PluginUtils.log(ex.toString());  //  使用原异常
                result.success(buildResultMap(false, activity.getString(StringRes.tip_share_file_missing)));
                return;
            }
        }
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            String ext = PluginUtils.getFileExtension(sourceFile.getAbsolutePath());
            // The MIME type comes from the extension. Without an extension, the intent carries no
            // type.
            if (ext != null)
                intent.setType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext));
            activity.startActivity(Intent.createChooser(intent, activity.getString(StringRes.dialog_title_share_file)));
        }
        catch (Exception ex) {
            PluginUtils.log(ex.toString());
            result.success(buildResultMap(false, activity.getString(StringRes.tip_wxapp_fail)));
            return;
        }
        result.success(buildResultMap(true, ""));
    }
}
