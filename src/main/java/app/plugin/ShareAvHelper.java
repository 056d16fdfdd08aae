/*
 * Takes an audio or video Uri shared into the app, copies it into the app temp directory on a
 * background thread, then sends the saved path to Dart over the prefixed share channel. The copy
 * is started after a 1200 ms delay while the temp directory path is still empty, otherwise at
 * once.
 */
package app.plugin;

import io.flutter.plugin.common.MethodChannel;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import io.flutter.embedding.engine.FlutterEngine;

import java.util.HashMap;

/**
 * 分享文件接收
 */
public abstract class ShareAvHelper {
    /**
     * Computed once, when the class is initialised.
     */
    public static final String shareChannel = BasePlugin.prefixChannelName("my2_share_to_my_app");

    /**
     * 将分享的音、视频Uri保存到临时目录，再通知Flutter端
     *
     * @param context 上下文
     * @param engine  引擎
     * @param avUri   音、视频Uri
     */
    public static void shareAvFile(@androidx.annotation.NonNull final Context context, @androidx.annotation.NonNull final FlutterEngine engine, @androidx.annotation.NonNull final Uri avUri) {
        PluginUtils.log("文件分享 avUri=" + avUri);
        // 并在子线程中处理文件保存
        java.lang.Runnable saveAV = () -> {
            try {
                // 业务处理
                final String tmpAVPath = PluginUtils.copyFileFromUri(context, avUri, PluginUtils.getTempDir().getAbsolutePath());
                PluginUtils.log("保存分享音/视频到临时目录，成功：tmpAVPath=" + tmpAVPath);
                // 通知Flutter端
                final Handler mainHandler = new Handler(Looper.getMainLooper());
                // Flutter channel calls must run on the platform main thread, so the worker posts
                // the invocation to the main looper instead of calling it directly.
                mainHandler.post(() -> new MethodChannel(engine.getDartExecutor().getBinaryMessenger(),
                        shareChannel)
                        .invokeMethod("shareAVFileToMyApp", new HashMap<String, String>() {{
                            put("tmpAVPath", tmpAVPath);
                        }}));
            } catch (java.lang.Exception e) {
                PluginUtils.log("shareAVFileToMyApp 保存分享音/视频到临时目录，错误：" + e.toString());
            }
        };
        // DirPlugin.DirPaths.appTempDir 为空时，延迟1200ms再保存
        final int d;
        if (DirPlugin.DirPaths.appTempDir.isEmpty()) {
            d = 1200;
        } else {
            d = 0;
        }
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        // The delay runs on the main looper; the copy itself then runs on a new thread so the file
        // work stays off the UI thread.
        mainHandler.postDelayed(() -> new Thread(saveAV).start(), d);
    }
}
