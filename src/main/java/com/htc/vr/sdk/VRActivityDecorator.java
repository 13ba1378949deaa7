/*
 * Connects an Activity to a remote VR runtime service over Binder and keeps that service in step
 * with the Activity's lifecycle. onCreate binds to the service. When the connection arrives, the
 * code checks the API range, gets the api1 interface, registers the mToken callback stub with a
 * bundle of client information, starts the server and replays the start/stop and focus state
 * recorded so far. Later lifecycle calls forward resume, suspend, focus and stop requests when
 * mService is set. Server callbacks come in on the stub and are mostly reposted to the UI thread
 * for the Listener. The getter methods wrap single remote calls and return null, or a default
 * object, when there is no server or the call fails.
 */
package com.htc.vr.sdk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.htc.vr.client.VRClient;
import com.htc.vr.core.IVRAssetManager;
import com.htc.vr.core.IVRCameraManager;
import com.htc.vr.core.IVRClient_api1;
import com.htc.vr.core.IVRCompositorManager;
import com.htc.vr.core.IVRService;
import com.htc.vr.core.IVRServiceExtension_api1;
import com.htc.vr.core.IVRService_api1;
import com.htc.vr.core.InteractionMode;
import com.htc.vr.core.VRClientConfiguration;
import com.htc.vr.core.VRCompositorManager;
import com.htc.vr.core.jni.NativeCoreConfig;
import com.htc.vr.sdk.frontend.ClientEnvironmentChecker;

import java.util.function.Consumer;

import vive.wave.vr.oem.lib.IVRCustomizedOEMService_api1;

/**
 * The owning Activity forwards its own onCreate, onStart, onResume, onPause, onStop and onDestroy
 * calls here in that order; the flags and mService below only stay consistent if every one of them
 * is forwarded.
 */
public class VRActivityDecorator {
    private static final String TAG = "VRCORE Decorator";
    private static final String SERVICE_PACKAGE_NAME = "com.htc.vr.core.server";
    private static final String SERVICE_CLASS_NAME = "com.htc.vr.core.server.VRService";
    /**
     * The single service API level this client asks for. onServiceConnected accepts it only inside
     * the server's [min, max] range: with min=1 and max=3 it goes on, but with min=2 the check 1 <
     * 2 fails, so the error screen is shown and mService stays null.
     */
    private static final int USE_SERVICE_API = 1;
    /**
     * Set asynchronously by connectVRClient. It is null until that bind completes, and it is
     * closed on a reconnect and in onDestroy.
     */
    private VRClient mVRClient;
    private IVRCameraManager mCameraManager;

    static {
        // Loading in a static initializer means the native library is present once the class is
        // loaded, before any instance calls a native bridge method.
        System.loadLibrary("wvr_runtime");
    }

    /**
     * Every callback has an empty default, so a caller overrides only what it needs. onConnected
     * runs on whatever thread completes the VRClient bind. onFinishActivity from a disconnect runs
     * directly in the ServiceConnection callback. The others are posted with runOnUiThread.
     */
    public static class Listener {
        public void onConnected() {}
        public void onServerReady(boolean hasDevice) {}
        public void onFinishActivity() {}

        public void onNativeReady() {}
        public void onOemBinderChanged(IBinder binder) {}
        public void onConfigChanged(Bundle data) {}
    }

    protected final Activity mOwner;
    protected final ClientEnvironmentChecker mEnvironmentChecker;
    /**
     * Sent to the server as "validate" and to startServer. When it is true, the finishActivity
     * callback leaves finishing the Activity to the listener.
     */
    protected final boolean mEnableUserValidation;
    private Listener mListener = new Listener();
    /**
     * Replaced each time the server pushes a new binder. It is written on a Binder thread, not the
     * UI thread.
     */
    IVRCustomizedOEMService_api1 mOEMInternalBinder = null;
    /**
     * Holds the latest bundle from notifyConfigChanged. It is also written on a Binder thread.
     */
    Bundle mOEMConfigBundle = null;

    public VRActivityDecorator(Activity owner) {
        this(owner, false);
    }

    public VRActivityDecorator(Activity owner, boolean enableUserValidation) {
        mOwner = owner;
        mEnableUserValidation = enableUserValidation;
        // Used later by the serverReady callback to apply the dim-screen setting.
        mEnvironmentChecker = new ClientEnvironmentChecker(owner);
    }

