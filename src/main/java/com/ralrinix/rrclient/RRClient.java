/*
 * Runs a VR streaming client: it reads settings from a JSON file on external storage, passes them
 * to a native library, opens an RTSP stream and feeds the decoded video into two GL textures, one
 * per eye. onCreate checks storage permission, reads the IP, port and HMD settings, initialises
 * native state, starts Choreographer vsync callbacks and starts a handler thread that owns the
 * render context and both SurfaceTextures. onResume, on a worker thread, waits until that thread
 * sets mIsContextInit, then binds the surfaces as decoder outputs and starts the stream; onPause
 * stops and releases it. The shared lock keeps those start and stop workers from overlapping, and
 * mIsExited ends both the texture loop and the wait.
 */
package com.ralrinix.rrclient;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.SurfaceTexture;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.Choreographer;
import android.view.Surface;

import com.htc.vr.sdk.VRActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

public class RRClient extends VRActivity implements Choreographer.FrameCallback
{

  static {
    // Must run before any native method below is called; if the library cannot be loaded, the
    // class fails to initialise.
    System.loadLibrary("native-wvr-jni");
  }

  private Handler mHandler;
  private HandlerThread mThread;
  /**
   * Taken by the start worker in onResume and the stop worker in onPause, so stream setup and
   * teardown run one after the other.
   */
  private Lock lock = new ReentrantLock();
  /**
   * volatile because onDestroy writes it on the main thread while the decode loop and the onResume
   * worker read it.
   */
  volatile boolean mIsExited = false;

  /**
   * Written by verifyStoragePermissions and onRequestPermissionsResult; onCreate and loadConfigs
   * read the config file only while it is true.
   */
  boolean mIsStoragePermission = false;

  /**
   * Set by the decode thread once both Surfaces exist; the onResume worker polls it before it
   * touches mLeftSurface or mRightSurface.
   */
  volatile boolean mIsContextInit     = false;
  /**
   * Loaded from config.json on first use and then reused; setConfigs edits it in place and
   * saveConfigs writes it back whole.
   */
  JSONObject mJsonConfigs = null;
  String   mUrlIp = "";
  String   mIntentIP   = "";
  String   mHmdDevice = "";
  String   mHostUrl = "";
  /**
   * -1 means the launch intent gave no port, so mPort keeps its config or default value.
   */
  int      mIntentPort = -1;
  int      mRenderWidth = 0;
  int      mRenderHeight = 0;
  float    mRenderSizeScale = 0.0f;
  float    mRenderOverfillScale = 0.0f;
  /**
   * Default RTSP port, replaced by the config "Port" key and then by a positive intent port.
   */
  int      mPort = 554;
  boolean  mUseAutoPrecdictTime = false;
  int      mCtlPredcitRate = 0;
  float    mHmdPredictRatio = 0.0f;
  float    mCtlPredictRatio = 0.0f;
  /**
   * These three start at -1 so that loadConfigs, which forwards only values of zero or more, skips
   * them when the config lacks them; the prediction times are held in seconds.
   */
  float    mHmdPredict = -1.0f;
  float    mControllerPredict = -1.0f;
  float    mMaxHmdPredictTime = 0.0f;
  float    mMaxCtlPredictTime = 0.0f;
  float    mRoomHeight = -1.0f;

  static private String[] PERMISSIONS_STORAGE = {
          "android.permission.INTERNET",
          "android.permission.READ_EXTERNAL_STORAGE",
          "android.permission.WRITE_EXTERNAL_STORAGE" };
  private static final int REQUEST_EXTERNAL_STORAGE = 1;
  private static final String TAG = "SimulatorServer";
  private Surface mLeftSurface;
  private Surface mRightSurface;
  private SurfaceTexture mLeftSurfaceTexture;
  private SurfaceTexture mRightSurfaceTexture;

