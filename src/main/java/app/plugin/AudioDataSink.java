/*
 * Passes recorded audio bytes to a single waiting Flutter message reply. At most one reply is held
 * at a time, and all access to it goes through one lock. Each held reply is answered exactly once:
 * with data from replyWithData, or with a zero-length buffer from cancelReply. A reply that
 * arrives while another is still waiting gets the empty buffer at once.
 */
package app.plugin;

import io.flutter.plugin.common.BasicMessageChannel;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AudioDataSink {
    public final ByteBuffer buffer;
    public static final ByteBuffer EMPTY_BUFFER = ByteBuffer.allocateDirect(0);  //  用于告诉 回复方 没有取到数据
    public final Object lock;
    public BasicMessageChannel.Reply reply;

    public AudioDataSink() {
        // The buffer holds 4 KB, the same size as the recorder's chunk, so one flush always fits.
        buffer = ByteBuffer.allocateDirect(4 * 1024).order(ByteOrder.LITTLE_ENDIAN);
        reply = null;
        lock = new Object();
    }

    public static void sendEmptyReply(BasicMessageChannel.Reply r) {
        r.reply(EMPTY_BUFFER);
    }
    public boolean hasReply() {
        synchronized (lock) {
            return reply != null;
        }
    }
    public void cancelReply() {
        synchronized (lock) {
            if (reply != null) {
                sendEmptyReply(reply);
                reply = null;
            }
        }
    }
    /**
     * put copies e bytes starting at s. Callers here pass s as 0, so e is both the end index and
     * the byte count.
     */
    public void replyWithData(byte[] buf, int s, int e) {  //  将录音的buf转储到回传的buffer中
        synchronized (lock) {
            if (reply == null) {
                PluginUtils.log("reply==null，001, 录音数据将被舍弃");
                return;
            }
            buffer.position(0);  //  很重要，必须重置写入位置
            buffer.put(buf, s, e);
            reply.reply(buffer);
            // Clearing the slot lets the next setReply be accepted. Without it, every later
            // request would be answered empty.
            reply = null;  //  避免重复回复
        }
    }
    public void setReply(BasicMessageChannel.Reply r) {
        synchronized (lock) {
            // The earlier reply is kept, and the newcomer gets the empty buffer instead of
            // replacing it.
            if (reply != null) {
                PluginUtils.log("reply已存在");
                sendEmptyReply(r);  //  记得回复方处理 空数据 情况
                return;
            }
            reply = r;
        }
    }
}
