// Stand-in for Flutter's BinaryCodec (the Flutter host is served by no registry here): binary
// messages pass as the ByteBuffers they are.
package io.flutter.plugin.common;

public final class BinaryCodec {
    public static final BinaryCodec INSTANCE = new BinaryCodec();

    private BinaryCodec() {
    }
}
