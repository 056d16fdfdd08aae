// Stand-in for the reward-ad SDK (an ad service, not served here), under the names the app calls.
package x1;

/** An ad slot; it keeps the code id that loading needs. */
public class b_2 {
    final String codeId;

    b_2(String codeId) {
        this.codeId = codeId;
    }

    /** Builder; the settings that the stand-in has no use for are taken and dropped. */
    public static class b_3 {
        private String codeId;

        public b_3 g(String codeId) {
            this.codeId = codeId;
            return this;
        }

        public b_3 o(z1.g_2 mediationSlot) {
            return this;
        }

        public b_3 p(int orientation) {
            return this;
        }

        public b_2 a() {
            return new b_2(codeId);
        }
    }
}
