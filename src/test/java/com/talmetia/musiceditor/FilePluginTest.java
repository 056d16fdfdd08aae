/*
 * Covers the folder and file-operation channels. solveDirs fills the static
 * DirPlugin.DirPaths.appTempDir, so tests that copy files into the temp folder call it first. The
 * picker test drives its request through the activity's result and checks that the callback stored
 * on MainActivity.FILE_PICK_REQUEST is cleared afterwards. Paths in arguments and answers are
 * joined with ':|', and a picked file's tag follows ':>'.
 */
package com.talmetia.musiceditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;

import androidx.core.content.FileProvider;

import app.plugin.DirPlugin;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowStatFs;

/** DirPlugin and FilePlugin: folders, space, access checks, media info, file manager, picker. */
public class FilePluginTest extends AppTest {
    @Test
    public void solveDirsAnswersAndKeepsTheAppFolders() {
        Map<?, ?> dirs = (Map<?, ?>) call("my_file_sys", "solveDirs", null);

        String externalCache = activity.getExternalCacheDir().getAbsolutePath();
        // The temp folder sits under the external cache dir, the audio folder under the external
        // files dir.
        assertEquals(externalCache + "/jwn_tmp_cache", dirs.get("appTempDir"));
        assertEquals(activity.getExternalFilesDir(null).getAbsolutePath() + "/jwn_audio", dirs.get("appAudioDir"));
        // Nine folders in all, of which two are checked by path.
        assertEquals(9, dirs.size());
        // The answer is also kept in the static DirPaths that later calls read.
        assertEquals(dirs.get("appTempDir"), DirPlugin.DirPaths.appTempDir);
    }

    @Test
    public void availableSpaceIsTheFreeBlocksOfExternalStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The storage root gets 100 blocks in total, 50 free and 40 available; the expected answer
        // is the 40 available blocks times the block size.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 50, 40);
        assertEquals(40L * ShadowStatFs.BLOCK_SIZE, call("my_file_op", "availableSpace", null));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With storage removed the answer is 0.
        assertEquals(0L, call("my_file_op", "availableSpace", null));
    }

    @Test
    public void canReadAndCanWriteNeedEveryListedFile() throws Exception {
        String file = File.createTempFile("song", ".mp3").getPath();
        // A blank entry between separators and a repeated file don't make the check fail.
        assertEquals(true, call("my_file_op", "canRead", args("files", file + ":| :|" + file)));
        assertEquals(true, call("my_file_op", "canWrite", args("files", file)));
        // One missing file, first or last, makes the whole answer false.
        assertEquals(false, call("my_file_op", "canRead", args("files", file + ":|/no/such.mp3")));
        assertEquals(false, call("my_file_op", "canWrite", args("files", "/no/such.mp3:|" + file)));
    }

    @Test
    public void getMediaInfoAnswersTheDurationOrMinusOne() {
        ShadowMediaMetadataRetriever.addMetadata("/music/a.mp3", MediaMetadataRetriever.METADATA_KEY_DURATION, "15320");
        // The first field is the duration in milliseconds, and -1 when there is no metadata.
        assertEquals("15320:|XX", call("my_file_op", "getMediaInfo", args("mediaPath", "/music/a.mp3")));
        assertEquals("-1:|XX", call("my_file_op", "getMediaInfo", args("mediaPath", "/music/none.mp3")));
    }

    @Test
    public void openFileManagerLaunchesAnInstalledFileManager() {
        // With no file manager installed the answer is false.
        assertEquals(false, call("my_file_op", "openFileManager", null));

        ComponentName manager = new ComponentName("com.android.filemanager", "com.android.filemanager.Main");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(manager);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // The launcher filter makes the component show up as a launchable activity.
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(manager, launcher);
        assertEquals(true, call("my_file_op", "openFileManager", null));
        assertEquals(manager, shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void pickedFilesAreCopiedAndAnsweredWithTheirTag() throws Exception {
        call("my_file_sys", "solveDirs", null);
        var answer = callAsync("my_file_op", "pickFilesByUser", args("type", "A", "limit", "9"));
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("audio/*", picker.getType());
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        assertFalse(answer.isDone());

        // Two content URIs come back through ClipData, as a multi-select picker returns them.
        ClipData picked = ClipData.newRawUri("", audio("one.mp3"));
        picked.addItem(new ClipData.Item(audio("two.mp3")));
        Intent data = new Intent();
        data.setClipData(picked);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, data);
        String temp = DirPlugin.DirPaths.appTempDir;
        // Each picked file is copied into the temp folder under its own name and answered as path,
        // ':>', tag; the entries are joined by ':|'.
        assertEquals(temp + "/one.mp3:>A:|" + temp + "/two.mp3:>A", await(answer));
        assertNull(MainActivity.FILE_PICK_REQUEST.callback);
    }

    private Uri audio(String name) throws Exception {
        // Each file holds one byte and sits in the external files dir before being turned into a
        // content URI.
        File file = new File(activity.getExternalFilesDir(null), name);
        Files.write(file.toPath(), new byte[]{7});
        return FileProvider.getUriForFile(activity, "com.talmetia.musiceditor", file);
    }

    @Test
    public void unsupportedCategoryAndCancelledPickAnswerEmpty() {
        // Type X has no picker: the answer is empty at once, nothing is started and no callback is
        // left.
        assertEquals("", call("my_file_op", "pickFilesByUser", args("type", "X", "limit", "1")));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertNull(MainActivity.FILE_PICK_REQUEST.callback);

        var answer = callAsync("my_file_op", "pickFilesByUser", args("type", "V", "limit", "1"));
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancelled pick is answered with the empty string.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertEquals("", await(answer));
    }
}
