/*
 * Exercises the vibrate operation and the market-comment operation through the app's channels and
 * reads the results from Robolectric shadows. The vibrate test checks the duration the shadow
 * vibrator last received. The market tests set the shadow device maker, then pop the next started
 * activity to see which store package and details URI were chosen. A maker with no store of its
 * own falls back to the Tencent store, and only once that package is installed.
 */
package com.talmetia.musiceditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Vibrator;

import app.plugin.MarketPlugin.MarketUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;

/** VibrateChannel and MarketPlugin. */
public class OtherPluginsTest extends AppTest {
    @Test
    public void vibrateRunsForTheGivenOrDefaultDuration() {
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // The duration arrives as the string "250" and reaches the vibrator as 250 ms.
        assertEquals(true, call("my_other_op", "vibrate", args("duration", "250")));
        assertEquals(250, shadowOf(vibrator).getMilliseconds());
        // With no duration argument the 100 ms default is used; the shadow keeps only the latest
        // vibration, so the earlier 250 is replaced.
        assertEquals(true, call("my_other_op", "vibrate", args()));
        assertEquals(100, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void marketCommentOpensTheMakersStore() {
        // The plugin reads the maker from Build, so "HONOR" selects com.hihonor.appmarket.
        ShadowBuild.setManufacturer("HONOR");
        assertEquals(true, call("my_app_market", "market_comment", null));
        // The details URI carries the app's own package id, while the intent's package pins the
        // store.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.talmetia.musiceditor", store.getDataString());
        assertEquals("com.hihonor.appmarket", store.getPackage());
    }

    @Test
    public void storeIsChosenByMakerElseTencentsIfInstalled() {
        assertEquals("com.huawei.appmarket", MarketUtils.getMarketPackage("HUAWEI"));
        assertEquals("com.xiaomi.market", MarketUtils.getMarketPackage("Xiaomi"));
        assertEquals("com.bbk.appstore", MarketUtils.getMarketPackage("vivo"));
        assertEquals("com.oppo.market", MarketUtils.getMarketPackage("OPPO"));
        assertNull(MarketUtils.getMarketPackage("samsung"));

        ShadowBuild.setManufacturer("samsung");
        // With no maker store and no Tencent store installed, the call answers false.
        assertEquals(false, call("my_app_market", "market_comment", null));
        PackageInfo tencent = new PackageInfo();
        tencent.packageName = "com.tencent.android.qqdownloader";
        // Installing the package into the shadow package manager makes the fallback store present,
        // so the same call now answers true.
        shadowOf(activity.getPackageManager()).installPackage(tencent);
        assertEquals(true, call("my_app_market", "market_comment", null));
        assertEquals(tencent.packageName, shadowOf(activity).getNextStartedActivity().getPackage());
    }
}
