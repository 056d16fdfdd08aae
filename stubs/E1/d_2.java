// Stand-in for the reward-ad SDK (an ad service, not served here), under the names the app calls.
package E1;

public abstract class d_2 implements b_2 {
}
