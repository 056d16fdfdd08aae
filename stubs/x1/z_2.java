// Stand-in for the reward-ad SDK (an ad service, not served here), under the names the app calls.
package x1;

/** The app's answers to what the SDK may use of the device. */
public abstract class z_2 {
    public abstract E1.b_2 f();

    public abstract boolean h();

    public abstract boolean i();

    public abstract boolean l();

    public abstract boolean m();

    public abstract boolean n();
}
