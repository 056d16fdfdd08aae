/*
 * Holds one process-wide lifecycle state, starting as resumed, that any caller can read or replace
 * through setState. Changes are logged only when the new value differs from the current one.
 */
package app.plugin;

public abstract class AppLifecycleMonitor {
    public enum LifecycleState {
        init("init"),
        paused("paused"),
        resumed("resumed");
        public final String label;
        LifecycleState(String s){
            label = s;
        }
        @Override
        public String toString() {
            return label;
        }
        /**
         * Builds a new array on each call, always in the order init, paused, resumed.
         */
        static public LifecycleState[] allStates() {
            return new LifecycleState[] { LifecycleState.init, LifecycleState.paused, LifecycleState.resumed};
        }
    }
    public static LifecycleState state = LifecycleState.resumed;

    public static void setState(LifecycleState s) {
        if (state != s) {
            state = s;
            PluginUtils.log("app生命状态改变: " + s);
        }
    }
}
