/*
 * Calls initLoadShowRewardAds on the reward-ad channel and checks the whole answer map. Before
 * each test the static initialized flag and the eCPM reported by F1.b_2 are reset, so every test
 * starts uninitialised with no eCPM.
 */
package com.talmetia.musiceditor;

import static org.junit.Assert.assertEquals;

import app.plugin.RewardAdPlugin;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class RewardAdPluginTest extends AppTest {
    @Before
    public void freshSdk() {
        RewardAdPlugin.initialized = false;
        F1.b_2.ecpm = null;
    }

    private Object show(String appId, String codeId) {
        return call("my_ads_csj", "initLoadShowRewardAds", args("adsAppId", appId, "adsAppName", "editor", "adsCodeId", codeId));
    }

    private static Map<String, String> result(String isSuc, String info, String errorCode, String gain) {
        return Map.of("isSuc", isSuc, "info", info, "errorCode", errorCode, "gain", gain);
    }

    @Test
    public void rewardedAdAnswersTheGainOfItsEcpm() {
        F1.b_2.ecpm = "12000";
        // The gain is the eCPM divided by 100: 12000 gives "120".
        assertEquals(result("true", "", "0", "120"), show("5001121", "950733"));
        F1.b_2.ecpm = null;
        // With no eCPM reported the gain is "0".
        assertEquals(result("true", "", "0", "0"), show("", ""));
    }

    @Test
    public void initAndLoadFailuresAreAnswered() {
        // An empty app id fails at initialisation, with error code "0".
        assertEquals(result("false", "广告初始化失败，请检查网络是否正常", "0", "0"), show("", "950733"));
        // An empty code id fails at loading and answers the SDK's code "40006".
        assertEquals(result("false", "广告加载失败，请重试", "40006", "0"), show("5001121", ""));
    }
}
