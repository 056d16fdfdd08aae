package com.talmetia.musiceditor.wxapi;

/**
 * 微信支付回调：WeChat starts this activity with its answer to a payment request.
 */
public class WXPayEntryActivity extends WXEntryActivity {
}
