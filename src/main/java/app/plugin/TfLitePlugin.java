/*
 * Runs a TensorFlow Lite model for Dart through two channels. A method channel loads or closes a
 * single model on worker threads, and a binary message channel takes float input and returns float
 * output. initInterpreterAndDims builds an Interpreter from a model file, a thread count and an
 * input shape, then stores it with its task name in the static model. closeModel and runModel are
 * synchronized on the class, so closing and running do not overlap. Runs are served only for the
 * task name sepVoice2, and runModel caches its input array, output map and direct output buffer on
 * the model so that later runs reuse them.
 */
package app.plugin;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryCodec;
import io.flutter.plugin.common.MethodChannel;

import android.app.Activity;

import io.flutter.embedding.engine.FlutterEngine;

import org.tensorflow.lite.Interpreter;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;

/** TfLite */
public class TfLitePlugin extends BasePlugin{

    /**
     * Pairs one interpreter with the shape its input was resized to; inputs, outputs and
     * outputBuffer start null and are filled by the first runModel call.
     */
    public static class TfLiteModel {
        public final String taskName;
        public final Interpreter interpreter;
        public final int[] inputDims;
        public float[][] inputs;
        public HashMap outputs;
        public ByteBuffer outputBuffer;

        public TfLiteModel(String taskName, Interpreter interpreter, int[] inputDims) {
            this.taskName = taskName;
            this.interpreter = interpreter;
            this.inputDims = inputDims;
        }

        public static int[] getInputDims(TfLiteModel tfLiteModel) {
            return tfLiteModel.inputDims;
        }

        public static Interpreter getInterpreter(TfLiteModel tfLiteModel) {
            return tfLiteModel.interpreter;
        }

        public static String getTaskName(TfLiteModel tfLiteModel) {
            return tfLiteModel.taskName;
        }

        public void close() {
            interpreter.close();
        }
    }

    /**
     * Only one model is held at a time, and it is shared by the channel handlers and the worker
     * threads; closeModel and runModel take turns on it.
     */
    public static TfLiteModel model = null;

    /**
     * 关闭模型，并置为null，便于垃圾回收
     */
    public static synchronized void closeModel() {
        // The shared reference is cleared before the interpreter is closed, so the run handler
        // sees null rather than a closed interpreter; System.gc only requests a collection.
        if (model != null) {
            final TfLiteModel oldModel = model;
            model = null;
            oldModel.close();
            System.gc();
            PluginUtils.log("成功关闭模型: "+TfLiteModel.getTaskName(oldModel));
        }
    }

    public static synchronized void runModel(BasicMessageChannel.Reply reply, FloatBuffer inputFb) {
        // 批次数
        final int n = TfLiteModel.getInputDims(model)[0];
        // 输入数组，每个样本的值写入两列
        if (model.inputs == null)
            model.inputs = new float[n][2];
        float[][] inArray = model.inputs;
        // Input float i is copied into both columns of row i, so 0.5 at i = 3 gives inArray[3] =
        // {0.5, 0.5}. inputFb must hold at least n floats.
        for (int i=0; i<n; ++i) {
            inArray[i][0]=inArray[i][1]=inputFb.get(i);
        }
        if (model.outputs == null) {
            model.outputs = new HashMap<Integer, Object>();
            // Each output tensor gets one n-by-2 array, keyed by its index as
            // runForMultipleInputsOutputs expects.
            for (int i=0; i<TfLiteModel.getInterpreter(model).getOutputTensorCount(); ++i) {
                model.outputs.put(i, new float[n][2]);
            }
        }
        TfLiteModel.getInterpreter(model).runForMultipleInputsOutputs(new float[][][]{inArray}, model.outputs);
        if (model.outputBuffer == null) {
            // Sized as 4 bytes per float times n rows times 2; it is little-endian, the same byte
            // order the input is read in.
            model.outputBuffer = java.nio.ByteBuffer.allocateDirect(4 * n * 2);
            model.outputBuffer.order(java.nio.ByteOrder.LITTLE_ENDIAN);
        }
        // Position is reset to 0 so the float view starts at the buffer's beginning; the absolute
        // puts below do not move it.
        model.outputBuffer.position(0);
        final FloatBuffer fb = model.outputBuffer.asFloatBuffer();
        for (int k=0; k<model.outputs.size(); ++k) {
            final float[][] output = (float[][]) model.outputs.get(k);
            for (int h = 0, len = output.length; h < len; ++h) {
                // Only column 0 of each row is sent, and output k fills floats k*n up to k*n+n-1.
                // With n = 160, row 5 of output 1 goes to float 165.
                fb.put(k * n + h, output[h][0]);
            }
        }
        // The messenger sends the bytes from zero up to the current position, so the position is
        // moved to the limit to send the whole buffer.
        model.outputBuffer.position(model.outputBuffer.limit());
        reply.reply(model.outputBuffer);
    }

