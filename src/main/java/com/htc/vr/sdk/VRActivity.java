/*
 * Ties an Activity subclass to the runtime's activity delegate, the only state this class keeps.
 * Lifecycle callbacks run the framework first and the delegate after. Input callbacks ask the
 * delegate first and skip the framework on true. dispatchKeyEvent, onBackPressed,
 * setRequestedOrientation, startActivity and finish break that pattern. mDelegate is set only in
 * the one-argument onCreate, so every forwarding method except onWindowAttributesChanged relies on
 * onCreate having run.
 */
package com.htc.vr.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import com.htc.vr.client.DefaultActivityDelegate;
import com.htc.vr.client.MainClientModuleBuilder;
import com.htc.vr.client.abi.ClientModule;
import com.htc.vr.client.abi.ClientModuleBuilder;

import java.util.concurrent.CompletableFuture;

/**
 * The activity a VR app extends. onCreate builds the client module in process, starts it and takes
 * its activity delegate; every callback below is then forwarded to that delegate after the
 * framework's own handling. An event the delegate does not consume goes to the default handling.
 * The module built here is in process, so its delegate is a DefaultActivityDelegate, whose input
 * members beyond ActivityDelegate are handed on too.
 */
public class VRActivity extends Activity {
    /**
     * Tag for the single build log line in onCreate.
     */
    private static final String TAG = "VRActivity";
    /**
     * Null until onCreate. It is typed as the concrete DefaultActivityDelegate so
     * dispatchTouchEvent, onGenericMotionEvent, dispatchGenericMotionEvent, dispatchKeyEvent and
     * onKeyDown, which ActivityDelegate lacks, can be called.
     */
    private DefaultActivityDelegate mDelegate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The framework's onCreate runs before the module is built, matching the super-first order
        // of the other lifecycle methods.
        super.onCreate(savedInstanceState);
        // The builder gets the host's own BuildConfig version and a private app directory named
        // client_module, which getDir creates when absent.
        ClientModuleBuilder builder = new MainClientModuleBuilder();
        builder.setHostVersionCode(BuildConfig.VERSION_CODE);
        builder.setHostVersionName(BuildConfig.VERSION_NAME);
        builder.setModuleDir(getDir("client_module", Context.MODE_PRIVATE));
        builder.setApplicationContext(getApplicationContext());
        ClientModule module = builder.build();
        Log.d(TAG, "client module " + module.getVersionName() + " built, starting");
        // The returned future is not awaited, so the delegate below is created while the module
        // may still be starting.
        module.startAsync();
        // The cast throws ClassCastException if the module returns any other ActivityDelegate
        // implementation.
        mDelegate = (DefaultActivityDelegate) module.createActivityDelegate(this);
        mDelegate.onCreate(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        // The framework's two-argument onCreate calls the one-argument one, which builds
        // mDelegate, so the delegate exists by the next line and receives both onCreate overloads.
        super.onCreate(savedInstanceState, persistentState);
        mDelegate.onCreate(savedInstanceState, persistentState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mDelegate.onPostCreate(savedInstanceState);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        // As with onCreate, the framework's call here also invokes the one-argument onPostCreate,
        // so the delegate sees both overloads.
        super.onPostCreate(savedInstanceState, persistentState);
        mDelegate.onPostCreate(savedInstanceState, persistentState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        mDelegate.onRestart();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mDelegate.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mDelegate.onResume();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        mDelegate.onPostResume();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        mDelegate.onNewIntent(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mDelegate.onSaveInstanceState(outState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        // The framework's two-argument version calls the one-argument onSaveInstanceState, so the
        // delegate receives both.
        super.onSaveInstanceState(outState, outPersistentState);
        mDelegate.onSaveInstanceState(outState, outPersistentState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mDelegate.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {
        // The framework's two-argument version calls the one-argument onRestoreInstanceState, so
        // the delegate receives both.
        super.onRestoreInstanceState(savedInstanceState, persistentState);
        mDelegate.onRestoreInstanceState(savedInstanceState, persistentState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mDelegate.onPause();
        // postPause follows the delegate's onPause directly, still within this activity's onPause.
        mDelegate.postPause();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        mDelegate.onUserLeaveHint();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mDelegate.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mDelegate.onDestroy();
    }

    /**
     * The window reports attribute changes from attach(), before onCreate has built the delegate.
     */
    @Override
    public void onWindowAttributesChanged(WindowManager.LayoutParams params) {
        super.onWindowAttributesChanged(params);
        if (mDelegate != null) {
            mDelegate.onWindowAttributesChanged(params);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        mDelegate.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        mDelegate.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mDelegate.onDetachedFromWindow();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mDelegate.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        mDelegate.onTrimMemory(level);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDelegate.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The delegate goes first: when it returns true, the framework's onTouchEvent is not
        // called at all.
        return mDelegate.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A true from the delegate keeps the touch from the view hierarchy, since
        // super.dispatchTouchEvent is what delivers it to the window.
        return mDelegate.dispatchTouchEvent(ev) || super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        return mDelegate.onGenericMotionEvent(event) || super.onGenericMotionEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent ev) {
        return mDelegate.dispatchGenericMotionEvent(ev) || super.dispatchGenericMotionEvent(ev);
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        return mDelegate.onTrackballEvent(event) || super.onTrackballEvent(event);
    }

    /**
     * The delegate's answer does not end the dispatch: the default dispatch still brings the key to
     * onKeyDown and onKeyUp.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean consumed = mDelegate.dispatchKeyEvent(event);
        // The result is true if either side consumed the event; for example, delegate true and
        // framework false still returns true.
        return super.dispatchKeyEvent(event) || consumed;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // When super.dispatchKeyEvent falls through to the activity, this runs after the
        // delegate's dispatchKeyEvent has already seen the same event.
        return mDelegate.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return mDelegate.onKeyUp(keyCode, event) || super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        return mDelegate.onKeyLongPress(keyCode, event) || super.onKeyLongPress(keyCode, event);
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        return mDelegate.onKeyMultiple(keyCode, repeatCount, event)
                || super.onKeyMultiple(keyCode, repeatCount, event);
    }

    @Override
    public boolean onKeyShortcut(int keyCode, KeyEvent event) {
        return mDelegate.onKeyShortcut(keyCode, event) || super.onKeyShortcut(keyCode, event);
    }

    /**
     * Back is the delegate's to handle: the module's delegate finishes the activity.
     */
    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, so the framework does not finish the activity from
        // here.
        mDelegate.onBackPressed();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        mDelegate.onUserInteraction();
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        return mDelegate.dispatchPopulateAccessibilityEvent(event)
                || super.dispatchPopulateAccessibilityEvent(event);
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        return mDelegate.dispatchKeyShortcutEvent(event) || super.dispatchKeyShortcutEvent(event);
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent ev) {
        return mDelegate.dispatchTrackballEvent(ev) || super.dispatchTrackballEvent(ev);
    }

    /**
     * The delegate may take the orientation over; otherwise the framework applies it.
     */
    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        if (!mDelegate.hookRequestedOrientation(requestedOrientation)) {
            super.setRequestedOrientation(requestedOrientation);
        }
    }

    /**
     * Every start goes through the delegate, which runs the fade-out before it.
     */
    @Override
    public void startActivity(Intent intent, Bundle options) {
        // startActivity(Intent) lands here too, since the framework's one-argument version calls
        // this one with null options. The lambda holds intent and options until the delegate runs
        // it.
        mDelegate.doVRStartActivity(() -> super.startActivity(intent, options));
    }

    @Override
    public void finish() {
        // The delegate is informed while the activity is not yet finishing, before super.finish
        // runs.
        mDelegate.informStop();
        super.finish();
    }

    /**
     * This and the public SDK calls below forward to the delegate unchanged and, like the
     * callbacks, need onCreate to have run.
     */
    public String getConfigData(String key) {
        return mDelegate.getConfigData(key);
    }

    public Bundle getConfigBundle(String key) {
        return mDelegate.getConfigBundle(key);
    }

    public CompletableFuture<Boolean> supportExternalDisplay() {
        return mDelegate.supportExternalDisplay();
    }

    public void setVRPresentView(View view) {
        mDelegate.setVRPresentView(view);
    }

    public void setCustomContextSurfaceType(int type) {
        mDelegate.setCustomContextSurfaceType(type);
    }

    public void hookSurface(SurfaceView surfaceView) {
        mDelegate.hookSurface(surfaceView);
    }

    public void resyncWindow() {
        mDelegate.resyncWindow();
    }

    public void closeVrActivity() {
        mDelegate.closeVrActivity();
    }
}