    /**
     * Null until onServiceConnected gets the api1 interface, and reset to null on disconnect.
     * Every method that uses it checks for null first.
     */
    private IVRService_api1 mService;
    /**
     * The server identifies this client by this one stub instance: register, start, resume,
     * suspend, focus, stop and unregister all pass it. Its methods run on Binder threads, which is
     * why most of them post work to the UI thread.
     */
    private IVRClient_api1 mToken = new IVRClient_api1.Stub() {
        @Override
        public void finishActivity() throws RemoteException {
            Log.d(TAG, "IVRClient_api1::finishActivity");
            mOwner.runOnUiThread(new Runnable() {
                public void run() {
                    mListener.onFinishActivity();
                    // With user validation enabled, the listener alone decides whether the
                    // Activity ends.
                    if (!mEnableUserValidation) {
                        Log.i(TAG, "finish non VR Activity");
                        mOwner.finish();
                    }
                }
            });
        }

        @Override
        public void serverReady(boolean hasDevice, final boolean ultralowmode) {
            Log.d(TAG, "IVRClient_api1::serverReady");
            mOwner.runOnUiThread(new Runnable() {
                public void run() {
                    // The screen mode is applied before the listener runs, so the listener already
                    // sees the dimmed or undimmed state.
                    mEnvironmentChecker.setDimScreen(ultralowmode);
                    mListener.onServerReady(hasDevice);
                }
            });
        }

        @Override
        public String getSDKVersion() throws RemoteException {
            Log.d(TAG, "IVRClient_api1::getSDKVersion = " + BuildConfig.VERSION_NAME);
            return BuildConfig.VERSION_NAME;
        }

        @Override
        public InteractionMode getInteractionMode() throws RemoteException {
            Log.d(TAG, "IVRClient_api1::getInteractionMode");
            // Asks native code for the current mode as an int and maps it to the enum. This runs
            // synchronously on the calling Binder thread.
            InteractionMode mode = InteractionMode.intToEnum(
                VRJniBridge.nativeGetInteractionMode());
            return mode;
        }

        @Override
        public void updateOEMInternalBinder(final IBinder oemBinder) {
            Log.d(TAG, "IVRClient_api1::updateOEMInternalBinder: oemBinder " + oemBinder);
            // The wrapped interface is stored right away, before the UI-thread post, so code
            // reading the field can use the new binder before the listener is told.
            mOEMInternalBinder = IVRCustomizedOEMService_api1.Stub.asInterface(oemBinder);
            mOwner.runOnUiThread(new Runnable() {
                public void run() {
                    mListener.onOemBinderChanged(oemBinder);
                }
            });
        }

        @Override
        public void notifyConfigChanged(final Bundle data) {
            Log.d(TAG, "IVRClient_api1::notifyConfigChanged");
            mOEMConfigBundle = data;
            mOwner.runOnUiThread(new Runnable() {
                public void run() {
                    mListener.onConfigChanged(data);
                }
            });
        }
    };

    private boolean mActive = false;
    private boolean mFocused = false;
    private boolean mDestroyed = false;

