// Stand-in for the reward-ad SDK (an ad service, not served here), under the names the app calls.
package E1;

/** The app's privacy answers for mediated ads. */
public interface b_2 {
    boolean isProgrammaticRecommend();

    boolean isLimitPersonalAds();
}