  private String getPoseDeviceIp(){
    Log.i(TAG, "<log begin> getPoseDeviceIp:");
    WifiManager wifi_service = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
    Log.i(TAG, "<log end> getPoseDeviceIp: wifi_service");
    WifiInfo wifiInfo = wifi_service.getConnectionInfo();
    Log.i(TAG, "<log end> getPoseDeviceIp: wifi_info");
    int ipAddress = wifiInfo.getIpAddress();
    Log.i(TAG, "<log end> getPoseDeviceIp: getIpAddress()");
    // The Wi-Fi address arrives as an int whose lowest byte is the first dotted part, so
    // 0x04030201 formats as 1.2.3.4.
    String ip = String.format("%d.%d.%d.%d", (ipAddress & 0xff),(ipAddress >> 8 & 0xff),(ipAddress >> 16 & 0xff),(ipAddress >> 24 & 0xff));
    Log.i(TAG, "<log end> getPoseDeviceIp: ip parser");
    Log.i(TAG, "<log end> getPoseDeviceIp:");

    return ip;
  }

  /**
   * When write access is missing it requests all three permissions and leaves the flag false; the
   * answer arrives later in onRequestPermissionsResult, so the onCreate call that runs first on a
   * launch without permission skips the config reads.
   */
  public void verifyStoragePermissions(Activity activity) {
    int permission = ActivityCompat.checkSelfPermission(activity,
        android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

    if (permission != PackageManager.PERMISSION_GRANTED) {
      Log.i("spdlog", "verifyStoragePermissions() no permission ");
      ActivityCompat.requestPermissions(
          activity,
          PERMISSIONS_STORAGE,
          REQUEST_EXTERNAL_STORAGE
      );
      mIsStoragePermission = false;
    }else{
      mIsStoragePermission = true;
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    int readPermission  = 0;
    switch (requestCode) {
      case REQUEST_EXTERNAL_STORAGE:
        // grantResults may be empty when the request was cancelled
        if (grantResults.length > 2) {
          Log.i("spdlog", "onRequestPermissionsResult() " + grantResults[0]    + "," + grantResults[1] + "," + grantResults[2]);
        }

        if (grantResults.length > 0){
          readPermission  = grantResults[0];
        }
        // Only the third result, which matches WRITE_EXTERNAL_STORAGE in PERMISSIONS_STORAGE,
        // decides the flag; a cancelled request with an empty array leaves it false.
        mIsStoragePermission = grantResults.length > 2 && grantResults[2] == PackageManager.PERMISSION_GRANTED;
    }
  }

  /**
   * Rotates the log once rrClient.log exceeds 3,000,000 bytes: the old rrClient1.log is deleted
   * and the current file renamed into its place, so at most one older copy is kept.
   */
  public void ResetLog()
  {
        String ExternalPath = Environment.getExternalStorageDirectory().getPath() ;
        File logFile = new File(ExternalPath + "/" + "rrClient.log");
        File logFile2 = new File(ExternalPath + "/" + "rrClient1.log");
        if (logFile.exists() && (logFile.length() > (3 * 1000 * 1000)))
        {
          if(logFile2.exists())
          {
            logFile2.delete();
          }

          logFile.renameTo(logFile2);
        }
  }

  /**
   * Reads the file in a single read sized by available() and decodes it with the platform default
   * charset. A missing file, a read error or invalid JSON all produce an empty JSONObject, so
   * callers never receive null.
   */
  public JSONObject getConfigJson(){
    String ExternalPath = Environment.getExternalStorageDirectory().getPath() ;
    ExternalPath += "/DirectPreview";
    File file = new File(ExternalPath, "config.json");
    try {
      Log.d("spdlog", "getConfigJson() file.exists:" + file.exists() + ", path:" + file.getPath());
      if(file.exists()){
        FileInputStream is = new FileInputStream (file);
        byte[] buffer = new byte[is.available()];
        is.read(buffer);
        is.close();
        String JsonStr = new String(buffer);
        return new JSONObject(JsonStr);
      }
    } catch (IOException e) {
      Log.e("spdlog", "getConfigJson() IOException:" + e.getMessage());
    } catch (JSONException e) {
      Log.e("spdlog", "getConfigJson() JSONException:" + e.getMessage());
    }
    return new JSONObject();
  }

  /**
   * Overwrites config.json with the whole current object; nothing is written while mJsonConfigs is
   * still null, and write errors are only logged.
   */
  public void saveConfigs(){
    String ExternalPath = Environment.getExternalStorageDirectory().getPath() ;
    ExternalPath += "/DirectPreview/config.json";
    if(mJsonConfigs != null){
      try (FileWriter file = new FileWriter(ExternalPath, false)) {
        file.write(mJsonConfigs.toString());
        logDebug("saveConfigs() Successfully save JSON Object to File.");
      } catch (IOException e) {
        logDebug("saveConfigs() IOException:" + e.getMessage());
      }
    }
  }

  /**
   * Updates one setting in both the field and the JSON object, then saves the whole file; an
   * unknown type changes nothing but still triggers the save. A non-numeric value throws
   * NumberFormatException out of this method before the save.
   */
  public void setConfigs(String type, String value){
    if(mJsonConfigs == null){
      mJsonConfigs = getConfigJson();
    }
    try {
      logDebug("setConfigs() type:" + type + ",value:" + value);
      if(type.equals("RenderSizeScale")){
        // Truncates to one decimal place: "0.87" becomes 8 and then 0.8.
        int nVal = (int)(Float.parseFloat(value) * 10);
        mRenderSizeScale = nVal / 10.0f;
        mJsonConfigs.put(type, mRenderSizeScale);
        logDebug("setConfigs() mRenderSizeScale:" + mRenderSizeScale + ",Json value:" + mJsonConfigs.getDouble("RenderSizeScale"));
      }
      else if(type.equals("UseAutoPrecdictTime")){
         mUseAutoPrecdictTime = Boolean.parseBoolean(value);
         mJsonConfigs.put(type, mUseAutoPrecdictTime);
         logDebug("setConfigs() mUseAutoPrecdictTime:" + mUseAutoPrecdictTime + ",Json value:" +  mJsonConfigs.getBoolean("UseAutoPrecdictTime"));
      }
      else if(type.equals("HmdPredict")){
        // The value comes in whole milliseconds, which the JSON keeps, while the field holds
        // seconds: "15" stores 15 and sets 0.015.
        int nVal = Integer.parseInt(value);
        mHmdPredict = nVal / 1000.0f;
        mJsonConfigs.put(type, nVal);
        logDebug("setConfigs() mHmdPredict:" + mHmdPredict + ",Json value:" + mJsonConfigs.getInt("HmdPredict"));
      }
      else if(type.equals("ControllerPredict")){
        int nVal = Integer.parseInt(value);
        mControllerPredict = nVal / 1000.0f;
        mJsonConfigs.put(type, nVal);
        logDebug("setConfigs() mControllerPredict:" + mControllerPredict + ",Json value:" + mJsonConfigs.getInt("ControllerPredict"));
      }
      else if(type.equals("RoomHeight")){
        // Truncates to centimetres: "1.756" becomes 175 and then 1.75.
        int nVal = (int)(Float.parseFloat(value) * 100);
        mRoomHeight = nVal / 100.0f;
        mJsonConfigs.put(type, mRoomHeight);
        logDebug("setConfigs() mRoomHeight nVal:" + nVal + ",mRoomHeight:"  + mJsonConfigs.getDouble("RoomHeight"));
      }
    } catch (JSONException e) {
      logDebug("setConfigs() JSONException:" + e.getMessage());
    }
    saveConfigs();
    // A render scale change stops and releases the stream and closes the activity right after the
    // save; the saved value reaches native code only through a later loadConfigs.
    if(type.equals("RenderSizeScale")){
      stopClient();
      finish();
    }
  }

  /**
   * Missing keys leave their fields at the current values. A key of the wrong type throws
   * JSONException, which skips the keys after it, but the forwarding below still runs with
   * whatever was read.
   */
  public void loadConfigs()
  {
    if (!mIsStoragePermission) {
      Log.e("loadConfigs", "No storage permission. Cannot load config!");
      return; // Do not proceed
    }
    if(mJsonConfigs == null){
      mJsonConfigs = getConfigJson();
    }
    try {
      if(mJsonConfigs.has("IP")) {
        mUrlIp = mJsonConfigs.getString("IP");
      }
      if(mJsonConfigs.has("HMD")) {
        mHmdDevice = mJsonConfigs.getString("HMD");
      }
      if(mJsonConfigs.has("RenderWidth")) {
        mRenderWidth = mJsonConfigs.getInt("RenderWidth");
      }
      if(mJsonConfigs.has("RenderHeight")) {
        mRenderHeight = mJsonConfigs.getInt("RenderHeight");
      }
      if(mJsonConfigs.has("RenderSizeScale")) {
        mRenderSizeScale =  (float) mJsonConfigs.getDouble("RenderSizeScale");
      }
      if(mJsonConfigs.has("RenderOverfillScale")) {
        mRenderOverfillScale =  (float) mJsonConfigs.getDouble("RenderOverfillScale");
      }
      if(mJsonConfigs.has("UseAutoPrecdictTime")) {
        mUseAutoPrecdictTime =  mJsonConfigs.getBoolean("UseAutoPrecdictTime");
      }
      if(mJsonConfigs.has("CtlPredictRate")) {
        mCtlPredcitRate =  mJsonConfigs.getInt("CtlPredictRate");
      }
      if(mJsonConfigs.has("HmdPredictRatio")) {
        mHmdPredictRatio =  (float) mJsonConfigs.getDouble("HmdPredictRatio");
      }
      if(mJsonConfigs.has("CtlPredictRatio")) {
        mCtlPredictRatio =  (float) mJsonConfigs.getDouble("CtlPredictRatio");
      }
      if(mJsonConfigs.has("MaxHmdPredictTimeInMs")) {
        mMaxHmdPredictTime =  (float) mJsonConfigs.getDouble("MaxHmdPredictTimeInMs");
      }
      if(mJsonConfigs.has("MaxCtlPredictTimeInMs")) {
        mMaxCtlPredictTime =  (float) mJsonConfigs.getDouble("MaxCtlPredictTimeInMs");
      }
      if(mJsonConfigs.has("HmdPredict")) {
        // The file stores prediction times in milliseconds; dividing by 1000 gives seconds, so 20
        // becomes 0.02.
        mHmdPredict = (float) mJsonConfigs.getDouble("HmdPredict")/1000.0f;
      }
      if(mJsonConfigs.has("ControllerPredict")) {
        mControllerPredict = (float) mJsonConfigs.getDouble("ControllerPredict")/1000.0f;
      }
      if(mJsonConfigs.has("RoomHeight")) {
        mRoomHeight = (float) mJsonConfigs.getDouble("RoomHeight");
      }
    } catch (JSONException e) {
      Log.e("spdlog", "loadConfigs() JSONException:" + e.getMessage());
    }
    // Each value is forwarded only within its valid range: sizes and scales must be positive, and
    // ratios, times and height must be zero or more. The ratios and maximum times default to 0, so
    // they are always sent, while the -1 defaults keep absent prediction times and room height
    // from being sent. Auto-predict is always sent.
    if (!mHmdDevice.isEmpty()) {
      setHmdDevice(mHmdDevice);
    }
    if(mRenderWidth > 0 && mRenderHeight > 0){
      setRenderTextureSize(mRenderWidth, mRenderHeight);
    }
    if(mRenderSizeScale > 0){
      setRenderTargetScale(mRenderSizeScale);
    }
    if(mRenderOverfillScale > 0){
      setRenderOverfillScale(mRenderOverfillScale);
    }
    setAutoPredict(mUseAutoPrecdictTime);
    if(mCtlPredcitRate > 0){
      setCtlPredictRate(mCtlPredcitRate);
    }
    if(mHmdPredictRatio >= 0.0f){
      setHmdPredictRatio(mHmdPredictRatio);
    }
    if(mCtlPredictRatio >= 0.0f){
      setCtlPredictRatio(mCtlPredictRatio);
    }
    if(mMaxHmdPredictTime >= 0.0f){
      setMaxHmdPredictTime(mMaxHmdPredictTime);
    }
    if(mMaxCtlPredictTime >= 0.0f){
      setMaxCtlPredictTime(mMaxCtlPredictTime);
    }
    if(mHmdPredict >= 0.0f){
      setHmdPredictTime(mHmdPredict);
    }
    if(mControllerPredict >= 0.0f){
      setControllerPredictTime(mControllerPredict);
    }
    if(mRoomHeight >= 0.0f){
      setRoomHeight(mRoomHeight);
    }
  }

  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle icicle) {
    verifyStoragePermissions(this);
    super.onCreate(icicle);
    String versionName = "0.4.2-build-20211118131514";

    // The "SetIP" extra takes "host" or "host:port"; "host:8554" sets mIntentIP to host and
    // mIntentPort to 8554, and a leading colon or no colon keeps the whole string as the host with
    // port -1. A non-numeric port throws NumberFormatException.
    String intent_ip = getIntent().getStringExtra("SetIP");
    if (intent_ip != null && intent_ip.length() > 0) {
      if (intent_ip.indexOf(":") > 0) {
        String []arrIP = intent_ip.split(":");
        mIntentIP = arrIP[0];
        mIntentPort = Integer.valueOf(arrIP[1]);
      }
      else {
        mIntentIP = intent_ip;
        mIntentPort = -1;
      }
    }

    // Only the IP, port and HMD keys are read here; loadConfigs reads the rest.
    if (mIsStoragePermission){
      if (mJsonConfigs == null){
        mJsonConfigs = getConfigJson();
      }

      try {
        if (mJsonConfigs.has("IP")) {
          mUrlIp = mJsonConfigs.getString("IP");
        }
        if (mJsonConfigs.has("Port")) {
          mPort = mJsonConfigs.getInt("Port");
        }
        if (mJsonConfigs.has("HMD")) {
          mHmdDevice = mJsonConfigs.getString("HMD");
        }
      }catch (JSONException e) {
        e.printStackTrace();
      }
    }

    Log.d("spdlog", "onCreate() mIsStoragePermission:" + mIsStoragePermission);
    // Native setup order: RRInit receives the permission flag, then the JNI context gets the asset
    // manager, then vsync callbacks begin.
    RRInit(mIsStoragePermission);
    initJNIContext(getResources().getAssets());
    Choreographer.getInstance().postFrameCallback(this);

    // The runnable posted here loops until exit, so it occupies this thread's looper for the life
    // of the activity.
    mThread = new HandlerThread("H264StreamThread");
    mThread.start();
    mHandler = new Handler(mThread.getLooper());
    mHandler.post(hardwareDecodeThread);
    RRVersionInfo(versionName);

    // On the shutdown broadcast the native side is told the app is stopping before the activity
    // finishes.
    BroadcastReceiver myReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context ctx, Intent intent) {
        notifyAppStop();
        finish();
      }
    };
    registerReceiver(myReceiver, new IntentFilter("com.htc.vr.directpreview.agent.SHUTDOWN"));
  }

  /**
   * SurfaceTexture.updateTexImage must run on the thread holding the GL context that owns the
   * texture, so the context, the textures for handles 0 and 1 (left and right) and every update
   * stay on this thread. Each pass waits for the native decoder, latches the newest frame into
   * each texture, stamps the update and signals the renderer.
   */
  Runnable hardwareDecodeThread =
      new Runnable() {
        @Override
        public void run() {
          logDebug("H264StreamThread() start ");
          initRenderContext();
          mLeftSurfaceTexture = new SurfaceTexture(wvrGetTextureHandle(0));
          mRightSurfaceTexture = new SurfaceTexture(wvrGetTextureHandle(1));
          mLeftSurface = new Surface(mLeftSurfaceTexture);
          mRightSurface = new Surface(mRightSurfaceTexture);
          mIsContextInit = true;
          logDebug("H264StreamThread() wvrInit() done ");
          while (!Thread.interrupted() && !mIsExited) {
            try {
              waitDecodeFinished();
              if(!mIsExited){
                // Each sleep is 1 ms plus 300000 ns, so 1.3 ms before each texture latch.
                Thread.sleep(1, 300000);
                mLeftSurfaceTexture.updateTexImage();
                Thread.sleep(1, 300000);
                mRightSurfaceTexture.updateTexImage();
                stampUpdateTexture();
              }
              // Runs even after mIsExited is set, once more just before the loop ends.
              notifyRender();
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
          logDebug("H264StreamThread() done ");
        }
      };

  @Override
  public void doFrame(long frameTimeNanos) {
    // Choreographer callbacks fire once, so re-posting keeps vsync times flowing each frame; the
    // nanosecond time is widened to double.
    Choreographer.getInstance().postFrameCallback(this);
    updateVsyncTime(frameTimeNanos);
  }

  @Override
  protected void onPause() {
    logDebug("onPause() start ");
    // The stop runs on its own thread under the lock, so it waits for any start still in progress
    // on the onResume worker.
    Thread t = new Thread(new Runnable() {
      public void run() {
        lock.lock();
        try {
          stopClient();
        }catch(Exception e){
          logDebug("onResume() Exception: " + e.getMessage());
        }finally {
          lock.unlock();
        }
      }
    });
    t.start();

    super.onPause();
    Choreographer.getInstance().removeFrameCallback(this);
    logDebug("onPause() done ");
  }

  @Override
  protected void onResume() {
    logDebug("onResume() start ");
    Thread t = new Thread(new Runnable() {
      public void run() {
        lock.lock();
        try {
          logDebug("onResume() RRClientOpenRTSPUrl() start ");
          // Intent values replace the config values on every resume.
          if (mIntentIP.length() > 0) {
            mUrlIp = mIntentIP;
          }
          if (mIntentPort > 0) {
            mPort = mIntentPort;
          }
          String host = "rtsp://192.168.137.214:" + mPort + "/live";
          if (mUrlIp != null && mUrlIp.length() > 0) {
            host = "rtsp://" + mUrlIp + ":" + mPort + "/live";
          }

          // Polls every 500 ms until the decode thread publishes the surfaces; if mIsExited is set
          // first, the stream is not started.
          while(!mIsContextInit && !mIsExited ){
            try {
              Thread.sleep(500);
              logDebug("onResume() wait wvr init");
            } catch (Exception e) {

            }
          }
          if(mIsContextInit){
            // Both decoder outputs are set before the URL is opened and the client started.
            setLeftDecoderWindow(mLeftSurface);
            setRightDecoderWindow(mRightSurface);
            RRClientOpenRTSPUrl(host);
            RRClientRun();
          }
          logDebug("onResume() RRClientOpenRTSPUrl() done ");
        }catch(Exception e){
          logDebug("onResume() Exception: " + e.getMessage());
        }finally {
          lock.unlock();
        }
      }
    });
    t.start();

    // Restores the vsync callback that onPause removed.
    Choreographer.getInstance().postFrameCallback(this);

    super.onResume();
    logDebug("onResume() done ");
  }

  @Override
  protected void onStop() {
    logDebug("onStop() start ");
    super.onStop();
    logDebug("onStop() done ");
  }

  /**
   * Setting mIsExited ends the decode loop and any resume wait, quitting the looper stops the
   * handler thread once its runnable returns, and the process then kills itself, so nothing runs
   * after this.
   */
  @Override
  protected void onDestroy() {
    logDebug("onDestroy()");
    Choreographer.getInstance().removeFrameCallback(this);
    finish();
    mIsExited = true;
    mThread.quit();
    super.onDestroy();
    android.os.Process.killProcess(android.os.Process.myPid());
  }

  /**
   * Stop comes before release; onPause and a render scale change in setConfigs both use this.
   */
  protected void stopClient(){
    logDebug("stopClient() start ");
    RRClientStop();
    RRClientRelease();
    logDebug("stopClient() done ");
  }

  /**
   * Native bindings into the library loaded above; the prediction time setters take seconds, as
   * loadConfigs converts them.
   */
  public native int RRClientGetConnectStatus();
  public native boolean RRClientOpenRTSPUrl(String host);
  public native void RRClientRun();
  public native void RRClientStop();
  public native void RRClientRelease();
  public native boolean RRClientIsRunning();
  public native void initJNIContext(AssetManager jAssetManager);
  public native void initRenderContext();
  public native void RRInit(boolean writePermission);
  public native void setLeftDecoderWindow(Surface surface);
  public native void setRightDecoderWindow(Surface surface);
  public native void logDebug(String logStr);
  public native void notifyRender();
  public native void notifyAppStop();
  public native int wvrGetTextureHandle(int layer);
  public native void waitDecodeFinished();
  public native void stampUpdateTexture();
  public native void updateVsyncTime(double vsyncTime);
  public native void setHmdDevice(String hmdDevice);
  public native void RRVersionInfo(String versionName);
  public native void setRenderTextureSize(int textureWidth, int textureHeight);
  public native void setRenderTargetScale(float renderTargetScale);
  public native void setRenderOverfillScale(float renderOverfillScale);
  public native void setAutoPredict(boolean useAuto);
  public native void setCtlPredictRate(int ctlPredictRate);
  public native void setHmdPredictRatio(float hmdPredictRatio);
  public native void setCtlPredictRatio(float ctlPredictRatio);
  public native void setHmdPredictTime(float hmdPredictTime);
  public native void setControllerPredictTime(float controllerPredictTime);
  public native void setMaxHmdPredictTime(float maxHmdPredictTime);
  public native void setMaxCtlPredictTime(float maxCtlPredictTime);
  public native void setRoomHeight(float roomHeight);

  public static native void dumpMatrix(String mat, float[] arr);
}
