/*
 * Reads VR runtime settings (JSON text and Base64 images) from a configuration source and pushes
 * each parsed value into native code through VRPlatform, one setter per setting. Values come first
 * from the base connector's getConfigValue; several setters fall back to the bound
 * IVRConfigService binder when that returns nothing. Activity lifecycle calls drive it: onCreate
 * binds the service and starts a worker thread, resume and environment verification apply the
 * pre-render settings, triggerClientReady and onConfigChanged schedule the virtual wall update on
 * the worker thread, and onRenderReady and onControllerConnected apply their own settings. The
 * binder fields, the mContextId passed to native calls and the volatile wall-update flag are
 * shared between the main thread and the worker thread.
 */
package com.htc.vr.sdk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.htc.vr.sdk.overlay.VRPassThroughParameter;

import java.util.Arrays;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vive.wave.vr.oem.lib.IVRConfigService;

/**
 * Gets mOwner, mDecorator, mBundle, mLoadingAnimation and getConfigValue from the base connector.
 * Most setters catch and log their own exceptions, so a malformed value under one key does not
 * stop the settings that follow it from being applied.
 */
public class VRConfigServiceConnector extends VRBaseServiceConnector {
    private static final String TAG = VRConfigServiceConnector.class.getSimpleName();
    /**
     * Device type codes compared with the deviceType argument of onControllerConnected. Only these
     * two values select an image and pose key pair in loadPassthroughCTRLIndicatorFromOem; any
     * other value is logged and rejected there.
     */
    private static final int DEVICE_RIGHT = 2;
    private static final int DEVICE_LEFT  = 3;
    /**
     * Set true only by onServiceConnected with a non-null binder. Cleared by onServiceDisconnected
     * and onDestroy. Each binder fallback in this class checks it together with mService before
     * wrapping the binder.
     */
    private boolean mServiceConnected = false;
    /**
     * Holds the result of bindService, so onDestroy unbinds exactly when a bind was accepted,
     * whether or not a connection ever arrived.
     */
    private boolean mServiceBound = false;
    /**
     * Raw binder from onServiceConnected. Callers wrap it with IVRConfigService.Stub.asInterface
     * each time they need it, and it is reset to null when the service disconnects.
     */
    private IBinder mService = null;
    /**
     * Written only by the no-argument setOverlayAttribute. The binder path builds its own local
     * instance and never stores it, so getOverlayAttribute returns null until the getConfigValue
     * path has parsed overlay_property.
     */
    private OverlayAttribute mOverlayAttribute = null;
    /**
     * Identity hash of the owning Activity, passed as the first argument to the native calls that
     * take a context. onDestroy resets it to 0, so any native call made after that carries 0.
     */
    private int mContextId = 0;
    /**
     * Handler on the worker thread created in onCreate, and the thread on which mUpdateVirtualWall
     * runs. triggerClientReady, onConfigChanged and onServiceConnected post to it, so they need
     * onCreate to have run first.
     */
    Handler mHandler = null;
    /**
     * Last object built by setPassThroughParameter. It is kept after being handed to native code
     * and is left unchanged when no new config string is found.
     */
    private VRPassThroughParameter mVRPassThroughParameter;

    /**
     * Plain holder passed whole to nativeSetOverlayAttributeClass. Each enable field holds the raw
     * integer from its JSON node. The block colour channels are normalised to 0..1 and stay 0 when
     * the colour is missing or fails isColorFormat.
     */
    public class OverlayAttribute {
        // Gaze
        public int mEnableGaze;
        // Loading
        public int mEnableLoading;
        // Block BG
        public int mEnableBlockBG;
        public float mBlockBGColorR;
        public float mBlockBGColorG;
        public float mBlockBGColorB;
    }

    /**
     * Filled by setBeamAttribute from the beam node. The widths and length are copied as floats,
     * and the colour channels are hex pairs divided by 255. When a colour string is missing or
     * fails isColorFormat, all four of its channels stay 0, alpha included.
     */
    public class ControllerBeamAttribute {
        public float mStartWidth;
        public float mEndWidth;
        public float mLength;
        public float mStartColorR;
        public float mStartColorG;
        public float mStartColorB;
        public float mStartColorA;
        public float mEndColorR;
        public float mEndColorG;
        public float mEndColorB;
        public float mEndColorA;

    }

    /**
     * Filled by setPointAttribute. Diameter and distance are required JSON numbers, and the colour
     * follows the same hex-to-0..1 rule as the beam colours.
     */
    public class ControllerPointAttribute {
        public float mPointDiameter;
        public float mPointDistance;
        public float mPointColorR;
        public float mPointColorG;
        public float mPointColorB;
        public float mPointColorA;
    }

    /**
     * Filled by setCtrllerArmModelAttribute. Each X/Y/Z triple comes from indices 0, 1 and 2 of
     * one three-element JSON array, and the last four fields come from scalar keys. The same
     * instance is then sent to two native setters.
     */
    public class ControllerArmModelAttribute {
        public float mHeadToElbowOffsetX;
        public float mHeadToElbowOffsetY;
        public float mHeadToElbowOffsetZ;
        public float mElbowToWristOffsetX;
        public float mElbowToWristOffsetY;
        public float mElbowToWristOffsetZ;
        public float mWristToControllerOffsetX;
        public float mWristToControllerOffsetY;
        public float mWristToControllerOffsetZ;
        public float mElbowPitchAngleOffsetX;
        public float mElbowPitchAngleOffsetY;
        public float mElbowPitchAngleOffsetZ;
        public float mElbowPitchAngleMin;
        public float mElbowPitchAngleMax;
        public float mElbowYAxisRaiseHeight;
        public float mElbowZAxisRaiseDepth;
    }

    /**
     * When mUseRatioOfFps is true, the mFpsTo fields hold fractions of the target frame rate (for
     * example 0.8); otherwise they hold absolute frame rates. The integer thresholds and intervals
     * have no defaults, so each of them must be present in the JSON.
     */
    public class AdaptiveQualityAttribute {
        public boolean mUseRatioOfFps;
        public float mFpsToUpgradeQuality;
        public float mFpsToDegradeQuality;

        public int mCpuUsageUpgradeToLv3;
        public int mCpuUsageDegradeToLv2;
        public int mCpuUsageDegradeToLv1;
        public int mGpuUsageUpgradeToLv3;
        public int mGpuUsageDegradeToLv2;
        public int mGpuUsageDegradeToLv1;

        public int mCheckPerformanceLevelInterval;
        public int mCheckRenderingQualityFrequency;
        public int mKeepOnMaxLevelTimeSec;
        public int mMovingAverageSize;
        public float mResolutionMaxScale;

        public float mFpsToFoveationHigh;
        public float mFpsToFoveationMed;
        public float mFpsToFoveationLow;

        public int mCpuUsageHeavy;
        public int mGpuUsageHeavy;

        public float mFpsToEnableAMC;
        public float mFpsToDisableAMC;
        public float mFpsToUpgradeQtQuality;
        public float mFpsToDegradeQtQuality;
    }

    /**
     * Six required millisecond limits, filled from watchdog_config by setWatchDogConfig. A missing
     * key aborts the whole config before it reaches native code.
     */
    public class WatchDogConfig {
        public int mUnityTimeoutMs;
        public int mUnityWarningMs;
        public int mSubmitTimeoutMs;
        public int mSubmitWarningMs;
        public int mDefaultTimeoutMs;
        public int mDefaultWarningMs;
    };

    /**
     * Carries three independent parameter groups plus hidden-FOV values. Each is-present flag is
     * true only when every key of its group is present and non-null, while the numeric fields are
     * always filled, with 0 for missing keys.
     */
    public class FoveationConfig {
        // Foveation parameters V1
        public boolean is1stConfigPresent;
        public double focalX;
        public double focalY;
        public double gainX;
        public double gainY;
        public double area;
        public double minimum;
        // Foveation parameters V2
        public boolean is2ndConfigPresent;
        public double leftFocalX;
        public double leftFocalY;
        public double leftFovealFov;
        public int leftPeriQuality;
        public double rightFocalX;
        public double rightFocalY;
        public double rightFovealFov;
        public int rightPeriQuality;
        // Foveation params V3
        public boolean is3rdConfigPresent;
        public double leftFocalX2;
        public double leftFocalY2;
        public double leftFovealFovX2;
        public double leftFovealFovY2;
        public int leftPeriQualityX2;
        public int leftPeriQualityY2;
        public double rightFocalX2;
        public double rightFocalY2;
        public double rightFovealFovX2;
        public double rightFovealFovY2;
        public int rightPeriQualityX2;
        public int rightPeriQualityY2;
        public boolean defaultOnOff;
        public boolean isHiddenFovValid;
        public double leftHiddenFovealFovX;
        public double leftHiddenFovealFovY;
        public double rightHiddenFovealFovX;
        public double rightHiddenFovealFovY;
    }

    /**
     * Defaults are sent as they are (disabled, centre 0,0, radius 1,1) when no stencilmesh_config
     * is found, because setStencilMeshConfig calls the native setter even then.
     */
    public class StencilMeshConfigAttribute {
        public boolean enable = false;
        public float[] center = { 0.0f, 0.0f };
        public float[] radius = { 1.0f, 1.0f };
    }

    /**
     * Initial values stand in for any key that is -1 (policy) or an empty string (masks).
     * disable_adaptive_quality is forced to true whenever the config cannot be fully read.
     */
    public class PerformanceConfigAttribute {
        public int policy = 1;
        public String render_cpu_affinity_mask = "f0";
        public String warp_cpu_affinity_mask = "c0";
        public boolean disable_adaptive_quality = false;

        PerformanceConfigAttribute() {}
    }

    /**
     * Only stores the decorator. Binding, the context ID and the worker thread are all set up
     * later in onCreate.
     */
    public VRConfigServiceConnector(VRActivityDecorator decorator) {
        this.mDecorator = decorator;
    }

