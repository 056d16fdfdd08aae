/*
 * Resolves the app's internal, external and public media directories to absolute paths and caches
 * them in the static DirPaths fields. It also returns them to Flutter as a map over the
 * "my_file_sys" channel. Every DirPaths field stays "" until getAppDirs has run, so other code
 * reading those fields depends on that call happening first.
 */
package app.plugin;

import io.flutter.plugin.common.MethodChannel;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.FlutterEngine;

import java.util.HashMap;
import java.util.Map;

public class DirPlugin extends BasePlugin {
    /**
     * This is a process-wide holder, and every call to getAppDirs overwrites all of its fields.
     */
    public abstract static class DirPaths {
        public static String appFilesDir = "";
        public static String appCacheDir = "";
        public static String appExternalFilesDir = "";
        public static String appExternalCacheDir = "";
        public static String appAudioDir = "";
        public static String appVideoDir = "";
        public static String appTempDir = "";

        public static String publicAudioDir = "";
        public static String publicVideoDir = "";
    }

    public static Map getAppDirs(Context context) {
        DirPaths.appFilesDir = context.getFilesDir().getAbsolutePath();
        DirPaths.appCacheDir = context.getCacheDir().getAbsolutePath();
        DirPaths.appExternalFilesDir = context.getExternalFilesDir(null)
                .getAbsolutePath();
        DirPaths.appExternalCacheDir = context.getExternalCacheDir()
                .getAbsolutePath();

        // These subfolder paths are built by string concatenation only; nothing here creates the
        // folders on disk.
        DirPaths.appAudioDir = DirPaths.appExternalFilesDir + "/jwn_audio"; // 音频文件夹
        DirPaths.appVideoDir = DirPaths.appExternalFilesDir + "/jwn_video"; // 视频文件夹
        DirPaths.appTempDir = DirPaths.appExternalCacheDir + "/jwn_tmp_cache"; // 临时文件夹

        // These are the shared public Music and Movies folders, not app-scoped storage.
        DirPaths.publicAudioDir = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_MUSIC)
                .getAbsolutePath();
        DirPaths.publicVideoDir = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_MOVIES)
                .getAbsolutePath();

        // The map keys match the DirPaths field names one to one.
        Map<String, String> res = new HashMap<>();
        res.put("appFilesDir", DirPaths.appFilesDir);
        res.put("appCacheDir", DirPaths.appCacheDir);
        res.put("appExternalFilesDir", DirPaths.appExternalFilesDir);
        res.put("appExternalCacheDir", DirPaths.appExternalCacheDir);
        res.put("appAudioDir", DirPaths.appAudioDir);
        res.put("appVideoDir", DirPaths.appVideoDir);
        res.put("appTempDir", DirPaths.appTempDir);
        res.put("publicAudioDir", DirPaths.publicAudioDir);
        res.put("publicVideoDir", DirPaths.publicVideoDir);
        return res;
    }

    public void setupFileSysChannel(Activity activity, @NonNull FlutterEngine flutterEngine) {
        MethodChannel channel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), BasePlugin.prefixChannelName("my_file_sys"));

        channel.setMethodCallHandler((call, result) -> {
            switch (call.method) {
                case "solveDirs":
                    // Every call to this method resolves all paths again and rewrites the cached
                    // fields.
                    result.success(DirPlugin.getAppDirs(activity));
                    break;
                default:
                    result.notImplemented();
            }
        });
    }
}
