// Stand-in for the reward-ad SDK (an ad service, not served here), under the names the app calls.
package x1;

/** Loads ads. */
public class u_2 {
    /** Load callbacks: a(code, message) on failure, b(ad) when loaded, c(ad) when cached, d(). */
    public interface g_2 {
        void a(int code, String message);

        void b(S_2 rewardAd);

        void c(S_2 rewardAd);

        void d();
    }

    /** Loading fails without a code id; otherwise the ad is loaded, then cached. */
    public void loadRewardVideoAd(b_2 slot, g_2 listener) {
        if (slot.codeId == null || slot.codeId.isEmpty()) {
            listener.a(40006, "no code id");
            return;
        }
        S_2 rewardAd = new S_2();
        listener.b(rewardAd);
        listener.c(rewardAd);
    }
}