    /**
     * Set by triggerClientReady and onConfigChanged, cleared when a wall update starts and set
     * again when it fails, so a change made while an update runs is not lost.
     */
    private volatile boolean virtualWallNeedUpdate = false;
    /**
     * Runs on the worker thread in three steps. It first tries to apply the virtual wall from
     * getConfigValue values, then, if that failed, retries from the binder. It then re-raises the
     * update flag on failure and finally applies the screen-recording indicator. The indicator
     * step runs on every pass that gets past the flag check, whether or not the wall was set.
     */
    private Runnable mUpdateVirtualWall = new Runnable() {
        @Override
        public void run() {
            // Stops repeat work when several posts queue up. For example, if triggerClientReady
            // and onServiceConnected both post and the first run succeeds, the second run finds
            // the flag false and returns here.
            if (!VRConfigServiceConnector.this.virtualWallNeedUpdate) {
                Log.d(TAG, "Don't need to set virtual wall property.");
                return;
            }
            // Cleared before the work rather than after. A triggerClientReady or onConfigChanged
            // that sets the flag during this attempt then leaves it true, and the next post
            // repeats the update.
            VRConfigServiceConnector.this.virtualWallNeedUpdate = false;

            boolean virtualWallSetDone = false;
            // A missing numeric key makes Float.valueOf throw (null gives a NullPointerException,
            // an empty string a NumberFormatException). The catch below then leaves
            // virtualWallSetDone false, which lets the binder fallback run.
            try {
                // Get virtual wall config value from OEM service.
                Bitmap virtualWallTileImage = VRConfigServiceConnector.StringToBitMap(getConfigValue("virtualWallTileImage"));
                Bitmap virtualWallCameraImage = VRConfigServiceConnector.StringToBitMap(getConfigValue("virtualWallCameraImage"));
                float scaledTile = Float.valueOf(getConfigValue("scaledTile"));
                float scaledCamera = Float.valueOf(getConfigValue("scaledCamera"));
                float extendHeight = Float.valueOf(getConfigValue("extendHeight"));
                int transparencyValue = Integer.valueOf(getConfigValue("boundary_transparency", "0"));
                // Converts a percentage to an alpha clamped to 0..1. For example, 30 gives 1 - 0.3
                // = 0.7, 150 clamps to 1 and gives 0.0, and -20 clamps to 0 and gives 1.0.
                float transparency = (1.0f - Math.max(0, Math.min(1, ((float) transparencyValue/100.0f))));

                Log.d(TAG, "boundary transparency "+ transparencyValue +" alpha "+ transparency);

                // Boolean.valueOf yields true only for the string "true" in any letter case, so
                // any other text, including a malformed value, turns the floor boundary off.
                boolean floorBoundEnable = Boolean.valueOf(getConfigValue("floor_bound_enable", "false"));

                Log.d(TAG, "floor bound enable "+ floorBoundEnable);

                //Update virtual wall if get all configs from service success.
                VRPlatform.nativeCustomizeChaperone(mContextId, virtualWallTileImage, virtualWallCameraImage,
                        scaledTile, scaledCamera, extendHeight, transparency, floorBoundEnable);
                virtualWallSetDone = true;
                Log.d(TAG, "Set virtualWall property done.");
            }
            catch (Exception e) {
                Log.e(TAG, "Set virtualWall property error : " + e);
            }

            // Check whether the OEM service is connected as well.
            // If OEM service connected then set virtual wall attributs again.
            if (VRConfigServiceConnector.this.mServiceConnected &&
                    VRConfigServiceConnector.this.mService != null &&
                    !virtualWallSetDone) {
                // The binder getters provide no transparency or floor setting, so this fallback
                // always passes a fully opaque wall (1.0) with the floor boundary off. A
                // RemoteException or any other failure leaves virtualWallSetDone false.
                try {
                    IVRConfigService configService = IVRConfigService.Stub.asInterface(mService);
                    Bitmap virtualWallTileImage = configService.getVirtualWallTileImage();
                    Bitmap virtualWallCameraImage = configService.getVirtualWallCameraImage();
                    float scaledTile = configService.getVirtualWallScaledTile();
                    float scaledCamera = configService.getVirtualWallScaledCamera();
                    float extendHeight = configService.getVirtualWallExtendHeight();


                    float transparency = 1.0f;
                    boolean floor_bound_enable = false;
                    //Update virtual wall if get all configs from service success.
                    VRPlatform.nativeCustomizeChaperone(mContextId, virtualWallTileImage, virtualWallCameraImage,
                            scaledTile, scaledCamera, extendHeight, transparency, floor_bound_enable);
                    virtualWallSetDone = true;
                    Log.d(TAG, "Set virtualWall property done.");
                } catch (RemoteException e) {
                    Log.e(TAG, "Set virtualWall property error : " + e);
                } catch (Exception e) {
                    Log.e(TAG, "Set virtualWall property error : " + e);
                }
            }

            // Mark need update virtual wall or not.
            if (!virtualWallSetDone) {
                // The flag is true again after a failed attempt. The next post of this runnable,
                // including the one from onServiceConnected, tries again.
                VRConfigServiceConnector.this.virtualWallNeedUpdate = true;
            }

            //Record indicator
            try {
                // A missing or undecodable image yields a null bitmap. A malformed position string
                // throws before the null check, so the catch skips the native call in both of
                // those cases.
                Bitmap recordBitmap = VRConfigServiceConnector.StringToBitMap(getConfigValue("screen_recording_indicator_image"));
                String recordPositionString = getConfigValue("screen_recording_indicator");
                // Default position used when screen_recording_indicator is null or empty.
                // Otherwise the three values are indices 0 to 2 of the "position" array, and a
                // shorter array throws.
                float[] recordPosition = {0, 0, 0};
                if (recordPositionString != null && !recordPositionString.isEmpty()) {
                    JSONObject jsonObj = new JSONObject(recordPositionString);
                    recordPosition =  new float[] {
                            getJsonFloatArray(jsonObj,"position",0),
                            getJsonFloatArray(jsonObj,"position",1),
                            getJsonFloatArray(jsonObj,"position",2)
                    };
                }

                // Only a decoded bitmap reaches native code; a null image is logged and nothing is
                // sent.
                if (recordBitmap != null) {
                    VRPlatform.nativeRecordBitmap(mContextId, recordBitmap, recordPosition[0], recordPosition[1], recordPosition[2]);
                    Log.d(TAG, "Set record indicator property done.");

                } else {
                    Log.d(TAG, "Set record indicator property fail.");

                }
            } catch (Exception e) {
                Log.e(TAG, "Set record indicator property error : " + e);
            }
        }
    };

    /**
     * Binds to the configuration service and starts the worker thread. bindService is called
     * before mHandler exists, but connection callbacks are delivered on the main thread, which is
     * still running this method, so onServiceConnected cannot post to a null handler.
     */
    @Override
    public void onCreate(Activity owner, Bundle bundle) {
        Log.d(TAG, "VRConfigServiceConnector onCreate");
        mOwner = owner;

        // Create a unique ID for SDK Manager to identify all contexts uniquely,
        // using the identity hash code of the Activity.
        mContextId = System.identityHashCode(mOwner);

        // The intent names the service component explicitly and carries BuildConfig.VERSION_NAME
        // under "VERSION". On a fresh instance mServiceConnected is false, so this branch binds.
        if (!mServiceConnected) {
            Intent intent = new Intent()
                                    .setClassName("vive.wave.vr.oem", "vive.wave.vr.oem.data.config.VRConfigService");
            intent.putExtra("VERSION", BuildConfig.VERSION_NAME);
            // BIND_AUTO_CREATE starts the service if it is not already running. A false result
            // means no connection callback will come, and onDestroy will skip unbinding.
            mServiceBound = mOwner.bindService(intent, serviceConn, Context.BIND_AUTO_CREATE);

            Log.d(TAG, "VRConfigServiceConnector bind oem-service : bindService");
        }
        // A new HandlerThread is started on each onCreate and is stopped again through its looper
        // in onDestroy.
        HandlerThread thread = new HandlerThread(VRConfigServiceConnector.class.getSimpleName() + " Thread");
        thread.start();
        mHandler = new Handler(thread.getLooper());
    }

    /**
     * Reapplies every pre-render setting on each resume, but only when the base connector holds
     * mBundle. The loading animation is not reloaded because setOverlayAttributeFromServer only
     * fills an empty list.
     */
    @Override
    public void onVRActivityResume() {
        Log.d(TAG, "onVRActivityResume mBundle = " + mBundle);

        if (mBundle != null) {
            setConfigPreRenderReady();
        }
    }

    @Override
    public void onVRActivityPause() {
        Log.d(TAG, "onVRActivityPause");
    }

    @Override
    public void onDestroy(){

        // Unbinds whenever onCreate bound, even after a disconnect or a null binder.
        if (mServiceBound) {
            mOwner.unbindService(serviceConn);
            mServiceBound = false;
            mServiceConnected = false;
            Log.d(TAG, "unBind service.");
        }
        if (mHandler != null) {
            // quitSafely lets messages that are already due finish, and drops delayed ones such as
            // a pending 500 ms wall update from onConfigChanged.
            mHandler.getLooper().quitSafely();
        }
        // Any native call made after this point carries 0 as its context ID.
        mContextId = 0; // Clear context ID info.

        Log.d(TAG, "onDestroy");
    }