    /**
     * Android delivers both callbacks on the main thread, the same thread as the lifecycle methods
     * that read mActive and mFocused.
     */
    private ServiceConnection mConnection = new ServiceConnection () {
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.i(TAG, "[CheckPoint_B] onServiceConnected: " +
                    mOwner.getApplicationContext().getPackageName());
            // This is called when the connection with the service has been
            // established, giving us the object we can use to
            // interact with the service.  We are communicating with our
            // service through an IDL interface, so get a client-side
            // representation of that from the raw service object.
            IVRService vrservice = IVRService.Stub.asInterface(service);
            try {
                int minApiVersion = vrservice.getMinApiVersion();
                int maxApiVersion = vrservice.getMaxApiVersion();
                // This exits early when the requested level is outside the server's range, before
                // mService is assigned.
                if (USE_SERVICE_API < minApiVersion ||
                    USE_SERVICE_API > maxApiVersion)
                {
                    String message = String.format(
                        "Api%d is not supported by the server: min=%d max=%d",
                        USE_SERVICE_API, minApiVersion, maxApiVersion);
                    showMessageAndFinish(message);
                    return;
                }
                // getApi hands back a raw binder for the requested level, which is then wrapped as
                // the api1 interface.
                IBinder api = vrservice.getApi(USE_SERVICE_API);
                mService = IVRService_api1.Stub.asInterface(api);
                Log.d(TAG, "VRActivityDecorator::onServiceConnected, call IVRService_api1 getApiVersion");
                String version = mService.getApiVersion();
                // A version mismatch is only logged and the connection goes on. The same string is
                // returned by getSDKVersion and sent as "buildVersion".
                if (!BuildConfig.VERSION_NAME.equals(version)) {
                    String message = mOwner.getPackageName() + " version is not compatible." +
                        " client:" + BuildConfig.VERSION_NAME + " server: " + version;
		    Log.w(TAG, "RuntimeException: "+message);
                }
                // Starts the asynchronous VRClient bind before registration. Its result arrives
                // later and does not depend on the steps below.
                connectVRClient();
                // The client info carries these entries: the native API level, the build version
                // string, the validation flag, the application info, and the activity info when
                // the lookup succeeds.
                Bundle clientInfo = new Bundle();
                clientInfo.putInt("APILevel", VRJniBridge.nativeGetWaveSDKVersion());
                clientInfo.putString("buildVersion", BuildConfig.VERSION_NAME);
                clientInfo.putBoolean("validate", mEnableUserValidation);
                clientInfo.putParcelable("applicationInfo",
                    mOwner.getApplicationContext().getApplicationInfo());
                try {
                    ActivityInfo info = mOwner.getApplicationContext()
                        .getPackageManager()
                        .getActivityInfo(mOwner.getComponentName(), 0);
                    clientInfo.putParcelable("activityInfo", info);
                } catch (PackageManager.NameNotFoundException e) {
                    Log.e(TAG, e.toString());
                }
                Log.d(TAG, "VRActivityDecorator::onServiceConnected, call IVRService_api1 registerClient");
                // Registration comes before startServer and the state replay, all keyed by mToken.
                // The same bundle is then stored locally through ARDeviceModule.ClientInfo.
                mService.registerClient(mToken, clientInfo);
                ARDeviceModule.ClientInfo.setClientInfo(clientInfo);

                Log.d(TAG, "VRActivityDecorator::onServiceConnected, call IVRService_api1 startServer");
                mService.startServer(mToken, mEnableUserValidation);
                // Replays lifecycle changes that happened before the connection. If onStart and
                // onResume already ran, this sends resumeServer and then notifyClientFocusd(true);
                // if onStop ran, it sends suspendServer and then focus false.
                if (mActive) {
                    Log.d(TAG, "VRActivityDecorator::onServiceConnected, call IVRService_api1 resumeServer");
                    mService.resumeServer(mToken);
                } else {
                    Log.d(TAG, "VRActivityDecorator::onServiceConnected, call IVRService_api1 suspendServer");
                    mService.suspendServer(mToken);
                }
                Log.d(TAG, "VRActivityDecorator::onServiceConnected, call IVRService_api1 notifyClientFocusd");
                mService.notifyClientFocusd(mToken, mFocused);

                // Native code gets its server connection through this callback. It returns null
                // when the server is gone or the remote call fails.
                VRCoreBridge.setActions(new VRCoreBridge.Actions() {
                    @Override
                    public ParcelFileDescriptor makeConnection() {
                        // mService is read once into a local, because onServiceDisconnected can
                        // set the field to null between a check and the call.
                        IVRService_api1 service = mService;
                        if (service == null) {
                            return null;
                        }
                        try {
                            Log.d(TAG, "VRActivityDecorator::setActions, callIVRService_api1 makeConnection");
                            return service.makeConnection();
                        }
                        catch (RemoteException e) {
                            Log.e(TAG, e.toString());
                            return null;
                        }
                    }
                });
            } catch (RemoteException e) {
                Log.e(TAG, e.toString());
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.w(TAG, mOwner.getApplicationContext().getPackageName() +
                    "is disconnected with vr server");
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            mService = null;
            Log.d(TAG, "VRActivityDecorator::onServiceDisconnected");
            // The listener is called directly here rather than posted, since this callback already
            // runs on the main thread.
            mListener.onFinishActivity();
            if (VRClientCameraManager.getVRCameraManager()!=null) {
                VRClientCameraManager.getVRCameraManager().onServiceDisconnected();
            }
        }
    };

