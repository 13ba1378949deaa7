package vive.wave.vr.oem.lib;

import android.graphics.Bitmap;

interface IVRCustomizedOEMService_api1 {
    void sendScreenshot(in Bitmap bitmap);
}
