/*
 * A Robolectric shadow of ContextImpl whose bindService first lets the active AndroidHost prepare
 * the service for the intent, then binds as usual.
 */
package com.syratix.SodaisAndShuraim;

import android.content.Intent;
import android.content.ServiceConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Lets AndroidHost create a service as it is bound, before the connection is told of it.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class HostContext extends ShadowContextImpl {
    @Override
    @Implementation
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        // current is null when no AndroidHost rule is active, and binding then proceeds unchanged.
        if (AndroidHost.current != null) AndroidHost.current.bind(intent);
        return super.bindService(intent, connection, flags);
    }
}
