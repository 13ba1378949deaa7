/*
 * Builds the WVR platform. The constructor gives the base a plain connector tied to the decorator,
 * so the connector can pick up the OEM config, and registers the RenderBase's mirror-screen
 * callback. Each overridden call reaches the RenderBase only while the flag from
 * setUsingRenderBaseActivity is true. Until then, low memory, focus, present view, close, surface
 * type and hookSurface do nothing here. Environment verify and client ready still reach the base
 * class first.
 */
package com.htc.vr.sdk;

import android.content.Context;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;

/**
 * The platform of this runtime ("WVR"). Its connector is a plain VRBaseServiceConnector for the
 * overlay events. The surface, view, focus, memory and close calls, and the environment-verify
 * and client-ready steps, go to the RenderBase when the activity renders through it (see
 * setUsingRenderBaseActivity); RenderBase's own lifecycle is driven by its owner.
 */
public class VRPlatformImpl extends VRPlatform {
    private static final String TAG = "VRPlatformImpl";

    /**
     * Fixed at construction. It is also where the mirror-screen callback comes from.
     */
    private final RenderBase mRenderBase;
    /**
     * False by default, so nothing reaches the RenderBase before the activity opts in. It can be
     * switched off again later.
     */
    private boolean mUsingRenderBaseActivity = false;

    public VRPlatformImpl(Context context, VRActivityDecorator decorator, RenderBase renderBase) {
        super(context, decorator);
        mVRPlatformType = "WVR";
        mConnector = new VRBaseServiceConnector();
        // With the decorator set, the connector can take the OEM config Bundle when verification
        // completes.
        mConnector.mDecorator = decorator;
        mRenderBase = renderBase;
        // renderBase must not be null, because its callback field is read here during
        // construction.
        registerMirrorScreenSettingCallback(renderBase.mCallback);
    }

    @Override
    public void setUsingRenderBaseActivity(boolean usingRenderBaseActivity) {
        Log.d(TAG, "setUsingRenderBaseActivity " + usingRenderBaseActivity);
        mUsingRenderBaseActivity = usingRenderBaseActivity;
    }

    @Override
    public void onVrEnvironmentVerifyCompleted(boolean hasExternalDisplay) {
        // The base's own handling runs before the RenderBase hears of the result.
        super.onVrEnvironmentVerifyCompleted(hasExternalDisplay);
        if (mUsingRenderBaseActivity) {
            mRenderBase.vrEnvironmentVerifyCompleted(hasExternalDisplay);
        }
    }

    @Override
    public void triggerClientReady() {
        super.triggerClientReady();
        // Only forwarded after the base has handled client ready.
        if (mUsingRenderBaseActivity) {
            mRenderBase.triggerClientReady();
        }
    }

    @Override
    public void onLowMemory() {
        if (mUsingRenderBaseActivity) {
            mRenderBase.onLowMemory();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (mUsingRenderBaseActivity) {
            mRenderBase.onWindowFocusChanged(hasFocus);
        }
    }

    @Override
    public void setPresentView(View view) {
        if (mUsingRenderBaseActivity) {
            mRenderBase.setPresentView(view);
        }
    }

    @Override
    public void closeVrActivity() {
        if (mUsingRenderBaseActivity) {
            mRenderBase.closeVrActivity();
        }
    }

    @Override
    public void setCustomContextSurfaceType(int customContextSurfaceType) {
        if (mUsingRenderBaseActivity) {
            mRenderBase.setCustomContextSurfaceType(customContextSurfaceType);
        }
    }

    @Override
    public void hookSurface(SurfaceView surfaceView) {
        if (mUsingRenderBaseActivity) {
            mRenderBase.hookNativeSurface(surfaceView);
        }
    }
}
