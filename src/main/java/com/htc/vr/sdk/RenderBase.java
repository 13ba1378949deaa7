/*
 * Connects an Android activity's lifecycle to a native VR runtime. The host forwards onCreate
 * through onDestroy here, and these become native pause, resume, quit and window-resync calls,
 * guarded by static flags for pause, surface readiness and focus. Rendering is not set up at once:
 * vrEnvironmentVerifyCompleted chooses between mirror mode, where the present view fills the
 * activity, and presentation mode, where a VRPresentation shows it on an external display.
 * startVrRuntime then builds that layout, or waits for the next onResume if the activity is
 * paused, and triggerClientReady later removes loading visuals and may start mirroring and
 * recording. A static singleton, context and activity let native callbacks and static helpers
 * reach the live instance, and keep-screen-on commands from any thread are posted as Messages to a
 * Handler.
 */
package com.htc.vr.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.display.DisplayManager;
import android.opengl.GLES31;
import android.opengl.GLUtils;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.htc.vr.sdk.tools.VrRecordAgent;

public class RenderBase {
    /**
     * Native call made once from onCreate, after the static state reset; its int result is ignored
     * there.
     */
    public native int setFPSBitmap();

    static final String TAG = "WVR_renderbase";
    /**
     * Static lifecycle flags shared by handlePause and handleResume, so they outlive any one
     * instance; initialize() sets paused false and focus true.
     */
    public static boolean mIsPaused = false, mHasFocus;
    public static boolean mIsSurfaceReady;
    public static boolean mExitCalledFromJava;

    /**
     * True from onPause until the next onResume. While set, focus gains do not resume and
     * vrEnvironmentVerifyCompleted defers startVrRuntime.
     */
    public static boolean mIsInPause = false;

    /**
     * The accepted types span 0 to 3; setCustomContextSurfaceType replaces anything outside that
     * range with 0.
     */
    public static int NO_CUSTOM_CONTEXTSURFACE_TYPE = 0; // normal case, not customized.
    public static int UNITY_CUSTOM_CONTEXTSURFACE_TYPE = 1; // Unity's case.
    public static int NDK_CUSTOM_CONTEXTSURFACE_TYPE = 2; // NDK's case
    public static int UNREAL_CUSTOM_CONTEXTSURFACE_TYPE = 3; // Unreal's case.
    /**
     * Handed to the surface holder callback in processSurfaceView, together with the chosen
     * display.
     */
    private VRAndroidContext mVRContext;



    /**
     * Resets the singleton, surface, VR thread and flags to a fresh launch, but keeps mContext and
     * mActivity. onCreate calls it and then sets the singleton again; after onDestroy, mSingleton
     * stays null until the next onCreate.
     */
    public static void initialize() {
        mSingleton = null;
        mSurface = null;

        mVRThread = null;
        mExitCalledFromJava = false;
        mIsPaused = false;
        mIsSurfaceReady = false;
        mHasFocus = true;

        mIsInPause = false;
    }

    /**
     * The context is cast to Activity without a check, so it must be one. The instance becomes the
     * singleton at once, so static helpers can reach it even before onCreate.
     */
    public RenderBase(Context ctx, VRAndroidContext vrContext) {
        mContext = ctx;
        mActivity = (Activity) mContext;
        mSingleton = this;
        mVRContext = vrContext;
    }

    /* defoult value : 0, customContextSurface type : Unity 1, NDK 2, Unreal 3 should set before super.onCreate() call.*/
    public int getCustomContextSurfaceType() {
        return mCustomContextSurfaceType;
    }
    /**
     * Out-of-range input such as 4 or -1 is logged and stored as 0, so the field always holds a
     * known type after this call. Call it before onCreate, which reads the type to choose the
     * native init path.
     */
    public void setCustomContextSurfaceType(int customContextSurfaceType) {
        if(customContextSurfaceType >= NO_CUSTOM_CONTEXTSURFACE_TYPE && customContextSurfaceType <= UNREAL_CUSTOM_CONTEXTSURFACE_TYPE) {
            mCustomContextSurfaceType = customContextSurfaceType;
        } else {
            Log.w(TAG,"setCustomContextSurfaceType:" + customContextSurfaceType + " is invalid, using NO_CUSTOM_CONTEXTSURFACE_TYPE(0)");
            mCustomContextSurfaceType = NO_CUSTOM_CONTEXTSURFACE_TYPE;
        }
    }

    /**
     * For type 0, startVrRuntime uses this view instead of creating a new SurfaceView.
     */
    public void hookNativeSurface(SurfaceView nativeSurface){
        Log.d(TAG, "hook the external surfaceview.");
        mExternalSurfaceView = nativeSurface;
    }

    private VrRecordAgent mVrRecordAgent;
    /**
     * Created on first use and reused. onDestroy and onUnityDestroy stop it, and
     * triggerClientReady may start it.
     */
    public VrRecordAgent getVrRecordAgent() {
        if (mVrRecordAgent == null) {
            mVrRecordAgent = new VrRecordAgent();
        }
        return mVrRecordAgent;
    }

    protected String[] getArguments() {
        return new String[0];
    }

