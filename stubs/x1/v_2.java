// Stand-in for the reward-ad SDK (an ad service, not served here), under the names the app calls.
package x1;

import android.app.Activity;
import android.content.Context;

/** The SDK's entry: init (d), start (f) and its ad manager (c). */
public class v_2 {
    /** The callback of start: a() when started, b(code, message) when not. */
    public interface a_2 {
        void a();

        void b(int code, String message);
    }

    private static o_2 config;

    public static void d(Context context, o_2 adConfig) {
        config = adConfig;
    }

    /** Start fails without an app id. */
    public static void f(a_2 callback) {
        if (config == null || config.appId == null || config.appId.isEmpty()) {
            callback.b(4000, "no app id");
        } else {
            callback.a();
        }
    }

    public static v_2 c() {
        return new v_2();
    }

    public u_2 createAdNative(Activity activity) {
        return new u_2();
    }
}
