// Stand-in for the reward-ad SDK (an ad service, not served here), under the names the app calls.
package x1;

import android.app.Activity;
import android.os.Bundle;

/** A reward video ad. */
public class S_2 {
    /** a: shown, onVideoComplete: played to the end, b: reward given, c: closed; the rest unused. */
    public interface a_2 {
        void a();

        void b(boolean rewardVerify, int rewardAmount, Bundle extraInfo);

        void c();

        void d(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg);

        void e();

        void f();

        void g();

        void onVideoComplete();
    }

    private a_2 listener;

    public void setRewardAdInteractionListener(a_2 listener) {
        this.listener = listener;
    }

    public F1.b_2 getMediationManager() {
        return new F1.b_2();
    }

    /** Plays the whole ad: shown, played, rewarded, closed. */
    public void showRewardVideoAd(Activity activity) {
        listener.a();
        listener.onVideoComplete();
        listener.b(true, 1, new Bundle());
        listener.c();
    }
}