    /**
     * Builds the error screen by putting the same message into both the left and right text views
     * when the layout has them. The screen replaces the Activity's content.
     */
    private void showMessageAndFinish(String message) {
        Log.e(TAG, message);
        View view = LayoutInflater.from(mOwner).inflate(
                                com.htc.vr.R.layout.error_layout, null);
        TextView leftText = (TextView) view.findViewById(com.htc.vr.R.id.left);
        if (leftText != null) {
            leftText.setText(message);
        }
        TextView rightText = (TextView) view.findViewById(com.htc.vr.R.id.right);
        if (rightText != null) {
            rightText.setText(message);
        }
        mOwner.setContentView(view);

        // A main-looper Handler runs finish on the UI thread 5000 ms (five seconds) later,
        // whatever thread showed the message.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                mOwner.finish();
            }
        }, 5000);
    }

    public void onCreate(Bundle savedInstanceState) {
        Log.i("VR_VERSION", "(client) " + mOwner.getApplicationContext().getPackageName()
            + " reversion is " + BuildConfig.VERSION_NAME);
        // Native configuration is prepared before binding, so it is ready before the connection
        // callback can call into native code.
        NativeCoreConfig.INSTANCE.prepare(mOwner);
        Intent intent = new Intent()
            .setClassName(SERVICE_PACKAGE_NAME, SERVICE_CLASS_NAME);
        Log.d(TAG, "VRActivityDecorator::Bind " + SERVICE_CLASS_NAME);
        // BIND_AUTO_CREATE starts the service if it is not running. onServiceConnected arrives
        // later on the main thread, so mService can still be null when onStart and onResume run,
        // and the flags cover that case.
        final boolean bound = mOwner.bindService(
            intent, mConnection, Context.BIND_AUTO_CREATE);
	// A failed bind shows the error screen and schedules finish, but onCreate still goes on to the
	// native version calls below.
	if (!bound) {
            showMessageAndFinish("Could not bind VRService");
	}

        // Catching UnsatisfiedLinkError means missing native methods only log a warning instead of
        // crashing onCreate.
        try {
            WvrBridge.nativeSetRuntimeVerion(getRuntimeVersion(mOwner,
                                                               SERVICE_PACKAGE_NAME));
            WvrBridge.nativeSetServerVersionCode(getVersionCodeFromPackageInfo(mOwner,
                                                                               SERVICE_PACKAGE_NAME));
        } catch (UnsatisfiedLinkError e) {
            Log.w(TAG, e.getMessage());
        }
        VRCoreBridge.notifyActivityCreate(mOwner);
    }
    public void onStart() {
        mActive = true;
        try {
            // Before the connection exists, only mActive is recorded; onServiceConnected sends the
            // resume later.
            if (mService != null) {
                Log.d(TAG, "VRActivityDecorator::onStart, call IVRService_api1 resumeServer");
                mService.resumeServer(mToken);
            }
        } catch(RemoteException e) {
            Log.e(TAG, e.toString());
        }
    }
    public void onResume() {
        // Native code and the camera manager are notified on every resume, whether or not the
        // service is connected.
        VRCoreBridge.notifyActivityResume();
        if (VRClientCameraManager.getVRCameraManager()!=null)
            VRClientCameraManager.getVRCameraManager().onResume();
        mFocused = true;
        if (mService == null) {
            return;
        }
        try {
            Log.d(TAG, "VRActivityDecorator::onResume, call IVRService_api1 notifyClientFocusd");
            mService.notifyClientFocusd(mToken, true);
        } catch(RemoteException e) {
            Log.e(TAG, e.toString());
        }
    }
    public void onPause() {
        // This mirrors onResume: notifications first, then the focus flag, then the remote call
        // only when mService is set.
        VRCoreBridge.notifyActivityPause();
        if (VRClientCameraManager.getVRCameraManager()!=null)
            VRClientCameraManager.getVRCameraManager().onPause();
        mFocused = false;
        if (mService == null) {
            return;
        }
        try {
            Log.d(TAG, "VRActivityDecorator::onPause, call IVRService_api1 notifyClientFocusd");
            mService.notifyClientFocusd(mToken, false);
        } catch(RemoteException e) {
            Log.e(TAG, e.toString());
        }
    }
    public void onStop() {
        // Cleared even when there is no server, so a later connection replays suspendServer
        // instead of resumeServer.
        mActive = false;
        try {
            if (mService != null) {
                mService.suspendServer(mToken);
                Log.d(TAG, "VRActivityDecorator::onStop, call IVRService_api1 suspendServer");
            }
        } catch(RemoteException e) {
            Log.e(TAG, e.toString());
        }
    }
    public void onDestroy() {
        // The VRClient is closed before the server is told to stop. stopServer must come before
        // unregisterClient, since both use the same token. A VRClient bound after this is closed
        // when it arrives.
        mDestroyed = true;
        if (null != mVRClient) mVRClient.close();

        try {
            if (mService != null) {
                Log.d(TAG, "VRActivityDecorator::onDestroy, call IVRService_api1 stopServer");
                mService.stopServer(mToken);
                Log.d(TAG, "VRActivityDecorator::onDestroy, call IVRService_api1 unregisterClient");
                mService.unregisterClient(mToken);
                // Camera resources are released here only when the service is still connected at
                // destroy time.
                if (VRClientCameraManager.getVRCameraManager()!=null) {
                    VRClientCameraManager.getVRCameraManager().releaseCameraResource();
                    VRClientCameraManager.releaseVRCameraManager();
                }
            }
        } catch(RemoteException e) {
            Log.e(TAG, e.toString());
        }
        Log.d(TAG, "VRActivityDecorator::UNBIND " + SERVICE_CLASS_NAME);
        // Unbinding comes after the remote stop and unregister calls, so those calls still go
        // through the bound connection.
        mOwner.unbindService(mConnection);
    }

    /**
     * Returns null when there is no server or the remote call fails. The key is passed to the
     * server unchanged.
     */
    public Bundle getConfigBundle(String key) {
        Bundle config = null;
        if (mService != null) {
            try {
                Log.d(TAG, "VRActivityDecorator::getConfigBundle, call IVRService_api1 getConfigBundle: key = " +key);
                config = mService.getConfigBundle(key);
            } catch (RemoteException e) {
                Log.e(TAG, e.toString());
            }
        } else {
            Log.w(TAG, "There is no runtime server.");
        }
        return config;
    }

    /**
     * Uses the same null-on-no-server or failure pattern as getConfigBundle, but returns a single
     * string value.
     */
    public String getConfigData(String key) {
        String value=null;
        if (mService != null) {
            try {
                Log.d(TAG, "VRActivityDecorator::getConfigData, call IVRService_api1 getConfigData");
                value = mService.getConfigData(key);
            } catch (RemoteException e) {
                Log.e(TAG, e.toString());
            }
        } else {
            Log.w(TAG, "There is no runtime server.");
        }
        return value;
    }


    /**
     * Rejecting null keeps mListener non-null, which the callbacks rely on because they call it
     * without checks.
     */
    public void setListener(Listener listener) {
        if (listener == null) {
            throw new NullPointerException();
        }
        mListener = listener;
    }

    /**
     * Reads an integer meta-data entry from the service package's application info. The result is
     * 0 when there is no meta-data, when the package is missing, or on any other exception;
     * Bundle.getInt also gives 0 for an absent key.
     */
    private int getRuntimeVersion(final Context context, final String packageName) {
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo app = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            Bundle bundle = app.metaData;
            if (bundle != null) {
                return bundle.getInt("maxWaveServerVersion");
            } else {
                Log.w(TAG, "Can't get application info from " + packageName);
                return 0;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }


    /**
     * Returns the installed service package's versionCode, for example 42 when it is installed
     * with 42. It returns 0 when the context is null, the package is not found, or the versionCode
     * is 0.
     */
    private int getVersionCodeFromPackageInfo(final Context context, final String packageName) {
        Log.d(TAG, "getVersionCodeFromPackageInfo()");
        int versionCode = 0;
        PackageInfo packageInfo = null;
        try {
            if (context != null) {
                PackageManager packageManager = context.getPackageManager();
                packageInfo = packageManager.getPackageInfo(packageName, 0);
                if (packageInfo != null
                    && packageInfo.versionCode != 0) {
                    Log.d(TAG, " getVersionCode: " + packageInfo.versionCode + " FromPackageInfo: "
                          + packageName);
                    return packageInfo.versionCode;
                }
            }
        } catch (PackageManager.NameNotFoundException ex) {
            Log.w(TAG, "getVersionCodeFromPackageInfo() got ex = " + ex.toString());
        }

        return versionCode;
    }

    /**
     * Returns null when there is no server, the server has no extension interface or the remote
     * call fails.
     */
    public AssetFileDescriptor getControllerModelFileDescriptor(int index) {
        AssetFileDescriptor fd = null;
        if (mService == null) {
            return null;
        }
        try {
            Log.d(TAG, "VRActivityDecorator::getControllerModelFileDescriptor call IVRService_api1 getExtension");
            // A server can return a null extension, which is handled just below.
            IVRServiceExtension_api1 mExtension = mService.getExtension_2();

            if (mExtension == null) {
                Log.w(TAG, mOwner.getPackageName() + " can't get extension api to check server vrsion.");
                return null;
            }
            Log.d(TAG, "VRActivityDecorator::getControllerModelFileDescriptor call IVRServiceExtension_api1 getControllerModelFileDescriptor");
            fd = mExtension.getControllerModelFileDescriptor(index);
            return fd;
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return fd;
    }

    /**
     * With no server or a dead remote this returns a default-constructed configuration instead of
     * null, so callers always get an object.
     */
    public VRClientConfiguration getClientConfiguration() {
        if (mService == null) {
            return new VRClientConfiguration();
        }
        try {
            Log.d(TAG, "call IVRService_api1 getClientConfiguration");
            Bundle b = mService.getClientConfiguration(mToken);
            return VRClientConfiguration.Companion.from(b);
        }
        catch (RemoteException ex) {
            Log.e(TAG, "getClientConfiguration: remote is dead", ex);
            return new VRClientConfiguration();
        }
    }

    /**
     * Returns null if there is no server or the remote call fails.
     */
    public VRCompositorManager getCompositorManager() {
        VRCompositorManager manager = null;
        if (mService == null) {
            return null;
        }
        try {
            Log.d(TAG, "call IVRService_api1 getCompositorManager");
            IVRCompositorManager compositorManager = mService.getCompositorManager(mToken);
            // Wraps the remote compositor interface in a local VRCompositorManager. If the call
            // throws, manager stays null.
            manager = new VRCompositorManager(compositorManager);
        }
        catch (RemoteException ex) {
            Log.e(TAG, "getCompositorManager: remote is dead", ex);
        }
        return manager;
    }

    /**
     * Null until the asynchronous bind completes. After onDestroy, the returned client has already
     * been closed.
     */
    public VRClient getVRClient() { return mVRClient; }

    /**
     * Returns null if there is no server or the remote call fails.
     */
    public IVRCameraManager getCameraManager() {
        IVRCameraManager cameraManager = null;
        if (mService == null) {
            return null;
        }
        try {
            Log.d(TAG, "call IVRService_api1 getCameraManager");
            // Returns the server's camera interface unwrapped, unlike getCompositorManager.
            cameraManager = mService.getCameraManager(mToken);
        }
        catch (RemoteException ex) {
            Log.e(TAG, "getCompositorManager: remote is dead", ex);
        }
        return cameraManager;
    }

    /**
     * Returns null when there is no server or the remote call fails. Otherwise it returns the
     * server's asset interface as is.
     */
    public IVRAssetManager getAssetManager() {
        IVRAssetManager assetManager = null;
        if (mService == null) {
            return null;
        }
        try {
            Log.d(TAG, "call IVRService_api1 getAssetManager");
            assetManager = mService.getAssetManager(mToken);
        }
        catch (RemoteException ex) {
            Log.e(TAG, "remote is dead", ex);
        }
        return assetManager;
    }

    /**
     * Returns null if there is no server, the remote call fails, or the server has no module by
     * that name.
     */
    public IBinder getPluginModule(String moduleName) {
        IBinder binder = null;
        if (mService == null) {
            return null;
        }
        try {
            Log.d(TAG, "call IVRService_api1 getPluginModule");
            binder = mService.getPluginModule(mToken, moduleName);
        } catch (RemoteException ex) {
            Log.e(TAG, "getPluginModule("+moduleName+") remote is dead", ex);
        }
        return binder;
    }

    /**
     * Can be called from any thread; the listener always runs on the UI thread.
     */
    public void onNativeReady() {
        Log.d(TAG, "onNativeReady");
        mOwner.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mListener.onNativeReady();
            }
        });
    }

    private void connectVRClient() {
        // The callback runs when the bind completes, on the thread that completes it, so it can
        // run after onDestroy.
        VRClient.bindAsync(mOwner).thenAccept(new Consumer<VRClient>() {
            @Override
            public void accept(VRClient vrClient) {
                Log.i(TAG, "VRClient connected: " + vrClient);
                // If the Activity was destroyed first, the new client is closed and not stored,
                // and onConnected is not called.
                if (mDestroyed) {
                    if (vrClient != null) vrClient.close();
                    return;
                }
                // A reconnect replaces the client of the previous connection.
                if (null != mVRClient) mVRClient.close();
                mVRClient = vrClient;
                // The listener runs only after mVRClient is assigned, so getVRClient already
                // returns the new client inside onConnected.
                mListener.onConnected();
            }
        });
    }
}
