// Stand-in for Flutter's BasicMessageChannel with the binary codec (the Flutter host is served by
// no registry here). As in Flutter, a reply's content is the bytes before its position.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

public class BasicMessageChannel {
    public interface MessageHandler {
        void onMessage(ByteBuffer message, Reply reply);
    }

    public interface Reply {
        void reply(ByteBuffer reply);
    }

    private final BinaryMessenger messenger;
    private final String name;

    public BasicMessageChannel(BinaryMessenger messenger, String name, BinaryCodec codec) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMessageHandler(MessageHandler handler) {
        // A null handler is wrapped here, not removed as in Flutter.
        messenger.setMessageHandler(name, (message, reply) ->
                handler.onMessage((ByteBuffer) message, reply::reply));
    }

    public void send(ByteBuffer message, Reply callback) {
        messenger.send(name, message, reply -> callback.reply((ByteBuffer) reply));
    }
}
