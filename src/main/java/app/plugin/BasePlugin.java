/*
 * Base for the channel plugins. It prefixes channel names, so "my_share" becomes "_pmy_share".
 */
package app.plugin;

/**
 * 插件类 父类
 */
public abstract class BasePlugin {
    public static String prefixChannelName(String origName) {
        return "_p" + origName;
    }
}
