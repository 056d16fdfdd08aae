package com.talmetia.musiceditor;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example. Robolectric launches MainActivity as Android would, the Flutter stand-in's
 * activity makes the engine, and this class does the Dart side's part: it calls a few plugin
 * channels by name and prints the plugins' answers.
 */
@RunWith(RobolectricTestRunner.class)
public class DartSideExample {
    @Test
    public void start() {
        // setup() runs create, start and resume, so the engine and its plugins exist before the
        // first call.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BinaryMessenger messenger = activity.getEngine().getDartExecutor().getBinaryMessenger();
        // The names are written with their prefix, since this class calls MethodChannel directly
        // and does not go through BasePlugin.prefixChannelName.
        call(messenger, "_pmy_file_sys", "solveDirs", null);
        call(messenger, "_pmy_device_info", "getCommonDevInfo", null);
        call(messenger, "_pmy_device_info", "getAdsId", Map.of("cert", "example-cert"));
        call(messenger, "_pmy_share", "shareFile", Map.of("filePaths", "/no/such/file.mp3"));
    }

    /** Prints the answer, waiting for one that a plugin gives from its own thread. */
    private static void call(BinaryMessenger messenger, String channel, String method, Object args) {
        CompletableFuture<Void> answered = new CompletableFuture<>();
        new MethodChannel(messenger, channel).invokeMethod(method, args, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                System.out.println(channel + " " + method + " -> " + result);
                answered.complete(null);
            }

            @Override
            public void notImplemented() {
                System.out.println(channel + " " + method + " -> not implemented");
                answered.complete(null);
            }
        });
        // A method that never answers makes join throw after 10 seconds instead of hanging the
        // run.
        answered.orTimeout(10, TimeUnit.SECONDS).join();
    }
}