    /**
     * Public so it can be passed to bindService and unbindService. Both callbacks write the binder
     * fields that the worker thread reads.
     */
    public ServiceConnection serviceConn = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "VRConfigServiceConnector bind oem-service : ServiceConnected");

            // A null binder leaves mServiceConnected false, so every binder fallback stays skipped
            // and no wall update is posted.
            if (service == null) {
                Log.e(TAG, "onServiceConnected bind oem-service : [Error] IBinder service is null");
            } else {
                mService = service;
                mServiceConnected = true;
                // Gives a wall update that failed before the connection another try through the
                // binder fallback. If the flag is already false, the runnable returns at once.
                mHandler.post(mUpdateVirtualWall);
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "VRConfigServiceConnector bind oem-service : ServiceDisconnected");
            // Clearing both fields stops new binder fallbacks from starting. mServiceBound stays
            // true so that onDestroy still unbinds.
            mService = null;
            mServiceConnected = false;
        }
    };

    /**
     * The button, ray, interaction-mode and gaze callbacks are left empty because none of the
     * settings applied here depend on input events.
     */
    public void onButtonEvent(int event, int buttonCode) {
    }

    public void onButtonEvent(int event, int buttonCode, int deviceIndex) {
    }

    public void onRayEvent(int event, float x, float y, int deviceIndex) {
    }

    public void onInteractionModeChange(int mode) {
    }

    public void onGazeTriggerChange(int mode) {
    }

    /**
     * Returns true only when setOverlayControllerAttribute succeeds and setOverlayAttribute then
     * succeeds. The loading-animation result is logged but overwritten. Returns false without
     * reading anything when mDecorator is null, and setConfigPreRenderReady then tries the binder
     * path.
     */
    private boolean setOverlayAttributeFromServer() {
        boolean res = false;

        if (mDecorator == null) {
            return res;
        }

        try {
            // Get loading animation from oem service only if mLoadingAnimation not exist
            if (mLoadingAnimation.size() == 0) {
                Log.d(TAG, "setOverlayAttributeFromServer() get loading animation from server.");
                res = loadLoadingAnimationFromOem();

                Log.d(TAG, "setOverlayAttributeFromServer() mLoadingAnimation.length() = " + mLoadingAnimation.size());
                Log.d(TAG, "setOverlayAttributeFromServer() get loading animation from server " + ((res)?"done":"not done"));
            }

            Log.d(TAG, "setOverlayAttributeFromServer() setOverlayControllerAttribute from server.");
            res = setOverlayControllerAttribute();
            Log.d(TAG, "setOverlayAttributeFromServer() setOverlayControllerAttribute " + ((res)?"done":"not done"));

            // Overlay attributes are attempted only after the controller step succeeds. A
            // controller failure returns false here, and the caller falls back to the binder.
            if (res) {
                Log.d(TAG, "setOverlayAttributeFromServer() setOverlayAttribute from server.");
                res = setOverlayAttribute();
                Log.d(TAG, "setOverlayAttributeFromServer() setOverlayAttribute " + ((res)?"done":"not done"));
            }
        } catch (Exception e) {
            Log.e(TAG, "setOverlayAttributeFromServer() Set overlay perproty error : " + e);
        }

        return res;
    }

    /**
     * Expects a JSON object whose "Loading" array holds Base64 image strings. Each string is
     * decoded and appended in order; an entry that will not decode is still appended as null.
     * Returns true when the list is non-empty afterwards, which includes frames added before a
     * JSONException ended the loop.
     */
    private boolean loadLoadingAnimationFromOem() {
        String getLoadingString = getConfigValue("Loading");

        if (getLoadingString == null || getLoadingString.isEmpty()) {
            return false;
        }

        try {
            JSONObject jsonObj = new JSONObject(getLoadingString);
            JSONArray jsonArray = jsonObj.getJSONArray("Loading");

            Log.d(TAG, "setOverlayAttributeFromServer() jsonArray.length() = " + jsonArray.length());

            for(int iter = 0; iter < jsonArray.length(); iter++){
                String s = jsonArray.getString(iter);
                Bitmap bitmap = StringToBitMap(s);
                mLoadingAnimation.add(bitmap);
            }
        } catch (JSONException e) {
            Log.d(TAG, "setOverlayAttributeFromServer() e = "+e);
            return false;
        }

        return mLoadingAnimation.size() >0;
    }

    /**
     * Applies the controller indicator for one hand. Returns false only for an unknown device type
     * or a missing or undecodable image. A missing or short pose array is logged and the default
     * pose is kept, so the image is still applied.
     */
    private boolean loadPassthroughCTRLIndicatorFromOem(int deviceType) {
        Bitmap indicatorBmp;
        // Seven-element default pose, replaced only when the "pose" array parses in full.
        double[] indicatorPose = {0.0,0.0,0.0,0.0,0.0,0.0,1.0};
        String jsonStringControllerImage;
        String jsonStringControllerPose;

        if (deviceType == DEVICE_RIGHT) {
            jsonStringControllerImage = "passthrough_controller_indicator_right_image";
            jsonStringControllerPose = "passthrough_controller_indicator_right_pose";
        } else if (deviceType == DEVICE_LEFT) {
            jsonStringControllerImage = "passthrough_controller_indicator_left_image";
            jsonStringControllerPose = "passthrough_controller_indicator_left_pose";
        } else {
            Log.e(TAG, "loadPassthroughCTRLIndicatorFromOem() Set passthrough controller indicator property error : Wrong device type = "+deviceType);
            return false;
        }

        indicatorBmp = StringToBitMap(getConfigValue(jsonStringControllerImage));
        String jsonString = getConfigValue(jsonStringControllerPose);

        try {
            if (jsonString != null && !jsonString.isEmpty()) {
                JSONObject jsonObj = new JSONObject(jsonString);
                // Each value passes through getJsonFloatArray, so it is rounded to float before
                // being widened back to double.
                indicatorPose = new double[] {
                        getJsonFloatArray(jsonObj,"pose",0),
                        getJsonFloatArray(jsonObj,"pose",1),
                        getJsonFloatArray(jsonObj,"pose",2),
                        getJsonFloatArray(jsonObj,"pose",3),
                        getJsonFloatArray(jsonObj,"pose",4),
                        getJsonFloatArray(jsonObj,"pose",5),
                        getJsonFloatArray(jsonObj,"pose",6)
                };
            }
        } catch (Exception e) {
            Log.e(TAG, "loadPassthroughCTRLIndicatorFromOem() Set passthrough controller indicator property error : " + e);
        }

        // Checked after the pose step so that a pose error alone does not block the indicator. A
        // null image ends the call without any native update.
        if (indicatorBmp == null) {
            Log.d(TAG, "loadPassthroughCTRLIndicatorFromOem() Set passthrough controller indicator property fail.");
            return false;
        }
        VRPlatform.nativePassthroughIndicator(mContextId, indicatorBmp, indicatorPose, deviceType);
        Log.d(TAG, "loadPassthroughCTRLIndicatorFromOem() indicatorBmp = "+indicatorBmp+" indicatorPose = "+ Arrays.toString(indicatorPose)+" deviceType = "+deviceType);
        Log.d(TAG, "loadPassthroughCTRLIndicatorFromOem() Set passthrough controller indicator property done.");

        return true;
    }

    /**
     * Returns true whenever the service is connected, whatever the parse results. Both binder-path
     * setters catch their own exceptions, so only a failure in asInterface or the logging can
     * leave res false.
     */
    private boolean setOverlayAttributeFromOem() {
        boolean res = false;

        try {
            if (mServiceConnected && mService != null) {
                IVRConfigService configService = IVRConfigService.Stub.asInterface(mService);

                Log.d(TAG, "setOverlayAttributeFromOem() setOverlayControllerAttribute from oem_service.");
                setOverlayControllerAttribute(configService);
                Log.d(TAG, "setOverlayAttributeFromOem() done.");

                Log.d(TAG, "setOverlayAttributeFromOem() setOverlayAttribute from oem_service.");
                setOverlayAttribute(configService);
                Log.d(TAG, "setOverlayAttributeFromOem() done.");

                res = true;
            }
        } catch (Exception e) {
            Log.e(TAG, "setOverlayAttributeFromOem() Exception: " + e);
        }

        return res;
    }

    /**
     * The binder fallback runs only when the getConfigValue path for overlay and controller
     * attributes fails, and its result is not used afterwards. The five setters that follow run on
     * every call, each catching its own errors, in this order.
     */
    private void setConfigPreRenderReady() {
        Log.i(TAG, "[CheckPoint_C_0] setConfigPreRenderReady(): start");
        boolean result = false;
        result = setOverlayAttributeFromServer();

        if (!result) {
            Log.d(TAG, "setConfigPreRenderReady() get attribute from server failed!");
            result = setOverlayAttributeFromOem();
        }

        setPerformanceAttribute();
        setAdaptiveQuailtyAttribute();
        setWatchDogConfig();
        setFoveationConfig();
        setStencilMeshConfig();

        Log.i(TAG, "[CheckPoint_C_1] setConfigPreRenderReady(): end");
    }

    /**
     * The base handling runs first, then all pre-render settings are applied again. This can
     * repeat values that an earlier resume already applied.
     */
    @Override
    public void onVrEnvironmentVerifyCompleted(boolean result) {
        super.onVrEnvironmentVerifyCompleted(result);

        setConfigPreRenderReady();
    }

    /**
     * Runs the passthrough, neck model, beam policy and auto-passthrough setters on the calling
     * thread, then hands the wall to the worker thread. The two fade-out durations are read last,
     * each in its own try so that one missing value does not block the other.
     */
    @Override
    public void triggerClientReady() {
        Log.d(TAG, "triggerClientReady");
        setPassThroughParameter();
        setSetNeckModelOffset();
        setBeamPolicy();
        setAutoPassthroughEffect();

        // Mark the virtual wall for update and post the update to the handler thread.
        VRConfigServiceConnector.this.virtualWallNeedUpdate = true;
        mHandler.post(VRConfigServiceConnector.this.mUpdateVirtualWall);

        try {
            int duration = Integer.valueOf(getConfigValue("fadeout_duration"));
            // Only durations above 1 are applied, so 0, 1 and negative values are skipped; for
            // example, 300 is passed on as is. A missing key makes Integer.valueOf throw a
            // NumberFormatException, which is caught here.
            if (duration > 1) {
                VRPlatform.setFadeOutDuration(VRPlatform.FADEOUT_TYPE_STARTACTIVITY, duration);
            }
        }catch (Exception e) {
            Log.d(TAG, "[FadeOut] can't get duration value from OEM service");
        }

        try {
            int durationOEM = Integer.valueOf(getConfigValue("fadeout_duration_OEM"));
            if (durationOEM > 1) {
                VRPlatform.setFadeOutDuration(VRPlatform.FADEOUT_TYPE_CLOSEACTIVITY, durationOEM);
            }
        }catch (Exception e) {
            Log.d(TAG, "[FadeOut] can't get duration(OEM) value from OEM service");
        }
    }

    @Override
    public void onRuntimeReady() {
        Log.d(TAG, "onRuntimeReady()");
    }

    /**
     * Boundary blur is applied only from this callback, not from setConfigPreRenderReady.
     */
    @Override
    public void onRenderReady() {
        Log.d(TAG, "onRenderReady()");
        setBoundaryBlurConfig();
    }

    @Override
    public void onOverlayShow(int overlayId) {

    }

    @Override
    public void onOverlayDismiss(int overlayId) {

    }

    /**
     * Disconnect events are ignored. Each connect reloads the indicator image and pose for that
     * device type.
     */
    @Override
    public void onControllerConnected(boolean connected, int deviceType) {
        Log.d(TAG, "onControllerConnected() connected = "+connected + " deviceType = "+deviceType);

        if (connected) {
            boolean res = loadPassthroughCTRLIndicatorFromOem(deviceType);
            Log.d(TAG, "onControllerConnected() get passthrough controller indicator from server " + ((res)?"done":"not done"));
        }
    }

    @Override
    public void onDefaultTriggerIdChanged(int triggerId) {
    }

    /**
     * Returns "" for a null object, an empty key or a missing key. Callers treat "" as no colour.
     */
    private String getJsonString(JSONObject obj, String key) throws JSONException {
        if (obj == null || key.isEmpty()) {
            return "";
        }

        return obj.optString(key);
    }

    /**
     * Returns -1 only for a null object or an empty key. A missing key or a non-numeric value
     * makes getDouble throw a JSONException, which aborts the whole attribute in setBeamAttribute,
     * setPointAttribute and setCtrllerArmModelAttribute, while getJsonAQFloat turns it into a
     * default.
     */
    private float getJsonFloat(JSONObject obj, String key) throws JSONException {
        if (obj == null || key.isEmpty()) {
            return -1f;
        }

        return (float) obj.getDouble(key);
    }

    /**
     * Same sentinel rule as getJsonFloat. A missing key throws from getInt, and that abandons the
     * whole overlay attribute in the two setOverlayAttribute methods.
     */
    private int getJsonInt(JSONObject obj, String key) throws JSONException {
        if (obj == null || key.isEmpty()) {
            return -1;
        }

        return obj.getInt(key);
    }


    /**
     * A missing key throws a JSONException from get, an out-of-range index throws from getDouble,
     * and a value that is not an array throws a ClassCastException. That last one escapes handlers
     * that catch only JSONException and reaches the caller's broader catch. With a non-null
     * object, a non-empty key and an index of 0 or more, the sentinel is never returned.
     */
    private float getJsonFloatArray(JSONObject obj, String key, int index) throws JSONException {
        if (obj == null || key.isEmpty() || index < 0) {
            return -1f;
        }

        JSONArray ary = (JSONArray) obj.get(key);
        return (float) ary.getDouble(index);
    }


    /**
     * Zero-default overload, used for the absolute-FPS keys of the adaptive quality config.
     */
    private float getJsonAQFloat(JSONObject obj, String key) {
        return getJsonAQFloat(obj, key, 0.0f);
    }


    /**
     * The default applies only when getJsonFloat throws a JSONException. For example, a config
     * without "resolutionMaxScale" yields 1.0f instead of failing the whole adaptive quality read.
     */
    private float getJsonAQFloat(JSONObject obj, String key, float defaultVal) {
        float res;
        try {
            res = getJsonFloat(obj, key);
        }
        catch (JSONException e)
        {
            Log.w(TAG,"Can't get : " + key + ", set to default: " + defaultVal);
            res = defaultVal;
        }

        return res;
    }

    private boolean getJsonAQBoolean(JSONObject obj, String key) {
        return getJsonAQBoolean(obj, key, false);
    }


    /**
     * A missing key or a value that is not a boolean yields defaultVal, with a warning logged.
     */
    private boolean getJsonAQBoolean(JSONObject obj, String key, boolean defaultVal) {
        boolean res;
        try {
            res = obj.getBoolean(key);
        }
        catch (JSONException e)
        {
            Log.w(TAG,"Can't get : " + key + ", set to default: " + defaultVal);
            res = defaultVal;
        }

        return res;
    }

    /**
     * Accepts "#" followed by exactly six or eight hex digits. "#FF8000" passes, "#FF80" fails the
     * length check, and "#GG0000" fails the digit check. Callers check for an empty string first,
     * but this method also returns false for one.
     */
    private boolean isColorFormat(String colorFormat) {
        if (colorFormat.isEmpty())
            return false;

        // Only #RRGGBBAA and #RRGGBB are supported.
        if (colorFormat.charAt(0) != '#')
            return false;

        int length = colorFormat.length();

        Log.i(TAG,"isColorFormat() colorFormat = " + colorFormat +  " length = " + length);

        if (length != 9 && length != 7) {
            Log.i(TAG,"isColorFormat() invalid colorformat = " + colorFormat);
            return false;
        }

        // Starts at index 1 to skip the leading '#'. Upper- and lower-case hex letters both pass.
        for (int iter = 1; iter < length; iter++) {
            int ret =  Character.digit(colorFormat.charAt(iter), 16);

            if (ret == -1)
                return false;
        }

        return true;
    }

    /**
     * Width, end width and length are required, and a missing one throws before anything is sent.
     * Both colours are optional and leave their channels at 0 when absent or malformed.
     */
    private void setBeamAttribute(JSONObject obj) {
        ControllerBeamAttribute controllerBeamAttribute = new ControllerBeamAttribute();
        try {
            controllerBeamAttribute.mStartWidth      = getJsonFloat(obj,"start_width");
            controllerBeamAttribute.mEndWidth        = getJsonFloat(obj,"end_width");
            controllerBeamAttribute.mLength          = getJsonFloat(obj,"length");

            String startColor = getJsonString(obj,"start_color");

            Log.i(TAG,"setBeamAttribute() start_color = " + startColor);

            if ((!startColor.isEmpty())  && isColorFormat(startColor)) {
                // Each channel is one hex pair divided by 255. For "#FF8000": R = 255/255 = 1.0, G
                // = 128/255 ≈ 0.502, B = 0.0, and A = 1.0 because the string has only seven
                // characters.
                controllerBeamAttribute.mStartColorR     = Integer.valueOf(startColor.substring(1, 3), 16) / 255.0f;
                controllerBeamAttribute.mStartColorG     = Integer.valueOf(startColor.substring(3, 5), 16) / 255.0f;
                controllerBeamAttribute.mStartColorB     = Integer.valueOf(startColor.substring(5, 7), 16) / 255.0f;
                // #RRGGBB has no alpha part, use opaque
                controllerBeamAttribute.mStartColorA     = startColor.length() == 9
                        ? Integer.valueOf(startColor.substring(7, 9), 16) / 255.0f : 1.0f;
            }

            String endColor = getJsonString(obj,"end_color");

            Log.i(TAG,"setBeamAttribute() end_color = " + endColor);

            if ((!endColor.isEmpty()) && isColorFormat(endColor)) {
                controllerBeamAttribute.mEndColorR       = Integer.valueOf(endColor.substring(1, 3), 16) / 255.0f;
                controllerBeamAttribute.mEndColorG       = Integer.valueOf(endColor.substring(3, 5), 16) / 255.0f;
                controllerBeamAttribute.mEndColorB       = Integer.valueOf(endColor.substring(5, 7), 16) / 255.0f;
                controllerBeamAttribute.mEndColorA       = endColor.length() == 9
                        ? Integer.valueOf(endColor.substring(7, 9), 16) / 255.0f : 1.0f;
            }

            Log.i(TAG,"setBeamAttribute() start_width = " + controllerBeamAttribute.mStartWidth
                    + " end_width = " + controllerBeamAttribute.mEndWidth
                    + " length = " + controllerBeamAttribute.mLength
                    + " start_color_r = " + controllerBeamAttribute.mStartColorR
                    + " start_color_g = " + controllerBeamAttribute.mStartColorG
                    + " start_color_b = " + controllerBeamAttribute.mStartColorB
                    + " start_color_a = " + controllerBeamAttribute.mStartColorA
                    + " end_color_r = "   + controllerBeamAttribute.mEndColorR
                    + " end_color_g = "   + controllerBeamAttribute.mEndColorG
                    + " end_color_b = "   + controllerBeamAttribute.mEndColorB
                    + " end_color_a = "   + controllerBeamAttribute.mEndColorA );

            VRPlatform.nativeSetControllerBeamAttributeClass(controllerBeamAttribute);
        } catch (JSONException e) {
            Log.e(TAG, "setBeamAttribute() e = "+e);
        }
    }

    /**
     * Reads a JSON object whose optional "enable" flag defaults to true. A null or empty value
     * also sends true. Malformed JSON or a non-boolean "enable" throws into the catch, and nothing
     * is sent.
     */
    private void setBeamPolicy() {
        try {
            String beamPolicyJSON = getConfigValue("controller_singleBeam");
            JSONObject beamPolicyJsonRoot = null;
            boolean beamPolicy = true;

            if ((beamPolicyJSON != null) && (!beamPolicyJSON.isEmpty())){
                beamPolicyJsonRoot = new JSONObject(beamPolicyJSON);
                if (beamPolicyJsonRoot.has("enable")) {
                    beamPolicy = beamPolicyJsonRoot.getBoolean("enable");
                    Log.i(TAG,"setBeamPolicy() beamPolicy enable = " + beamPolicy);
                } else {
                    Log.i(TAG,"setBeamPolicy() can't find show attribute, set default true");
                }
            } else {
                if (beamPolicyJSON == null) {
                    Log.i(TAG,"setBeamPolicy() beamPolicyJSON is nullptr, set default true");
                } else {
                    Log.i(TAG,"setBeamPolicy() beamPolicyJSON is empty, set default true");
                }
            }

            VRPlatform.nativeSetBeamPolicy(mContextId, beamPolicy);
        } catch (Exception e) {
            Log.e(TAG,"setBeamPolicy() e = "+e);
        }
    }

    /**
     * Diameter and distance are required, so a missing one throws and no point attribute is sent.
     * The colour is optional and follows the same hex rule as the beam colours.
     */
    private void setPointAttribute(JSONObject obj) {
        ControllerPointAttribute controllerPointAttribute = new ControllerPointAttribute();

        try {
            controllerPointAttribute.mPointDiameter   = getJsonFloat(obj,"diameter");
            controllerPointAttribute.mPointDistance   = getJsonFloat(obj,"distance");
            String color = getJsonString(obj,"color");

            Log.i(TAG,"setPointAttribute() color = " + color);

            if ((!color.isEmpty()) && isColorFormat(color)) {
                controllerPointAttribute.mPointColorR = Integer.valueOf(color.substring(1, 3), 16) / 255.0f;
                controllerPointAttribute.mPointColorG = Integer.valueOf(color.substring(3, 5), 16) / 255.0f;
                controllerPointAttribute.mPointColorB = Integer.valueOf(color.substring(5, 7), 16) / 255.0f;
                controllerPointAttribute.mPointColorA = color.length() == 9
                        ? Integer.valueOf(color.substring(7, 9), 16) / 255.0f : 1.0f;
            }

            Log.i(TAG,"setPointAttribute() diameter = "  + controllerPointAttribute.mPointDiameter
                   + " distance = "  + controllerPointAttribute.mPointDistance
                   + " color_r = "   + controllerPointAttribute.mPointColorR
                   + " color_g = "   + controllerPointAttribute.mPointColorG
                   + " color_b = "   + controllerPointAttribute.mPointColorB
                   + " color_a = "   + controllerPointAttribute.mPointColorA);

            VRPlatform.nativeSetControllerPointAttributeClass(controllerPointAttribute);
        } catch (JSONException e) {
            Log.e(TAG, "setPointAttribute() e = "+e);
        }
    }

    /**
     * All twelve array entries and all four scalars must be present. Any JSONException on the way
     * leaves both native calls unmade.
     */
    private void setCtrllerArmModelAttribute(JSONObject obj) {
        ControllerArmModelAttribute controllerArmModelAttribute = new ControllerArmModelAttribute();
        try {
            controllerArmModelAttribute.mHeadToElbowOffsetX         = getJsonFloatArray(obj,"head_to_elbow_offset",0);
            controllerArmModelAttribute.mHeadToElbowOffsetY         = getJsonFloatArray(obj,"head_to_elbow_offset",1);
            controllerArmModelAttribute.mHeadToElbowOffsetZ         = getJsonFloatArray(obj,"head_to_elbow_offset",2);
            controllerArmModelAttribute.mElbowToWristOffsetX        = getJsonFloatArray(obj,"elbow_to_wrist_offset",0);
            controllerArmModelAttribute.mElbowToWristOffsetY        = getJsonFloatArray(obj,"elbow_to_wrist_offset",1);
            controllerArmModelAttribute.mElbowToWristOffsetZ        = getJsonFloatArray(obj,"elbow_to_wrist_offset",2);
            controllerArmModelAttribute.mWristToControllerOffsetX   = getJsonFloatArray(obj,"wrist_to_controller_offset",0);
            controllerArmModelAttribute.mWristToControllerOffsetY   = getJsonFloatArray(obj,"wrist_to_controller_offset",1);
            controllerArmModelAttribute.mWristToControllerOffsetZ   = getJsonFloatArray(obj,"wrist_to_controller_offset",2);
            controllerArmModelAttribute.mElbowPitchAngleOffsetX     = getJsonFloatArray(obj,"elbow_pitch_angle_offset",0);
            controllerArmModelAttribute.mElbowPitchAngleOffsetY     = getJsonFloatArray(obj,"elbow_pitch_angle_offset",1);
            controllerArmModelAttribute.mElbowPitchAngleOffsetZ     = getJsonFloatArray(obj,"elbow_pitch_angle_offset",2);
            controllerArmModelAttribute.mElbowPitchAngleMin         = getJsonFloat(obj,"elbow_pitch_angle_min");
            controllerArmModelAttribute.mElbowPitchAngleMax         = getJsonFloat(obj,"elbow_pitch_angle_max");
            controllerArmModelAttribute.mElbowYAxisRaiseHeight      = getJsonFloat(obj,"elbow_yaxis_raise_height");
            controllerArmModelAttribute.mElbowZAxisRaiseDepth       = getJsonFloat(obj,"elbow_zaxis_raise_depth");

            Log.i(TAG,"setCtrllerArmModelAttribute() head_to_elbow_offset.x       = " + controllerArmModelAttribute.mHeadToElbowOffsetX
                    + " head_to_elbow_offset.y       = " + controllerArmModelAttribute.mHeadToElbowOffsetY
                    + " head_to_elbow_offset.z       = " + controllerArmModelAttribute.mHeadToElbowOffsetZ
                    + " elbow_to_wrist_offset.x      = " + controllerArmModelAttribute.mElbowToWristOffsetX
                    + " elbow_to_wrist_offset.y      = " + controllerArmModelAttribute.mElbowToWristOffsetY
                    + " elbow_to_wrist_offset.z      = " + controllerArmModelAttribute.mElbowToWristOffsetZ
                    + " wrist_to_controller_offset.x = " + controllerArmModelAttribute.mWristToControllerOffsetX
                    + " wrist_to_controller_offset.y = " + controllerArmModelAttribute.mWristToControllerOffsetY
                    + " wrist_to_controller_offset.z = " + controllerArmModelAttribute.mWristToControllerOffsetZ
                    + " elbow_pitch_angle_offset.x   = " + controllerArmModelAttribute.mElbowPitchAngleOffsetX
                    + " elbow_pitch_angle_offset.y   = " + controllerArmModelAttribute.mElbowPitchAngleOffsetY
                    + " elbow_pitch_angle_offset.z   = " + controllerArmModelAttribute.mElbowPitchAngleOffsetZ
                    + " elbow_pitch_angle_min        = " + controllerArmModelAttribute.mElbowPitchAngleMin
                    + " elbow_pitch_angle_max        = " + controllerArmModelAttribute.mElbowPitchAngleMax
                    + " elbow_yaxis_raise_height     = " + controllerArmModelAttribute.mElbowYAxisRaiseHeight
                    + " elbow_zaxis_raise_depth      = " + controllerArmModelAttribute.mElbowZAxisRaiseDepth);

            // The same filled instance goes to both native setters in this order.
            VRPlatform.nativeSetArmModel(controllerArmModelAttribute);
            VRPlatform.nativeSetControllerArmModeAttributeClass(controllerArmModelAttribute);
        } catch (JSONException e) {
            Log.e(TAG, "setCtrllerArmModelAttribute() e = "+e);
        }

    }

    /**
     * Reads overlay_property through the binder and keeps the result local. The "gaze", "loading"
     * and "block_bg" keys must all exist, because getString throws on a missing key and the catch
     * then drops the attribute. An empty string for any of them only skips that node.
     */
    private void setOverlayAttribute(IVRConfigService configService) {
        try {
            String configData = configService.getConfigValue("overlay_property");

            if (configData != null && !configData.isEmpty()){
                JSONObject jsonObj = new JSONObject(configData);

                OverlayAttribute overlayAttribute = new OverlayAttribute();

                // getString returns a nested object as its JSON text, which is parsed again into
                // its own JSONObject.
                String gazeString = jsonObj.getString("gaze");

                if (!gazeString.isEmpty()) {
                    JSONObject gazeObj = new JSONObject(gazeString);
                    overlayAttribute.mEnableGaze = getJsonInt(gazeObj,"enable");
                } else {
                    Log.i(TAG,"setOverlayAttribute() cannot find gaze node");
                }

                String loadingString = jsonObj.getString("loading");

                if (!loadingString.isEmpty()) {
                    JSONObject loadingObj = new JSONObject(loadingString);
                    overlayAttribute.mEnableLoading = getJsonInt(loadingObj,"enable");
                } else {
                    Log.i(TAG,"setOverlayAttribute() cannot find loading node");
                }

                String blockBgString = jsonObj.getString("block_bg");

                if (!blockBgString.isEmpty()) {
                    JSONObject blockBgObj = new JSONObject(blockBgString);
                    overlayAttribute.mEnableBlockBG = getJsonInt(blockBgObj,"enable");
                    String value = getJsonString(blockBgObj,"color");

                    Log.i(TAG,"setOverlayAttribute() blockBbColor = " + value);

                    // Only the RGB pairs are used. An eight-digit colour passes isColorFormat, but
                    // its alpha pair is ignored.
                    if ((!value.isEmpty()) && isColorFormat(value)) {
                        overlayAttribute.mBlockBGColorR     = Integer.valueOf(value.substring(1, 3), 16) / 255.0f;
                        overlayAttribute.mBlockBGColorG     = Integer.valueOf(value.substring(3, 5), 16) / 255.0f;
                        overlayAttribute.mBlockBGColorB     = Integer.valueOf(value.substring(5, 7), 16) / 255.0f;
                    }
                } else {
                    Log.i(TAG,"setOverlayAttribute() cannot find block_bg node");
                }

                Log.i(TAG,"setOverlayAttribute() mEnableGaze = "    + overlayAttribute.mEnableGaze
                        + " mEnableLoading = "   + overlayAttribute.mEnableLoading
                        + " mEnableBlockBG = "   + overlayAttribute.mEnableBlockBG
                        + " mBlockBGColorR = "   + overlayAttribute.mBlockBGColorR
                        + " mBlockBGColorG = "   + overlayAttribute.mBlockBGColorG
                        + " mBlockBGColorB = "   + overlayAttribute.mBlockBGColorB );

                VRPlatform.nativeSetOverlayAttributeClass(overlayAttribute);
            } else {
                Log.i(TAG,"setOverlayAttribute() cannot find overlay_property node");
            }

        } catch (Exception e) {
            Log.e(TAG,"setOverlayAttribute() overlay_property e = "+e);
        }
    }

    /**
     * Same parsing as the binder variant, but reads through getConfigValue and stores the result
     * in mOverlayAttribute before any node is read. A failure partway through leaves that partly
     * filled object in the field and returns false. It returns true only after the native setter
     * has been called.
     */
    private boolean setOverlayAttribute() throws Exception {
        boolean res = false;

        try {
            String configData = getConfigValue("overlay_property");

            if (configData != null && !configData.isEmpty()){
                JSONObject jsonObj = new JSONObject(configData);

                mOverlayAttribute = new OverlayAttribute();

                String gazeString = jsonObj.getString("gaze");

                if (!gazeString.isEmpty()) {
                    JSONObject gazeObj = new JSONObject(gazeString);
                    mOverlayAttribute.mEnableGaze = getJsonInt(gazeObj,"enable");
                } else {
                    Log.i(TAG,"setOverlayAttribute() cannot find gaze node");
                }

                String loadingString = jsonObj.getString("loading");

                if (!loadingString.isEmpty()) {
                    JSONObject loadingObj = new JSONObject(loadingString);
                    mOverlayAttribute.mEnableLoading = getJsonInt(loadingObj,"enable");
                } else {
                    Log.i(TAG,"setOverlayAttribute() cannot find loading node");
                }

                String blockBgString = jsonObj.getString("block_bg");

                if (!blockBgString.isEmpty()) {
                    JSONObject blockBgObj = new JSONObject(blockBgString);
                    mOverlayAttribute.mEnableBlockBG = getJsonInt(blockBgObj,"enable");
                    String value = getJsonString(blockBgObj,"color");

                    Log.i(TAG,"setOverlayAttribute() blockBbColor = " + value);

                    if ((!value.isEmpty()) && isColorFormat(value)) {
                        mOverlayAttribute.mBlockBGColorR     = Integer.valueOf(value.substring(1, 3), 16) / 255.0f;
                        mOverlayAttribute.mBlockBGColorG     = Integer.valueOf(value.substring(3, 5), 16) / 255.0f;
                        mOverlayAttribute.mBlockBGColorB     = Integer.valueOf(value.substring(5, 7), 16) / 255.0f;
                    }
                } else {
                    Log.i(TAG,"setOverlayAttribute() cannot find block_bg node");
                }

                Log.i(TAG,"setOverlayAttribute() mEnableGaze = "    + mOverlayAttribute.mEnableGaze
                        + " mEnableLoading = "   + mOverlayAttribute.mEnableLoading
                        + " mEnableBlockBG = "   + mOverlayAttribute.mEnableBlockBG
                        + " mBlockBGColorR = "   + mOverlayAttribute.mBlockBGColorR
                        + " mBlockBGColorG = "   + mOverlayAttribute.mBlockBGColorG
                        + " mBlockBGColorB = "   + mOverlayAttribute.mBlockBGColorB );

                VRPlatform.nativeSetOverlayAttributeClass(mOverlayAttribute);
                res = true;
            } else {
                Log.i(TAG,"setOverlayAttribute() cannot find overlay_property node");
            }

        } catch (Exception e) {
            Log.e(TAG,"setOverlayAttribute() overlay_property e = "+e);
        }
        return res;
    }

    public OverlayAttribute getOverlayAttribute() {
        return mOverlayAttribute;
    }

    /**
     * The base handling runs first, then controller attributes are reapplied from getConfigValue
     * with the result ignored, and then the wall update is rescheduled.
     */
    @Override
    public void onConfigChanged(Bundle config) {
        Log.d(TAG,"onConfigChanged() overrided");
        super.onConfigChanged(config);
        setOverlayControllerAttribute();

        // Mark need update virtual wall & apply.
        VRConfigServiceConnector.this.virtualWallNeedUpdate = true;
        // Removing the pending run before posting again merges bursts of changes. For example,
        // changes at 0 ms and 300 ms leave one wall update at 800 ms.
        mHandler.removeCallbacks(mUpdateVirtualWall);
        mHandler.postDelayed(mUpdateVirtualWall, 500); // Delay 500ms to trigger update thread.
    }

    /**
     * Three independent sections: controller position, battery indicator policy and the
     * controller_property nodes. The result is true if the position was applied or
     * controller_property was parsed, because res is never reset between sections. The battery
     * section never affects the result.
     */
    private boolean setOverlayControllerAttribute() {

        boolean res = false;
        try {
            String position = getConfigValue("overlayControllerPosition");

            Log.i(TAG,"setOverlayControllerAttribute() position = "+position);

            if (position != null && !position.isEmpty()) {
                // Each number needs at least one digit, a dot and at least one more digit, with
                // commas and no spaces between the numbers. "0.1,-0.25,1.0" gives x = 0.1, y =
                // -0.25 and z = 1.0, and find also matches inside brackets. "0,1,2" and "0.1, 0.2,
                // 0.3" do not match, so nothing is sent.
                Pattern p = Pattern.compile("(-?[0-9]\\d*\\.\\d+),(-?[0-9]\\d*\\.\\d+),(-?[0-9]\\d*\\.\\d+)");
                Matcher m = p.matcher(position);
                if (m.find()) {
                    try {
                        MatchResult r = m.toMatchResult();
                        float x = Float.parseFloat(r.group(1));
                        float y = Float.parseFloat(r.group(2));
                        float z = Float.parseFloat(r.group(3));

                        Log.i(TAG,"setOverlayControllerAttribute() x = "+x+" y = "+y+" z = "+z);

                        VRPlatform.nativeSetControllerTranslation(x,y,z);
                        res = true;
                    }catch (Exception e) {
                        Log.i(TAG,"setOverlayControllerAttribute() e = "+e);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "setOverlayControllerAttribute() overlayControllerPosition e = " + e);
        }

        // [BatteryLevel] Set the battery indicator UI show or hide policy
        try {
            String batteryIndicatorJSON = getConfigValue("battery_indicator");
            JSONObject batteryIndicatorJSONRoot = null;
            // The policy stays 0 when battery_indicator is missing, empty or lacks "show".
            // Malformed JSON or a non-integer "show" throws, and no policy is sent at all.
            int biShowHidePolicy = 0; // default 0

            if ((batteryIndicatorJSON != null) && (!batteryIndicatorJSON.isEmpty())){
                batteryIndicatorJSONRoot = new JSONObject(batteryIndicatorJSON);
                if (batteryIndicatorJSONRoot.has("show")) {
                    biShowHidePolicy = batteryIndicatorJSONRoot.getInt("show");
                    Log.i(TAG, "[BatteryLevel] battery_indicator show = " + biShowHidePolicy);
                } else {
                    Log.i(TAG, "[BatteryLevel] can't find show attribute, set default 0");
                }
            } else {
                if (batteryIndicatorJSON == null) {
                    Log.i(TAG, "[BatteryLevel] batteryIndicatorJSON is nullptr, set default 0");
                } else {
                    Log.i(TAG, "[BatteryLevel] batteryIndicatorJSON is empty, set default 0");
                }
            }
            VRPlatform.nativeSetBatteryShowHidePolicy(biShowHidePolicy);
        } catch (Exception e) {
            Log.e(TAG, "setOverlayControllerAttribute() battery_indicator e = " + e);
        }

        try {
            String configData = getConfigValue("controller_property");

            if (configData != null && !configData.isEmpty()) {
                JSONObject jsonObj = new JSONObject(configData);

                // "beam", "pointer" and "arm" are read in this order, and each must exist. A
                // missing key throws in getString and skips the later nodes. For example, without
                // "pointer" the beam is applied but the pointer and arm are not, and res keeps
                // whatever the position section set.
                String beamString = jsonObj.getString("beam");

                if (!beamString.isEmpty()) {
                    JSONObject beamObj = new JSONObject(beamString);
                    setBeamAttribute(beamObj);
                } else {
                    Log.i(TAG,"setOverlayControllerAttribute() cannot find beam node");
                }

                String pointerString = jsonObj.getString("pointer");

                if (!pointerString.isEmpty()) {
                    JSONObject pointerObj = new JSONObject(pointerString);
                    setPointAttribute(pointerObj);
                } else {
                    Log.i(TAG,"setOverlayControllerAttribute() cannot find pointer node");
                }

                String armModelString = jsonObj.getString("arm");

                if (!armModelString.isEmpty()) {
                    JSONObject armModelObj = new JSONObject(armModelString);
                    setCtrllerArmModelAttribute(armModelObj);
                } else {
                    Log.i(TAG,"setOverlayControllerAttribute() cannot find arm node");
                }

                res = true;
            } else {
                Log.i(TAG,"setOverlayControllerAttribute() cannot find controller_property node");
            }

        } catch (Exception e) {
            Log.e(TAG,"setOverlayControllerAttribute() controller_property e = "+e);
        }

        return res;
    }

    /**
     * Binder variant with no result. Position and controller_property come from configService,
     * while the battery policy is read through getConfigValue, exactly as in the no-argument
     * version.
     */
    private void setOverlayControllerAttribute(IVRConfigService configService) {

        try {
            String position = configService.getConfigValue("overlayControllerPosition");

            Log.i(TAG, "setOverlayControllerAttribute() position = " + position);

            if (position != null && !position.isEmpty()) {
                Pattern p = Pattern.compile("(-?[0-9]\\d*\\.\\d+),(-?[0-9]\\d*\\.\\d+),(-?[0-9]\\d*\\.\\d+)");
                Matcher m = p.matcher(position);
                if (m.find()) {
                    try {
                        MatchResult r = m.toMatchResult();
                        float x = Float.parseFloat(r.group(1));
                        float y = Float.parseFloat(r.group(2));
                        float z = Float.parseFloat(r.group(3));

                        Log.i(TAG,"setOverlayControllerAttribute() x = "+x+" y = "+y+" z = "+z);

                        VRPlatform.nativeSetControllerTranslation(x, y, z);
                    }catch (Exception e) {
                        Log.i(TAG,"setOverlayControllerAttribute() e = "+e);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG,"setOverlayControllerAttribute() overlayControllerPosition e = "+e);
        }

        // [BatteryLevel] Set the battery indicator UI show or hide policy
        try {
            String batteryIndicatorJSON = getConfigValue("battery_indicator");
            JSONObject batteryIndicatorJSONRoot = null;
            int biShowHidePolicy = 0; // default 0

            if ((batteryIndicatorJSON != null) && (!batteryIndicatorJSON.isEmpty())){
                batteryIndicatorJSONRoot = new JSONObject(batteryIndicatorJSON);
                if (batteryIndicatorJSONRoot.has("show")) {
                    biShowHidePolicy = batteryIndicatorJSONRoot.getInt("show");
                    Log.i(TAG, "[BatteryLevel] battery_indicator show = " + biShowHidePolicy);
                } else {
                    Log.i(TAG, "[BatteryLevel] can't find show attribute, set default 0");
                }
            } else {
                if (batteryIndicatorJSON == null) {
                    Log.i(TAG, "[BatteryLevel] batteryIndicatorJSON is nullptr, set default 0");
                } else {
                    Log.i(TAG, "[BatteryLevel] batteryIndicatorJSON is empty, set default 0");
                }
            }
            VRPlatform.nativeSetBatteryShowHidePolicy(biShowHidePolicy);
        } catch (Exception e) {
            Log.e(TAG, "setOverlayControllerAttribute() battery_indicator e = " + e);
        }

        try {
            String configData = configService.getConfigValue("controller_property");

            if (configData != null && !configData.isEmpty()) {
                JSONObject jsonObj = new JSONObject(configData);

                String beamString = jsonObj.getString("beam");

                if (!beamString.isEmpty()) {
                    JSONObject beamObj = new JSONObject(beamString);
                    setBeamAttribute(beamObj);
                } else {
                    Log.i(TAG,"setOverlayControllerAttribute() cannot find beam node");
                }

                String pointerString = jsonObj.getString("pointer");

                if (!pointerString.isEmpty()) {
                    JSONObject pointerObj = new JSONObject(pointerString);
                    setPointAttribute(pointerObj);
                } else {
                    Log.i(TAG,"setOverlayControllerAttribute() cannot find pointer node");
                }

                String armModelString = jsonObj.getString("arm");

                if (!armModelString.isEmpty()) {
                    JSONObject armModelObj = new JSONObject(armModelString);
                    setCtrllerArmModelAttribute(armModelObj);
                } else {
                    Log.i(TAG,"setOverlayControllerAttribute() cannot find arm node");
                }
            } else {
                Log.i(TAG,"setOverlayControllerAttribute() cannot find controller_property node");
            }

        } catch (Exception e) {
            Log.e(TAG,"setOverlayControllerAttribute() controller_property e = " + e);
        }
    }

    /**
     * Sends a performance attribute on every call, falling back to the class defaults field by
     * field. Fields set before a failure are kept. For example, if "warp_cpu_affinity_mask" is
     * missing, the policy and render mask read before it are still sent, the warp mask keeps its
     * default, and adaptive quality is forced off.
     */
    private void setPerformanceAttribute() {
        boolean readConfigResult = false;
        PerformanceConfigAttribute attr = new PerformanceConfigAttribute();
        try {
            String configData = getConfigValue("performance_property");

            // Fall back to the OEM service when the config is not available.
            if (configData == null || configData.isEmpty()){
				// The binder is tried only when getConfigValue yields nothing and the service is
				// connected. Its answer replaces configData as it is, even when that answer is
				// null.
				if (mServiceConnected && mService != null) {
					Log.d(TAG, "[VRPerformanceJAVA] Read performance attribute from OEM-Service.");
					IVRConfigService configService = IVRConfigService.Stub.asInterface(mService);
					configData = configService.getConfigValue("performance_property");
				} else {
					Log.d(TAG, "[VRPerformanceJAVA] Read performance attribute from OEM-Service failed.");
				}
            }

            // A null configData throws here. The outer catch then leaves readConfigResult false,
            // and the defaults are sent with adaptive quality disabled.
            if (!configData.isEmpty()) {
                JSONObject jsonObj = new JSONObject(configData);
                // "policy" is required and must be an integer; a value of -1 keeps the default
                // policy of 1.
                int policy = jsonObj.getInt("policy");
                if (policy != -1) {
                    attr.policy = policy;
                }

                String s = jsonObj.getString("render_cpu_affinity_mask");
                // An empty mask string keeps the class default instead of sending an empty mask.
                if (!s.isEmpty()){
                    attr.render_cpu_affinity_mask = s;
                }

                s = jsonObj.getString("warp_cpu_affinity_mask");
                if (!s.isEmpty()){
                    attr.warp_cpu_affinity_mask = s;
                }


                // A malformed disable_adaptive_quality value falls back to true.
                try {
                    boolean disableAdaptiveQuality = jsonObj.getBoolean("disable_adaptive_quality");
                    attr.disable_adaptive_quality = disableAdaptiveQuality;
                }
                catch (Exception e){
                    Log.e(TAG,"[VRPerformanceJAVA] Read disable_adaptive_quality fail: " + e);
                    attr.disable_adaptive_quality = true;
                }
                readConfigResult = true;
            } else {
                Log.e(TAG,"[VRPerformanceJAVA] setPerformanceAttribute() cannot find performance_property node.");
            }

        } catch (Exception e) {
            Log.e(TAG,"[VRPerformanceJAVA] setPerformanceAttribute() fail: "+e );
        }

        // If the config could not be loaded, force disable_adaptive_quality to true.
        if (!readConfigResult) {
            Log.e(TAG,"[VRPerformanceJAVA] Read performance settings from OEM-Service fail, use default performance setting.");
            attr.disable_adaptive_quality = true;
        }

        Log.d(TAG, "[VRPerformanceJAVA] Set performance_property: policy="
                + attr.policy + ", render_mask=" + attr.render_cpu_affinity_mask
                + ", warp_mask=" + attr.warp_cpu_affinity_mask
                + ", disable_adaptive_quality=" + attr.disable_adaptive_quality);
        // Reached on every path, so native code always receives either the parsed values or the
        // defaults.
        VRPlatform.nativeSetPerformanceAttribute(attr);

    }

    /**
     * Sends an adaptive quality attribute only when every required integer key parses. Any other
     * failure logs a warning and makes no native call. Float keys fall back to their defaults
     * through getJsonAQFloat.
     */
    private void setAdaptiveQuailtyAttribute() {
        boolean readConfigResult = false;
        AdaptiveQualityAttribute aqAttribute = new AdaptiveQualityAttribute();

        try {
            String adaptiveQualityConfigData = getConfigValue("adaptiveQuality_property");

            // A null config string throws here and ends in the catch, with the same result as an
            // empty one: nothing is sent.
            if (!adaptiveQualityConfigData.isEmpty()) {

                JSONObject jsonObj = new JSONObject(adaptiveQualityConfigData);

                // getInt throws on the first missing key, which skips every later field and the
                // native call.
                aqAttribute.mCpuUsageUpgradeToLv3              = jsonObj.getInt("cpuUsageToLv3");
                aqAttribute.mCpuUsageDegradeToLv2              = jsonObj.getInt("cpuUsageToLv2");
                aqAttribute.mCpuUsageDegradeToLv1              = jsonObj.getInt("cpuUsageToLv1");
                aqAttribute.mGpuUsageUpgradeToLv3              = jsonObj.getInt("gpuUsageToLv3");
                aqAttribute.mGpuUsageDegradeToLv2              = jsonObj.getInt("gpuUsageToLv2");
                aqAttribute.mGpuUsageDegradeToLv1              = jsonObj.getInt("gpuUsageToLv1");

                aqAttribute.mCpuUsageHeavy                     = jsonObj.getInt("cpuUsageHeavy");
                aqAttribute.mGpuUsageHeavy                     = jsonObj.getInt("gpuUsageHeavy");

                aqAttribute.mCheckPerformanceLevelInterval        = jsonObj.getInt("checkPerformanceLevelInterval");
                aqAttribute.mCheckRenderingQualityFrequency       = jsonObj.getInt("checkRenderingQualityFrequency");
                aqAttribute.mKeepOnMaxLevelTimeSec                = jsonObj.getInt("keepOnMaxLevelTimeSec");
                aqAttribute.mMovingAverageSize                    = jsonObj.getInt("movingAverageSize");
                aqAttribute.mResolutionMaxScale                   = getJsonAQFloat(jsonObj, "resolutionMaxScale", 1.0f);
                // A missing or non-boolean "useRatioOfFps" means false, so the absolute-FPS branch
                // below is used.
                aqAttribute.mUseRatioOfFps = getJsonAQBoolean(jsonObj,"useRatioOfFps",false);

                // The ratio branch reads the "Ratio"-suffixed keys, each with its own default.
                if (aqAttribute.mUseRatioOfFps) {
                    // Ratio of target Fps
                    aqAttribute.mFpsToUpgradeQuality                    = getJsonAQFloat(jsonObj,"fpsToUpgradeQualityRatio",0.8f);
                    aqAttribute.mFpsToDegradeQuality                    = getJsonAQFloat(jsonObj,"fpsToDegradeQualityRatio",0.5f);
                    aqAttribute.mFpsToUpgradeQtQuality                  = getJsonAQFloat(jsonObj, "fpsToUpgradeQtQualityRatio", 0.9f);
                    aqAttribute.mFpsToDegradeQtQuality                  = getJsonAQFloat(jsonObj, "fpsToDegradeQtQualityRatio", 0.75f);
                    aqAttribute.mFpsToFoveationHigh                    = getJsonAQFloat(jsonObj,"fpsToFoveationHighRatio",0.95f);
                    aqAttribute.mFpsToFoveationMed                     = getJsonAQFloat(jsonObj,"fpsToFoveationMedRatio",0.8f);
                    aqAttribute.mFpsToFoveationLow                     = getJsonAQFloat(jsonObj,"fpsToFoveationLowRatio",0.5f);
                    aqAttribute.mFpsToEnableAMC = getJsonAQFloat(jsonObj,"fpsToEnableAMCRatio",0.8f);
                    aqAttribute.mFpsToDisableAMC= getJsonAQFloat(jsonObj,"fpsToDisableAMCRatio",0.75f);

                } else {
                    // FPS
                    aqAttribute.mFpsToUpgradeQuality                     = getJsonAQFloat(jsonObj, "fpsToUpgradeQuality");
                    aqAttribute.mFpsToDegradeQuality                     = getJsonAQFloat(jsonObj, "fpsToDegradeQuality");
                    aqAttribute.mFpsToFoveationHigh                      = getJsonAQFloat(jsonObj, "fpsToFoveationHigh");
                    aqAttribute.mFpsToFoveationMed                       = getJsonAQFloat(jsonObj, "fpsToFoveationMed");
                    aqAttribute.mFpsToFoveationLow                       = getJsonAQFloat(jsonObj, "fpsToFoveationLow");
                    aqAttribute.mFpsToDisableAMC                         = getJsonAQFloat(jsonObj, "fpsToDisableAMC",  0.8f);
                    aqAttribute.mFpsToEnableAMC                          = getJsonAQFloat(jsonObj, "fpsToEnableAMC",   0.75f);
                    aqAttribute.mFpsToUpgradeQtQuality                   = getJsonAQFloat(jsonObj, "fpsToUpgradeQtQuality",  0.9f);
                    aqAttribute.mFpsToDegradeQtQuality                   = getJsonAQFloat(jsonObj, "fpsToDegradeQtQuality",  0.75f);
                }
                readConfigResult = true;
            }
            else {
                Log.w(TAG,"[VRPerformanceJAVA] setAdaptiveQualityAttribute() can't find AdaptiveQuality data.");
            }

        } catch(Exception e) {
            Log.w(TAG,"[VRPerformanceJAVA] setAdaptiveQualityAttribute() fail: "+e );
        }

        // On failure nativeSetAdaptiveQualityAttribute is not called, so native code keeps
        // whatever adaptive quality settings it already has.
        if(!readConfigResult){
            Log.w(TAG,"[VRPerformanceJAVA] Read AdaptiveQualityAttribute from OEM-Service fail, use default AQ setting.");
        } else {
            VRPlatform.nativeSetAdaptiveQualityAttribute(aqAttribute);
            Log.i(TAG,"[VRPerformanceJAVA] Read AdaptiveQualityAttribute done.");
        }
    }

    /**
     * Native entry point declared on this class itself, unlike the VRPlatform calls used
     * elsewhere.
     */
    private static native void nativeSetNeckModelOffset(float verticalOffset, float horizontalOffset);
    private void setSetNeckModelOffset() {
        // The neck model offsets are chosen by the platform type (SVR or WVR).
        try {
            String configData = getConfigValue("neckmodel_property");
            float verticalOffset = 0.0f;
            float horizontalOffset = 0.0f;

            // Both offset keys for the detected platform type are required; getDouble throws on a
            // missing one, and no offset is sent. For a platform type that is neither string,
            // zeros are sent.
            if (configData != null && !configData.isEmpty()) {
                JSONObject jsonObj = new JSONObject(configData);

                if (VRPlatform.getPlatformType().equals("SVR")) {
                    verticalOffset = (float) jsonObj.getDouble("svr_vertical_offset");
                    horizontalOffset = (float) jsonObj.getDouble("svr_horizontal_offset");
                }else if (VRPlatform.getPlatformType().equals("WVR")) {
                    verticalOffset = (float) jsonObj.getDouble("wvr_vertical_offset");
                    horizontalOffset = (float) jsonObj.getDouble("wvr_horizontal_offset");
                } else {
                    verticalOffset = 0.0f;
                    horizontalOffset = 0.0f;
                }

                nativeSetNeckModelOffset(verticalOffset, horizontalOffset);
                // Returns straight after the native call so that the error log below is reached
                // only when no config was found.
                return;
            } else
                Log.e(TAG,"[SetNeckModelOffsetJAVA] No neckmodel_property node found.");
        } catch(Exception e) {
            Log.e(TAG,"[SetNeckModelOffsetJAVA] Exception fail: " + e + ", Suggest updating your OEM-Service to the latest version.");
        }

    }

    /**
     * Reads through the decorator's getConfigData rather than getConfigValue. A null or empty
     * value sends nothing and keeps the previous mVRPassThroughParameter. Failures while building
     * or sending the parameter are caught and logged.
     */
    private void setPassThroughParameter() {
        if(mDecorator == null){
            Log.w(TAG, "setPassThroughParameter() failed due the services version too old.");
            return;
        }

        String configData = mDecorator.getConfigData("passthrough_overlay_property");

        if (configData != null && !configData.isEmpty()) {
            try {
                mVRPassThroughParameter = new VRPassThroughParameter(configData);
                    VRPlatform.nativeSetPassThroughAttribute(mVRPassThroughParameter);
                Log.d(TAG, "setPassThroughParameter() mVRPassThroughParameter = " + mVRPassThroughParameter);
            } catch (Exception e) {
                Log.e(TAG, "setPassThroughParameter() e =" + e);
            }
        }
    }

    /**
     * The value is read as a plain decimal integer, not JSON. For example, "1" sends effect 1,
     * while non-numeric text makes parseInt throw, and no effect is sent. A missing or empty value
     * sends the default 0.
     */
    private void setAutoPassthroughEffect() {
        try {
            String effectJSON = getConfigValue("auto_passthrough_effect");
            int effect = 0; // 0: fading (default)

            if ((effectJSON != null) && (!effectJSON.isEmpty())){
                effect = Integer.parseInt(effectJSON);
                Log.i(TAG, "setAutoPassthroughEffect() effect = " + effect);
            } else {
                if (effectJSON == null) {
                    Log.i(TAG, "setAutoPassthroughEffect() effectJSON is nullptr, set default effect fadeing");
                } else {
                    Log.i(TAG, "setAutoPassthroughEffect() effectJSON is empty, set default effect fadeing");
                }
            }
            VRPlatform.nativeSetAutoPassthroughEffect(mContextId, effect);
        } catch (Exception e) {
            Log.e(TAG, "setAutoPassthroughEffect() e = " + e);
        }
    }

    /**
     * Falls back to the binder only when getConfigValue yields nothing. Once past parsing, the
     * native setter is called even without any config, with the class defaults. Malformed JSON, or
     * a missing "center" or "radius" array, throws into the outer catch and skips the native call.
     */
    private void setStencilMeshConfig() {
        try {
            String stencilMeshJsonStr = getConfigValue("stencilmesh_config");

            if (stencilMeshJsonStr == null || stencilMeshJsonStr.isEmpty()) {
                if (mServiceConnected && mService != null) {
                    Log.d(TAG, "[VRStencilMeshJAVA] Read stencil mesh configuration from OEM-Service.");
                    IVRConfigService configService = IVRConfigService.Stub.asInterface(mService);
                    stencilMeshJsonStr = configService.getConfigValue("stencilmesh_config");
                } else {
                    Log.d(TAG, "[VRStencilMeshJAVA] Read stencil mesh configuration from OEM-Service failed.");
                }
            }

            Log.d(TAG, "[VRStencilMeshJAVA] Read stencil mesh configuration: " + stencilMeshJsonStr);

            StencilMeshConfigAttribute attr = new StencilMeshConfigAttribute();

            if (stencilMeshJsonStr != null && !stencilMeshJsonStr.isEmpty()) {
                JSONObject jsonObj = new JSONObject(stencilMeshJsonStr);
                // Stencil mesh enable flag
                boolean enable = false;
                try {
                    // A missing or non-boolean "enable" is logged and leaves the mesh disabled,
                    // while centre and radius are still read.
                    enable = jsonObj.getBoolean("enable");
                    Log.d(TAG, "[VRStencilMeshJAVA] stencilmesh_config: enable = " + enable);
                }
                catch(Exception e) {
                    Log.w(TAG, "[VRStencilMeshJAVA] stencilmesh_config: can't find enable value!");
                }
                attr.enable = enable;

                float[] center = {
                    getJsonFloatArray(jsonObj, "center", 0),
                    getJsonFloatArray(jsonObj, "center", 1)
                };

                // With this non-null object and these non-negative indices, getJsonFloatArray
                // returns -1 only when the stored value is -1. Such a centre or radius is ignored,
                // and the default is kept.
                if (center[0] != -1) {
                    Log.d(TAG, "[VRStencilMeshJAVA] stencilmesh_config: center = [" + center[0] + ", " + center[1] + "]");
                    attr.center = center;
                }

                float[] radius = {
                    getJsonFloatArray(jsonObj, "radius", 0),
                    getJsonFloatArray(jsonObj, "radius", 1)
                };

                if (radius[0] != -1) {
                    Log.d(TAG, "[VRStencilMeshJAVA] stencilmesh_config: radius = [" + radius[0] + ", " + radius[1] + "]");
                    attr.radius = radius;
                }
            } else {
                Log.d(TAG, "[VRStencilMeshJAVA] setStencilMeshConfig() cannot find stencilmesh_config node.");
            }

            VRPlatform.nativeSetStencilMeshConfig(attr);
        } catch (Exception e) {
            Log.e(TAG,"[VRStencilMeshJAVA] setStencilMeshConfig() fail: "+e );
        }
    }

    /**
     * Returns without any native call when neither getConfigValue nor the binder yields a string.
     * All six keys must be present; any missing one throws into the catch, and nothing is sent.
     */
    private void setWatchDogConfig() {
        try {
            String jsonStr = getConfigValue("watchdog_config");
            Log.i(TAG,"setWatchdogConfig(): jsonStr = " + jsonStr);

            if (jsonStr == null || jsonStr.isEmpty()) {
                if (mServiceConnected && mService != null) {
                    IVRConfigService configService = IVRConfigService.Stub.asInterface(mService);
                    jsonStr = configService.getConfigValue("watchdog_config");
                }

                if (jsonStr == null || jsonStr.isEmpty()) {
                    Log.i(TAG,"setWatchdogConfig(): watchdog_config not found");
                    return;
                }
            }

            JSONObject jsonObj = new JSONObject(jsonStr);

            WatchDogConfig config = new WatchDogConfig();
            config.mDefaultTimeoutMs = jsonObj.getInt("default_timeout_ms");
            config.mDefaultWarningMs = jsonObj.getInt("default_warning_ms");
            config.mSubmitTimeoutMs = jsonObj.getInt("submit_timeout_ms");
            config.mSubmitWarningMs = jsonObj.getInt("submit_warning_ms");
            config.mUnityTimeoutMs = jsonObj.getInt("unity_timeout_ms");
            config.mUnityWarningMs = jsonObj.getInt("unity_warning_ms");
            VRPlatform.nativeSetWatchDogConfig(config);
        } catch (Exception e) {
            Log.e(TAG,"setWatchdogConfig(): "+e);
        }
    }

    /**
     * Parses up to three foveation parameter groups plus hidden-FOV values from foveation_setting
     * and sends them only if at least one group is complete. As in setWatchDogConfig, the binder
     * is tried when getConfigValue yields nothing, and the method returns early when both are
     * empty.
     */
    private void setFoveationConfig() {
        try{
            String jsonStr = getConfigValue("foveation_setting");
            Log.i(TAG,"setFoveationConfig(): jsonStr = " + jsonStr);

            if (jsonStr == null || jsonStr.isEmpty()) {
                if (mServiceConnected && mService != null) {
                    IVRConfigService configService = IVRConfigService.Stub.asInterface(mService);
                    jsonStr = configService.getConfigValue("foveation_setting");
                }

                if (jsonStr == null || jsonStr.isEmpty()) {
                    Log.i(TAG,"setFoveationConfig(): foveation_setting not found");
                    return;
                }
            }

            JSONObject jsonObj = new JSONObject(jsonStr);

            FoveationConfig fc = new FoveationConfig();
            fc.is1stConfigPresent = true;
            // isNull is true both for an absent key and for a JSON null. Any one such key marks
            // the whole group as absent, while the optDouble reads below still fill every field,
            // with 0 for the missing ones.
            if( jsonObj.isNull("foveation_focalX")      ||
                jsonObj.isNull("foveation_focalY")      ||
                jsonObj.isNull("foveation_gainX")       ||
                jsonObj.isNull("foveation_gainY")       ||
                jsonObj.isNull("foveation_area")        ||
                jsonObj.isNull("foveation_minimum")
            )
            {
                Log.i(TAG,"setFoveationConfig(): v1 don't exist");
                fc.is1stConfigPresent = false;
            }
            fc.focalX  = jsonObj.optDouble("foveation_focalX"     , 0.0);
            fc.focalY  = jsonObj.optDouble("foveation_focalY"     , 0.0);
            fc.gainX   = jsonObj.optDouble("foveation_gainX"      , 0.0);
            fc.gainY   = jsonObj.optDouble("foveation_gainY"      , 0.0);
            fc.area    = jsonObj.optDouble("foveation_area"       , 0.0);
            fc.minimum = jsonObj.optDouble("foveation_minimum"    , 0.0);

            fc.is2ndConfigPresent = true;
            // Same all-or-nothing rule for the second group, whose quality fields are read as
            // integers with default 0.
            if( jsonObj.isNull("foveation_leftFocalX")      ||
                jsonObj.isNull("foveation_leftFocalY")      ||
                jsonObj.isNull("foveation_leftFovealFov")   ||
                jsonObj.isNull("foveation_leftPeriQuality") ||
                jsonObj.isNull("foveation_rightFocalX")     ||
                jsonObj.isNull("foveation_rightFocalY")     ||
                jsonObj.isNull("foveation_rightFovealFov")  ||
                jsonObj.isNull("foveation_rightPeriQuality")
            )
            {
                Log.i(TAG,"setFoveationConfig(): v2 don't exist");
                fc.is2ndConfigPresent = false;
            }
            fc.leftFocalX        = jsonObj.optDouble("foveation_leftFocalX"    , 0.0);
            fc.leftFocalY        = jsonObj.optDouble("foveation_leftFocalY"    , 0.0);
            fc.leftFovealFov     = jsonObj.optDouble("foveation_leftFovealFov" , 0.0);
            fc.leftPeriQuality   = jsonObj.optInt   ("foveation_leftPeriQuality"    , 0);
            fc.rightFocalX       = jsonObj.optDouble("foveation_rightFocalX"   , 0.0);
            fc.rightFocalY       = jsonObj.optDouble("foveation_rightFocalY"   , 0.0);
            fc.rightFovealFov    = jsonObj.optDouble("foveation_rightFovealFov", 0.0);
            fc.rightPeriQuality  = jsonObj.optInt   ("foveation_rightPeriQuality"   , 0);

            fc.is3rdConfigPresent = true;
            // The third group needs all twelve keys; a single missing one clears
            // is3rdConfigPresent.
            if( jsonObj.isNull("foveation_leftFocalX2")      ||
                jsonObj.isNull("foveation_leftFocalY2")      ||
                jsonObj.isNull("foveation_leftFovealFovX2")   ||
                jsonObj.isNull("foveation_leftFovealFovY2")   ||
                jsonObj.isNull("foveation_leftPeriQualityX2") ||
                jsonObj.isNull("foveation_leftPeriQualityY2") ||
                jsonObj.isNull("foveation_rightFocalX2")     ||
                jsonObj.isNull("foveation_rightFocalY2")     ||
                jsonObj.isNull("foveation_rightFovealFovX2")  ||
                jsonObj.isNull("foveation_rightFovealFovY2")  ||
                jsonObj.isNull("foveation_rightPeriQualityX2") ||
                jsonObj.isNull("foveation_rightPeriQualityY2")
            )
            {
                Log.i(TAG,"setFoveationConfig(): v3 don't exist");
                fc.is3rdConfigPresent = false;
            }
            fc.leftFocalX2        = jsonObj.optDouble("foveation_leftFocalX2"    , 0.0);
            fc.leftFocalY2        = jsonObj.optDouble("foveation_leftFocalY2"    , 0.0);
            fc.leftFovealFovX2     = jsonObj.optDouble("foveation_leftFovealFovX2" , 0.0);
            fc.leftFovealFovY2     = jsonObj.optDouble("foveation_leftFovealFovY2" , 0.0);
            fc.leftPeriQualityX2   = jsonObj.optInt   ("foveation_leftPeriQualityX2"    , 0);
            fc.leftPeriQualityY2   = jsonObj.optInt   ("foveation_leftPeriQualityY2"    , 0);

            fc.leftPeriQualityY2   = jsonObj.optInt   ("foveation_leftPeriQualityY2"    , 0);
            fc.rightFocalX2       = jsonObj.optDouble("foveation_rightFocalX2"   , 0.0);
            fc.rightFocalY2       = jsonObj.optDouble("foveation_rightFocalY2"   , 0.0);
            fc.rightFovealFovX2    = jsonObj.optDouble("foveation_rightFovealFovX2", 0.0);
            fc.rightFovealFovY2    = jsonObj.optDouble("foveation_rightFovealFovY2", 0.0);
            fc.rightPeriQualityX2  = jsonObj.optInt   ("foveation_rightPeriQualityX2"   , 0);
            fc.rightPeriQualityY2  = jsonObj.optInt   ("foveation_rightPeriQualityY2"   , 0);


            // Default 1st, 2nd, 3rd on/off setting
            fc.defaultOnOff = jsonObj.optBoolean("foveation_AutoOnOff", true);

            // Hidden FOV is only valid together with the v3 config.
            fc.isHiddenFovValid = fc.is3rdConfigPresent;
            // Hidden FOV counts as valid only when the third group is present and all four hidden
            // keys below are non-null. Either check on its own can clear the flag.
            if (!fc.is3rdConfigPresent) {
                Log.i(TAG,"SetFoveationConfig(): Disable hidden FOV since v3 don't exist.");
            }
            if (jsonObj.isNull("foveation_leftHiddenFovealFovX")  ||
                jsonObj.isNull("foveation_leftHiddenFovealFovY")  ||
                jsonObj.isNull("foveation_rightHiddenFovealFovX") ||
                jsonObj.isNull("foveation_rightHiddenFovealFovY")   ) {
                Log.i(TAG,"SetFoveationConfig(): hidden FOV info don't exist.");
                fc.isHiddenFovValid = false;
            }
            fc.leftHiddenFovealFovX = jsonObj.optDouble("foveation_leftHiddenFovealFovX", 0.0);
            fc.leftHiddenFovealFovY = jsonObj.optDouble("foveation_leftHiddenFovealFovY", 0.0);
            fc.rightHiddenFovealFovX = jsonObj.optDouble("foveation_rightHiddenFovealFovX", 0.0);
            fc.rightHiddenFovealFovY = jsonObj.optDouble("foveation_rightHiddenFovealFovY", 0.0);

            // The hidden FOV values alone do not trigger the native call; at least one of the
            // three groups must be present.
            if( fc.is1stConfigPresent || fc.is2ndConfigPresent || fc.is3rdConfigPresent)
                VRPlatform.nativeSetFoveationConfig(fc);
            else
                Log.w(TAG, "SetFoveationConfig(): No valid oem config loaded." );
        }
        catch( Exception e){
            Log.e(TAG,"setFoveationConfig(): "+e);
        }
    }

    /**
     * Blur stays enabled when no config is found or when the "enable" flag is missing or not a
     * boolean. Only malformed JSON throws into the outer catch, and then no native call is made.
     */
    private void setBoundaryBlurConfig() {
        boolean isBoundaryBlurEnable = true;
        try {

            String boundaryBlurJsonStr = getConfigValue("boundary_blur");

            if (boundaryBlurJsonStr == null || boundaryBlurJsonStr.isEmpty()) {
                if (mServiceConnected && mService != null) {
                    Log.d(TAG, "[VRBoundaryBlurJAVA] Read boundary blur configuration from OEM-Service.");
                    IVRConfigService configService = IVRConfigService.Stub.asInterface(mService);
                    boundaryBlurJsonStr = configService.getConfigValue("boundary_blur");
                } else {
                    Log.d(TAG, "[VRBoundaryBlurJAVA] Read boundary blur configuration from OEM-Service failed.");
                }
            }

            Log.d(TAG, "[VRBoundaryBlurJAVA] Read boundary blur configuration: " + boundaryBlurJsonStr);

            if (boundaryBlurJsonStr != null && !boundaryBlurJsonStr.isEmpty()) {
                JSONObject jsonObj = new JSONObject(boundaryBlurJsonStr);
                // Boundary blur enable flag
                try {
                    isBoundaryBlurEnable = jsonObj.getBoolean("enable");
                    Log.d(TAG, "[VRBoundaryBlurJAVA] boundary_blur: enable = " + isBoundaryBlurEnable);
                }
                catch(Exception e) {
                    Log.w(TAG, "[VRBoundaryBlurJAVA] boundary_blur: can't find boundary blur flag!");
                }
            } else {
                Log.d(TAG, "[VRBoundaryBlurJAVA] setBoundaryBlurConfig() cannot find boundary_blur node.");
            }

            VRPlatform.nativeSetBoundaryBlurConfig(isBoundaryBlurEnable);
        } catch (Exception e) {
            Log.e(TAG,"setBoundaryBlurConfig(): "+e);
        }
    }
    /**
     * Returns null in three cases: null input (decode throws and the catch returns null), invalid
     * Base64 (IllegalArgumentException, same path), and valid Base64 that BitmapFactory cannot
     * decode into an image (decodeByteArray returns null). Callers treat null as a missing image.
     */
    private static Bitmap StringToBitMap(String encodedString) {
        try {
            byte[] encodeByte = Base64.decode(encodedString, Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
            return bitmap;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            return null;
        }
    }
}
