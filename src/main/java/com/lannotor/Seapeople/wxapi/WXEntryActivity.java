/*
 * Adds nothing; all callback handling comes from AbsWXCallbackActivity.
 */
package com.lannotor.Seapeople.wxapi;

import io.dcloud.share.mm.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {

}
