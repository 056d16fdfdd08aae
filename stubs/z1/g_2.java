// Stand-in for the reward-ad SDK (an ad service, not served here), under the names the app calls.
package z1;

/** The mediation part of an ad slot. */
public class g_2 {
    /** Builder; the settings that the stand-in has no use for are taken and dropped. */
    public static class b_2 {
        public b_2 b(boolean value) {
            return this;
        }

        public g_2 a() {
            return new g_2();
        }
    }
}
