/*
 * Base for the Robolectric tests. Before each test it builds and starts MainActivity, then lets
 * subclasses play the Dart side by calling the engine's method and binary channels by their
 * unprefixed names. Answers arrive through CompletableFutures. await pumps the main looper until
 * an answer completes, because plugins post their answers there. callAsync lets a test act first,
 * for example by delivering an activity result, while call waits at once.
 */
package com.talmetia.musiceditor;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.core.content.FileProvider;

import app.plugin.BasePlugin;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryCodec;
import io.flutter.plugin.common.MethodChannel;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Starts MainActivity under Robolectric and plays the Dart side: channels are called by name. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Marks a method the native side didn't implement; as a String it can be compared with any
     * answer.
     */
    protected static final Object NOT_IMPLEMENTED = "notImplemented";
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startApp() {
        // FileProvider keeps the folders of its first use; Robolectric gives each test new ones.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // A null intent is a plain launch; tests of shared intents call start again with their
        // own.
        start(null);
    }

    protected void start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
    }

    protected CompletableFuture<Object> callAsync(String channel, String method, Object args) {
        CompletableFuture<Object> answer = new CompletableFuture<>();
        // The name is prefixed the way the plugins prefix theirs, so tests pass bare names such as
        // my_file_op.
        new MethodChannel(activity.getEngine().getDartExecutor().getBinaryMessenger(), BasePlugin.prefixChannelName(channel))
                .invokeMethod(method, args, new MethodChannel.Result() {
                    @Override
                    public void success(Object result) {
                        // The future holds either the success value or NOT_IMPLEMENTED.
                        answer.complete(result);
                    }

                    @Override
                    public void notImplemented() {
                        answer.complete(NOT_IMPLEMENTED);
                    }
                });
        return answer;
    }

    protected Object call(String channel, String method, Object args) {
        return await(callAsync(channel, method, args));
    }

    protected CompletableFuture<ByteBuffer> sendAsync(String channel, ByteBuffer message) {
        CompletableFuture<ByteBuffer> answer = new CompletableFuture<>();
        new BasicMessageChannel(activity.getEngine().getDartExecutor().getBinaryMessenger(), BasePlugin.prefixChannelName(channel),
                BinaryCodec.INSTANCE).send(message, answer::complete);
        return answer;
    }

    /** Answers native calls on a channel as Dart would; the future holds the first call's arguments. */
    protected CompletableFuture<Object> dartHandler(String channel, String method) {
        CompletableFuture<Object> received = new CompletableFuture<>();
        new MethodChannel(activity.getEngine().getDartExecutor().getBinaryMessenger(), BasePlugin.prefixChannelName(channel))
                .setMethodCallHandler((call, result) -> {
                    // Other methods are answered with null but leave the future alone; later
                    // matching calls don't change it, since complete keeps the first value.
                    if (call.method.equals(method)) {
                        received.complete(call.arguments());
                    }
                    result.success(null);
                });
        return received;
    }

    /** Waits for an answer while the main looper runs, as the plugins' threads post to it. */
    protected static <T> T await(CompletableFuture<T> answer) {
        // At most 2000 rounds of 50 ms looper time plus a 5 ms real sleep, about 10 s in all; the
        // sleep lets plugin threads post their answers.
        for (int i = 0; i < 2000 && !answer.isDone(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // fail throws, so join only runs on a completed future.
        if (!answer.isDone()) {
            fail("no answer");
        }
        return answer.join();
    }

    /**
     * Needs an even count of alternating keys and values; args() gives an empty map.
     */
    protected static Map<String, String> args(String... keysAndValues) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
