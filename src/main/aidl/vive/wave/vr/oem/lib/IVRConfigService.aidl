package vive.wave.vr.oem.lib;

import android.graphics.Bitmap;

interface IVRConfigService {
    Bitmap getVirtualWallTileImage();
    Bitmap getVirtualWallCameraImage();
    float getVirtualWallScaledTile();
    float getVirtualWallScaledCamera();
    float getVirtualWallExtendHeight();
    String getConfigValue(String key);
}
