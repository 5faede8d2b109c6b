/*
 * Stand-in for the uni-app host's container component: its host view is built from the page
 * instance's Context on first use, and the page Activity's resume, pause and destroy reach it.
 */
package io.dcloud.feature.uniapp.ui.component;

import android.content.Context;
import android.view.ViewGroup;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;

public abstract class UniVContainer<T extends ViewGroup> extends AbsVContainer {
    private final UniSDKInstance instance;
    private T hostView;

    public UniVContainer(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        this.instance = instance;
    }

    public UniVContainer(UniSDKInstance instance, AbsVContainer parent, String type, boolean lazy, AbsComponentData basicComponentData) {
        this(instance, parent, basicComponentData);
    }

    public UniVContainer(UniSDKInstance instance, AbsVContainer parent, boolean isVirtualComponent, AbsComponentData basicComponentData) {
        this(instance, parent, basicComponentData);
    }

    protected abstract T initComponentHostView(Context context);

    public T getHostView() {
        if (hostView == null) {
            hostView = initComponentHostView(instance.getContext());
        }
        return hostView;
    }

    public void onActivityResume() {
    }

    public void onActivityPause() {
    }

    public void onActivityDestroy() {
    }
}
