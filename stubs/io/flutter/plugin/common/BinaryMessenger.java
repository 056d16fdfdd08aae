// Stand-in for Flutter's BinaryMessenger (the Flutter host is served by no registry here). A
// message sent on a channel name reaches the handler set on that name, whichever side set it, so
// native code and the Dart side (the start example, the tests) talk through the same object.
// Messages and replies pass as they are: there is no codec.
package io.flutter.plugin.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BinaryMessenger {
    public interface BinaryMessageHandler {
        void onMessage(Object message, BinaryReply reply);
    }

    public interface BinaryReply {
        void reply(Object reply);
    }

    private final Map<String, BinaryMessageHandler> handlers = new ConcurrentHashMap<>();

    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        // Null throws here, unlike Flutter, which removes the channel's handler.
        handlers.put(channel, handler);
    }

    /** With no handler on the channel the reply is null, as Flutter answers an unknown channel. */
    public void send(String channel, Object message, BinaryReply callback) {
        BinaryMessageHandler handler = handlers.get(channel);
        if (handler == null) {
            callback.reply(null);
        } else {
            handler.onMessage(message, callback);
        }
    }
}
