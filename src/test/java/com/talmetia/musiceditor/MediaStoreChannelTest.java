/*
 * Tests the media-store channel against MediaProvider, a content provider registered for the media
 * authority. Before each test its static rows are reset to two indexed files, a song and a clip.
 * The plugin queries it for listings and thumbnails. For delete and write access it asks the
 * provider for a PendingIntent, which the activity starts as a confirmation, and the answer comes
 * once onActivityResult arrives with the matching request code: 1 for delete, 2 for write.
 */
package com.talmetia.musiceditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaStore;

public class MediaStoreChannelTest extends AppTest {
    /** The device's media provider: rows of {"audio" or "video", _id, _data, _size, date_modified, duration}. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Static, so the setup and the provider instance Robolectric creates share the same rows.
         */
        static final List<Object[]> rows = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // A selection whose count of '?' differs from the number of arguments throws, so a
            // mismatched query fails the test.
            if (args != null && selection.chars().filter(c -> c == '?').count() != args.length) {
                throw new IllegalArgumentException(selection);
            }
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "_data", "_size", "date_modified", "duration"});
            for (Object[] row : rows) {
                // A row matches when its kind is a segment of the URI's path and, if arguments are
                // given, its path is among them; the kind column is left out of the cursor.
                if (uri.getPathSegments().contains(row[0]) && (args == null || Arrays.asList(args).contains(row[2]))) {
                    cursor.addRow(Arrays.copyOfRange(row, 1, 6));
                }
            }
            return cursor;
        }

        /** The delete and write requests: a confirmation dialog to start. */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle answer = new Bundle();
            // Every call, whatever its method, answers with a PendingIntent for an intent whose
            // action is the method name.
            answer.putParcelable("result", PendingIntent.getActivity(getContext(), 0, new Intent(method), PendingIntent.FLAG_IMMUTABLE));
            return answer;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private File song;
    private File clip;

    @Before
    public void media() throws Exception {
        song = File.createTempFile("song", ".mp3");
        clip = File.createTempFile("clip", ".mp4");
        MediaProvider.rows.clear();
        // Row fields after the kind: id, path, size in bytes, modification time in seconds,
        // duration.
        MediaProvider.rows.add(new Object[]{"audio", 11L, song.getPath(), 4096L, 1700000000L, 1500L});
        MediaProvider.rows.add(new Object[]{"video", 12L, clip.getPath(), 8192L, 1700000100L, 2500L});
        // Registering under media makes MediaStore URIs resolve to this provider.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
    }

    @Test
    public void videoThumbnailIsSavedForAnIndexedVideo() {
        // Every thumbnail the shadow makes is this 8-by-8 bitmap.
        ShadowMediaStore.setStubBitmapForThumbnails(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        File thumb = new File(activity.getCacheDir(), "thumb.jpg");
        assertEquals(true, call("my_media_store", "obtainVideoJpgThumb",
                args("videoPath", clip.getPath(), "thumbPath", thumb.getPath(), "isSmall", "1")));
        assertTrue(thumb.length() > 0);
        // A video that isn't in the provider gets false.
        assertEquals(false, call("my_media_store", "obtainVideoJpgThumb",
                args("videoPath", "/not/indexed.mp4", "thumbPath", thumb.getPath(), "isSmall", "0")));
    }

    @Test
    public void avDataListsAudioThenVideo() {
        // Each entry is path, A or V, size, modified time in milliseconds (1700000000 seconds
        // times 1000 gives 1700000000000), and duration; audio comes before video.
        assertEquals(song.getPath() + ":>A:>4096:>1700000000000:>1500:|" + clip.getPath() + ":>V:>8192:>1700000100000:>2500",
                call("my_media_store", "obtainAVData", args("type", "av", "search", "")));
    }

    @Test
    public void avDataLeavesOutSmallUnmatchedAndExtensionlessFiles() {
        // tiny.mp3 at 1024 bytes is dropped while 4096 bytes is kept; noext is dropped because the
        // only dot is in its folder name; Other.MP3 is kept.
        MediaProvider.rows.add(new Object[]{"audio", 13L, "/music/tiny.mp3", 1024L, 1L, 1L});
        MediaProvider.rows.add(new Object[]{"audio", 14L, "/music.d/noext", 5000L, 1L, 1L});
        MediaProvider.rows.add(new Object[]{"audio", 15L, "/music/Other.MP3", 5000L, 2L, 3L});
        assertEquals(song.getPath() + ":>A:>4096:>1700000000000:>1500:|/music/Other.MP3:>A:>5000:>2000:>3",
                call("my_media_store", "obtainAVData", args()));
        // The search is trimmed and matched regardless of case, so ' other ' finds Other.MP3.
        assertEquals("/music/Other.MP3:>A:>5000:>2000:>3",
                call("my_media_store", "obtainAVData", args("type", "A", "search", " other ")));
    }

    @Test
    public void deletedFilesAreAnsweredAfterTheConfirmation() {
        var answer = callAsync("my_media_store", "delFiles", args("files", song.getPath(), "type", "A"));
        // The delete confirmation is started with request code 1.
        assertEquals(1, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        assertFalse(answer.isDone());

        // The file is removed before the result, matching a confirmed delete; the answer is its
        // path.
        song.delete();
        activity.onActivityResult(1, Activity.RESULT_OK, null);
        assertEquals(song.getPath(), await(answer));
        // The stored callback is cleared once the answer is given.
        assertNull(MainActivity.PERMISSION_REQUEST.callback);
    }

    @Test
    public void writeAccessIsAnsweredAfterTheConfirmation() {
        // Only the indexed clip goes into the request and the answer; the unindexed path is left
        // out.
        var answer = callAsync("my_media_store", "getWriteAccess", args("files", clip.getPath() + ":|/no/such.mp4", "type", "V"));
        assertEquals(2, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        assertFalse(answer.isDone());

        activity.onActivityResult(2, Activity.RESULT_OK, null);
        assertEquals(clip.getPath(), await(answer));
    }

    @Test
    public void requestsOfABadTypeOrUnindexedFilesAreAnsweredAtOnce() {
        // Type X answers empty, an empty type for write access returns the path unchanged, and an
        // unindexed path for delete is returned as is, none of them starting a confirmation.
        assertEquals("", call("my_media_store", "delFiles", args("files", song.getPath(), "type", "X")));
        assertEquals(song.getPath(), call("my_media_store", "getWriteAccess", args("files", song.getPath(), "type", "")));
        assertEquals("/no/such.mp3", call("my_media_store", "delFiles", args("files", "/no/such.mp3", "type", "A")));
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
    }

    @Test
    public void updateMediaStoreBroadcastsAScanPerFile() {
        // The call answers null and sends one scan broadcast per listed file, in list order.
        assertNull(call("my_media_store", "updateMediaStore", args("files", song.getPath() + ":|" + clip.getPath())));
        List<Intent> scans = shadowOf(activity.getApplication()).getBroadcastIntents();
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scans.get(0).getAction());
        // The second broadcast carries the clip's file URI.
        assertEquals(Uri.fromFile(clip), scans.get(1).getData());
    }
}
