/*
 * Connects a VRClient's hand components to native code for one overlay, and every native call
 * carries mContextID. registerComponent is the entry point: it asynchronously acquires nature-hand
 * tracking, wraps it in a HandTracking module, binds that module's handle natively and forwards
 * availability, abnormal and model events. When the tracking service dies, the handle is unbound,
 * the module is closed and acquisition starts again. It also builds an electronic-hand module
 * whose state events go to native. getHandModel reads the nature hand's model from the module that
 * the async callbacks set and clear, so the field is shared across threads.
 */
package com.htc.vr.sdk;

import android.content.res.AssetFileDescriptor;
import android.util.Log;

import com.htc.vr.client.ElectronicHand;
import com.htc.vr.client.RemoteElectronicHandManager;
import com.htc.vr.client.VRClient;
import com.htc.vr.client.VRHandManager;
import com.htc.vr.client.VRHandTracking;
import com.htc.vr.hand.Hand;
import com.htc.vr.hand.tracker.ModelInfo;
import com.htc.vr.sdk.bridge.HandTracking;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.function.Consumer;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function4;

import org.jetbrains.annotations.NotNull;

public class OverlayComponentBridge {
    private final String TAG = "OverlayComponentBridge";

    private VRClient mAPVRClient = null;
    private int mContextID = 0;

    private HandTracking mHandJniModule = null;
    private ElectronicHandModule mElectronicHandModule = null;

    public OverlayComponentBridge(int iContextID, VRClient iClient) {
        mAPVRClient = iClient;
        mContextID = iContextID;
    }

    /**
     * With no client it only logs. Each manager lookup has its own try, so an exception from the
     * hand manager still lets the electronic hand manager register. Exceptions are logged at debug
     * level and swallowed.
     */
    public void registerComponent() {
        Log.i(TAG, "registerComponents() +++");
        if (mAPVRClient == null)
            Log.e(TAG, "VRClient is null.");
        else {
            try {
                VRHandManager handMgr = mAPVRClient.getHandManager();
                if (handMgr != null) initializeHandTrackingComponent(handMgr);
            } catch (Exception e) {
                Log.d(TAG, "registerComponents() at initailize hand mgr. e = " + e);
            }
            try {
                RemoteElectronicHandManager electronicHandMgr = mAPVRClient.getElectronicHandManager();
                if (electronicHandMgr != null) initializeRemoteElectronicHandTrackingComponent(electronicHandMgr);
            } catch (Exception e) {
                Log.d(TAG, "registerComponents() at initailize electronic mgr. e = " + e);
            }
        }
        Log.i(TAG, "registerComponents() ---");
    }

    /**
     * Event callback given to each HandTracking module; it ignores its arguments and answers false
     * for every event.
     */
    private Function4<? super Integer, ? super Long, ? super Integer, ? super Integer, Boolean> pushEvent = new Function4<Integer, Long, Integer, Integer, Boolean>() {
        @Override
        public Boolean invoke(Integer event, @NotNull Long timestamp, @NotNull Integer devType, @NotNull Integer size) {
            return false;
        }
    };

    /**
     * Abnormal callback given to each HandTracking module; it does nothing.
     */
    private Function0<Unit> abnormal = new Function0<Unit>() {
        @Override
        public Unit invoke() {
            return null;
        }
    };

    /**
     * Each acquired VRHandTracking gets a new wrapper, and all wrappers share the same two
     * callbacks.
     */
    private HandTracking createModule(@NotNull VRHandTracking module) {
        return new HandTracking(module, pushEvent, abnormal);
    }

    private void initializeHandTrackingComponent(VRHandManager handMgr) {
        Log.i(TAG, "initializeHandTrackingComponent() +++");
        // The body runs only when acquisition completes, so this method returns and logs before
        // any module exists; until then mHandJniModule stays null and getHandModel(0) returns
        // null.
        handMgr.acquireHandTrackingAsync().thenAccept(new Consumer<VRHandTracking>() {
            @Override
            public void accept(VRHandTracking vrHandTracking) {
                mHandJniModule = createModule(vrHandTracking);
                vrHandTracking.setAvailableListener(new VRHandTracking.AvailableListener() {
                    @Override
                    public void onUnavailable(@NotNull Hand hand) {
                        nativeOnNatureHandUnavailable(mContextID, hand.getValue());
                    }
                    @Override
                    public void onAvailable(@NotNull Hand hand) {
                        nativeOnNatureHandAvailable(mContextID, hand.getValue());
                    }
                    @Override
                    public void onAbnormal() {
                        nativeOnNatureHandAbnormal(mContextID);
                    }
                    @Override
                    public void onModelChanged() {
                        // The died callback clears the field, so a model-changed event that
                        // arrives after death is only logged.
                        if (mHandJniModule != null) {
                            nativeOnNatureHandModelChanged(mContextID);
                        } else {
                            Log.d(TAG, "NatureHandBinder isn't exist.");
                        }
                    }
                });
                Log.i(TAG, "Set mHandJniModule into native.");
                // Native receives the module's handle as a long, and the same handle is passed
                // again at unbind.
                nativeBindHandComponentForOverlay(mContextID, mHandJniModule.getHandle());
                Log.i(TAG, "Set mHandJniModule into native done.");

                // When the hand tracking service dies, unbind and try to acquire it again
                vrHandTracking.getDied().thenAccept(new Consumer<Unit>() {
                    @Override
                    public void accept(Unit unit) {
                        Log.i(TAG, "Clear mHandJniModule into native.");
                        // The module is unbound with the handle it was bound with, then closed and
                        // cleared, so later getNatureHandModel calls return null.
                        nativeUnbindHandComponentForOverlay(mContextID, mHandJniModule.getHandle());
                        mHandJniModule.close();
                        mHandJniModule = null;
                        // The manager is fetched from the client again rather than reused. If none
                        // is returned, nature-hand tracking stays unbound and no recovery is
                        // reported.
                        VRHandManager currentHandMgr = mAPVRClient.getHandManager();
                        if (currentHandMgr != null) {
                            // Acquisition is asynchronous, so the recovery notice reaches native
                            // before the new module is bound.
                            initializeHandTrackingComponent(currentHandMgr);
                            nativeOnNatureHandRecovery(mContextID);
                        }
                    }
                });
            }
        });
        Log.i(TAG, "initializeHandTrackingComponent() ---");
    }

