// Stand-in for TensorFlow Lite's Interpreter: the served AAR carries only Android native
// libraries, which cannot load on this JVM. It opens any readable model file and runs it as an
// identity network with two outputs: each output receives a copy of the first input.
package org.tensorflow.lite;

import java.io.File;
import java.util.Map;

public class Interpreter {
    public static class Options {
        public Options setNumThreads(int numThreads) {
            // The count is dropped; TensorFlow Lite runs with that many threads.
            return this;
        }
    }

    public Interpreter(File modelFile, Options options) {
        if (!modelFile.canRead()) {
            throw new IllegalArgumentException("Cannot read the model file " + modelFile);
        }
    }

    public void resizeInput(int inputIndex, int[] dims) {
    }

    public void allocateTensors() {
    }

    public int getOutputTensorCount() {
        return 2;
    }

    public void runForMultipleInputsOutputs(Object[] inputs, Map<Integer, Object> outputs) {
        float[][] input = (float[][]) inputs[0];
        for (Object output : outputs.values()) {
            float[][] out = (float[][]) output;
            for (int i = 0; i < out.length; i++) {
                System.arraycopy(input[i], 0, out[i], 0, out[i].length);
            }
        }
    }

    public void close() {
    }
}
