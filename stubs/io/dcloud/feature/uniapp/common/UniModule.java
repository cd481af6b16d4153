/*
 * Stand-in for the uni-app SDK (the runtime that loads native plug-ins), which no registry serves.
 * Only the members that this project's plug-ins use.
 */
package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.UniSDKInstance;

/**
 * Base of a module; the runtime sets the instance (under both names) before any JS call.
 */
public class UniModule {
    public UniSDKInstance mUniSDKInstance;
    public UniSDKInstance mWXSDKInstance;

    public void onActivityPause() {
    }

    public void onActivityResume() {
    }
}