    private void initializeRemoteElectronicHandTrackingComponent(RemoteElectronicHandManager electronicHandMgr) {
        // The module is built from the client, and its connection, abnormal, recovery and model
        // events are forwarded to native under mContextID.
        mElectronicHandModule = new ElectronicHandModule(mAPVRClient);
        mElectronicHandModule.setStateListener(new ElectronicHand.StateListener() {
            @Override
            public void onHandConnectionStateChanged(Hand hand, boolean connected) {
                nativeOnElectronicHandConnectionStateChanged(mContextID, hand.getValue(), connected);
            }

            @Override
            public void onComponentAbnormal() {
                nativeOnElectronicHandAbormal(mContextID);
            }

            @Override
            public void onComponentRecovery() {
                nativeOnElectronicHandRecovery(mContextID);
            }

            @Override
            public void onHandModelChanged() {
                nativeOnElectronicModelChanged(mContextID);
            }
        });
        // Unlike the nature hand, native receives the module object itself rather than a handle.
        nativeBindElectronicHandComponentForOverlay(mContextID, mElectronicHandModule);
    }

    /**
     * Native receivers for this bridge. Each takes the overlay context id first; bind and unbind
     * take the handle from HandTracking.getHandle.
     */
    public static native int nativeBindHandComponentForOverlay(int contextId, long pointer);
    public static native int nativeUnbindHandComponentForOverlay(int contextId, long pointer);
    public static native int nativeOnNatureHandAvailable(int contextId, int hand);
    public static native int nativeOnNatureHandUnavailable(int contextId, int hand);
    public static native int nativeOnNatureHandAbnormal(int contextId);
    public static native int nativeOnNatureHandRecovery(int contextId);
    public static native void nativeOnNatureHandModelChanged(int contextId);

    public static native int nativeBindElectronicHandComponentForOverlay(int contextId, ElectronicHandModule module);
    public static native void nativeOnElectronicHandAbormal(int contextId);
    public static native void nativeOnElectronicHandRecovery(int contextId);
    public static native void nativeOnElectronicModelChanged(int contextId);
    public static native void nativeOnElectronicHandConnectionStateChanged(int contextId, int hand, boolean connected);

    /**
     * Only 0 can produce a map, because the electronic path (1) always returns null and any other
     * value logs an error and returns null, so callers must handle null.
     */
    public HashMap<String, byte[]> getHandModel(int handType) {
        if (handType == 0) {
            // nature hand
            return getNatureHandModel();
        } else if (handType == 1) {
            // electronic hand
            return getElectronicHandModel();
        }
        Log.e(TAG, "handType(" + handType + ") is not valid. Please check!!!");
        return null;
    }

    /**
     * The field is copied once into a local before use.
     */
    private HashMap<String, byte[]> getNatureHandModel() {
        // Read once: the died callback may clear the field on another thread.
        HandTracking handJniModule = mHandJniModule;
        if (handJniModule != null) {
            try {
                // The model comes from the remote's ModelInfo. A null ModelInfo, a missing
                // descriptor or an IOException each yields null.
                ModelInfo modelInfo = handJniModule.getRemote().getModelInfo();
                if (modelInfo == null) {
                    Log.w(TAG, "ModelInfo is null. So the model isn't in nature hand device.");
                    return null;
                }
                AssetFileDescriptor natureHandAFD = modelInfo.getFd();
                if (natureHandAFD != null) {
                    Log.i(TAG, "Nature hand afd isn't null. size = " + natureHandAFD.getLength());
                    FileInputStream is = natureHandAFD.createInputStream();
                    // The zip is read from the descriptor's input stream, and the String-to-bytes
                    // fileMap that ZipFileUtils builds is returned as is.
                    ZipFileUtils zipReader = new ZipFileUtils(is);
                    return zipReader.fileMap;
                } else {
                    Log.w(TAG, "Nature Modelinfo without afd. Please check.");
                    return null;
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                return null;
            }
        } else  {
            Log.d(TAG, "NatureHandBinder isn't exist.");
            return null;
        }
    }
    /**
     * Always null; no model is read for the electronic hand.
     */
    private HashMap<String, byte[]> getElectronicHandModel() {
        Log.d(TAG, "Electronic Hand haven't support model.");
        return null;
    }
}
