/*
 * Stand-in for the uni-app SDK (the runtime that loads native plug-ins), which no registry serves.
 * Only the members that this project's plug-ins use.
 */
package io.dcloud.feature.uniapp;

import android.content.Context;

import java.util.Map;

import io.dcloud.feature.uniapp.ui.component.UniComponent;

/**
 * One page of the app: its context, and the way component events go back to the page's JS.
 */
public class UniSDKInstance {
    private final Context mContext;

    public UniSDKInstance(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * The runtime hands a component's event to the page's JS here; a host overrides it.
     */
    public void fireEvent(UniComponent<?> component, String type, Map<String, Object> params) {
    }
}
