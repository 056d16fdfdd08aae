/*
 * Checks the device-info channel: getCommonDevInfo against Robolectric's device and a planted
 * signature, getAnoId against the secure Android id, and getAdsId against the OAID that
 * MdidSdkHelper offers. The tests set MdidSdkHelper's static deviceOaid and answersLater fields,
 * and forgetOaid resets both after each test so no id carries over.
 */
package com.talmetia.musiceditor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.provider.Settings;

import com.bun.miitmdid.core.MdidSdkHelper;

import java.util.Map;

import org.junit.After;
import org.junit.Test;

public class DeviceInfoPluginTest extends AppTest {
    @After
    public void forgetOaid() {
        MdidSdkHelper.deviceOaid = null;
        MdidSdkHelper.answersLater = false;
    }

    @Test
    public void commonDevInfoDescribesDeviceAndApp() {
        SigningInfo signing = new SigningInfo();
        shadowOf(signing).setSignatures(new Signature[]{new Signature(new byte[]{1, 2, 3})});
        // The signing info is set on the package record the package manager answers from; aps then
        // comes back as AQID, the Base64 form of the bytes 1, 2, 3.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signingInfo = signing;

        Map<?, ?> info = (Map<?, ?>) call("my_device_info", "getCommonDevInfo", null);
        assertEquals("robolectric", info.get("manufacturer"));
        assertEquals("robolectric-robolectric-robolectric", info.get("deviceBrandName"));
        // osName and osApi follow the SDK level Robolectric runs, 35 here.
        assertEquals("android15", info.get("osName"));
        assertEquals("35", info.get("osApi"));
        assertEquals("AQID", info.get("aps"));
    }

    @Test
    public void anoIdIsTheAndroidIdOrEmpty() {
        assertEquals("", call("my_device_info", "getAnoId", null));
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        assertEquals("9774d56d682e549c", call("my_device_info", "getAnoId", null));
    }

    @Test
    public void adsIdIsTheDevicesOaidOnceCertified() {
        MdidSdkHelper.deviceOaid = "d5f6a7b8-oaid";
        // With no cert, or an empty one, the id is withheld and the answer is the empty string.
        assertEquals("", call("my_device_info", "getAdsId", args()));
        assertEquals("", call("my_device_info", "getAdsId", args("cert", "")));
        assertEquals("d5f6a7b8-oaid", call("my_device_info", "getAdsId", args("cert", "pem")));
    }

    /** The wait for the id leaves the main thread free, where some devices give it. */
    @Test
    public void adsIdGivenLaterOnTheMainThreadIsAnswered() {
        MdidSdkHelper.deviceOaid = "d5f6a7b8-oaid";
        MdidSdkHelper.answersLater = true;
        // With answersLater set, the id comes later on the main thread, which await keeps running.
        assertEquals("d5f6a7b8-oaid", call("my_device_info", "getAdsId", args("cert", "pem")));
    }

    @Test
    public void adsIdRulesOutMissingShortAndZeroIds() {
        // deviceOaid is null here, so no id is available at all.
        assertEquals("", call("my_device_info", "getAdsId", args("cert", "pem")));
        for (String noId : new String[]{"ab", "00000000-0000"}) {
            MdidSdkHelper.deviceOaid = noId;
            // The id is the failure message, telling which case failed.
            assertEquals(noId, "", call("my_device_info", "getAdsId", args("cert", "pem")));
        }
    }
}
