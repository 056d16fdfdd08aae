/*
 * Serves the "_pmy_other_op" method channel. Its only method, "vibrate", runs the device vibrator
 * for a duration in milliseconds, given as a string.
 */
package app.plugin;

import io.flutter.plugin.common.MethodChannel;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;

import io.flutter.embedding.engine.FlutterEngine;

import java.lang.ref.WeakReference;
import java.util.Map;

public class VibrateChannel extends BasePlugin {
    public static WeakReference<Activity> activityRef;

    public void setupChannel(Activity activity, final FlutterEngine flutterEngine) {
        activityRef = new WeakReference<>(activity); // 使 activityRef 指向 activity
        MethodChannel channel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), prefixChannelName("my_other_op"));
        channel.setMethodCallHandler((call, result) -> {
            final String method = call.method;
            final Map<String, String> params = call.arguments();
            switch (method) {
                case "vibrate":  //  震动
                    String durationText = params.get("duration");
                    // A missing duration defaults to 100 ms. A value that is not a number makes
                    // Long.parseLong throw, and no reply is sent.
                    long duration = Long.parseLong((durationText==null) ? "100" : durationText);
                    vibrate(duration);
                    // The reply is true even when the activity is gone and no vibration happened.
                    result.success(true);
                    break;
                default:
                    result.notImplemented();
            }
        });
    }

    /**
     * Returns silently once the weak activity reference has been cleared. Otherwise it vibrates
     * for the given number of milliseconds through the system Vibrator service.
     */
    public static void vibrate(long duration) {
        Activity activity = activityRef.get();
        if (activity == null) {
            return;
        }
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(duration);
    }
}