    /**
     * For the three custom types, the native side is initialised for that type here;
     * startVrRuntime builds no SurfaceView for them. initialize() then clears static state, which
     * is why the singleton is assigned again right after. mDelayedFlag arms the one-time deferred
     * pause used by onPause.
     */
    public void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "mCustomContextSurfaceType: " + mCustomContextSurfaceType);
        Log.v(TAG, "Device: " + android.os.Build.DEVICE);
        Log.v(TAG, "Model: " + android.os.Build.MODEL);

        if(mCustomContextSurfaceType == UNITY_CUSTOM_CONTEXTSURFACE_TYPE ||
                mCustomContextSurfaceType == NDK_CUSTOM_CONTEXTSURFACE_TYPE ||
                mCustomContextSurfaceType == UNREAL_CUSTOM_CONTEXTSURFACE_TYPE) {
            Log.v(TAG, "onCreate: mCustomContextSurfaceType is " + mCustomContextSurfaceType + ", don't create WVR thread, just call nativeInit4CustomContextSurfaceType!");
            nativeInit4CustomContextSurfaceType(mCustomContextSurfaceType);
        }

        initialize();
        mSingleton = this;
        Log.v(TAG, "onCreate(): " + mSingleton);

        setFPSBitmap();
        mDelayedFlag = true;
    }

    public void onStart() {
        Log.v(TAG, "onStart()");
    }

    public void onResume() {
        Log.v(TAG, "onResume()");
        // Runs a runtime start that vrEnvironmentVerifyCompleted deferred because the activity was
        // paused. The flag is cleared so the start happens only once.
        if (mStartVrRuntimeOnResume) {
            Log.d(TAG, "mStartVrRuntimeOnResume is true, call startVrRuntime");
            startVrRuntime();
            mStartVrRuntimeOnResume = false;
        }

        mIsInPause = false;

        // Gives the presentation up to five cancel-and-retry rounds per resume; the cancel
        // listener in handleLinkConnect counts them down.
        showPresentRetryCount = 5;
        // Starts a 5000 ms watchdog that shows a toast if verification has not finished by then.
        // onPause and vrEnvironmentVerifyCompleted remove it.
        if (!mVrEnvironmentVerifyCompleted) {
            Log.d(TAG, "Waiting VR environment verify begin! (5sec)");
            commandHandler.postDelayed(mWaitVrEnvVerifyRunnable, 5000);
        }

        // Acts only when paused, surface ready and focused; otherwise a later focus gain does the
        // resume.
        handleResume();

        Window win = mActivity.getWindow();
        if (win != null) {
            setImmersiveSticky(win.getDecorView());
        }

        // mPresenationMode is only settled once verification completes, so both checks are needed.
        // The 100 ms delay posts reattaching the present view to the external display after
        // returning to the foreground.
        if (isPresentationModeEnable() && mVrEnvironmentVerifyCompleted) {
            Log.d(TAG, "[onResume] VR layout type: Presentation");
            Log.d(TAG, "delay 100 ms to call handleLinkConnect()");
            commandHandler.postDelayed(mDelayedHandleLinkConnect, 100);
        } else if (mVrEnvironmentVerifyCompleted) {
            Log.d(TAG, "[onResume] VR layout type: Mirror");
        }
    }

    public void onPause() {
        Log.v(TAG, "onPause()");
        // Set first, so a focus gain that arrives while pausing does not resume.
        mIsInPause = true;
        Log.d(TAG, "remove mDelayedHandleLinkConnect callback.");
        // Cancels a presentation reattach queued by onResume, so it does not run while paused.
        commandHandler.removeCallbacks(mDelayedHandleLinkConnect);

        // The first pause after onCreate is delayed 2000 ms. If focus returns in that window,
        // onWindowFocusChanged cancels it, so a short interruption never pauses the native side.
        // Every later pause runs at once.
        if (mDelayedFlag) {
            Log.v(TAG, "call postDelayed for RenderBase.handlePause() only in onPause()");
            commandHandler.postDelayed(mDelayedOnPause, 2000);
            mDelayedFlag = false;
        } else {
            handlePause();
        }

        // Before verification completes, the 5 s watchdog is dropped here and onResume arms a new
        // one.
        if (!mVrEnvironmentVerifyCompleted) {
            commandHandler.removeCallbacks(mWaitVrEnvVerifyRunnable);
            Log.d(TAG, "Waiting VR environment verify end! (5sec)");
        }
    }

    /**
     * Static so the static handleResume can cancel it through mSingleton's handler.
     */
    private static Runnable mDelayedOnPause = new Runnable() {
        @Override
        public void run() {
            Log.v(TAG, "really run RenderBase.handlePause() only in onPause()");
            RenderBase.handlePause();
        }
    };

    public void onStop() {
        Log.v(TAG, "onStop()");

        // The external-display dialog is dismissed when stopped; onResume can rebuild it through
        // handleLinkConnect.
        if (isPresentationModeEnable()) {
            if (mPresentation != null) {
                mPresentation.dismiss();
                mPresentation = null;
            }
        }
    }

    /**
     * Stops recording, cancels the deferred pause, asks native to quit, then waits up to 1000 ms
     * for the VR thread. It returns true whenever a VR thread was set, whether or not the thread
     * ended in time. Static state is reset last.
     */
    public boolean onDestroy() {
        Log.v(TAG, "onDestroy()");

        getVrRecordAgent().stop();

        Log.v(TAG, "call removeCallbacks");
        // Goes through mSingleton, so it must come before initialize() clears it.
        mSingleton.commandHandler.removeCallbacks(mDelayedOnPause);

        mExitCalledFromJava = true;
        nativeQuit();

        mExternalDisplay = null;
        // Now wait for the WVR thread to quit
        boolean needForceClose = false;
        if (mVRThread != null) {
            Log.v(TAG, "Starting waiting for WVR thread");
            try {
                mVRThread.join(1000);
            } catch (Exception e) {
                Log.v(TAG, "Problem stopping thread: " + e);
            }
            mVRThread = null;
            needForceClose = true;
            Log.v(TAG, "Finished waiting for WVR thread");
        }

        initialize();
        return needForceClose;
    }

    public void onLowMemory() {
        Log.v(TAG, "onLowMemory()");
        nativeLowMemory();
    }

    protected void onUnityDestroy() {
        getVrRecordAgent().stop();
    }

    /**
     * Losing focus only records the flag, which makes handleResume do nothing until focus returns.
     * On gaining focus it cancels and disarms the deferred first pause and sets the native
     * recreate flag. Unless onPause ran without a later onResume, it also resumes and resyncs the
     * native window.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        Log.v(TAG, "onWindowFocusChanged(): " + hasFocus);
        mHasFocus = hasFocus;
        if (hasFocus) {
            Log.v(TAG, "call commandHandler.removeCallbacks");
            commandHandler.removeCallbacks(mDelayedOnPause);
            mDelayedFlag = false;

            nativeSetRecreateFlag();

            if(mIsInPause){
                Log.i(TAG,"mIsInPause is true and hasFocus is true, invalid state, ignore onWindowFocusChanged flow.");
            }
            else{
                handleResume();
                // Each of the four known types reaches nativeResyncWindow here.
                if (mCustomContextSurfaceType == UNITY_CUSTOM_CONTEXTSURFACE_TYPE ||
                        mCustomContextSurfaceType == NO_CUSTOM_CONTEXTSURFACE_TYPE ||
                        mCustomContextSurfaceType == NDK_CUSTOM_CONTEXTSURFACE_TYPE ||
                        mCustomContextSurfaceType == UNREAL_CUSTOM_CONTEXTSURFACE_TYPE) {
                    Log.v(TAG, "mCustomContextSurfaceType is " + mCustomContextSurfaceType + ", call nativeResyncWindow()!");
                    nativeResyncWindow();
                }
            }
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        Log.v(TAG, "onConfigurationChanged() newConfig: " + newConfig);
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        return false;
    }

    /**
     * Hides the status and navigation bars. The sticky flag lets them reappear on a swipe and hide
     * again. Below API 19 nothing changes.
     */
    private void setImmersiveSticky(View v) {
        if (Build.VERSION.SDK_INT >= 19) {
            final int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                    | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

            v.setSystemUiVisibility(uiOptions);
        }
    }

    /**
     * Acts once per pause: only the first call with the surface ready pauses, and ATW is paused
     * before the rest of the native side. Calls made while the surface is not ready are dropped,
     * not queued.
     */
    public static void handlePause() {
        Log.v(TAG, "handlePause(): " + "RenderBase.mIsPaused: " + RenderBase.mIsPaused + " RenderBase.mIsSurfaceReady: " + RenderBase.mIsSurfaceReady);
        if (!RenderBase.mIsPaused && RenderBase.mIsSurfaceReady) {
            RenderBase.mIsPaused = true;
            nativeATWPause();
            nativeOnPause();
        }
    }

    /**
     * Needs paused, surface ready and focus all true, and reads mSingleton, so an instance must
     * exist. It cancels the deferred pause so a pending one cannot undo this resume, then resumes
     * ATW before the native side and gives key focus back to the surface.
     */
    public static void handleResume() {
        Log.v(TAG, "handleResume(): " + "RenderBase.mIsPaused: " + RenderBase.mIsPaused + " RenderBase.mIsSurfaceReady: " + RenderBase.mIsSurfaceReady + " RenderBase.mHasFocus: " + RenderBase.mHasFocus);
        if (RenderBase.mIsPaused && RenderBase.mIsSurfaceReady && RenderBase.mHasFocus) {
            Log.v(TAG, "call removeCallbacks, nativeATWResume, nativeResume");
            mSingleton.commandHandler.removeCallbacks(mDelayedOnPause);

            RenderBase.mIsPaused = false;
            nativeATWResume();
            nativeOnResume();

            if (RenderBase.mSurface != null) {
                RenderBase.mSurface.setFocusable(true);
                RenderBase.mSurface.setFocusableInTouchMode(true);
                RenderBase.mSurface.requestFocus();
            }
        }
    }

    /**
     * Clearing the thread reference means a later onDestroy does not wait on it. The activity is
     * finished only while an instance exists.
     */
    public static void handleNativeExit() {
        RenderBase.mVRThread = null;

        // Finish the activity
        if (mSingleton != null) {
            mActivity.finish();
        }
    }

    /**
     * Command codes travel in Message.arg1. VRCommandHandler handles only
     * COMMAND_SET_KEEP_SCREEN_ON and ignores every other code.
     */
    static final int COMMAND_SET_KEEP_SCREEN_ON = 0x05;
    static final int COMMAND_UNUSED = 0x2;
    protected static final int COMMAND_USER = 0x8000;

    /**
     * Runs on the looper of the thread that built the RenderBase, since commandHandler uses
     * Handler's no-argument constructor. With no context set, messages are logged and dropped.
     */
    protected static class VRCommandHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Context context = RenderBase.getContext();
            if (context == null) {
                Log.e(TAG, "error handling message, getContext() returned null");
                return;
            }
            switch (msg.arg1) {
                case COMMAND_SET_KEEP_SCREEN_ON: {
                    Window window = ((Activity) context).getWindow();
                    if (window != null) {
                        // Any non-zero Integer payload sets keep-screen-on; zero, null or a
                        // non-Integer clears it. For example,
                        // sendMessage(COMMAND_SET_KEEP_SCREEN_ON, 1) adds the flag and sending 0
                        // removes it.
                        if ((msg.obj instanceof Integer) && ((Integer) msg.obj).intValue() != 0) {
                            Log.i(TAG, "add WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON flag!");
                            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        } else {
                            Log.i(TAG, "clear WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON flag!");
                            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        }
                    }
                }
                break;
            }
        }
    }

    protected boolean onUnhandledMessage(int command, Object param) {
        return false;
    }

    /**
     * Static handles to the live instance for native callbacks and static helpers. initialize()
     * clears the thread, singleton and surface, but not the context or activity.
     */
    protected static Thread mVRThread = null;
    protected static RenderBase mSingleton = null;
    protected static Context mContext = null;
    protected static Activity mActivity = null;
    protected static SurfaceView mSurface = null;

    Handler commandHandler = new VRCommandHandler();

    /**
     * Enqueues rather than acting directly, so window changes happen on the handler's thread.
     * Returns Handler.sendMessage's result, which is false if the looper is quitting.
     */
    boolean sendCommand(int command, Object data) {
        Message msg = commandHandler.obtainMessage();
        msg.arg1 = command;
        msg.obj = data;
        return commandHandler.sendMessage(msg);
    }

    /**
     * The int is autoboxed to Integer, the type VRCommandHandler checks for. Needs an instance in
     * mSingleton.
     */
    public static boolean sendMessage(int command, int data) {
        return mSingleton.sendCommand(command, data);
    }

    public static boolean sendMessage(int command, Object data) {
        return mSingleton.sendCommand(command, data);
    }

    public static Context getContext() {
        return mContext;
    }


    /**
     * Blocks the caller until the UI thread has run getSystemService. The caller holds lock while
     * posting, so the runnable cannot notify before wait begins. results[1] marks completion, so
     * wait is skipped when the work is already done. Called on the UI thread itself, runOnUiThread
     * runs the runnable inline, the reentrant monitor lets it in, and it returns without waiting.
     * If the wait is interrupted, whatever results[0] holds is returned.
     */
    public Object getSystemServiceFromUiThread(final String name) {
        final Object lock = new Object();
        final Object[] results = new Object[2];

        synchronized (lock) {
            mActivity.runOnUiThread(new Runnable() {
                @Override public void run() {
                    synchronized (lock) {

                        results[0] = mContext.getSystemService(name);

                        results[1] = Boolean.valueOf(true);
                        lock.notify();
                    }
                }
            });
            if (results[1] == null) {
                try {
                    lock.wait();
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        }

        return results[0];
    }

    public native static void nativeInit4CustomContextSurfaceType(int customContextSurfaceType);
    public static native int nativeInit(Object arguments);

    public static native void nativeLowMemory();
    public static native void nativeQuit();
    public static native void nativePause();
    public static native void nativeResume();
    public static native void nativeSurfaceChanged();
    public static native void nativeSurfaceDestroyed();

    public native boolean nativeGetRecordFlag();

    public static native void nativeSetRecreateFlag();

    /**
     * Native hooks used above: pause always pairs nativeATWPause with nativeOnPause, and resume
     * pairs nativeATWResume with nativeOnResume.
     */
    public static native int nativeIsATWActive();
    public static native void nativeATWPause();
    public static native void nativeATWResume();
    public static native void nativeResyncWindow();
    public static native void nativeOnResume();
    public static native void nativeOnPause();
    public static native void nativeOnBackKey();

    public static native boolean nativeMainRegistered();

    /**
     * Creates a GL texture, so it must run on a thread with a current GL context. Decoding skips
     * density scaling so the texture keeps the resource's pixel size. Returns the texture id, or
     * -1 if decoding fails; the texture is unbound and the bitmap recycled after glTexImage2D has
     * copied the pixels.
     */
    public int getFont() {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        Bitmap bitmap = BitmapFactory.decodeResource(RenderBase.getContext().getResources(),
                com.htc.vr.R.drawable.font, options);

        if (bitmap == null) {
            Log.e(TAG, "Unable to get font Bitmap!");
            return -1;
        } else {
            int[] textureHandleIds = new int[1];
            GLES31.glGenTextures(1, textureHandleIds, 0);
            int textureHandle = textureHandleIds[0];

            GLES31.glBindTexture(GLES31.GL_TEXTURE_2D, textureHandle);
            GLUtils.texImage2D(GLES31.GL_TEXTURE_2D, 0, bitmap, 0);
            GLES31.glBindTexture(GLES31.GL_TEXTURE_2D, 0);

            bitmap.recycle();
            return textureHandle;
        }
    }

    /**
     * Type 1 searches the present view for a SurfaceView; every other type uses mSurface's holder,
     * which startVrRuntime creates only for type 0.
     */
    public static Surface getNativeSurface() {
        if(mSingleton.getCustomContextSurfaceType() == UNITY_CUSTOM_CONTEXTSURFACE_TYPE) {
            return mSingleton.getSurfaceFromViewInternal();
        } else {
            return mSurface.getHolder().getSurface();
        }
    }

    public native static void onNativeResize(int x, int y, int format, float rate);
    public native static void onNativeKeyDown(int keycode);
    public native static void onNativeKeyUp(int keycode);
    public native static void onNativeAccel(float x, float y, float z);
    public native static void onNativeSurfaceChanged();
    public native static void onNativeSurfaceDestroyed();

    /***********************************************************************************/

    private Runnable mDelayedHandleLinkConnect = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "now start to call handleLinkConnect()");
            // Posted with a delay by onResume, setPresentationModeLayout and the presentation's
            // cancel listener; onPause removes it.
            RenderBase.this.handleLinkConnect();
        }
    };
    /**
     * Armed by onCreate; used up by the first onPause or cleared by a focus gain.
     */
    private boolean mDelayedFlag = false;

    /**
     * Starts true. vrEnvironmentVerifyCompleted sets it to true only when presentation was
     * requested and an external display was found.
     */
    private boolean mPresenationMode = true;
    private boolean mVrEnvironmentVerifyCompleted = false;
    /**
     * Watchdog body: it only shows the toast if verification is still pending when the 5 s elapse.
     */
    private Runnable mWaitVrEnvVerifyRunnable = new Runnable() {
        @Override
        public void run() {
            if (!mVrEnvironmentVerifyCompleted) {
                Log.e(TAG, "[Error] ****Waiting VR environment verify for launch : over 5 sec*****");
                Toast toast = RenderBase.makeToastText(mContext, "Waiting VR environment verify for launch", Toast.LENGTH_LONG);
                toast.show();
            }
        }
    };
    private boolean mRuntimeReady = false;

    // Set when the VR environment verify completes while paused; startVrRuntime then runs on the next onResume.
    private boolean mStartVrRuntimeOnResume = false;

    private VRSurfaceHolderCallback mSurfaceHolderCb = null;
    private SurfaceView mMonitorView;
    private ImageView mLoadingImage = null;
    private TextView mLoadingText = null;
    private Display mExternalDisplay = null;
    private VRPresentation mPresentation = null;
    private View mPresentView = null;
    private int showPresentRetryCount = 5;
    private SurfaceView mExternalSurfaceView = null;

    private VRMiracastConnector.MirrorScreenSetting mMirrorScreenSetting = null;

    /**
     * Stores the mirror setting for triggerClientReady's delayed task. If the setting is still
     * null when that task runs, no mirror view is added.
     */
    public VRMiracastConnector.Callback mCallback = new VRMiracastConnector.Callback() {
        @Override
        public void onGetMirrorScreenSettingFinish(VRMiracastConnector.MirrorScreenSetting setting) {
            Log.i(TAG, "callback mirror content setting " + setting.mirrorContentEnable);
            mMirrorScreenSetting = setting;
        }
    };

    /**
     * Uses the custom toast layout rather than Toast.makeText's default view; the text goes into
     * its message TextView.
     */
    static public Toast makeToastText(Context context, CharSequence text, int duration) {
        Toast result = new Toast(context);
        LayoutInflater inflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflate.inflate(com.htc.vr.R.layout.toast_layout, null);
        TextView tv = (TextView) v.findViewById(com.htc.vr.R.id.message);
        tv.setText(text);

        result.setView(v);
        result.setDuration(duration);

        return result;
    }
    /***********************************************************************************/

    protected int mCustomContextSurfaceType = NO_CUSTOM_CONTEXTSURFACE_TYPE;

    /**
     * The watchdog is cancelled first, even when the instance is already gone. There are three
     * outcomes. Presentation requested with no matching display shows a toast and finishes.
     * Presentation requested with a display found selects presentation mode. Not requested selects
     * mirror mode. For example, need_present true with an HDMI display present gives presentation
     * mode.
     */
    public void vrEnvironmentVerifyCompleted(boolean need_present){
        Log.d(TAG, "Set mVrEnvironmentVerifyCompleted : " + need_present);

        commandHandler.removeCallbacks(mWaitVrEnvVerifyRunnable);
        Log.d(TAG, "Waiting VR environment verify end! (completed)");

        if (mSingleton == null) {
            Log.d(TAG, "[Error] Renderbase.mSingleton is null, it may be activity is already going to exit.");
            return;
        }

        mVrEnvironmentVerifyCompleted = true;

        if (need_present) {
            // The display is only looked up when presentation is requested; otherwise
            // mExternalDisplay keeps its value.
            mExternalDisplay = findExternalDisplay();
        }

        if (need_present && mExternalDisplay == null) {
            // mExternalDisplay == null means can't find HMD
            Log.d(TAG, "[Error] hasExternalDisplay=true, but can't find HMD display.");
            Toast toast = RenderBase.makeToastText(mContext, "Cant' find HMD display, please unplug/plug HMD", Toast.LENGTH_LONG);
            toast.show();
            mActivity.finish();
            return;
        } else if (need_present && mExternalDisplay != null) {
            mPresenationMode = true;
        } else {
            mPresenationMode = false;
        }
        Log.v(TAG, "Presentation Mode: " + mPresenationMode);
        if(mIsInPause){
            Log.w(TAG,"mIsInPause is true in mVrEnvironmentVerifyCompleted, ignore startVrRuntime");
            mStartVrRuntimeOnResume = true;
        }else{
            startVrRuntime();
        }
    }

    /**
     * Searches depth-first in child order and returns the first SurfaceView met, so one nested in
     * an earlier child wins over a direct child that comes later. Returns null if none exists.
     */
    private final SurfaceView findSurfaceView(ViewGroup vg) {
        for (int i = 0; i < vg.getChildCount(); i++) {
            View v = vg.getChildAt(i);
            if (v instanceof SurfaceView) {
                return (SurfaceView) v;
            } else if (v instanceof ViewGroup) {
                v = findSurfaceView((ViewGroup) v);
                if (v != null)
                    return (SurfaceView) v;
            }
        }
        return null;
    }

    /**
     * Needs mSurface already set, as startVrRuntime does. The holder callback gets the external
     * display in presentation mode, else the default display; the default also applies when
     * presentation mode is set but no external display is known. mSurface then becomes the present
     * view used by both layouts.
     */
    private void processSurfaceView() {
        Log.d(TAG, "processSurfaceView : native surface");
        mSurfaceHolderCb = new VRSurfaceHolderCallback();
        // Static, so a display an earlier activity chose is dropped first.
        mVRDisplay = null;
        if (mPresenationMode) {
            mVRDisplay = getExternalDisplay();
        }
        if (mVRDisplay == null)
            mVRDisplay = ((WindowManager) RenderBase.getContext().getSystemService(
                    Context.WINDOW_SERVICE))
                    .getDefaultDisplay();

        mSurfaceHolderCb.init(mVRDisplay, mVRContext);
        mSurface.getHolder().addCallback(mSurfaceHolderCb);
        mSurface.setFocusable(true);
        mSurface.setFocusableInTouchMode(true);
        mSurface.requestFocus();
        setPresentView(mSurface);
    }

    /**
     * Static display that processSurfaceView chose for the surface holder callback.
     */
    protected static Display mVRDisplay = null;

    /**
     * Only type 0 gets a SurfaceView here, either the hooked one or a new one. For the other
     * types, the present view has to come from setPresentView. The layout follows mPresenationMode
     * as vrEnvironmentVerifyCompleted set it.
     */
    private void startVrRuntime() {

        if (mCustomContextSurfaceType == NO_CUSTOM_CONTEXTSURFACE_TYPE) {
            Log.d(TAG, "startVrRuntime : native surface");
            if(mExternalSurfaceView == null)
                mSurface = new SurfaceView(mContext);
            else
                mSurface = mExternalSurfaceView;
            processSurfaceView();
        } else if (mCustomContextSurfaceType == UNITY_CUSTOM_CONTEXTSURFACE_TYPE) {
            Log.d(TAG, "startVrRuntime : unity surface");
        } else if (mCustomContextSurfaceType == UNREAL_CUSTOM_CONTEXTSURFACE_TYPE) {
            Log.d(TAG, "startVrRuntime : unreal surface");
        }

        if (!isPresentationModeEnable()) {
            setMirrorModeLayout();
            Log.v(TAG, "Layout type : Mirror mode layout");
        } else { //SideBySide Presentation Mode
            setPresentationModeLayout();
            Log.v(TAG, "Layout type : Presentation mode layout");
        }
    }

    /**
     * The present view is detached from any parent first, because a View can have only one parent.
     * The optional full-screen loading image is added after it, so it draws on top until
     * triggerClientReady removes it.
     */
    private void setMirrorModeLayout() {
        FrameLayout.LayoutParams layoutparams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);

        FrameLayout mFrameLayout = new FrameLayout(mContext);
        mFrameLayout.setLayoutParams(layoutparams);

        //Put VR Surface View into FrameLayout (layout Type : Mirror Mode)
        if (mPresentView != null) {
            if (mPresentView.getParent() != null) {
                ((ViewGroup) mPresentView.getParent()).removeView(mPresentView);
            }
            mFrameLayout.addView(mPresentView);
        } else {
            Log.e(TAG, "setMirrorModeLayout : Mirror view is null");
        }

        //Loading Image
        if (VRPlatform.showLoadingLogo()) {
            mLoadingImage = new ImageView(mContext);
            mLoadingImage.setImageResource(com.htc.vr.R.drawable.loading_logo_pure_blue);
            mLoadingImage.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mLoadingImage.setScaleType(ImageView.ScaleType.FIT_XY);
            mFrameLayout.addView(mLoadingImage);
        }

        //keep the error view if one is already shown
        View v = mActivity.findViewById(com.htc.vr.R.id.error);
        if (v == null) {
            mActivity.setContentView(mFrameLayout);
        }
    }

    /**
     * The present view moves to the external display through handleLinkConnect after 100 ms. The
     * activity's own screen gets the layout with the loading text after 200 ms. Both steps are
     * posted, so they run after this call returns.
     */
    private void setPresentationModeLayout() {
        Log.d(TAG, "delay 100 ms to call handleLinkConnect()");
        commandHandler.postDelayed(mDelayedHandleLinkConnect, 100);

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

            @Override
            public void run() {

                //Loading Text for display cast
                LayoutInflater inflater = LayoutInflater.from(mContext);
                View view = inflater.inflate(com.htc.vr.R.layout.presentation_main_layout, null);

                mActivity.setContentView(view);
                mLoadingText = (TextView) mActivity.findViewById(com.htc.vr.R.id.loading_textview);
            }

        }, 200);
    }


    /**
     * After 500 ms on the main looper, removes the loading image and text. In presentation mode
     * with mirroring enabled, it then adds a SurfaceView to presentation_main and registers its
     * surface as a virtual display. Recording, when the native flag asks for it, starts right
     * away, not after the delay.
     */
    public void triggerClientReady() {
        Log.d(TAG, "triggerClientReady in RenderBase.");
        mRuntimeReady = true;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

            @Override
            public void run() {
                // The image is cleared before removal so the view no longer references the bitmap.
                if ((mLoadingImage != null) && (mLoadingImage.getVisibility() == View.VISIBLE)) {
                    mLoadingImage.setVisibility(View.GONE);
                    mLoadingImage.setImageResource(0);
                    mLoadingImage.setImageDrawable(null);
                    if (mLoadingImage.getParent() != null) {
                        ((ViewGroup) mLoadingImage.getParent()).removeView(mLoadingImage);
                    }
                    Log.d(TAG, "mLoadingImage is gone.");
                }

                if (mLoadingText != null) {
                    mLoadingText.setVisibility(View.GONE);
                    if (mLoadingText.getParent() != null) {
                        ((ViewGroup) mLoadingText.getParent()).removeView(mLoadingText);
                    }
                }
                if(!isPresentationModeEnable()){
                    return;
                }

                //start mirror
                if (mMirrorScreenSetting != null && mMirrorScreenSetting.mirrorContentEnable) {
                    Log.i(TAG, "start mirror content view");
                    ViewGroup view = (ViewGroup) mActivity.findViewById(com.htc.vr.R.id.presentation_main);
                    if (view != null) {
                        if (mMonitorView == null) {
                            mMonitorView = new SurfaceView(mContext);
                        }

                        // Detached first because the view may still sit in an earlier parent.
                        if (mMonitorView.getParent() != null) {
                            ((ViewGroup) mMonitorView.getParent()).removeView(mMonitorView);
                        }

                        mMonitorView.getHolder().addCallback(new SurfaceHolder.Callback() {
                            int index = 0;
                            @Override
                            public void surfaceCreated(SurfaceHolder surfaceHolder) {

                            }

                            @Override
                            public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
                                // Each surfaceChanged registers the surface again and keeps only
                                // the latest index. The fps is read from the current
                                // mMirrorScreenSetting at each change.
                                index = VRPlatform.nativeVirtualDisplayAdd(surfaceHolder.getSurface(),
                                        1,
                                        2,
                                        mMirrorScreenSetting.mirrorContentFps
                                );
                            }

                            @Override
                            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                                // An index of 0 or below is never passed to remove, including when
                                // surfaceChanged never ran and index is still 0.
                                if(index > 0)  {
                                    VRPlatform.nativeVirtualDisplayRemove(index);
                                }
                            }
                        });
                        view.addView(mMonitorView);
                    }
                }
            }
        }, 500);

        //start record
        if(nativeGetRecordFlag()){
            getVrRecordAgent().prepare(mContext);
            getVrRecordAgent().start(0);
        }
    }

    /**
     * Among presentation-category displays, keeps one whose name contains "Overlay" or "HDMI". The
     * loop does not stop at a match, so the last match in array order wins. Returns null when
     * nothing matches or the array is empty.
     */
    private Display findExternalDisplay() {
        DisplayManager displayMgr =
                (DisplayManager) mContext.getSystemService(Context.DISPLAY_SERVICE);
        Display[] displays =
                displayMgr.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
        Display display = null;
        if (displays.length > 0) {
            for (Display newDisplay : displays) {
                if (newDisplay.getName().contains("Overlay")||newDisplay.getName().contains("HDMI")) {
                    display = newDisplay;

                }
            }
        }
        if (display == null)
            Log.d(TAG, "Can't find any presentation display.");

        return display;
    }

    /**
     * Holds the display found by the last vrEnvironmentVerifyCompleted or handleLinkConnect;
     * onDestroy clears it.
     */
    public Display getExternalDisplay() {
        return mExternalDisplay;
    }

    /**
     * Looks up the display again on every call. A new VRPresentation is built only when none
     * exists or the display changed; otherwise the existing one is shown again. The present view
     * is detached first because it is handed to the new presentation, and a View can have only one
     * parent.
     */
    private void handleLinkConnect() {
        mExternalDisplay = findExternalDisplay();
        if (mExternalDisplay != null && mPresentView != null) {
            if (mPresentation == null || mPresentation.getDisplay() != mExternalDisplay) {
                if (mPresentView.getParent() != null) {
                    ((ViewGroup) mPresentView.getParent()).removeView(mPresentView);
                }

                //destroy old presentation
                if (mPresentation != null) {
                    mPresentation.dismiss();
                }
                mPresentation = null;

                mPresentation = new VRPresentation(mContext, mExternalDisplay, mPresentView);
                mPresentation.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Each cancel within the budget schedules another handleLinkConnect after
                        // 200 ms and clears mPresentation, so that call builds a fresh one. With
                        // the count reset to 5 on each onResume, five retries happen before the
                        // error toast.
                        if (showPresentRetryCount > 0) {
                            Log.v(TAG, "VRPresentation was be canceled, retry again!" + showPresentRetryCount);
                            commandHandler.removeCallbacks(mDelayedHandleLinkConnect);
                            commandHandler.postDelayed(mDelayedHandleLinkConnect, 200);
                            showPresentRetryCount--;
                            // force call presentation show again.
                            mPresentation = null;
                        } else {
                            Log.e(TAG, "VRPresentation: display metrics error, please un-plugin/plugin HMD again");
                            Toast toast = RenderBase.makeToastText(mContext, "Display metrics error, please unplug/plug HMD again.", Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                });
            }
            try {
                mPresentation.show();
            } catch (WindowManager.InvalidDisplayException ex) {
                Log.e(TAG, "Couldn't show presentation!  Display was removed in the meantime :" + ex);
                mPresentation = null;
                return;
            }
        } else {
            Log.e(TAG, "[handleLinkConnect] Link Display or PresentationView not exist!");
        }
    }

    public boolean isPresentationModeEnable() {
        return mPresenationMode;
    }

    /**
     * Types 0 and 2 get a full back-key press plus native back handling, and mIsPaused is set so
     * later handlePause calls skip the native pause. Types 1 and 3 pause ATW only when native
     * reports it active, i.e. returns 1. Then the presentation is dismissed and the activity
     * finished on the main thread, so this can be called from any thread.
     */
    public void closeVrActivity() {
        Log.d(TAG, "Force close VR activity");
        if(mCustomContextSurfaceType == NO_CUSTOM_CONTEXTSURFACE_TYPE ||
                mCustomContextSurfaceType == NDK_CUSTOM_CONTEXTSURFACE_TYPE) {
            // simulate back key from NDK.
            onNativeKeyDown(KeyEvent.KEYCODE_BACK);
            onNativeKeyUp(KeyEvent.KEYCODE_BACK);
            nativeOnBackKey();
            mIsPaused = true;
        } else if (mCustomContextSurfaceType == UNITY_CUSTOM_CONTEXTSURFACE_TYPE ||
                mCustomContextSurfaceType == UNREAL_CUSTOM_CONTEXTSURFACE_TYPE) {

            Log.d(TAG, "mCustomContextSurfaceType is UNITY_CUSTOM_CONTEXTSURFACE_TYPE or UNREAL_CUSTOM_CONTEXTSURFACE_TYPE");

            if(nativeIsATWActive() == 1){
                Log.d(TAG, "begin call RenderBase.nativeATWPause()");
                nativeATWPause();
                Log.d(TAG, "  end call RenderBase.nativeATWPause()");
            }
        }

        if (mPresentation != null) {
            mPresentation.dismiss();
            mPresentation = null;
        }

        // finish the activity on the main thread
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mActivity.finish();
            }
        });
    }

    /**
     * Used by both layouts and by the presentation. Nothing here sets it for types other than 0;
     * if it is still unset, mirror layout logs an error and handleLinkConnect does nothing.
     */
    public void setPresentView(View view) {
        Log.d(TAG, "[WVR] Set present view :" + view);
        mPresentView = view;
    }

    public Surface getSurfaceFromViewInternal() {
        // Returns null unless the present view is a ViewGroup holding a SurfaceView.
        if (mPresentView != null && mPresentView instanceof ViewGroup) {
            Log.d(TAG, "The present View is also an instance of ViewGroup.");
            // Used by getNativeSurface for type 1; the first SurfaceView in depth-first order is
            // the one used.
            SurfaceView sv = findSurfaceView((ViewGroup) mPresentView);
            Surface s = sv != null ? sv.getHolder().getSurface() : null;
            return s;
        }
        return null;
    }

}
