/*
 * Adapts a VR activity to the VR runtime: it turns Android lifecycle calls and runtime events into
 * calls on several service connectors and on native code. The constructor builds the config,
 * Miracast, VR mode and system record connectors from the decorator. mConnector is protected and
 * never assigned here, so the overlay setup in onCreate and all forwarding to it happen only once
 * a subclass sets it. Static fields hold the fade-out settings, the loading-logo flag and the
 * platform type for every instance. A native screenshot request returns through
 * onScreenshotResult, and its request code picks the destination. The HUD output service is bound
 * in setHUDConfig and unbound on pause, with HUDlock guarding the bound flag.
 */
package com.htc.vr.sdk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.Window;
import android.view.WindowManager;

import com.htc.vr.hud.IHUDSetting;
import com.htc.vr.sdk.overlay.VRPassThroughParameter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Native methods declared below are the bridge to the runtime, and the instance ones take
 * mContextId to pick this activity's overlay state.
 */
public abstract class VRPlatform implements VRPlatformInterface {
    private final String TAG = "VRPlatform";

    public final static int MIRROR_OPTION_UNKNOWN = -1;
    public final static int MIRROR_OPTION_DEFAULT = 0;
    public final static int MIRROR_OPTION_RECORD = 1;
    public final static int MIRROR_OPTION_ZOOM = 2;
    public final static int MIRROR_SCREEN_OFF = -1;
    public final static int MIRROR_SCREEN_STEREO = 0;
    public final static int MIRROR_SCREEN_MONO = 1;
    public final static int MIRROR_SCREEN_DISTORTED_MONO = 2;

    /**
     * Static and shared by every instance. onCreate compares it with "SVR" to configure the
     * viewport worker, so the platform type must be set before the first onCreate.
     */
    protected static String mVRPlatformType = "unknown";

    /**
     * Identity hash of the context, used as the key for the per-activity native overlay calls.
     * onOverlayDestroy resets it to 0, so native calls made after that pass 0.
     */
    protected int mContextId;

    protected VRBaseServiceConnector mConnector = null;
    protected Context mContext;
    protected VRConfigServiceConnector mConfigServiceConnector = null;
    private VRMiracastConnector mMiracastConnector = null;
    private VRVrModeService mVrModeService = null;
    private VRSystemRecordService mSystemRecordService = null;
    protected VRActivityDecorator mDecorator;
    private AssetManager mAssetManager;
    /**
     * Handler() binds to the Looper of the thread that constructs the platform, so the viewport
     * worker posted from touch events runs on that thread.
     */
    private Handler mViewportHandler = new Handler();
    private VRViewportWorker mViewWorker;
    /**
     * The next four values are static, so a manifest flag or a duration set by one activity
     * carries over to the next. Both durations start at 1, and setFadeOutDuration only stores
     * values above 1.
     */
    private static boolean mShowLoadingLogo = true;
    private static boolean mFadeOutForceEnable = true;
    private static int mFadeOutDuration = 1;
    private static int mFadeOutDurationOEM = 1;

    public static final int FADEOUT_TYPE_STARTACTIVITY = 1;
    public static final int FADEOUT_TYPE_CLOSEACTIVITY = 2;

    /**
     * Set once the VR environment is verified. After that, resume and pause also turn Android VR
     * mode on and off.
     */
    private boolean mVrEnvironmentVerifyCompleted = false;
    /**
     * Guards the first-ready work in triggerClientReady so it runs once per instance.
     */
    private boolean mNativeSDKInited = false;
    private boolean mHUDKeyVerify = false;
    private IHUDSetting mHUDSetting;
    private OverlayComponentBridge mOverlayComponentBridge=null;
    private int[] mHUDConfig;
    public final int HUD_OUTPUT_ACTION_LOG = 1;
    public final static int HUD_OUTPUT_ACTION_SCREENSHOT = 2;
    /**
     * Serialises changes to isHUDOutputBound between setHUDConfig, onPause and the service
     * connection callbacks.
     */
    private final Object HUDlock = new Object();
    private static final int MAX_HUD_SCREENSHOT_INDEX = 600;
    private static int mHUDScreenshotIndex = 0;
    private boolean isHUDOutputBound = false;
    /**
     * Request codes passed to nativeTakeScreenshotAsync and given back to onScreenshotResult. 0
     * sends the bitmap to the record service, 1 writes a PNG file and 2 sends a JPEG to the HUD
     * service.
     */
    private static final int REQUEST_SCREENSHOT_FILE = 1;
    public static final int REQUEST_SCREENSHOT_BITMAP = 0;
    private static final int REQUEST_SCREENSHOT_HUD = 2;

    /**
     * The context must be an Activity, because onCreate, getTargetDisplay and getSecureState cast
     * it. Its identity hash becomes the native overlay key before any native call is made.
     */
    public VRPlatform(Context context, VRActivityDecorator decorator) {
        mContext = context;
        mContextId = System.identityHashCode(mContext);
        Log.d(TAG, "VRPlatform() mContextId = " + mContextId);
        mDecorator = decorator;
        Log.d(TAG, "Constructor");
        mConfigServiceConnector = new VRConfigServiceConnector(mDecorator);
        mMiracastConnector = new VRMiracastConnector(mDecorator);
        mVrModeService = new VRVrModeService(mDecorator);
        mSystemRecordService = new VRSystemRecordService(mDecorator);
    }

