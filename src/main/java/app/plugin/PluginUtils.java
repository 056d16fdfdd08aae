/*
 * Static file and path helpers shared by the plugins. They copy a file between paths, copy a file:
 * or content Uri into a directory under a unique name, read an extension, pack several paths into
 * one string and back, create the temp directory named by DirPlugin.DirPaths.appTempDir, and write
 * a Bitmap as JPEG. ShareAvHelper combines getTempDir and copyFileFromUri to save shared media.
 * Errors are logged through log, then either rethrown as IOException or turned into null or false
 * results.
 */
package app.plugin;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;

public abstract class PluginUtils {
    public static void log(Object log) {
    }

    /**
     * newPath is overwritten: an existing file is deleted first, otherwise missing parent
     * directories are created before the streams open.
     */
    public static void copyFile(String oldPath, String newPath) throws java.io.IOException {
        java.io.File file = new java.io.File(newPath);
        // 如果存在，先删除文件
        if (file.exists()) {
            file.delete();
        } else if (!file.getParentFile().exists()) {
            // 如果父目录不存在，则创建父目录
            file.getParentFile().mkdirs();
        }
        // try-with-resources closes both channels and both streams even if the transfer throws;
        // inChannel.size() bytes are requested starting at output position 0.
        try (java.io.FileInputStream fileInputStream = new java.io.FileInputStream(oldPath); java.io.FileOutputStream fileOutputStream = new java.io.FileOutputStream(newPath); java.nio.channels.FileChannel inChannel= fileInputStream.getChannel(); java.nio.channels.FileChannel outChannel= fileOutputStream.getChannel()) {
            outChannel.transferFrom(inChannel, 0L, inChannel.size());
        }
    }

    /**
     * 从Uri中读取文件并保存
     *
     * @param context 上下文
     * @param uri     给定Uri
     * @param saveDir 要保存的目录
     * @return 保存成功后文件的路径
     */
    @androidx.annotation.NonNull
    public static String copyFileFromUri(@androidx.annotation.NonNull Context context, Uri uri, @androidx.annotation.NonNull String saveDir) throws java.io.IOException {
        log("copyFileToDirFromUri: uri=" + uri);
        try {
            String fileName = "";
            // file: Uris carry the name in their path, so the last segment is used. Other Uris,
            // such as content: Uris, are asked through the ContentResolver for their DISPLAY_NAME
            // column.
            if (uri.toString().startsWith("file:")) {
                fileName = uri.getLastPathSegment();
            } else {
                android.database.Cursor cursor = context.getContentResolver()
                        .query(uri, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    // Without the name column the name stays null, so the cursor is still closed.
                    int nameColumn = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                    fileName = nameColumn < 0 ? null : cursor.getString(nameColumn);
                } else {
                    log("根据uri获取文件名，文件名获取错误: " + uri);
                }
                if (cursor != null) {
                    cursor.close();
                }
            }

            // A name without a dot is rejected, so a file without an extension is never saved.
            // This IOException is replaced by the generic one thrown in the catch below.
            if (fileName == null || !fileName.contains(".")) {
                log("错误，无文件名: " + uri);
                throw new java.io.IOException("");
            }
            // 只保留文件名，避免路径穿越
            fileName = new java.io.File(fileName).getName();

            // 创建保存目录
            if (!new java.io.File(saveDir).exists()) {
                new java.io.File(saveDir).mkdirs();
            }
            java.io.File saveFile = new java.io.File(saveDir, fileName);
            // 重命名，防止名字重复
            int n = 1;
            // Collisions get a counter prefix. With a.mp4 and 1_a.mp4 already present, the loop
            // tries 1_a.mp4, then 2_a.mp4, and keeps the first free name.
            while (saveFile.exists()) {
                saveFile = new java.io.File(saveDir, n + "_" + fileName);
                n++;
            }
            // 读取文件
            final java.io.InputStream inputStream = context.getContentResolver().openInputStream(uri);
            if (inputStream == null) {
                log("openInputStream error: " + uri);
                throw new java.io.IOException("");
            }
            try (inputStream; java.io.FileOutputStream outputStream = new java.io.FileOutputStream(saveFile)) {
                byte[] buffer = new byte[4096];
                int length; // 缓冲区长度
                // Copies in 4096-byte chunks until read returns -1. The streams are closed either
                // way.
                while ((length = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, length);
                }
            }
            return saveFile.getAbsolutePath();
        } catch (Exception e) {
            log(e.toString());
            throw new java.io.IOException("copyFileFromUri error.");
        }
    }

    public static String getFileExtension(final String path) {
        final java.io.File file = new File(path);
        // Returns null for a missing path or a directory, not only for names without an extension.
        if (!file.isFile()) {
            return null;
        }
        String fileName = file.getName();
        int dotIndex = fileName.lastIndexOf(".");
        // The last dot decides: clip.tar.gz gives gz, name. gives null, and .bashrc gives bashrc
        // because index 0 is not the last character.
        if (dotIndex == -1 || dotIndex == fileName.length() - 1) {
            return null; // 没有扩展名或者扩展名是空
        }
        return fileName.substring(dotIndex + 1);
    }

    @androidx.annotation.NonNull
    public static String joinPaths(@androidx.annotation.NonNull String[] paths) {
        // The two-character separator :| must match the one splitPaths splits on.
        return String.join(":|", paths);
    }

    @androidx.annotation.NonNull
    public static String[] splitPaths(String paths) {
        // Null or empty input gives an empty array, never null.
        if (paths == null || paths.isEmpty()) {
            return new String[]{};
        }
        java.util.List<String> pathsList = new java.util.ArrayList<>();
        // Pattern.quote makes :| literal, because a bare | would mean regex alternation. Pieces
        // are trimmed and empty ones dropped, so a:| :|b gives [a, b].
        String[] ps = paths.split(java.util.regex.Pattern.quote(":|"));
        for (String s : ps) {
            String pa = s.trim();
            if (pa.isEmpty()) {
                continue;
            }
            pathsList.add(pa);
        }
        return pathsList.toArray(new String[0]);
    }

    public static java.io.File getTempDir() {
        // appTempDir is read on every call, and the directory is created the first time it is
        // missing.
        java.io.File tempDir = new java.io.File(DirPlugin.DirPaths.appTempDir);
        if (!tempDir.exists()) {
            tempDir.mkdirs();
        }
        return tempDir;
    }

    /**
     * 保存Bitmap到文件中
     *
     * @param outputPathName 输出文件路径
     * @param mBitmap        读取的Bitmap
     */
    public static boolean saveBitmap(@androidx.annotation.NonNull String outputPathName, Bitmap mBitmap) {
        try {
            java.io.FileOutputStream fos = new java.io.FileOutputStream(outputPathName);
            // Quality 100 is the highest JPEG setting. The result of compress is passed through,
            // so false means the encoder reported it did not write the image. An existing file at
            // outputPathName is truncated first.
            boolean saved = mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.close();
            return saved;
        } catch (java.io.IOException e) {
            log(e.toString());
            return false;
        }
    }

}
