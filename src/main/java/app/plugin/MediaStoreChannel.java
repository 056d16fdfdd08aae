/*
 * Serves the "_pmy_media_store" method channel for media queries and edits against MediaStore.
 * Calls carry string maps. They are dispatched to thumbnail extraction, audio and video listing,
 * deletion, scan notification, and write-access requests. Every helper reaches the activity
 * through one static weak reference, and fails quietly once it has been collected. Deletion and
 * write access on Android 11 and newer launch a system dialog. In that case the Flutter result is
 * parked on a shared request object instead of being answered here.
 */
package app.plugin;

import io.flutter.plugin.common.MethodChannel;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.talmetia.musiceditor.MainActivity;

import io.flutter.embedding.engine.FlutterEngine;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MediaStoreChannel extends BasePlugin {
    /**
     * This field is static and is overwritten by each setupChannel call. The helpers below read it
     * on whichever thread they run.
     */
    public static WeakReference<Activity> activityRef;

    public void setupChannel(Activity activity, final FlutterEngine flutterEngine) {
        activityRef = new WeakReference<>(activity); // 使 activityRef 指向 activity
        MethodChannel channel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), prefixChannelName("my_media_store"));
        channel.setMethodCallHandler((call, result) -> {
            final String method = call.method;
            final Map<String, String> params = call.arguments();
            // Every method expects a map, so a call without arguments is reported as not
            // implemented and not as an error.
            if (params == null) {
                result.notImplemented();
                return;
            }
            switch (method) {
                case "obtainVideoJpgThumb":
                    // The isSmall key must be present. Only the value "1" selects the small
                    // thumbnail.
                    result.success(saveVideoThumbnail(params.get("videoPath"), params.get("thumbPath"), params.get("isSmall").equals("1")));
                    break;
                case "obtainAVData":  //  查询 视频和音乐文件
                    // queryAvData replies later from its own thread, so the handler returns
                    // without answering.
                    queryAvData(params.get("type"), params.get("search"), result);
                    break;
                case "delFiles":  //  在 MediaStore 中删除文件
                    String[] paths = PluginUtils.splitPaths(params.get("files"));
                    int ret = deleteMediaFiles(result, paths, params.get("type"));
                    // A result of 0 means a system delete dialog was launched and the reply is
                    // deferred. For 1 or -1, the reply lists the paths that still exist, so an
                    // empty string means all were removed.
                    if (ret == 0) {
                        break;
                    }
                    findMissingFiles(result, paths);
                    break;
                case "updateMediaStore":  //  通知 MediaStore 更新 filePath列表
                    String[] paths2 = PluginUtils.splitPaths(params.get("files"));
                    for (String path : paths2) {
                        // Each path gets its own scan broadcast. The reply does not wait for the
                        // scans to finish.
                        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
                    }
                    result.success(null);
                    break;
                case "getWriteAccess":  //  获取访问权限
                    String[] paths3 = PluginUtils.splitPaths(params.get("files"));
                    String type = params.get("type");
                    int ret2 = requestWriteAccess(result, paths3, type);  //  获取文件访问权限
                    // Mirrors delFiles: 0 defers the reply, and any other code answers now with
                    // the paths that are currently writable.
                    if (ret2 == 0) {
                        break;
                    }
                    findWritableFiles(result, paths3);
                    break;
                default:
                    result.notImplemented();
            }
        });
    }

    /**
     * Finds the video's MediaStore _ID by exact match on the DATA path, then asks for a stored
     * thumbnail and writes it to thumbPath. It returns false when the activity is gone, no row
     * matches, no bitmap is produced, or saving fails.
     */
    public static boolean saveVideoThumbnail(String videoPath, String thumbPath, boolean isSmallThumb) {
        Activity activity = activityRef.get();
        if (activity == null) {
            return false;
        }
        Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {MediaStore.Video.Media._ID};
        String selection = MediaStore.Video.Media.DATA + "=?";
        String[] selectionArgs = { videoPath };
        // 0 stands for "no row found". The early return below relies on that.
        long videoId = 0;
        Cursor cursor = activity.getContentResolver().query(uri, projection, selection, selectionArgs, null);
        if (cursor != null && cursor.moveToFirst()) {
            videoId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
            cursor.close();
        } else {
            PluginUtils.log("XXX cursor==null");
            if (cursor != null) cursor.close();
        }
        if (videoId == 0) {
            return false;
        }
        BitmapFactory.Options option = new BitmapFactory.Options();
        option.inDither = false;
        Bitmap bitmap;
        // A small thumbnail uses MICRO_KIND with RGB_565 at 2 bytes per pixel. Otherwise MINI_KIND
        // is used with ARGB_8888 at 4 bytes per pixel.
        if (isSmallThumb) {
            option.inPreferredConfig = Bitmap.Config.RGB_565;
            bitmap = MediaStore.Video.Thumbnails.getThumbnail(activity.getContentResolver(), videoId, MediaStore.Video.Thumbnails.MICRO_KIND, option);
        } else {
            option.inPreferredConfig = Bitmap.Config.ARGB_8888;
            bitmap = MediaStore.Video.Thumbnails.getThumbnail(activity.getContentResolver(), videoId, MediaStore.Video.Thumbnails.MINI_KIND, option);
        }
        if (bitmap != null) {
            return PluginUtils.saveBitmap(thumbPath, bitmap);
        }
        return false;
    }

    /**
     * Runs on a new thread and replies with one string. Records have the form
     * path:>A-or-V:>size:>modifiedMillis:>duration and are joined by ":|". A null type means audio
     * only. Any type containing both letters, such as "av" (upper-cased to "AV"), lists audio
     * first and then video. If the activity is gone, the reply is an empty string.
     */
    public static void queryAvData(final String type, final String search, final MethodChannel.Result result) {
        new Thread(() -> {
            Activity activity = activityRef.get();
            if (activity == null) {
                result.success("");
                return;
            }
            final String scanType = (type == null) ? "A" : type.toUpperCase();
            final String filterSearch = (search == null) ? "" : search.trim().toLowerCase();
            Uri uri;
            Cursor cursor;
            StringBuilder sb = new StringBuilder();
            // The video query below reuses this projection. Its column indices are then looked up
            // through the Video constants.
            String[] projection = new String[]{
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.SIZE,
                MediaStore.Audio.Media.DATE_MODIFIED,
                MediaStore.Audio.Media.DURATION,
            };
            if (scanType.contains("A")) {  //  查询 音频文件
                uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                // Newest files come first, and the order within each kind is kept in the output.
                cursor = activity.getContentResolver().query(uri, projection, null, null, "DATE_MODIFIED DESC");
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        int pathIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
                        int sizeIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE);
                        int dateIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_MODIFIED);
                        int durationIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION);
                        do {
                            try {
                                String path = cursor.getString(pathIndex);
                                long fileLen = cursor.getLong(sizeIndex);
                                // DATE_MODIFIED is in seconds, so it is scaled to milliseconds.
                                // For example, 1000 becomes 1000000.
                                long modifyDate = cursor.getLong(dateIndex) * 1000;
                                long duration = cursor.getLong(durationIndex);
                                // A dot must appear after the last separator at an index above 1.
                                // For "/sdcard/a.mp3" the separator is at 7 and the dot at 9, so
                                // the file is kept. For "/sdcard/song" the result is -1, so it is
                                // dropped. The search text was lower-cased above, so matching
                                // ignores case.
                                if (fileLen > 1024L && (filterSearch.isEmpty() || path.toLowerCase().contains(filterSearch)) && path.indexOf(".", path.lastIndexOf(File.separator)) > 1) {  //  只保留大于1KB、带扩展名且匹配搜索词的文件
                                    sb.append(path);
                                    sb.append(":>");
                                    sb.append("A");
                                    sb.append(":>");
                                    sb.append(fileLen);
                                    sb.append(":>");
                                    sb.append(modifyDate);
                                    sb.append(":>");
                                    sb.append(duration);
                                    sb.append(":|");
                                }
                            }
                            catch (Exception ex) {
                                PluginUtils.log(ex.toString());
                            }
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                }
            }
            if (scanType.contains("V")) {  //  查询 视频文件
                uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                cursor = activity.getContentResolver().query(uri, projection, null, null, "DATE_MODIFIED DESC");
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        int pathIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
                        int sizeIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE);
                        int dateIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_MODIFIED);
                        int durationIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION);
                        do {
                            try {
                                String path = cursor.getString(pathIndex);
                                long fileLen = cursor.getLong(sizeIndex);
                                long modifyDate = cursor.getLong(dateIndex) * 1000;
                                long duration = cursor.getLong(durationIndex);
                                if (fileLen > 1024L && (filterSearch.isEmpty() || path.toLowerCase().contains(filterSearch)) && path.indexOf(".", path.lastIndexOf(File.separator)) > 1) {  //  只保留大于1KB、带扩展名且匹配搜索词的文件
                                    sb.append(path);
                                    sb.append(":>");
                                    sb.append("V");
                                    sb.append(":>");
                                    sb.append(fileLen);
                                    sb.append(":>");
                                    sb.append(modifyDate);
                                    sb.append(":>");
                                    sb.append(duration);
                                    sb.append(":|");
                                }
                            }
                            catch (Exception ex) {
                                PluginUtils.log(ex.toString());
                            }
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                }
            }
            // Removes the trailing ":|". With no matches the builder is empty, and the reply is
            // "".
            if (sb.length() > 2) {
                sb.delete(sb.length() - 2, sb.length());
            }
            result.success(sb.toString());
        }).start();  //  启用新线程查询数据
    }

    /**
     * Replies with the joined paths that no longer exist on disk. It is used after a direct
     * delete, or after a failed delete request.
     */
    public static void findMissingFiles(MethodChannel.Result result, String[] filePaths) {
        List<String> missingFiles = new ArrayList<>();
        for (String path : filePaths) {
            File f = new File(path);
            if (!f.exists()) {
                missingFiles.add(path);
            }
        }
        result.success(PluginUtils.joinPaths(missingFiles.toArray(new String[0])));
    }

    /**
     * Replies with the joined paths that File.canWrite reports as writable at this moment.
     */
    public static void findWritableFiles(MethodChannel.Result result, String[] filePaths) {
        List<String> writableFiles = new ArrayList<>();
        for (String path : filePaths) {
            File f = new File(path);
            if (f.canWrite()) {
                writableFiles.add(path);
            }
        }
        result.success(PluginUtils.joinPaths(writableFiles.toArray(new String[0])));
    }

    /**
     * Returns -1 on failure: no activity, a type other than "A" or "V", an empty list, no matching
     * rows, or an exception. It returns 1 after direct deletes below Android 11. It returns 0 once
     * the system delete dialog is launched, and in that case it does not answer result.
     */
    public static int deleteMediaFiles(MethodChannel.Result result, String[] filePaths, String type) {
        Context ctx = activityRef.get();
        if (ctx == null) {
            return -1;
        }
        if (!("A".equals(type) || "V".equals(type)) || filePaths.length == 0) {
            return -1;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            for (String path : filePaths) {
                try {
                    // The boolean from delete is ignored. The caller finds out what was removed by
                    // checking existence afterwards.
                    new File(path).delete();
                } catch (Exception e) {
                    PluginUtils.log(e.toString());
                }
            }
            return 1;
        }
        //    Android11及以上 请求删除文件
        try {
            List<Uri> uris = new ArrayList<>();
            Uri contentUri = type.equals("V") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            // Builds one placeholder per path and drops the last comma. Three paths give "DATA in
            // (?,?,?)", where DATA stands for the column name.
            String selection = MediaStore.MediaColumns.DATA + " in (";
            for (int i = 0; i < filePaths.length; i++) {
                selection += "?,";
            }
            selection = selection.substring(0, selection.length() - 1) + ")";
            String[] projection = new String[] { MediaStore.MediaColumns._ID};
            // The paths themselves are the selection arguments, bound one-to-one to the
            // placeholders.
            Cursor cursor = ctx.getContentResolver().query(contentUri, projection, selection, filePaths, null);
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(MediaStore.MediaColumns._ID);
                do {
                    long mediaId = cursor.getLong(columnIndex);
                    Uri uri = ContentUris.withAppendedId(contentUri, mediaId);
                    uris.add(uri);
                } while(cursor.moveToNext());
                cursor.close();
            }
            else{
                PluginUtils.log("XXX cursor==null");
                if (cursor != null) cursor.close();
                // When no path has a MediaStore row, nothing is requested, and the caller reports
                // which files still exist.
                return -1;
            }
            PendingIntent deleteIntent = MediaStore.createDeleteRequest(ctx.getContentResolver(), uris);
            MainActivity.PendingRequest pr = MainActivity.PERMISSION_REQUEST;
            // The paths and the result are parked on the shared request object keyed by its
            // requestCode. A second call before the dialog returns replaces them.
            pr.payload = filePaths;
            pr.callback = result;
            ((Activity)ctx).startIntentSenderForResult(deleteIntent.getIntentSender(), pr.requestCode, null, 0, 0, 0);
        }
        catch (Exception e) {
            PluginUtils.log(e.toString());
            return -1;
        }
        return 0;
    }

    /**
     * Uses the same return codes as deleteMediaFiles. Below Android 11 it returns 1 without
     * asking, and the caller replies with the currently writable files. On Android 11 and newer it
     * launches a MediaStore write-access dialog for the matching rows.
     */
    public static int requestWriteAccess(MethodChannel.Result result, String[] filePaths, String type) {
        Context ctx = activityRef.get();
        if (ctx == null) {
            return -1;
        }
        if (!("A".equals(type) || "V".equals(type)) || filePaths.length == 0) {
            return -1;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {  // (1)Android10及以前，无需请求
            return 1;
        }
        //    (2)Android11及以上，向用户请求 对媒体文件的写入权限
        try {
            List<Uri> uris = new ArrayList<>();
            Uri contentUri = type.equals("V") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            String selection = MediaStore.MediaColumns.DATA + " in (";
            for (int i = 0; i < filePaths.length; i++) {
                selection += "?,";
            }
            selection = selection.substring(0, selection.length() - 1) + ")";
            String[] projection = new String[] { MediaStore.MediaColumns._ID};
            Cursor cursor = ctx.getContentResolver().query(contentUri, projection, selection, filePaths, null);
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(MediaStore.MediaColumns._ID);
                do {
                    long mediaId = cursor.getLong(columnIndex);
                    Uri uri = ContentUris.withAppendedId(contentUri, mediaId);
                    uris.add(uri);
                } while(cursor.moveToNext());
                cursor.close();
            }
            else{
                PluginUtils.log("XXX cursor==null");
                if (cursor != null) cursor.close();
                return -1;
            }
            PendingIntent pi = MediaStore.createWriteRequest(ctx.getContentResolver(), uris);
            // This uses the request slot named STORAGE_REQUEST, separate from the one used for
            // deletes, so a pending delete and a pending write request do not overwrite each
            // other.
            MainActivity.PendingRequest pr = MainActivity.STORAGE_REQUEST;
            pr.payload = filePaths;
            pr.callback = result;
            ((Activity)ctx).startIntentSenderForResult(pi.getIntentSender(), pr.requestCode, null, 0, 0, 0);
        }
        catch (Exception e) {
            PluginUtils.log(e.toString());
            return -1;
        }
        return 0;
    }
}
