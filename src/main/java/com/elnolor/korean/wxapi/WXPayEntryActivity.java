/*
 * Subclasses WeChatPayActivity unchanged, so all behavior comes from that class.
 */
package com.elnolor.korean.wxapi;

import com.elnolor.mobile.WeChatPayActivity;

public final class WXPayEntryActivity extends WeChatPayActivity {}
