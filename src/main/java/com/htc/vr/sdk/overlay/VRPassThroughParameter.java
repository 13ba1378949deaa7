/*
 * Turns a JSON string into public pass-through settings: enable flags, fade-in positions and
 * alphas, per-eye crop margins, width and height scale, and two translation and rotation arrays.
 * Values are read through JsonUtil helpers and the fields are then used directly by other code.
 * Any parse failure is caught and logged. Fields not yet reached stay at their zero or null
 * initial values, and mIsDefault records whether the whole parse finished.
 */
package com.htc.vr.sdk.overlay;

import android.util.Log;

import com.htc.vr.sdk.util.JsonUtil;

import java.util.Arrays;

import org.json.JSONObject;

public class VRPassThroughParameter {
    private static final String TAG = "VRPassThroughParameter";

    /**
     * Becomes false only when every section was read without an exception, so true means some or
     * all fields still hold their initial values.
     */
    private boolean mIsDefault = true;
    public boolean mEnable = false;
    public boolean mFadeInEnable = false;
    public int mBeginPosition = 0;
    public int mEndPosition = 0;
    public float mBeginAlpha = 0.0f;
    public float mEndAlpha = 0.0f;
    public float mCropLeft = 0.0f;
    public float mCropTop = 0.0f;
    public float mCropRight = 0.0f;
    public float mCropBottom = 0.0f;
    public float mCropLeft2 = 0.0f;
    public float mCropTop2 = 0.0f;
    public float mCropRight2 = 0.0f;
    public float mCropBottom2 = 0.0f;
    public float mWidthScale = 0.0f;
    public float mHeightScale = 0.0f;
    public float[] mTranslation;
    public float[] mRotation;
    public float[] mTranslation2;
    public float[] mRotation2;

    public VRPassThroughParameter(String json) {
        try {
            JSONObject jsonObject = JsonUtil.getJSONObjectFromString(json);
            // A null object from JsonUtil skips all parsing, leaves every field at its initial
            // value and keeps mIsDefault true.
            if (jsonObject != null) {
                mEnable = JsonUtil.getJsonBoolean(jsonObject, "enable", true);
                mFadeInEnable = JsonUtil.getJsonBoolean(jsonObject, "enable_fadein_effect", true);
                // org.json's getJSONObject throws when the key is missing, so an absent "fadein",
                // "crop_area", "scale" or "pose" section jumps to the catch; fields read earlier
                // keep their parsed values.
                JSONObject fadeinJsonObject = jsonObject.getJSONObject("fadein");
                if (fadeinJsonObject != null) {
                    mBeginPosition = JsonUtil.getJsonInt(fadeinJsonObject, "beginPosition", 30);
                    mEndPosition = JsonUtil.getJsonInt(fadeinJsonObject, "endPosition", 40);
                    mBeginAlpha = JsonUtil.getJsonFloat(fadeinJsonObject, "beginAlpha", 0.0f);
                    mEndAlpha = JsonUtil.getJsonFloat(fadeinJsonObject, "endAlpha", 1.0f);
                }
                JSONObject cropAreaJsonObject = jsonObject.getJSONObject("crop_area");
                if (cropAreaJsonObject != null) {
                    // Fields without the 2 suffix come from the leftEye keys and those with it
                    // from the rightEye keys; the same pattern holds for the pose arrays below.
                    mCropLeft = JsonUtil.getJsonFloat(cropAreaJsonObject, "leftEyeCropLeft", 0.0f);
                    mCropTop = JsonUtil.getJsonFloat(cropAreaJsonObject, "leftEyeCropTop", 0.0f);
                    mCropRight = JsonUtil.getJsonFloat(cropAreaJsonObject, "leftEyeCropRight", 0.0f);
                    mCropBottom = JsonUtil.getJsonFloat(cropAreaJsonObject, "leftEyeCropBottom", 0.0f);
                    mCropLeft2 = JsonUtil.getJsonFloat(cropAreaJsonObject, "rightEyeCropLeft", 0.0f);
                    mCropTop2 = JsonUtil.getJsonFloat(cropAreaJsonObject, "rightEyeCropTop", 0.0f);
                    mCropRight2 = JsonUtil.getJsonFloat(cropAreaJsonObject, "rightEyeCropRight", 0.0f);
                    mCropBottom2 = JsonUtil.getJsonFloat(cropAreaJsonObject, "rightEyeCropBottom", 0.0f);
                }
                JSONObject scaleJsonObject = jsonObject.getJSONObject("scale");
                if (scaleJsonObject != null) {
                    // The values passed to JsonUtil here (1.1f) differ from the field initializers
                    // (0.0f), so a failed parse leaves the scale at zero.
                    mWidthScale = JsonUtil.getJsonFloat(scaleJsonObject, "widthRatio", 1.1f);
                    mHeightScale = JsonUtil.getJsonFloat(scaleJsonObject, "heightRatio", 1.1f);
                }

                JSONObject poseJsonObject = jsonObject.getJSONObject("pose");
                if (poseJsonObject != null) {
                    // These arrays stay null unless the pose section is reached; their lengths
                    // depend only on the JSON arrays, and no size is checked here.
                    mTranslation = JsonUtil.getJsonFloatArray(poseJsonObject, "translation");
                    mRotation = JsonUtil.getJsonFloatArray(poseJsonObject, "rotation");
                    mTranslation2 = JsonUtil.getJsonFloatArray(poseJsonObject, "translation2");
                    mRotation2 = JsonUtil.getJsonFloatArray(poseJsonObject, "rotation2");
                }
                mIsDefault = false;
            }
        } catch (Exception e) {
            Log.e(TAG, "VRPassThroughParameter() e =" + e);
        }
    }

    @Override
    public String toString() {
        // Arrays.toString prints "null" for arrays that were never parsed, so this stays usable
        // after a partial or failed parse.
        String str = "{ mIsDefault = " + mIsDefault
                + " mEnable = " + mEnable + " mFadeInEnable = " + mFadeInEnable
                + " mBeginPosition = " + mBeginPosition + " mEndPosition = " + mEndPosition
                + " mBeginAlpha = " + mBeginAlpha + " mEndAlpha = " + mEndAlpha
                + " mCropLeft = " + mCropLeft  + " mCropTop = " + mCropTop
                + " mCropRight = " + mCropRight  + " mCropBottom = " + mCropBottom
                + " mCropLeft2 = " + mCropLeft2  + " mCropTop2 = " + mCropTop2
                + " mCropRight2 = " + mCropRight2  + " mCropBottom2 = " + mCropBottom2
                + " mWidthScale = " + mWidthScale + " mHeightScale = " + mHeightScale
                + " mTranslation = " + Arrays.toString(mTranslation) + " mRotation = " + Arrays.toString(mRotation)
                + " mTranslation2 = " + Arrays.toString(mTranslation2) + " mRotation2 = " + Arrays.toString(mRotation2) + "}";
        return str;
    }
}
