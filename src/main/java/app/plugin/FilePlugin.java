/*
 * Provides file utilities to Flutter over the "my_file_op" channel: a free-space query, read and
 * write checks on path lists, media duration lookup, launching a system file manager, and a system
 * file picker. pickFilesByUser stores the Flutter result and category in
 * MainActivity.FILE_PICK_REQUEST and starts the picker. sendPickedFiles takes picked URIs, copies
 * them into the temp dir and answers a result with one joined path string. Path lists come in and
 * go out in the form handled by PluginUtils.splitPaths and joinPaths.
 */
package app.plugin;

import io.flutter.plugin.common.MethodChannel;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.talmetia.musiceditor.MainActivity;

import io.flutter.embedding.engine.FlutterEngine;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FilePlugin extends BasePlugin {
    /**
     * Copies each non-null URI into PluginUtils.getTempDir() and tags the copy path with ":>" plus
     * saveTimeSplit. For example, a copy at /tmp/a.mp3 with saveTimeSplit "12" becomes
     * "/tmp/a.mp3:>12". A URI that fails to copy is logged and skipped, so the result can hold
     * fewer entries than data.
     */
    public static void sendPickedFiles(
            final Context context,
            final MethodChannel.Result result,
            final String saveTimeSplit,
            @NonNull final Uri[] data
    ) {
        if (data.length == 0) {
            result.success("");
        } else {
            final List<String> lst = new ArrayList<>();
            String cacheRealPath;
            for (Uri uri : data) {
                if (uri == null) continue;
                try {
                    cacheRealPath = PluginUtils.copyFileFromUri(
                            context, uri, PluginUtils.getTempDir().getAbsolutePath()
                    );
                    lst.add(cacheRealPath + ":>" + saveTimeSplit);
                } catch (Exception e) {
                    PluginUtils.log(e.toString());
                }
            }
            // A non-empty array in which every URI was skipped still reaches this line, and joins
            // an empty list.
            result.success(PluginUtils.joinPaths(lst.toArray(new String[0])));
        }
    }

    public static long getAvailableSpace() {
        long size = 0;

        // Returns 0 when external storage is not mounted.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // 获取SD卡路径
            File sdcard = Environment.getExternalStorageDirectory();
            StatFs statFs = new StatFs(sdcard.getPath());

            long blockSize = statFs.getBlockSizeLong();
            long availableBlocks = statFs.getAvailableBlocksLong();

            // Free bytes are available blocks times block size. For example, 1,000,000 blocks of
            // 4096 bytes gives 4,096,000,000.
            size = availableBlocks * blockSize;
        }
        return size;
    }

    /**
     * Null or empty entries are skipped, so an empty array, or one holding only empty paths,
     * yields true. The first unreadable file, or any exception, yields false.
     */
    public static boolean canReadAll(String[] paths) {
        try {
            for (String path : paths) {
                if (TextUtils.isEmpty(path)) continue;
                File file = new File(path);
                if (!file.canRead()) return false;
            }
            return true;
        } catch (Exception e) {
            PluginUtils.log(e.toString());
            return false;
        }
    }

    /**
     * Works like canReadAll but checks canWrite, with the same skipping of empty entries and the
     * same false on exception.
     */
    public static boolean canWriteAll(String[] paths) {
        try {
            for (String path : paths) {
                if (TextUtils.isEmpty(path)) continue;
                File file = new File(path);
                if (!file.canWrite()) return false;
            }
            return true;
        } catch (Exception e) {
            PluginUtils.log(e.toString());
            return false;
        }
    }

    public static String getMediaDuration(String mediaPath) {
        // -1 marks an unknown duration. It stays -1 if the duration metadata is missing or a step
        // throws.
        long duration = -1;
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(mediaPath); //文件路径
                String dur = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION); //毫秒
                duration = dur != null ? Long.parseLong(dur) : -1;
            } catch (Throwable e) {
                try {
                    retriever.release();
                } catch (Throwable suppressed) {
                    e.addSuppressed(suppressed);
                }
                throw e;
            }
            retriever.release();
        } catch (Exception e) {
            PluginUtils.log("媒体时长获取错误，mediaPath=" + mediaPath + "\n" + e.toString());
        }
        // Returns the duration in milliseconds plus a fixed ":|XX" suffix, for example
        // "183000:|XX" or "-1:|XX".
        return duration + ":|XX";
    }

    public static boolean openFileManager(Context context) {
        PackageManager packageManager = context.getPackageManager();
        Intent intent = null;
        // Known manufacturers try their own file-manager packages first. Any other manufacturer
        // matches no case and goes straight to the generic fallbacks below.
        switch (Build.MANUFACTURER.toLowerCase(Locale.ROOT)) {
            case "xiaomi":   // 小米
                intent = packageManager.getLaunchIntentForPackage("com.android.fileexplorer");
                break;
            case "huawei":   // 华为
            case "honor": // 荣耀
                intent = packageManager.getLaunchIntentForPackage("com.huawei.filemanager");
                if (intent == null) {
                    intent = packageManager.getLaunchIntentForPackage("com.hihonor.filemanager");
                }
                if (intent == null) {
                    // This branch's last attempt scans the activities declared by that package for
                    // an enabled, exported file-manager activity and targets it directly. If the
                    // package is absent, getPackageInfo throws NameNotFoundException, which is
                    // logged here.
                    try {
                        PackageInfo pi = packageManager.getPackageInfo("com.huawei.hidisk", PackageManager.GET_ACTIVITIES);
                        if (pi != null) {
                            ActivityInfo[] activityInfos = pi.activities;
                            if (activityInfos != null) {
                                for (ActivityInfo activityInfo : activityInfos) {
                                    if (activityInfo.enabled && activityInfo.exported && activityInfo.name.equals("com.huawei.hidisk.filemanager.FileManager")) {
                                        intent = new Intent( Intent.ACTION_VIEW );
                                        intent.setComponent(new ComponentName(activityInfo.packageName, activityInfo.name));
                                        break;
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        PluginUtils.log(e.toString());
                    }
                }
                break;
            case "vivo":     // Vivo
                intent = packageManager.getLaunchIntentForPackage("com.android.filemanager");
                break;
            case "oppo":     // OPPO
                intent = packageManager.getLaunchIntentForPackage("com.coloros.filemanager");
                break;
        }
        // The generic fallbacks run whenever no intent was found yet, including after a
        // manufacturer branch came up empty.
        if (intent == null) {
            intent = packageManager.getLaunchIntentForPackage("com.android.filemanager");
        }
        if (intent == null) {
            intent = packageManager.getLaunchIntentForPackage("com.android.fileexplorer");
        }
        if (intent != null) {
            // setFlags replaces any flags already set on the launch intent. NEW_TASK lets the
            // start work from a context that is not an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        }
        return false;
    }

    /**
     * Stores the pending Flutter result and category in the shared MainActivity.FILE_PICK_REQUEST
     * before the picker starts. Each call overwrites both, so only the latest pick stays pending.
     */
    public static void pickFilesByUser(
            final MethodChannel.Result result,
            final Activity activity,
            final String category,
            final int maxCount
    ) {
        MainActivity.FILE_PICK_REQUEST.callback = result;
        MainActivity.FILE_PICK_REQUEST.payload = category;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // Exactly "I" picks a single image and exactly "V" picks multiple videos. Any category
        // containing "A" picks multiple audio files, so "AV" lands in the audio branch because
        // video needs an exact "V".
        if (category.equals("I")) {
            // 图片类型
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        } else if (category.equals("V")) {
            // 视频类型
            intent.setType("video/*");
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true); // 多选
        } else if (category.contains("A")) {
            // 音频类型
            intent.setType("audio/*");
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true); // 多选
        } else {
            PluginUtils.log("pickFilesByUser 不支持该类别: mediaType=" + category);
            // An unsupported category clears the pending request and answers "" at once, so no
            // stale callback is left behind.
            MainActivity.FILE_PICK_REQUEST.callback = null;
            MainActivity.FILE_PICK_REQUEST.payload = null;
            result.success("");
            return;
        }
        // The request code read from FILE_PICK_REQUEST is the one handed to
        // startActivityForResult.
        activity.startActivityForResult(intent, MainActivity.FILE_PICK_REQUEST.requestCode);
    }

    public void setupFileOpChannel(Activity activity, @NonNull FlutterEngine flutterEngine) {
        MethodChannel channel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), BasePlugin.prefixChannelName("my_file_op"));

        channel.setMethodCallHandler((call, result) -> {
            // Methods that read parameters throw if the arguments are absent, and
            // parseInt throws on a missing or non-numeric "limit".
            Map<String, String> paramMap = call.arguments();

            switch (call.method) {
                case "availableSpace":
                    // Answers the free space as a long count of bytes.
                    result.success(FilePlugin.getAvailableSpace());
                    break;
                case "canWrite":
                    result.success(FilePlugin.canWriteAll(PluginUtils.splitPaths(paramMap.get("files"))));
                    break;
                case "canRead":
                    result.success(FilePlugin.canReadAll(PluginUtils.splitPaths(paramMap.get("files"))));
                    break;
                case "getMediaInfo":
                    result.success(FilePlugin.getMediaDuration(paramMap.get("mediaPath")));
                    break;
                case "openFileManager":
                    result.success(FilePlugin.openFileManager(activity));
                    break;
                case "pickFilesByUser":
                    FilePlugin.pickFilesByUser(
                            result,
                            activity,
                            paramMap.get("type"),
                            Integer.parseInt(paramMap.get("limit"))
                    );
                    break;
                default:
                    result.notImplemented();
            }
        });
    }
}