    /**
     * Example: with fade-out enabled, type 2 returns the OEM duration and any other type returns
     * the start duration. With fade-out disabled by the manifest, every type returns 1.
     */
    public static int getFadeOutDuration(int fadeOutType) {
        int result = 1;
        if (mFadeOutForceEnable) {
            if (fadeOutType == FADEOUT_TYPE_CLOSEACTIVITY)
                result = mFadeOutDurationOEM;
            else
                result = mFadeOutDuration;
        }
        return result;
    }
    /**
     * Durations of 1 or less are ignored. Type 1 sets the start-activity duration, and every other
     * type, not only 2, sets the OEM duration. Example: setFadeOutDuration(2, 3) makes
     * getFadeOutDuration(2) return 3.
     */
    public static void setFadeOutDuration(int fadeOutType, int duration) {
        if (duration > 1) {
            if (fadeOutType == FADEOUT_TYPE_STARTACTIVITY)
                mFadeOutDuration = duration;
            else
                mFadeOutDurationOEM = duration;
        }
    }
    /*
     * onCreate()
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "[CheckPoint_B_1] onCreate");
        // The secure flag is read once here and given both to native screenshot init and to the
        // record service. A FLAG_SECURE change after onCreate does not reach either.
        boolean isSecure = getSecureState(mContext);
        // Runs in a fixed order: the asset manager and bridge are created, native overlay state is
        // initialised under the context hash, screenshots are prepared, the JNI bridge is set, and
        // only then is the bridge component registered.
        if (mConnector != null) {
            mConnector.onCreate((Activity) mContext, savedInstanceState);
            mAssetManager = mContext.getAssets();
            mOverlayComponentBridge = new OverlayComponentBridge(mContextId, mDecorator.getVRClient());
            nativeOverlayInit(mAssetManager, System.identityHashCode(mContext));
            nativeScreenshotInit(isSecure);
            nativeSetJniBridge();
            mOverlayComponentBridge.registerComponent();
        }

        if (mConfigServiceConnector != null) {
            mConfigServiceConnector.onCreate((Activity) mContext, savedInstanceState);
        }

        if (mMiracastConnector != null) {
            mMiracastConnector.onCreate((Activity) mContext, savedInstanceState);
        }

        if (mVrModeService != null) {
            mVrModeService.onCreate((Activity) mContext, savedInstanceState);
        }

        if (mSystemRecordService != null) {
            mSystemRecordService.onCreate((Activity) mContext, savedInstanceState);
            mSystemRecordService.onUpdateSecure(isSecure);
        }

        // Created only once, for the presentation display picked by getTargetDisplay, or the
        // default one. The worker must exist before dispatchTouchEvent is called.
        if (mViewWorker == null) {
            Display disp = getTargetDisplay();
            mViewWorker = new VRViewportWorker(disp, (getPlatformType().equals("SVR")) ? true : false );
        }

        // If the app declares no meta-data, metaData is null, the exception is caught and the
        // static flag keeps its earlier value, which starts as true.
        try {
            PackageManager pm = mContext.getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
            mShowLoadingLogo = appInfo.metaData.getBoolean("loadingLogo", true);
        } catch (Exception e) {
            Log.e(TAG, "Exception when read 'showLogoImage' meta-data from AndroidManifest.xml");
        }

        // Read the same way as loadingLogo, so a missing key or missing meta-data leaves fade-out
        // enabled unless an earlier activity turned it off.
        try {
            PackageManager pm2 = mContext.getPackageManager();
            ApplicationInfo appInfo2 = pm2.getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
            mFadeOutForceEnable = appInfo2.metaData.getBoolean("com.htc.vr.content.FadeOutEnable", true);
        } catch (Exception e) {
            Log.d(TAG, "Exception when read 'FadeOutEnable' meta-data from AndroidManifest.xml");
        }
    }

    /*
     * onStart()
     */
    @Override
    public void onStart() {
        Log.d(TAG, "onStart");
    }

    /*
     * onResume()
     */
    @Override
    public void onResume() {

        Log.d(TAG, "onResume");
        // Connectors resume first, VR mode is turned back on only after verification, and the
        // native overlay and JNI bridge resume before the record service.
        if (mConfigServiceConnector != null) {
            mConfigServiceConnector.onVRActivityResume();
        }

        if (mMiracastConnector != null) {
            mMiracastConnector.onVRActivityResume();
        }

        if (mVrModeService != null) {
            mVrModeService.onVRActivityResume();
        }

        if (mVrEnvironmentVerifyCompleted) {
            enableAndroidVrMode(true);
        }

        nativeOverlayOnResume(mContextId);
        VRJniBridge.onVRActivityResume();

        if (mSystemRecordService != null) {
            mSystemRecordService.onVRActivityResume();
        }
    }

    /*
     * onPause()
     */
    @Override
    public void onPause() {
        Log.d(TAG, "onPause");

        // Native overlay and the JNI bridge pause first, the reverse of the order in onResume.
        nativeOverlayOnPause(mContextId);
        VRJniBridge.onVRActivityPause();

        if (mConfigServiceConnector != null) {
            mConfigServiceConnector.onVRActivityPause();
        }

        if (mMiracastConnector != null) {
            mMiracastConnector.onVRActivityPause();
        }

        if (mVrEnvironmentVerifyCompleted) {
            enableAndroidVrMode(false);
        }

        // The HUD service is unbound on every pause and rebound only by another setHUDConfig call.
        // Until then, setHUDOutputData and HUD screenshots return early.
        synchronized (HUDlock) {
            if (isHUDOutputBound) {
                mContext.getApplicationContext().unbindService(mHUDOutputConnection);
                isHUDOutputBound = false;
            }
        }
        if (mSystemRecordService != null) {
            mSystemRecordService.onVRActivityPause();
        }
    }

    /*
     * onPostPause()
     */
    @Override
    public void onPostPause() {
    }

    /*
     * onStop()
     */
    @Override
    public void onStop() {
        Log.d(TAG, "onStop");
    }

