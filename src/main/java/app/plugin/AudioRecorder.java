/*
 * Records 16-bit mono PCM at 44100 Hz from the microphone into a 48 KB ring buffer, and hands it
 * to Dart in chunks of up to 4 KB through an AudioDataSink. readAudio pulls 1024 bytes per call
 * and advances writePos. flushAudio copies from readPos into chunk and answers the sink's waiting
 * reply. readPos, writePos and bufferedLength are shared state guarded by lock. When flushAudio
 * calls into the sink, it takes the sink's lock while already holding this lock. Recording starts
 * in the constructor; stopRecording releases the recorder and answers any waiting reply empty.
 */
package app.plugin;

import io.flutter.plugin.common.BasicMessageChannel;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import androidx.core.content.ContextCompat;

public class AudioRecorder {
    public final AudioDataSink dataSink;
    public final AudioRecord recorder;
    public final byte[] ringBuffer;
    public final byte[] chunk;  //  每次最大传输的数据
    public int readPos, writePos, bufferedLength;
    public final Object lock;

    public AudioRecorder(Context context) throws Exception {
        dataSink = new AudioDataSink();
        final int sampleRate = 44100, channel = AudioFormat.CHANNEL_IN_MONO, audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        // Rounds the minimum buffer size up, always strictly above it. A minimum of 3584 gives 3 +
        // 1 = 4, so 4096. An exact 4096 gives 5, so 5120.
        int bufferSize = 1024 * (AudioRecord.getMinBufferSize(sampleRate, channel, audioFormat) / (1024) + 1);  //  是 1024的整数倍
        ringBuffer = new byte[1024 * 48];  //  48KB 环形缓冲区
        chunk = new byte[4 * 1024];

        bufferedLength = readPos = writePos = 0;
        lock = new Object();

        // Permission is checked before the AudioRecord is built. Without it the constructor
        // throws, and nothing is recorded.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            throw new Exception("no Permission: RECORD_AUDIO ");
        }
        recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channel, audioFormat, bufferSize);
        recorder.startRecording();
    }

    /**
     * Returns 1024 on success, -1 when the ring is too full to take another 1024 bytes, and -2 on
     * a short read. On either failure the positions are left unchanged.
     */
    public int readAudio() {
        synchronized (lock) {
            // With 49152 bytes of capacity, a bufferedLength above 48128 is refused. Unflushed
            // data is never overwritten.
            if (bufferedLength + 1024 > ringBuffer.length) {  //  1024是一次读取的数据量
                PluginUtils.log("缓冲区溢出， \n\t\t\t mStartPos=" + readPos/1024 + "K \t mEndPos=" + writePos/1024 + "K \t   mLength=" + bufferedLength/1024 + "K");
                return -1;
            }
            int ret = 0;
            if (writePos + 1024 <= ringBuffer.length) {

                ret = recorder.read(ringBuffer, writePos, 1024);
                if (ret != 1024) {
                    PluginUtils.log("录音数据读取有误（001）");
                    return -2;
                }
            } else {
                // Splits a read that would cross the end of the ring. With writePos at 48640, 512
                // bytes go at the end and 512 at index 0, and writePos then becomes (48640 + 1024)
                // % 49152 = 512.
                ret = recorder.read(ringBuffer, writePos, ringBuffer.length - writePos);
                if (ret != ringBuffer.length - writePos) {
                    PluginUtils.log("录音数据读取有误（002）");
                    return -2;
                }
                ret += recorder.read(ringBuffer, 0, 1024 - ret);
                if (ret != 1024) {
                    PluginUtils.log("录音数据读取有误（003）");
                    return -2;
                }
            }
            writePos = (writePos + ret) % ringBuffer.length;
            bufferedLength += ret;
            return ret;
        }
    }
    public void stopRecording() {
        try {
            // A failure to stop is only logged. Release and the empty reply still run, so the Dart
            // side is not left waiting.
            recorder.stop();
        }catch (Exception e) {
            PluginUtils.log(e.toString());
        }
        recorder.release();
        dataSink.cancelReply();
    }
    /**
     * If r is given, it is registered first, outside the recorder lock. Unless fillAll is set, a
     * flush waits for a full 4096-byte chunk. With fillAll set, whatever is buffered is sent, for
     * example the last 1024 bytes.
     */
    public void flushAudio(BasicMessageChannel.Reply r, boolean fillAll) {
        if (r != null) {
            dataSink.setReply(r);
        }
        synchronized (lock) {
            if (bufferedLength <= 0 || ! dataSink.hasReply()) {
                return;
            }
            if (! fillAll && bufferedLength < chunk.length) {
                return;
            }
            // With 5120 bytes buffered, 4096 are sent and 1024 stay for a later flush.
            final int realLen = Math.min(chunk.length, bufferedLength);  //  要转移到回传buffer的数据量
            if (ringBuffer.length - readPos >= realLen) {
                System.arraycopy(ringBuffer, readPos, chunk, 0, realLen);
            }
            else {
                // Example of a wrapping copy: with readPos at 47104 and realLen at 4096, 2048
                // bytes come from the tail and 2048 from the head. readPos then becomes 2048.
                int len1 = ringBuffer.length - readPos;  //  部分复制
                System.arraycopy(ringBuffer, readPos, chunk, 0, len1);
                System.arraycopy(ringBuffer, 0, chunk, len1, realLen - len1);
            }
            readPos = (readPos + realLen) % ringBuffer.length;
            bufferedLength -= realLen;
            dataSink.replyWithData(chunk, 0, realLen);
        }
    }
}
