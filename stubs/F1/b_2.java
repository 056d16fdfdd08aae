// Stand-in for the reward-ad SDK (an ad service, not served here), under the names the app calls.
package F1;

/** The mediation manager of a shown ad; it reports the eCPM a test set, none by default. */
public class b_2 {
    public static class ShowEcpm {
        private final String ecpm;

        ShowEcpm(String ecpm) {
            this.ecpm = ecpm;
        }

        public String getEcpm() {
            return ecpm;
        }
    }

    /** Set by tests only; null: no eCPM. */
    public static String ecpm;

    public ShowEcpm getShowEcpm() {
        return ecpm == null ? null : new ShowEcpm(ecpm);
    }
}
