// Stand-in for the reward-ad SDK (an ad service, not served here), under the names the app calls.
package x1;

/** The SDK's init config; it keeps the app id that init needs. */
public class o_2 {
    final String appId;

    o_2(String appId) {
        this.appId = appId;
    }

    /** Builder; the settings that the stand-in has no use for are taken and dropped. */
    public static class b_2 {
        private String appId;

        public b_2 a(String appId) {
            this.appId = appId;
            return this;
        }

        public b_2 b(String appName) {
            return this;
        }

        public b_2 d(z_2 customController) {
            return this;
        }

        public b_2 e(boolean value) {
            return this;
        }

        public b_2 f(boolean value) {
            return this;
        }

        public b_2 g(int value) {
            return this;
        }

        public b_2 h(boolean value) {
            return this;
        }

        public o_2 c() {
            return new o_2(appId);
        }
    }
}
