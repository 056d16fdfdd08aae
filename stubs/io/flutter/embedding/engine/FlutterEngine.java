// Stand-in for Flutter's engine (the Flutter host is served by no registry here): it holds only
// the Dart executor, through which the plugins reach the channel messenger.
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    /** The Dart executor. */
    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
