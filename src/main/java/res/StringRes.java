/*
 * Gathers the app's string resource ids as static constants: the app name, the recording text, and
 * the messages shown when WeChat is missing or fails and when a shared file is missing or can't be
 * shared.
 */
package res;

import com.talmetia.musiceditor.R;

/** The app's string resource ids. */
public abstract class StringRes {
    public static final int appName = R.string.app_name;
    public static final int recordingText = R.string.recording_text;
    public static final int wechatNotInstalled = R.string.wechat_not_installed;
    public static final int operationFailed = R.string.operation_failed;
    public static final int tip_no_wxapp = R.string.tip_no_wxapp;
    public static final int tip_wxapp_fail = R.string.tip_wxapp_fail;
    public static final int error_share_file = R.string.error_share_file;
    public static final int tip_share_file_missing = R.string.tip_share_file_missing;
    public static final int dialog_title_share_file = R.string.dialog_title_share_file;
}
