// Stand-in for Flutter's Dart executor (the Flutter host is served by no registry here): it
// carries the engine's one channel messenger.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

public class DartExecutor {
    private final BinaryMessenger messenger = new BinaryMessenger();

    /** The binary messenger shared by every channel of the engine. */
    public BinaryMessenger getBinaryMessenger() {
        return messenger;
    }
}