    /*
     * onDestroy()
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        // Ends the native JNI bridge set up in onCreate. The connector and native overlay state
        // are released separately, in onOverlayDestroy.
        nativeEndJniBridge();
        if ((mConfigServiceConnector != null)) {
            mConfigServiceConnector.onDestroy();
        }

        if ((mMiracastConnector != null)) {
            mMiracastConnector.onDestroy();
        }

        if (mVrModeService != null) {
            mVrModeService.onVRActivityDestroy();
        }

        VRJniBridge.onVRActivityDestroy();
    }

    /*
     * onOverlayDestroy()
     */
    @Override
    public void onOverlayDestroy() {
        Log.d(TAG, "onOverlayDestroy");
        // With no connector, no native overlay was created in onCreate, so nothing is released and
        // mContextId is kept.
        if (mConnector != null) {
            Log.d(TAG, "releasing mConnector");
            mConnector.onDestroy();
            Log.d(TAG, "releasing nativeOverlayOnDestroy");
            nativeOverlayOnDestroy(mContextId);
            mContextId = 0;
        }
        Log.d(TAG, "onOverlayDestroy End");
    }

    /*
     * dispatchKeyEvent()
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Every key event is reported as handled without being inspected. onKeyDown does the same.
        return true;
    }

    /*
     * onKeyDown()
     */
    @Override
    public boolean onKeyDown(int keycode, KeyEvent event) {
        return true;
    }

    /*
     * onVrEnvironmentVerifyCompleted()
     */
    @Override
    public void onVrEnvironmentVerifyCompleted(boolean hasExternalDisplay) {
        Log.i(TAG, "[CheckPoint_C] onVrEnvironmentVerifyCompleted");
        // The flag is set first so that later resume and pause calls toggle VR mode too. VR mode
        // is turned on at once, whether or not hasExternalDisplay is true.
        mVrEnvironmentVerifyCompleted = true;
        enableAndroidVrMode(true);
        if (mConfigServiceConnector != null) {
            mConfigServiceConnector.onVrEnvironmentVerifyCompleted(hasExternalDisplay);
        }
        if (mMiracastConnector != null) {
            mMiracastConnector.onVrEnvironmentVerifyCompleted(hasExternalDisplay);
        }
        if (mConnector != null) {
            mConnector.onVrEnvironmentVerifyCompleted(hasExternalDisplay);
        }
        if (mVrModeService != null) {
            mVrModeService.onVrEnvironmentVerifyCompleted(hasExternalDisplay);
        }
        if (mSystemRecordService != null) {
            mSystemRecordService.onVrEnvironmentVerifyCompleted(hasExternalDisplay);
        }
    }
    protected Context getContext() {
        if(mContext!=null) {
                return mContext;
        } else {
                return null;
        }
    }
    /**
     * The event handlers from here on pass each call to mConnector and do nothing while it is
     * null.
     */
    public void onButtonEvent(int buttonId, int action) {
        if (mConnector != null) {
            mConnector.onButtonEvent(buttonId, action);
        }
    }
    public void onButtonEvent(int buttonId, int action, int deviceId) {
        if (mConnector != null) {
            mConnector.onButtonEvent(buttonId, action, deviceId);
        }
    }

    public void onRayEvent(int event, float x, float y, int deviceIndex) {
        if (mConnector != null) {
            mConnector.onRayEvent(event, x, y, deviceIndex);
        }
    }

    public void onInteractionModeChange(int mode) {
        if (mConnector != null) {
            mConnector.onInteractionModeChange(mode);
        }
    }

    public void onGazeTriggerChange(int gazeTriggerType) {
        if (mConnector != null) {
            mConnector.onGazeTriggerChange(gazeTriggerType);
        }
    }

    public void onOverlayShow(int id) {
        Log.d(TAG, "VRActivity::onOverlayShow(int overlayId) overlayId=" + id);
        if ((mConnector != null)) {
            mConnector.onOverlayShow(id);
        }

    }

    public void onOverlayDismiss(int id) {
        Log.d(TAG, "VRActivity::onOverlayDismiss(int overlayId) overlayId=" + id);
        if ((mConnector != null)) {
            mConnector.onOverlayDismiss(id);
        }
    }

    /**
     * Unlike the other input events, controller connection also goes to the config service.
     */
    public void onControllerConnected(boolean connect, int nType) {
        Log.d(TAG, "VRActivity::onControllerConnected() connected = " + connect + " deviceType = " + nType);
        if ((mConnector != null)) {
            mConnector.onControllerConnected(connect, nType);
        }

        if (mConfigServiceConnector != null) {
            mConfigServiceConnector.onControllerConnected(connect, nType);
        }
    }

    public void onVROverlayResume() {
        Log.d(TAG, "onVROverlayResume()");
        if ((mConnector != null)) {
            mConnector.onVROverlayResume();
        }
    }

    /*
     * triggerClientReady()
     */
    public void triggerClientReady() {
        // Each connector is told in turn. Native-ready handling sits between the Miracast
        // connector and the VR mode service.
        Log.i(TAG, "[CheckPoint_F] triggerClientReady()");
        if ((mConnector != null)) {
            mConnector.triggerClientReady();
        }
        if ((mConfigServiceConnector != null)) {
            mConfigServiceConnector.triggerClientReady();
        }

        if ((mMiracastConnector != null)) {
            mMiracastConnector.triggerClientReady();
        }

        // Notify native SDK that app client is ready to show contents on the
        // screen.
        if (!mNativeSDKInited) {

            // The current interaction mode and gaze trigger are read from native code and pushed
            // to the connector before the decorator hears that native code is ready. Setting the
            // flag makes later calls skip this step.
            notifyInteractionMode();
            mNativeSDKInited = true;
            mDecorator.onNativeReady();
        }

        if ((mVrModeService != null)) {
            mVrModeService.triggerClientReady();
        }
        if (mSystemRecordService != null) {
            mSystemRecordService.triggerClientReady();
        }
    }

    /*
     * triggerClientPause()
     */
    public void triggerClientPause() {
        // Only the connector, the VR mode service and the record service are notified. The config
        // and Miracast connectors are not.
        Log.d(TAG, "triggerClientPause()");
        if ((mConnector != null)) {
            mConnector.onVRActivityPause();
        }

        if (mVrModeService != null) {
            mVrModeService.triggerClientPause();
        }

        if (mSystemRecordService != null) {
            mSystemRecordService.triggerClientPause();
        }
    }

