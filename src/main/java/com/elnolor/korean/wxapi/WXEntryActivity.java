/*
 * Subclasses WeChatAuthActivity unchanged, so all behavior comes from that class.
 */
package com.elnolor.korean.wxapi;

import com.elnolor.mobile.WeChatAuthActivity;

public final class WXEntryActivity extends WeChatAuthActivity {}
