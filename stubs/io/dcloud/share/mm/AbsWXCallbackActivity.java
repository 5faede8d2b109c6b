/*
 * Stand-in for the WeChat share and sign-in callback Activity: it takes the callback intent and
 * finishes.
 */
package io.dcloud.share.mm;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class AbsWXCallbackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("AbsWXCallbackActivity", "callback " + getIntent());
        finish();
    }
}
