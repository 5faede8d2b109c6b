/*
 * Initializes the player SDK with the Application when the app is created, so players can be built
 * later; sub-process creation does nothing.
 */
package io.dcloud.uniplugin;

import android.app.Application;
import android.util.Log;

import com.hikvision.hatomplayer.HatomPlayerSDK;

import io.dcloud.feature.uniapp.UniAppHookProxy;

public class ComponentAppProxy implements UniAppHookProxy {

    @Override
    public void onCreate(Application application) {
        Log.e("ComponentAppProxy","初始化海康SDK");
        HatomPlayerSDK.init(application, "", false);
    }

    @Override
    public void onSubProcessCreate(Application application) {

    }
}
