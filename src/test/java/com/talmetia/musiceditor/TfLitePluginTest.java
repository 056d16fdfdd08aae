/*
 * Loads a model through initInterpreterAndDims on my_ai_tf_lite and runs it by sending raw
 * little-endian floats over my_ai_tf_lite_run. A run's answer holds the outputs' floats one after
 * another. TfLitePlugin.model is static state: it is null until a model loads and again after
 * close. Runs answer null with no model or for the task otherTask. The last test sends eight large
 * runs at once and checks that no answer holds another run's floats.
 */
package com.talmetia.musiceditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.plugin.BasePlugin;
import app.plugin.TfLitePlugin;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryCodec;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.Test;

public class TfLitePluginTest extends AppTest {
    private Object init(String task, String model) {
        return call("my_ai_tf_lite", "initInterpreterAndDims",
                args("taskName", task, "model", model, "threads", "2", "inputDims", "3"));
    }

    private ByteBuffer run(float... input) {
        // Four bytes per float, little-endian. The float view writes without moving message's
        // position, so the whole buffer is sent from 0.
        ByteBuffer message = ByteBuffer.allocateDirect(4 * input.length).order(ByteOrder.LITTLE_ENDIAN);
        message.asFloatBuffer().put(input);
        return await(sendAsync("my_ai_tf_lite_run", message));
    }

    @Test
    public void modelIsLoadedFromAReadableFileAndClosed() throws Exception {
        // An unreadable path answers false and leaves no model loaded.
        assertEquals(false, init("sepVoice2", "/no/such.tflite"));
        assertNull(TfLitePlugin.model);

        // An existing empty file with the .tflite suffix is enough to load here.
        assertEquals(true, init("sepVoice2", File.createTempFile("model", ".tflite").getPath()));
        assertEquals("sepVoice2", TfLitePlugin.model.taskName);
        assertEquals(true, call("my_ai_tf_lite", "close", null));
        assertNull(TfLitePlugin.model);
    }

    /** Each output's first column fills n floats in turn: output k, row h at k * n + h. */
    @Test
    public void runAnswersTheOutputsOneAfterAnother() throws Exception {
        // Before any model is loaded, a run answers null.
        assertNull(run(1f));
        init("sepVoice2", File.createTempFile("model", ".tflite").getPath());
        ByteBuffer outputs = run(0.5f, -1f, 2f).order(ByteOrder.LITTLE_ENDIAN);

        // Two outputs of three floats each: 2 × 3 × 4 = 24 bytes, both echoing the input.
        assertEquals(24, outputs.position());
        float[] expected = {0.5f, -1f, 2f, 0.5f, -1f, 2f};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], outputs.getFloat(4 * i), 0f);
        }
        init("otherTask", File.createTempFile("model", ".tflite").getPath());
        // Loading again replaces the model; under the task otherTask a run answers null.
        assertNull(run(1f, 2f, 3f));
    }

    /** Runs sent together, each with its own input, each answer only their own outputs. */
    @Test
    public void runsSentTogetherAreAnsweredEachWithItsOwnOutputs() throws Exception {
        // Each run carries 100000 floats, 400000 bytes.
        final int n = 100000;
        call("my_ai_tf_lite", "initInterpreterAndDims", args("taskName", "sepVoice2",
                "model", File.createTempFile("model", ".tflite").getPath(), "threads", "2", "inputDims", "" + n));
        // A channel built here lets all eight sends go out before any answer is awaited;
        // prefixChannelName gives the name the plugin listens on.
        BasicMessageChannel runChannel = new BasicMessageChannel(activity.getEngine().getDartExecutor().getBinaryMessenger(),
                BasePlugin.prefixChannelName("my_ai_tf_lite_run"), BinaryCodec.INSTANCE);
        List<CompletableFuture<Integer>> foreignOutputs = new ArrayList<>();
        for (int k = 1; k <= 8; k++) {
            final float input = k;
            // Every float of run k is k, so any answer float other than k belongs to another run.
            ByteBuffer message = ByteBuffer.allocateDirect(4 * n).order(ByteOrder.LITTLE_ENDIAN);
            for (int i = 0; i < n; i++) {
                message.putFloat(input);
            }
            CompletableFuture<Integer> foreign = new CompletableFuture<>();
            // clear() sets the position back to 0 after putFloat moved it to the end, so the whole
            // buffer is sent.
            runChannel.send(message.clear(), outputs -> {
                outputs.order(ByteOrder.LITTLE_ENDIAN);
                int count = 0;
                // Two outputs of n floats give 2n floats to check.
                for (int i = 0; i < 2 * n; i++) {
                    count += outputs.getFloat(4 * i) == input ? 0 : 1;
                }
                foreign.complete(count);
            });
            foreignOutputs.add(foreign);
        }
        for (CompletableFuture<Integer> foreign : foreignOutputs) {
            // Each run must find zero floats from other runs.
            assertEquals(Integer.valueOf(0), await(foreign));
        }
    }
}