    /**
     * 当设置 Flutter Method Channel 时调用，建议在其中做一些 Channel 关联的原生方法初始化
     *
     * @param activity FlutterFragmentActivity
     * @param flutterEngine FlutterEngine
     */
    public void setupTfLiteChannel(final Activity activity, final FlutterEngine flutterEngine) {
        final MethodChannel tfLiteChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(),
                prefixChannelName("my_ai_tf_lite"));
        tfLiteChannel.setMethodCallHandler((call, result) -> {
            final Map<String, String> arguments = call.arguments();
            switch (call.method) {
                case "initInterpreterAndDims":
                    (new Thread(() -> {
                        Interpreter interpreter = null;
                        try {
                            // 开始初始化前，先尝试关闭previousModel
                            if (model != null) {
                                // The old model is closed before the new one is built, so at most
                                // one interpreter is stored. A run arriving in between sees null
                                // and gets a null reply.
                                closeModel();
                            }
                            // 进行init初始化
                            final String taskName = arguments.get("taskName");
                            final String modelPath = arguments.get("model");
                            // A missing or non-numeric thread count throws here, and the call is
                            // answered with false.
                            final int threads = Integer.parseInt(arguments.get("threads"));
                            final String inputDimsStr = arguments.get("inputDims");
                            final Interpreter.Options options =
                                    new Interpreter.Options();
                            options.setNumThreads(threads);
                            interpreter = new Interpreter(new File(modelPath), options);
                            // inputDims comes as comma-separated integers such as "1,16000". A bad
                            // number throws, closes the new interpreter and answers false.
                            final String[] inputDimsSplit = inputDimsStr.split(",");
                            final int[] inputDims = new int[inputDimsSplit.length];
                            for (int i=0, len=inputDims.length; i<len; ++i) {
                                inputDims[i] = Integer.parseInt(inputDimsSplit[i]);
                            }
                            // Input tensor 0 is resized and the tensors are allocated before the
                            // model is published, so runModel can rely on inputDims.
                            interpreter.resizeInput(0, inputDims);
                            interpreter.allocateTensors();
                            model = new TfLiteModel(taskName, interpreter, inputDims);
                            PluginUtils.log("模型初始化成功");
                            result.success(true);
                        } catch (Exception e) {
                            PluginUtils.log("模型初始化失败: "+e);
                            // On failure no model is kept: any stored one is closed, and the new
                            // interpreter, which was never stored, is closed directly.
                            closeModel();
                            if (interpreter != null) interpreter.close();
                            result.success(false);
                        }
                    })).start();
                    break;
                case "close":
                    (new Thread(() -> {
                        try {
                            closeModel();
                            result.success(true);
                        } catch (Exception e) {
                            PluginUtils.log(e);
                            result.success(false);
                        }
                    })).start();
                    break;
                default:
                    result.notImplemented();
                    break;
            }
        });
        final BasicMessageChannel tfLiteChannelRun = new BasicMessageChannel(flutterEngine.getDartExecutor().getBinaryMessenger(),
                prefixChannelName("my_ai_tf_lite_run"), BinaryCodec.INSTANCE);
        tfLiteChannelRun.setMessageHandler((message, reply) -> {
            // Without a loaded model the message is answered with null at once.
            if (model == null) {
                reply.reply(null);
                PluginUtils.log("模型运行失败-1: 还未初始化");
                return;
            }
            final ByteBuffer inputBb = (ByteBuffer) message;
            // Only the task sepVoice2 is run; any other task name gets a null reply without
            // touching the model.
            switch (TfLiteModel.getTaskName(model)) {
                case "sepVoice2":
                    (new Thread(() -> {
                        try {
                            // The incoming bytes are read as little-endian floats, the same order
                            // used for the reply buffer.
                            inputBb.order(java.nio.ByteOrder.LITTLE_ENDIAN);
                            runModel(reply, inputBb.asFloatBuffer());
                        } catch (Exception e) {
                            PluginUtils.log("模型运行失败-2: "+e);
                            // Any exception from runModel, such as too few input floats, is
                            // answered with null.
                            reply.reply(null);
                        }
                    })).start();
                    break;
                default:
                    reply.reply(null);
                    break;
            }

        });

    }
}
