/*
 * Drives WeChat login, pay and share from the Dart side. Each one is completed by starting an
 * entry activity with the intent extras WeChat would send, so the answer goes through onResp to
 * the waiting handler. WeChat counts as installed once its package is added; before that each
 * WeChat call fails at once. Alipay outcomes are queued with PayTask.answerNext, and file sharing
 * copies into the temp folder that solveDirs sets. Every answer is a map of isSuc, as a string,
 * and info.
 */
package com.talmetia.musiceditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;

import app.plugin.DirPlugin;
import app.plugin.ShareChannel;

import com.alipay.sdk.app.PayTask;
import com.talmetia.musiceditor.wxapi.WXEntryActivity;
import com.talmetia.musiceditor.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

/** WeChat login, pay and share answered through the entry activities; Alipay; sharing a file. */
public class LoginPayShareTest extends AppTest {
    private void installWeChat() {
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        shadowOf(activity.getPackageManager()).installPackage(weChat);
    }

    /** WeChat answers by starting the entry activity. */
    private void weChatAnswers(Class<? extends WXEntryActivity> entry, String type, int errCode, String code) {
        // create is enough, since the entry activity handles its intent in onCreate.
        Robolectric.buildActivity(entry, new Intent()
                .putExtra(WXAPIFactory.EXTRA_RESP_TYPE, type)
                .putExtra(WXAPIFactory.EXTRA_ERR_CODE, errCode)
                .putExtra(WXAPIFactory.EXTRA_AUTH_CODE, code)).create();
    }

    private static Map<String, String> result(String isSuc, String info) {
        return Map.of("isSuc", isSuc, "info", info);
    }

    @Test
    public void loginByWXAnswersWeChatsCode() {
        // Without WeChat the call is answered at once with the not-installed text.
        assertEquals(result("false", "未安装微信"), call("my_login_and_pay", "loginByWX", null));

        installWeChat();
        var answer = callAsync("my_login_and_pay", "loginByWX", null);
        // With WeChat present the call waits for the entry activity.
        assertFalse(answer.isDone());
        weChatAnswers(WXEntryActivity.class, "auth", 0, "081Kq4Ga1");
        assertEquals(result("true", "081Kq4Ga1"), await(answer));
    }

    @Test
    public void wxPayAnswersByWeChatsErrCode() {
        Map<String, String> order = args("partnerid", "1900000109", "prepayid", "wx201410272009395522657a690389285100");
        assertEquals(result("false", "未安装微信"), call("my_login_and_pay", "wxPay", order));

        installWeChat();
        // errCode 0 succeeds with empty info, -1 fails with the failure text, and -2 fails with
        // empty info.
        Object[][] answers = {{0, result("true", "")}, {-1, result("false", "操作失败")}, {-2, result("false", "")}};
        for (Object[] errCodeAndAnswer : answers) {
            var answer = callAsync("my_login_and_pay", "wxPay", order);
            assertFalse(answer.isDone());
            // Pay answers arrive at WXPayEntryActivity, which inherits onResp.
            weChatAnswers(WXPayEntryActivity.class, "pay", (Integer) errCodeAndAnswer[0], null);
            assertEquals(errCodeAndAnswer[1], await(answer));
        }
    }

    @Test
    public void aliPayAnswersUnpaidPaidOrAlreadyPaid() {
        Map<String, String> order = args("orderInfo", "app_id=2015052600090779&biz_content=x");
        // With nothing queued, aliPay fails with empty info.
        assertEquals(result("false", ""), call("my_login_and_pay", "aliPay", order));
        PayTask.answerNext("9000", "");
        // Status 9000 counts as paid.
        assertEquals(result("true", ""), call("my_login_and_pay", "aliPay", order));
        // Status 4000 whose sub_code reports the trade as already succeeded is answered as
        // pay_error_order_has_completed.
        PayTask.answerNext("4000", "{\"sub_code\":\"ACQ.TRADE_HAS_SUCCESS\"}");
        assertEquals(result("false", "pay_error_order_has_completed"), call("my_login_and_pay", "aliPay", order));
    }

    @Test
    public void shareImgToWXAnswersByWeChatsErrCode() throws Exception {
        File image = new File(activity.getCacheDir(), "cover.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A real 4-by-4 PNG in the cache dir is the image to share.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertEquals(result("false", "请先安装微信"), call("my_share", "shareImgToWX", args("imgPath", image.getPath())));

        installWeChat();
        var answer = callAsync("my_share", "shareImgToWX", args("imgPath", image.getPath()));
        // Polls up to 200 times, 10 ms apart, until the share helper holds its pending result; an
        // answer sent before that would find nothing waiting.
        for (int i = 0; i < 200 && ShareChannel.WeChatShareHelper.pendingResult == null; i++) {
            Thread.sleep(10);
        }
        weChatAnswers(WXEntryActivity.class, "share", 0, null);
        assertEquals(result("true", ""), await(answer));
    }

    @Test
    public void shareFileOpensTheChooserWithAContentUri() throws Exception {
        call("my_file_sys", "solveDirs", null);
        File outside = File.createTempFile("mix", ".mp3");
        // A file outside the app folders is copied into the temp folder before being shared.
        assertEquals(result("true", ""), call("my_share", "shareFile", args("filePaths", outside.getPath())));

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent, whose stream is a content URI under the app's
        // authority.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.talmetia.musiceditor", uri.getAuthority());
        assertTrue(new File(DirPlugin.DirPaths.appTempDir, outside.getName()).exists());
    }

    @Test
    public void shareFileRefusesSeveralOrMissingFiles() {
        // Several paths joined by ':|' are refused, and so is a missing file, each with its own
        // message.
        assertEquals(result("false", "一次只能分享一个文件"), call("my_share", "shareFile", args("filePaths", "/a.mp3:|/b.mp3")));
        assertEquals(result("false", "要分享的文件不存在"), call("my_share", "shareFile", args("filePaths", "/no/such.mp3")));
    }
}
