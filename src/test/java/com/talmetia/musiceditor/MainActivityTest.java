/*
 * Checks MainActivity's wiring: that each plugin channel answers, that pause and resume reach
 * AppLifecycleMonitor, and that audio or video opened in the app is copied to the temp folder and
 * sent to Dart on my2_share_to_my_app. A shared file can only be copied once solveDirs has set the
 * temp folder, so the cold-start test clears the folder and solves the folders only after launch.
 */
package com.talmetia.musiceditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import app.plugin.AppLifecycleMonitor;
import app.plugin.DirPlugin;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class MainActivityTest extends AppTest {
    @Test
    public void everyChannelIsRegistered() {
        Object[][] calls = {
                {"my_file_sys", "solveDirs", null},
                {"my_file_op", "canRead", args("files", "")},
                {"my_device_info", "getAnoId", null},
                {"my_media_store", "updateMediaStore", args("files", "")},
                {"my_audio_record", "stopRecording", null},
                {"my_login_and_pay", "loginByWX", null},
                {"my_share", "shareFile", args("filePaths", "")},
                {"my_other_op", "vibrate", args()},
                {"my_app_market", "market_comment", null},
                {"my_ai_tf_lite", "close", null},
                {"my_ads_csj", "initLoadShowRewardAds", args()},
        };
        for (Object[] c : calls) {
            // Any answer but NOT_IMPLEMENTED shows the method is registered; the channel name is
            // the failure message.
            assertNotEquals((String) c[0], NOT_IMPLEMENTED, call((String) c[0], (String) c[1], c[2]));
        }
        // With no recording service, the data channel answers with an empty buffer.
        assertEquals(0, await(sendAsync("my_audio_record_data", ByteBuffer.allocate(0))).position());
    }

    @Test
    public void pauseAndResumeSetTheLifecycleState() {
        controller.pause();
        assertEquals(AppLifecycleMonitor.LifecycleState.paused, AppLifecycleMonitor.state);
        controller.resume();
        assertEquals(AppLifecycleMonitor.LifecycleState.resumed, AppLifecycleMonitor.state);
    }

    /** A cold start: the share waits for Dart to solve the folders, then reaches Dart. */
    @Test
    public void sharedAudioStreamIsCopiedToTheTempFolderAndHandedToDart() throws Exception {
        File song = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "song.mp3");
        Files.write(song.toPath(), new byte[]{1, 2, 3});
        Uri uri = FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "com.talmetia.musiceditor", song);
        // With the folder cleared, the copy waits until solveDirs runs below.
        DirPlugin.DirPaths.appTempDir = "";
        start(new Intent(Intent.ACTION_SEND).setType("audio/mpeg").putExtra(Intent.EXTRA_STREAM, uri));
        // The Dart handler is set only after launch, so the hand-off must still be pending at this
        // point.
        var shared = dartHandler("my2_share_to_my_app", "shareAVFileToMyApp");
        Map<?, ?> dirs = (Map<?, ?>) call("my_file_sys", "solveDirs", null);

        String copy = (String) ((Map<?, ?>) await(shared)).get("tmpAVPath");
        assertEquals(new File((String) dirs.get("appTempDir"), "song.mp3").getPath(), copy);
        // The copy holds the three bytes written above.
        assertEquals(3, new File(copy).length());
    }

    @Test
    public void viewedVideoOnANewIntentIsHandedToDart() throws Exception {
        call("my_file_sys", "solveDirs", null);
        File clip = File.createTempFile("clip", ".mp4");
        var shared = dartHandler("my2_share_to_my_app", "shareAVFileToMyApp");
        // A view intent with a file URI, arriving while the app runs, takes the same path.
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(clip)));

        String copy = (String) ((Map<?, ?>) await(shared)).get("tmpAVPath");
        assertEquals(new File(DirPlugin.DirPaths.appTempDir, clip.getName()).getPath(), copy);
        assertTrue(new File(copy).exists());
    }
}
