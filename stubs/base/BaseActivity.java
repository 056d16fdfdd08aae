// Stand-in for Flutter's activity (the Flutter host is served by no registry here): when created
// it makes the engine and hands it to configureFlutterEngine.
package base;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class BaseActivity extends Activity {
    private FlutterEngine engine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        engine = new FlutterEngine();
        configureFlutterEngine(engine);
    }

    /** The engine, or null before the activity is created. */
    public FlutterEngine getEngine() {
        return engine;
    }

    public void configureFlutterEngine(FlutterEngine engine) {
    }
}