    public void onRuntimeReady() {
        Log.d(TAG, "onRuntimeReady()");
        if (mConfigServiceConnector != null) {
            mConfigServiceConnector.onRuntimeReady();
        }
    }

    public void onRenderReady() {
        Log.d(TAG, "onRenderReady()");
        if (mConfigServiceConnector != null) {
            mConfigServiceConnector.onRenderReady();
        }
    }

    public void onHMDLostTracking(boolean lostTracking) {
        Log.d(TAG, "onHMDLostTracking()");
        if ((mConnector != null)) {
            mConnector.onHMDLostTracking(lostTracking);
        }
    }

    /*
     * onDefaultTriggerIdChanged()
     */
    public void onDefaultTriggerIdChanged(int triggerKeyCode) {
        if ((mConnector != null)) {
            mConnector.onDefaultTriggerIdChanged(triggerKeyCode);
        }
    }

    /*
     * onPassThroughStatusChanged()
     */
    public boolean onPassThroughStatusChanged(int status, boolean isSuccess) {
        // Returns the connector's answer, or false while there is no connector.
        if ((mConnector != null)) {
            return mConnector.onPassThroughStatusChanged(
                    status, isSuccess);
        }
        return false;
    }

    /*
     * createBitmapFromAssets()
     */
    public Bitmap createBitmapFromAssets(String fileName) {
        return getBitmapFromAsset(fileName);
    }

