/*
 * Stand-in for the uni-app SDK (the runtime that loads native plug-ins), which no registry serves.
 * Only the members that this project's plug-ins use.
 */
package io.dcloud.feature.uniapp.ui.component;

import android.content.Context;
import android.view.View;

import java.util.Map;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;

/**
 * Base of a component whose host view is a T.
 */
public class UniComponent<T extends View> {
    private final UniSDKInstance mInstance;

    public UniComponent(UniSDKInstance instance, AbsVContainer parent, int type, AbsComponentData basicComponentData) {
        mInstance = instance;
    }

    public UniComponent(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        mInstance = instance;
    }

    /**
     * The runtime calls this once to create the view it puts on the page.
     */
    protected T initComponentHostView(Context context) {
        return null;
    }

    public Context getContext() {
        return mInstance.getContext();
    }

    /**
     * The runtime calls this for each event the page listens to.
     */
    public void addEvent(String type) {
    }

    public void fireEvent(String type, Map<String, Object> params) {
        mInstance.fireEvent(this, type, params);
    }

    public void onActivityPause() {
    }

    public void onActivityResume() {
    }

    public void onActivityDestroy() {
    }
}
