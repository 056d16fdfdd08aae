/*
 * Drives audio recording two ways. Through the my_audio_record channels, a foreground service owns
 * the recorder and each empty message on my_audio_record_data pulls one PCM chunk. Directly on
 * AudioRecorder, readAudio fills a ring buffer and flushAudio answers a waiting reply. The shadow
 * microphone installed before each test yields a counting sample stream, so a chunk's first sample
 * shows where in the stream it starts. Tests that record grant RECORD_AUDIO first; without it the
 * service answers empty.
 */
package com.talmetia.musiceditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Intent;

import app.plugin.AudioRecorder;

import com.talmetia.musiceditor.flutter.MyAudioRecordService;

import io.flutter.plugin.common.BasicMessageChannel;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;

/** AudioPlugin with MyAudioRecordService, then the rules of AudioRecorder and AudioDataSink. */
public class RecordingTest extends AppTest {
    /** The microphone: 16-bit samples counting up from 0, at about 44.1 kHz as a real one gives them. */
    private long streamPos;

    @Before
    public void microphone() {
        // Reset for each test so every stream starts again at sample 0.
        streamPos = 0;
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    // Paces reads near 44.1 kHz: 2 bytes per sample is about 88 bytes per ms, so a
                    // 4096-byte read sleeps 46 ms.
                    Thread.sleep(size / 88);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                for (int i = 0; i < size; i++, streamPos++) {
                    // Each sample takes two bytes, low byte first (even stream position) then high
                    // byte, so stream byte 5 is the high byte of sample 2.
                    long sample = streamPos / 2;
                    data[offset + i] = (byte) (streamPos % 2 == 0 ? sample : sample >> 8);
                }
                return size;
            }
        });
    }

    /**
     * The plugin call only records the start intent; building the service from that intent and
     * calling startCommand is what runs it.
     */
    private ServiceController<MyAudioRecordService> startService() {
        assertEquals(true, call("my_audio_record", "startRecordService", null));
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        return Robolectric.buildService(MyAudioRecordService.class, started).create().startCommand(0, 1);
    }

    private ByteBuffer pull() {
        // The answer's position is the number of PCM bytes it carries.
        return await(sendAsync("my_audio_record_data", ByteBuffer.allocate(0)));
    }

    /** Stops the recording as Dart does and waits until the recording thread has let the recorder go. */
    private void stopRecording() throws InterruptedException {
        call("my_audio_record", "stopRecording", null);
        // Gives up after 500 × 10 ms, about 5 s.
        for (int i = 0; i < 500 && MyAudioRecordService.recorder != null; i++) {
            Thread.sleep(10);
        }
    }

    private static short firstSample(ByteBuffer chunk) {
        return chunk.order(ByteOrder.LITTLE_ENDIAN).getShort(0);
    }

    @Test
    public void recordingAnswersSuccessiveChunksUntilStopped() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ServiceController<MyAudioRecordService> service = startService();
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("音乐编辑", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("正在录音…", shown.extras.getString(Notification.EXTRA_TEXT));

        for (int chunk = 0; chunk < 3; chunk++) {
            ByteBuffer pcm = pull();
            // Each chunk is 4096 bytes, that is 2048 samples, so chunk k starts at sample 2048·k:
            // 0, 2048, 4096.
            assertEquals(4096, pcm.position());
            assertEquals(2048 * chunk, firstSample(pcm));
        }
        stopRecording();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        // Once the service is destroyed, a pull is answered empty at once.
        assertEquals(0, pull().position());
    }

    /** A request that comes while the recording is still starting is answered too, and empty. */
    @Test
    public void secondRequestWhileRecordingStartsIsAnswered() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        startService();
        // The first request is left pending while the second is sent.
        CompletableFuture<ByteBuffer> first = sendAsync("my_audio_record_data", ByteBuffer.allocate(0));
        assertEquals(0, pull().position());
        await(first);
        stopRecording();
        assertNull(MyAudioRecordService.recorder);
    }

    @Test
    public void recordingWithoutThePermissionAnswersEmpty() {
        startService();
        assertEquals(0, pull().position());
        // Without the permission no recorder is ever set.
        assertNull(MyAudioRecordService.recorder);
    }

    @Test
    public void ringBufferRefusesToOverflowAndWrapsAround() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        AudioRecorder recorder = new AudioRecorder(activity);
        List<ByteBuffer> replies = new ArrayList<>();
        // Copies the bytes up to pcm's position into a fresh buffer, reading through a duplicate
        // so pcm's own position is untouched, so each reply keeps its own bytes.
        BasicMessageChannel.Reply reply = pcm -> replies.add(ByteBuffer.allocate(pcm.position()).put(pcm.duplicate().flip()));

        // Each read takes 1024 bytes from the microphone.
        assertEquals(1024, recorder.readAudio());
        recorder.flushAudio(reply, true);  // the 1 KB tail moves the read position off the chunks
        for (int i = 0; i < 47; i++) {
            assertEquals(1024, recorder.readAudio());
        }
        for (int i = 0; i < 11; i++) {
            recorder.flushAudio(reply, false);
        }
        // Trace: 48 KB were written and 1 + 44 KB taken, so 3 KB are unread and there is room
        // again.
        assertEquals(1024, recorder.readAudio());
        for (int i = 0; i < 44; i++) {
            recorder.readAudio();
        }
        // 45 more reads leave 48 KB unread, the whole ring, so the next read is refused with -1
        // instead of overwriting.
        assertEquals(-1, recorder.readAudio());
        recorder.flushAudio(reply, false);  // 3 KB from the end of the ring, 1 KB from its start

        // One tail reply, 11 full chunks and the wrapped chunk make 13.
        assertEquals(13, replies.size());
        assertEquals(1024, replies.get(0).capacity());
        ByteBuffer wrapped = replies.get(12).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 2048; i++) {
            // The wrapped chunk starts at stream byte 45 KB = 46080, sample 23040, and its 2048
            // samples run on across the wrap with no gap.
            assertEquals((short) (23040 + i), wrapped.getShort(2 * i));
        }
    }

    @Test
    public void chunksWaitForFourKilobytesUnlessTheTailIsAskedFor() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        AudioRecorder recorder = new AudioRecorder(activity);
        List<Integer> sizes = new ArrayList<>();
        BasicMessageChannel.Reply reply = pcm -> sizes.add(pcm.position());
        // Two reads give 2048 bytes, under the 4096 a full chunk needs.
        recorder.readAudio();
        recorder.readAudio();
        // Below 4 KB and without the tail flag the reply is held, not answered.
        recorder.flushAudio(reply, false);
        assertEquals(List.of(), sizes);
        recorder.flushAudio(reply, false);  // a second waiter is answered empty at once
        assertEquals(List.of(0), sizes);
        // Asking for the tail with no new reply answers the held waiter with the 2048 bytes.
        recorder.flushAudio(null, true);
        assertEquals(List.of(0, 2048), sizes);
        recorder.flushAudio(reply, false);
        recorder.stopRecording();  // the waiter is released empty
        assertEquals(List.of(0, 2048, 0), sizes);
    }
}