    /*
     * getControllerModel()
     */
    public HashMap<String, byte[]> getControllerModel(int index) {
        // The descriptor from the decorator is read as a zip archive into a map from entry name to
        // bytes. Returns null if there is no descriptor or reading fails.
        AssetFileDescriptor afd = mDecorator.getControllerModelFileDescriptor(index);

        if (afd != null) {
            try {
                FileInputStream fIn = afd.createInputStream();
                return new ZipFileUtils(fIn).fileMap;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Returns null until onCreate has built the overlay bridge, which happens only when mConnector
     * is set.
     */
    public HashMap<String, byte[]> getHandModel(int type){

        if(mOverlayComponentBridge!=null)
            return mOverlayComponentBridge.getHandModel(type);
        else
            Log.e(TAG,"OverlayBridgeComponent is not create.");
            return null;
    }

    /*
     * getBitmapFromAsset()
     */
    private Bitmap getBitmapFromAsset(String strName) {
        // Returns null if the asset cannot be opened or cannot be decoded.
        AssetManager assetManager = mContext.getAssets();
        Bitmap bitmap = null;
        InputStream istr;
        try {
            istr = assetManager.open(strName);
            bitmap = BitmapFactory.decodeStream(istr);
            istr.close();
        } catch (IOException e) {
            Log.d(TAG, "getBitmapFromAsset() e = " + e);
        }
        return bitmap;
    }

    /**
     * Hashes each signing certificate of the package and compares its hex text with SHA1Sign,
     * ignoring case, so an expected value of "ab12…" matches "AB12…". Any match returns true. An
     * unknown package or any exception returns false.
     */
    public boolean checkSignature(String packageName,String SHA1Sign){
        boolean passSignature = false;
        try {
            Signature[] sigs = mContext.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
            for (Signature sig : sigs) {
                    String SHA1 = getSHA1(sig.toByteArray());
                    if(SHA1.equalsIgnoreCase(SHA1Sign)){
                        passSignature = true;
                        Log.d("[MonitorHUD]", "Signature SHA1 code match.");
                        }
                }
        }catch (PackageManager.NameNotFoundException e) {
        }catch (NullPointerException e) {
                Log.d("[MonitorHUD]", "App: "+packageName+" Signature not found, disable monitor.");
        }catch (Exception e) {
        }

        return passSignature;
    }

    /**
     * On API 28 and later, "SHA-1" comes from the default providers. Older releases ask the "BC"
     * provider for "SHA1" by name.
     */
    private static String getSHA1(byte[] sig) {
        MessageDigest digest = null;
        if(Build.VERSION.SDK_INT >= 28){
            try {
                digest = MessageDigest.getInstance("SHA-1");
            } catch (NoSuchAlgorithmException e) {
                Log.d("[HUD2]", "Can't get algorithm SHA-1 ");
            } catch (Exception e) {
                Log.d("[HUD2]", "exception when get algorithm SHA-1 (SDK >= 28)");
            }
        }else{
            try {
                digest = MessageDigest.getInstance("SHA1", "BC");
            } catch (NoSuchAlgorithmException e1) {
                Log.d("[HUD2]", "Can't get algorithm SHA-1 ");
            } catch (NoSuchProviderException e1) {
                Log.d("[HUD2]", "BC does not provide the implementation for SHA-1 ");
            } catch (Exception e) {
                Log.d("[HUD2]", "exception when get algorithm SHA-1 (SDK < 28)");
            }
        }
        digest.update(sig);
        byte[] hashtext = digest.digest();
        return bytesToHex(hashtext);
    }

    /**
     * Each byte becomes two uppercase hex digits, high nibble first, so the output is twice the
     * input length. The & 0xFF stops sign extension. Example: byte -1 gives v = 255, which yields
     * "FF", and byte 10 yields "0A".
     */
    private static String bytesToHex(byte[] bytes) {
          final char[] hexArray = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};

        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Called from triggerClientReady, so the connector starts with the runtime's current values
     * instead of waiting for a change event.
     */
    private void notifyInteractionMode() {
        Log.d(TAG, "notifyInteractionMode()");
        if ((mConnector != null)) {
            mConnector.onInteractionModeChange(VRJniBridge.nativeGetInteractionMode());
            mConnector.onGazeTriggerChange(VRJniBridge.nativeGetGazeTriggerType());
        } else {
            Log.w(TAG, "The object of mConnector should not be null.");
        }
    }

    /**
     * Tracks touches by pointer id in the viewport worker. Each point is stored as a pair: where
     * it went down, and a second slot that starts empty. Every event is reported as handled.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        int pointId;
        int index = ev.getActionIndex();
        int currPointerId = ev.getPointerId(index);

        switch (action & ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_POINTER_DOWN:
            // Example: if one point is already tracked and a second finger lands, the pointer
            // count of 2 equals 1 + 1 and the point is added. A mismatch means stale points
            // remain, so they are cleared and this pointer starts a new set.
            if (ev.getPointerCount() == (mViewWorker.getTouchPointSize() + 1)) {
                pointId = currPointerId;
            } else {
                mViewWorker.clearTouchPoint();
                pointId = currPointerId;
            }
            PointF[] pt = new PointF[2];
            pt[0] = new PointF(ev.getX(index), ev.getY(index));
            pt[1] = new PointF();
            mViewWorker.addTouchPoint(pointId, pt);
            mViewportHandler.post(mViewWorker);
            break;
        case MotionEvent.ACTION_MOVE:
            int pointCount = ev.getPointerCount();
            // Only pointers already tracked get a move position. Untracked ids are skipped.
            for(int i = 0 ; i < pointCount ; i ++) {
                currPointerId = ev.getPointerId(i);
                PointF ptf[] = mViewWorker.getTouchPoint(currPointerId);
                if (ptf != null) {
                    float currX = ev.getX(i);
                    float currY = ev.getY(i);
                    mViewWorker.setMovePoint(currPointerId, currX, currY);
                }
            }
            // Reschedules the worker to run 300 ms later, after the latest move.
            mViewportHandler.postDelayed(mViewWorker, 300);
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_POINTER_UP:
            // Any finger lifting removes pending worker runs and forgets every tracked point, so
            // the remaining fingers must go down again to be tracked.
            mViewportHandler.removeCallbacks(mViewWorker);
            mViewWorker.clearTouchPoint();
            break;
        default:
            break;
        }
        return true;
    }

    /**
     * Returns the first presentation display whose name contains "Overlay" or "HDMI". Otherwise it
     * falls back to the activity's default display.
     */
    private Display getTargetDisplay() {
        DisplayManager dm = (DisplayManager)mContext.getSystemService(Context.DISPLAY_SERVICE);
        Display[] displays = dm.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
        if (displays.length > 0) {
            for(Display d :displays) {
                if (d.getName().contains("Overlay") || d.getName().contains("HDMI")) {
                    return d;
                }
            }
        }
        return ((Activity) mContext).getWindowManager().getDefaultDisplay();
    }
    public static String getPlatformType() {
        return mVRPlatformType;
    }
    @Override
    public void registerMirrorScreenSettingCallback(VRMiracastConnector.Callback callback){
        // Works only when the Miracast connector exists, which the constructor always provides.
        mMiracastConnector.registerCallback(callback);
    }
    public static boolean showLoadingLogo() {
        return mShowLoadingLogo;
    }
    /**
     * The bytes are decoded with the platform default charset and parsed as JSON. The objects
     * "center", "up" and "right" must each have x, y and z, and the top level must have the number
     * "FloatingDistance". A missing key or bad JSON is caught and gives null.
     */
    public TouchDotMovingPlaneInfo ParseTDMPlaneInfoByArray(byte[] iFileData) {
        Log.d(TAG, "Loading TouchDotMovingPlaneInfo start !!!");
        try{
            TouchDotMovingPlaneInfo mTDMPI = new TouchDotMovingPlaneInfo();
            String fileDataString = new String(iFileData);
            JSONObject jsonRoot = new JSONObject(fileDataString);

            JSONObject jsonPcenter = jsonRoot.getJSONObject("center");
            if (jsonPcenter != null) {
                mTDMPI.mCenterX = (float)jsonPcenter.getDouble("x");
                mTDMPI.mCenterY = (float)jsonPcenter.getDouble("y");
                mTDMPI.mCenterZ = (float)jsonPcenter.getDouble("z");
            } else {
                Log.w(TAG, "Attribute center is not in this json file !!!");
                return null;
            }

            JSONObject jsonPup = jsonRoot.getJSONObject("up");
            if (jsonPup != null) {
                // The "up" vector is stored in the forward fields.
                mTDMPI.mForwardX = (float)jsonPup.getDouble("x");
                mTDMPI.mForwardY = (float)jsonPup.getDouble("y");
                mTDMPI.mForwardZ = (float)jsonPup.getDouble("z");
            } else {
                Log.w(TAG, "Attribute up is not in this json file !!!");
                return null;
            }

            JSONObject jsonPright = jsonRoot.getJSONObject("right");
            if (jsonPright != null) {
                mTDMPI.mRightX = (float)jsonPright.getDouble("x");
                mTDMPI.mRightY = (float)jsonPright.getDouble("y");
                mTDMPI.mRightZ = (float)jsonPright.getDouble("z");
            } else {
                Log.w(TAG, "Attribute right is not in this json file !!!");
                return null;
            }

            mTDMPI.mFloatingDistance = (float)jsonRoot.getDouble("FloatingDistance");

            return mTDMPI;
        }catch(Exception e) {
            Log.e(TAG, "[TDV] Exception fail: " + e);
            return null;
        }
    }
    /**
     * An inner, non-static class, so instances are tied to a VRPlatform instance. Every field
     * starts at 0 until the parser fills it.
     */
    public class TouchDotMovingPlaneInfo {
        public float mCenterX = 0;
        public float mCenterY = 0;
        public float mCenterZ = 0;
        public float mRightX = 0;
        public float mRightY = 0;
        public float mRightZ = 0;
        public float mForwardX = 0;
        public float mForwardY = 0;
        public float mForwardZ = 0;
        public float mFloatingDistance = 0;
    };
    /**
     * One battery level range with its texture path, filled from an entry of the "BatteryLevel"
     * array.
     */
    public class BatteryLevelInfo{
            public int mMinRatio = 0;
            public int mMaxRatio = 0;
            public String mTexturePath = "";
    }
    /**
     * Example:
     * {"LevelCount":2,"BatteryLevel":[{"min":0,"max":20,"path":"a"},{"min":21,"max":100,"path":"b"}]}
     * gives two entries. LevelCount 0 or missing gives null, and extra array entries past
     * LevelCount are ignored.
     */
    public BatteryLevelInfo[] ParseBatteryLevelInfoByArray(byte[] iFileData) {
        Log.d(TAG, "Loading BatteryLevelInfo start !!!");
        try{
            String fileDataString = new String(iFileData);
            JSONObject jsonRoot = new JSONObject(fileDataString);
            int levelCountNum = jsonRoot.getInt("LevelCount");
            if(levelCountNum > 0) {
            } else {
                Log.w(TAG, "Attribute LevelCount is not in this json file or the value is zero !!!");
                return null;
            }
            JSONArray jsonBLsInfo = jsonRoot.getJSONArray("BatteryLevel");
            if (jsonBLsInfo != null) {
            } else {
                Log.w(TAG, "Attribute blInfos is not in this json file or the value is zero !!!");
                return null;
            }
            BatteryLevelInfo[] BatteryLevelInfoArray = new BatteryLevelInfo[levelCountNum];
            // If the array has fewer entries than LevelCount, getJSONObject throws and the whole
            // result becomes null through the catch.
            for(int i = 0 ; i < levelCountNum ; i ++ ){
                JSONObject jsonBLInfo = jsonBLsInfo.getJSONObject(i);
                if(jsonBLInfo!=null) {
                    BatteryLevelInfoArray[i] = new BatteryLevelInfo();
                    BatteryLevelInfoArray[i].mMinRatio = jsonBLInfo.getInt("min");
                    BatteryLevelInfoArray[i].mMaxRatio = jsonBLInfo.getInt("max");
                    BatteryLevelInfoArray[i].mTexturePath = jsonBLInfo.getString("path");
                } else {
                    Log.w(TAG, "Get blInfo[" + i + "] is failure." );
                }
            }

            return BatteryLevelInfoArray;
        }catch(Exception e) {
            Log.e(TAG, "[BLI] Exception fail: " + e);
            return null;
        }
    }

    protected boolean takeScreenshotForUT() {
        // Requests a file screenshot with flags 0. It returns only whether the request was made,
        // and the image later arrives in onScreenshotResult with code 1.
        return nativeTakeScreenshotAsync(REQUEST_SCREENSHOT_FILE,0);
    }
    public void onScreenshotResult(int requestCode,Bitmap bmp) {
        // A null bitmap ends the call for every request code, so nothing is saved, sent or
        // broadcast.
        if(bmp == null)
            return;

        if (requestCode == REQUEST_SCREENSHOT_BITMAP) {
            mSystemRecordService.sendScreenshot(bmp);
        } else if(requestCode == REQUEST_SCREENSHOT_FILE) {
            // The file name uses the pattern yyyyMMdd-HHmmss, so two screenshots in the same
            // second get the same name.
            SimpleDateFormat formater=new SimpleDateFormat("yyyyMMdd-HHmmss");
            String filePath = makeScreenshotsPath();
            String fileName = "Screenshot_" + formater.format(new Date()) + ".png";
            File file = new File(filePath, fileName);
            
            try {
                FileOutputStream out = new FileOutputStream(file);
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
            }
            catch (FileNotFoundException e) {
                Log.d(TAG, "File not found: " + e.getMessage());
                return;
            }
            catch (IOException e) {
                Log.d(TAG, "Error accessing file: " + e.getMessage());
                return;
            }
            
            // The broadcast carries the saved path and is sent only after the PNG was written.
            // Write errors return before this point.
            Intent intent = new Intent("com.htc.ACTION_SCREENSHOT_SAVED");
            intent.setType("image/png");
            intent.putExtra("file_location", file.getPath());
            mContext.sendBroadcast(intent);
        } else if (requestCode == REQUEST_SCREENSHOT_HUD) {
            // The HUD service is bound only between setHUDConfig and the next onPause.
            if (!isHUDOutputBound) {
                Log.w(TAG, "[HUD2_JAVA] HUDOutputService is not bound.");
                return;
            }    

            try{
                Bundle bundle = new Bundle();
                bundle.putInt("ACTION", HUD_OUTPUT_ACTION_SCREENSHOT);

                ByteArrayOutputStream blob = new ByteArrayOutputStream();
                // JPEG at quality 30 keeps the byte array small for sending across to the HUD
                // service.
                bmp.compress(Bitmap.CompressFormat.JPEG, 30, blob);
                byte[] byteArray = blob.toByteArray();
                bundle.putByteArray("bitmap",byteArray);
                mHUDSetting.doFunction(bundle);
            } catch (Exception e) {
                Log.i(TAG, "[HUD2] call IHUDSetting::doFunction(SCREENSHOT) Fail. e:" + e);
            }  
        }
    }

    /**
     * Returns the public Pictures directory with "/Screenshots/" appended, creating it when it is
     * absent.
     */
    private String makeScreenshotsPath() {
        String dirName = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/Screenshots/";
        File dir = new File(dirName);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dirName;
    }

    @Override
    public void onConfigChanged(Bundle data) {
        // Config changes reach only these three services. The connector and the record service are
        // not told.
        if (mConfigServiceConnector != null) {
            mConfigServiceConnector.onConfigChanged(data);
        }

        if (mMiracastConnector != null) {
            mMiracastConnector.onConfigChanged(data);
        }

        if (mVrModeService != null) {
            mVrModeService.onConfigChanged(data);
        }
    }

    @Override
    public void setFadeOutEnable(int fadeOutType) {
        setFadeOutEnableStatic(fadeOutType);
    }

    @Override
    public void onOemBinderChanged(IBinder binder) {
        if(mSystemRecordService!=null) {
            mSystemRecordService.onOemBinderChanged(binder);
        }
    }
    /**
     * Types of 0 or less do nothing. Native code receives the type's duration, as
     * getFadeOutDuration gives it.
     */
    public static void setFadeOutEnableStatic(int fadeOutType) {
        if( fadeOutType > 0) {
            // When the manifest turns fade-out off, no native call is made for any type.
            if (mFadeOutForceEnable) {
                nativeFadeOutEnable(fadeOutType, getFadeOutDuration(fadeOutType));
            } else {
                Log.d("VRPlatform", "fade out animation disable");
            }
        }
    }

    @Override
    public void setHUDOutputData(int[] terms, int[] values, int dataSize) {
        // The bound flag is set from bindService's return value, before onServiceConnected
        // supplies mHUDSetting.
        if (!isHUDOutputBound) {
            Log.w(TAG, "[HUD2_JAVA] HUDOutputService is not bound.");
            return;
        }

        try {
            Bundle bundle = new Bundle();
            bundle.putInt("ACTION", HUD_OUTPUT_ACTION_LOG);
            
            String pn = mContext.getPackageName();
            bundle.putString("packageName",pn);
            bundle.putInt("data_size", dataSize);

            // Copies the first dataSize pairs into lists for the Bundle. Both arrays must hold at
            // least dataSize items, otherwise the exception is caught and logged and nothing is
            // sent.
            ArrayList<Integer> termsAL = new ArrayList<Integer>();
            ArrayList<Integer> valuesAL = new ArrayList<Integer>();
            for (int i = 0; i < dataSize; i++) {
                termsAL.add(terms[i]);
                valuesAL.add(values[i]);
            }
            bundle.putIntegerArrayList("terms", termsAL);
            bundle.putIntegerArrayList("values", valuesAL);
            mHUDSetting.doFunction(bundle);
        } catch(Exception e) {
            Log.i(TAG, "[HUD2] call HUDOutputService(LOG) Fail. e:" + e);
        }
    }
    
    @Override
    public void setHUDConfig(int[] hudConfig) {
        // The config is stored and handed to native code before the bind, so native HUD config is
        // set even if binding fails.
        mHUDKeyVerify = true;
        mHUDConfig = hudConfig;
        nativeSetHUDConfig(hudConfig, hudConfig.length);

        Intent intent = new Intent().setClassName("com.htc.vr.hud.HUDSetting2_V1", "com.htc.vr.hud.HUDSetting2_V1.HUDOutputService");
        synchronized (HUDlock) {
            // bindService's return value gives the bound flag straight away. onServiceConnected
            // sets it again once the binder arrives.
            isHUDOutputBound = mContext.getApplicationContext().bindService(intent, mHUDOutputConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void enableAndroidVrMode(boolean enable) {
        // VERSION_CODES.N is API 24. Below it, the call is only logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mVrModeService.setVrModeEnable(enable);
        } else {
            Log.w(TAG, "Ignore enableAndroidVrMode call : Android SDK version < 24");
        }
    }

    /**
     * The context must be an Activity. With no window the state counts as secure. Otherwise it is
     * secure only when FLAG_SECURE is set in the window's flags.
     */
    private boolean getSecureState(Context context) {
        Activity activity = (Activity) context;
        Window win = activity.getWindow();
        boolean isSecue = true;
        if (win == null)
            return isSecue;
        WindowManager.LayoutParams winParams = activity.getWindow().getAttributes();
        isSecue = ((winParams.flags & WindowManager.LayoutParams.FLAG_SECURE) == WindowManager.LayoutParams.FLAG_SECURE);
        return isSecue;
    }

    /**
     * Connection callbacks only update the bound flag and the binder proxy. A disconnect clears
     * the flag but leaves mHUDSetting as it was.
     */
    private ServiceConnection mHUDOutputConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d(TAG, "[HUD2_JAVA] mHUDOutputConnection - onServiceConnected()");
            synchronized (HUDlock) {
                isHUDOutputBound = true;
            }
            mHUDSetting = IHUDSetting.Stub.asInterface(service);    
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.d(TAG, "[HUD2_JAVA] mHUDOutputConnection - onServiceDisconnected()");
            synchronized (HUDlock) {
                isHUDOutputBound = false;
            }
        }
    };

    /**
     * Implemented in native code. The static ones can be called without an instance, and many take
     * an overlay id or overlay type chosen by the caller.
     */
    public static native int nativeGetNextSerialNumber(int overlayId, int needSize);
    public static native int nativeRecordBitmap(int contextId, Bitmap bitmap, float x,float y, float z);
    public static native int nativePassthroughIndicator(int contextId, Bitmap bitmap, double[] pose,int deviceType);
    public static native float nativeGetOverlayAlpha(int overlayId, int type);
    public static native float[] nativeGetOverlayTransformTrackedDeviceRelative(int overlayId, int originDeviceIndex);
    public static native String nativeGetSetting(String key);
    public static native int nativeGetOverlayTransformType(int overlayId, int originDeviceIndex);
    public static native void nativeScreenshotSetConfig(float fWidthScale);
    public static native boolean nativeTakeScreenshotAsync(int next_request_id, int flags);
    static native void setViewportOffset(float left, float right, boolean enable);
    public static native int nativeCreateOverlay(int overlayId, int needSize);
    public static native int nativeRecreateOverlay(int overlayId, int serial, int needSize);
    public static native int nativeDestroyOverlay(int overlayId, int serial);
    public static native void nativeRemoveOverlaySerialNumber(int overlayId,int preserial,int currserial);
    public static native int nativeHideOverlay(int overlayId, int nOverlayType);
    public static native int nativeShowOverlay(int overlayId, int nOverlayType);
    public static native boolean nativeIsOverlayShow(int overlayId, int nOverlayType);
    public static native int nativeSetOverlay(int nOverlayType, int type, Bitmap bitmap);
    public static native int nativeEnableHeadCatchup(int nOverlayType, int flag, boolean axis, boolean enable);
    public static native int nativeSetHeadCatchupStartRadian(int index, int catchupType, double startRadian);
    public static native int nativeSetHeadCatchupStartAccelerateRadian(int index, int catchupType, double startAccelerateRadian);
    public static native int nativeSetHeadCatchupStopRadian(int index, int catchupType,double stopRadian);
    public static native int nativeSetOverlayMSAA(int nOverlayType,int samples);
    public static native int nativeWaitSetOverlay(int nBackgroundOverlayType, int nForegroundOverlayType,Bitmap bitmap, int nSetBackgroundIfTimeout);
    public static native int nativeLoadingBitmap(int nMaxSrcWidth, Bitmap bitmap);
    public static native void nativeSetPerformanceAttribute(VRConfigServiceConnector.PerformanceConfigAttribute attribute);
    public static native void nativeSetBatteryShowHidePolicy(int nPolicy);
    public static native void nativeSetBoundaryBlurConfig(boolean en);
    public static native int nativeSetBeamPolicy(int contextId, boolean enable);
    public static native void nativeCustomizeChaperone(int contextId,Bitmap tileBitmap,  Bitmap cameraBitmap, float scaledTile, float scaledCamera, float extendHeight, float alpha, boolean floorBoundEnable);
    public static native int nativeSetAutoPassthroughEffect(int contextId, int effect);
    public static native int nativeVirtualDisplayAdd(Surface surface, int width, int height, int density);
    public static native void nativeVirtualDisplayRemove(int displayId);
    public static native void nativeVirtualDisplayConfig(int displayId, int width, int height);
    public static native int nativeGetRenderConfig(int nFlag);
    public static native void nativeSetControllerTranslation(float translationX, float translationY, float translationZ);
    public static native int nativeResetZeroPose();
    public static native void nativeSetArmModel(VRConfigServiceConnector.ControllerArmModelAttribute attribute);
    public static native void nativeSetControllerBeamAttribute(float[] arr);
    public static native void nativeSetControllerBeamAttributeClass(VRConfigServiceConnector.ControllerBeamAttribute attribute);
    public static native void nativeSetControllerBeamWidth(float start, float end);
    public static native void nativeSetControllerBeamStartColor(float red, float green, float blue, float alpha);
    public static native void nativeSetControllerPointAttribute(float[] arr);
    public static native void nativeSetControllerPointAttributeClass(VRConfigServiceConnector.ControllerPointAttribute attribute);
    public static native void nativeSetControllerArmModeAttribute(float[] arr, int flag);
    public static native void nativeSetControllerArmModeAttributeClass(VRConfigServiceConnector.ControllerArmModelAttribute attribute);
    private native int nativeOverlayInit(AssetManager assetManager,int id);
    private native int nativeOverlayOnPause(int id);
    private native int nativeOverlayOnResume(int id);
    private native void nativeSetJniBridge();
    private native void nativeEndJniBridge();
    private native int nativeOverlayOnDestroy(int id);
    private native boolean nativeScreenshotInit(boolean isSecure);
    private static native void nativeFadeOutEnable(int fadeOutType, int duration);
    private static native void nativeSetHUDConfig(int[] hudConfig,int dataSize);
    public static native void nativeSetOverlayAttributeClass(VRConfigServiceConnector.OverlayAttribute attribute);

    public static native int nativeSetShowGaze(int nOverlayType, int type, boolean flag);
    public static native int nativeSetSystemOverlayDuration(int duration);
    public static native void nativeSetWatchDogConfig(VRConfigServiceConnector.WatchDogConfig config);
    public static native int nativeSetOverlayFlags(int overlayId, int nOverlayType, int flags);
    public static native void nativeSetPassThroughAttribute(VRPassThroughParameter parameters);
    public static native int nativeSetPassThroughOverlayServiceStatus(int nOverlayType, int flags, int reserve);
    public static native int nativeSetPassThroughRayBeginShift(int nOverlayType, float shift);
    public static native int nativeSetShowPassThroughController(int nOverlayType, boolean show);
    public static native int nativeSetShadowAlpha(int nOverlayType, float alpha);
    public static native int nativeSetShowShadow(int nOverlayType, int reserve, boolean show);
    public static native int nativeGetTotalCountInQueue(int overlayId);
    public static native int nativeSetOverlayWidth(int overlayId, int nOverlayType, float nMeters);
    public static native int nativeSetOverlayHeight(int overlayId, int nOverlayType, float nMeters);
    public static native int nativeSetOverlayPose(int overlayId, int nOverlayType, double[] matrix);

    public static native int nativeSetOverlaySize(int overlayId, int nOverlayType, float nAspectRatio);

    public static native int nativeSetOverlayAlpha(int overlayId, int nOverlayType, float alpha);

    public static native int nativeSetOverlayEGLImage(int contextId, int overlayId, int textureId, int width, int height, float[] pose, long timestamp);

    public static native int nativeSetOverlayTransformAbsolute(int overlayId, int nOverlayType, double[] matrix);

    public static native int nativeSetOverlayTransformTrackedDeviceRelative(int overlayId, int nOverlayType, double[] matrix);
    public static native float[] nativeGetClippingPlaneBoundary(int flags);
    public static native void nativeSetStencilMeshConfig(VRConfigServiceConnector.StencilMeshConfigAttribute config);
    public static native float[] nativeGetOverlayColor(int overlayId, int nOverlayType);
    public static native int nativeSetOverlayColor(int overlayId, int nOverlayType, float red, float green, float blue);
    public static native int nativeSetOverlayFocus(int nOverlayType, boolean isFocused);
    public static native int nativeSetOverlayCrop(int overlayId, int nOverlayType, float[] matrix);
    public static native void nativeSetAdaptiveQualityAttribute(VRConfigServiceConnector.AdaptiveQualityAttribute attribute);
    public static native void nativeSetFoveationConfig(VRConfigServiceConnector.FoveationConfig config);
}
