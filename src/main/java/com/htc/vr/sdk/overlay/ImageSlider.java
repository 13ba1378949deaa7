/*
 * Drives a looping frame animation on the Handler of the thread that builds it. Each step of its
 * Runnable either decodes one numbered PNG-style asset, resized to mWidth x mHeight, or takes the
 * next Bitmap from a caller-supplied list. It passes that Bitmap to the OnDrawListener, sleeps for
 * the slide interval and posts itself again. start() and stop() toggle mIsStarted and reset the
 * index, and the OnErrorListener is polled at the top of every step.
 */
package com.htc.vr.sdk.overlay;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class ImageSlider {
    private static final String TAG = "ImageSlider";
    private boolean mIsStarted = false;
    private OnDrawListener mOnDrawListener = null;
    private OnErrorListener mOnErrorListener = null;

    /**
     * Asset path pieces used only by the file-based constructor, which overwrites both; the
     * list-based constructor never reads them.
     */
    private String mFileNamePrefix = "Loading_128_80f/Loading_128_80f_0";
    private String mFileExt = ".png";
    /**
     * Overwritten with each decoded asset's real size in getBitmapFromAsset; mWidth/mHeight hold
     * the requested output size, 128x128 unless setResize is called.
     */
    private int mDefaultWidth = 128;
    private int mDefaultHeight = 128;
    private int mWidth = mDefaultWidth;
    private int mHeight = mDefaultHeight;
    private Context mContext = null;
    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so that thread must
     * have one, and every Runnable step and sleep runs on it.
     */
    private Handler mHandler = new Handler();
    private int mDefaultImageFileStartIndex = 1;
    private int mImageFileIndex = mDefaultImageFileStartIndex;
    private int mImageFileIndexMax = 80;
    private Runnable mRunnable;
    /**
     * Together the two sleep parts give 16 ms + 666666 ns, about 16.67 ms per frame, which is
     * roughly 60 frames a second before decode and draw time.
     */
    private int mImageSlideMs = 16;
    private int mImageSlideNs = 666666;

    private List<Bitmap> mBitmap;

    public interface OnErrorListener {
        boolean onError();
    }

    public interface OnDrawListener {
        void onDraw(Bitmap bitmap);
    }

    /**
     * Setting drawing listener
     *
     * @param l OnDrawListener.
     */
    public void setOnDrawListener(OnDrawListener l) {
        mOnDrawListener = l;
    }

    /**
     * Setting error listener
     *
     * @param l OnErrorListener.
     */
    public void setOnErrorListener(OnErrorListener l) {
        mOnErrorListener = l;
    }

    /**
     * ImageSlider Constructor
     *
     * @param context        Context of the application.
     * @param fileIndexStart file index of the first picture.
     * @param maxSize        max picture count on the folder of asset.
     * @param filePrefix     file name prefix of the file.
     * @param fileExt        file extension of the file.
     */
    public ImageSlider(Context context, int fileIndexStart, int maxSize, String filePrefix, String fileExt) {
        mContext = context;

        mDefaultImageFileStartIndex = fileIndexStart;
        mImageFileIndex = mDefaultImageFileStartIndex;
        mImageFileIndexMax = maxSize;
        mFileNamePrefix = filePrefix;
        mFileExt = fileExt;

        // One step of the asset animation: check the started flag and the error listener, load and
        // draw one frame, advance the index, sleep, then post itself again.
        mRunnable = new Runnable() {
            @Override
            public void run() {
                if (!mIsStarted) {
                    Log.d(TAG, "mIsStarted = " + mIsStarted);
                    return;
                }

                // A true result from the error listener ends the loop through stop(), which also
                // resets the index to the start value.
                if (mOnErrorListener != null
                        && mOnErrorListener.onError()) {
                    Log.d(TAG, "onError occurred, stop runnable");
                    stop();
                    return;
                }
                // The index is read and then incremented, so the name uses the current frame
                // number and mImageFileIndex already points at the next one.
                String fileName = getLoadingFileName(mImageFileIndex ++);
                // Only a negative index yields an empty name; the index is reset but nothing is
                // reposted, so no further step is scheduled while mIsStarted stays true.
                if (fileName == null
                        || fileName.isEmpty()) {
                    Log.d(TAG, "Invalid fileName = " + fileName + "reset ImageSliders");
                    mImageFileIndex = mDefaultImageFileStartIndex;
                    return;
                }
                Bitmap bitmap = getBitmapFromAsset(fileName);
                // A missing or undecodable asset also resets the index and schedules nothing
                // further, so start() refuses to restart until stop() has been called.
                if (bitmap == null) {
                    Log.d(TAG, "Invalid fileName from asset folder = " + fileName + "reset ImageSliders");
                    mImageFileIndex = mDefaultImageFileStartIndex;
                    return;
                }

                if (mOnDrawListener != null && bitmap != null) {
                    mOnDrawListener.onDraw(bitmap);
                }
                // The Bitmap is recycled right after onDraw, so a listener must copy or upload its
                // pixels inside the callback and not keep the reference.
                if (bitmap != null) {
                    bitmap.recycle();
                }
                // With start 1 and max 80, frame 80 leaves the index at 81, which is above the
                // max, so the next step shows frame 1 again.
                if (mImageFileIndex > mImageFileIndexMax) {
                    mImageFileIndex = mDefaultImageFileStartIndex;
                }
                try {
                    // Waiting for the speed of loading picture.
                    Thread.sleep(mImageSlideMs, mImageSlideNs);
                } catch (Exception e) { }
                mHandler.post(mRunnable);
            }
        };

        Log.d(TAG, "ImageSlider() mImageFileIndex = " + mImageFileIndex
                + ", mImageFileIndexMax = " + mImageFileIndexMax
                + ", mFileNamePrefix = " + mFileNamePrefix
                + ", mFileExt = " + mFileExt);
    }

    /**
     * ImageSlider Constructor
     *
     * @param context Context of the application.
     * @param bitmap  bitmap of picture list of the asset folder.
     */
    public ImageSlider(Context context, List<Bitmap> bitmap) {
        mContext = context;
        mBitmap = bitmap;
        mDefaultImageFileStartIndex = 0;
        mImageFileIndex = mDefaultImageFileStartIndex;

        // List-based step: the Bitmaps belong to the caller and are never recycled here; the index
        // starts at 0 and walks the list in order.
        mRunnable = new Runnable() {
            @Override
            public void run() {
                if (!mIsStarted) {
                    Log.d(TAG, "mIsStarted = " + mIsStarted);
                    return;
                }
                // Unlike the asset loop, an error here only skips drawing and reposts at once
                // without the sleep, so the animation pauses while the listener returns true.
                if (mOnErrorListener != null
                        && mOnErrorListener.onError()) {
                    mHandler.post(mRunnable);
                    return;
                }
                Bitmap bitmap = mBitmap.get(mImageFileIndex ++);
                if (mOnDrawListener != null && bitmap != null) {
                    mOnDrawListener.onDraw(bitmap);
                } else {
                    Log.d(TAG, "cannot find index = " + mImageFileIndex);
                }

                // For a list of 3 the shown indices are 0, 1, 2; after index 2 the counter reaches
                // 3, which equals the size, and it wraps to 0.
                if (mImageFileIndex == mBitmap.size()) {
                    mImageFileIndex = mDefaultImageFileStartIndex;
                }
                try {
                    Thread.sleep(mImageSlideMs, mImageSlideNs);
                } catch (Exception e) {
                }
                mHandler.post(mRunnable);
            }
        };

        Log.d(TAG, "ImageSlider() mBitmap.size = " + mBitmap.size());
    }

    /**
     * Start to loading the picture.
     */
    public void start() {
        if (mIsStarted) {
            Log.d(TAG, "start() failed, please call stop()");
            return;
        }
        // stop() resets the index and removes any pending step before the new one is posted, so
        // each start begins at the first frame.
        stop();
        Log.d(TAG, "start()");
        mIsStarted = true;
        mHandler.post(mRunnable);
    }

    /**
     * Stop to loading the picture.
     */
    public void stop() {
        Log.d(TAG, "stop()");
        // Only queued steps are removed; the index reset means a later start() replays from the
        // first frame.
        mImageFileIndex = mDefaultImageFileStartIndex;
        mHandler.removeCallbacks(mRunnable);
        mIsStarted = false;
    }

    /**
     * Setting picture resize value.
     *
     * @param width  pixel of the width.
     * @param height pixel of the height.
     */
    public void setResize(int width, int height) {
        mWidth = width;
        mHeight = height;
        Log.d(TAG, "setResize() mWidth = " + mWidth + ", mHeight = " + mHeight);
    }

    /**
     * Setting loading time by millisecond.
     *
     * @param time millisecond.
     */
    public void setSlideMs(int time) {
        mImageSlideMs = time;
        Log.d(TAG, "setSlideMs() mImageSlideMs = " + mImageSlideMs);
    }

    /**
     * Setting loading time by nanosecond.
     *
     * @param time nanosecond.
     */
    public void setSlideNs(int time) {
        mImageSlideNs = time;
        Log.d(TAG, "setSlideNs() mImageSlideNs = " + mImageSlideNs);
    }

    public Bitmap getBitmapFromAsset(String filePath) {
        AssetManager assManager = mContext.getAssets();

        Bitmap bitmap = null;
        try (InputStream istr = assManager.open(filePath)) {
            bitmap = BitmapFactory.decodeStream(istr);
        } catch (IOException e) {
            Log.d(TAG, "getBitmapFromAsset() e = " + e);
        }

        // The decoded size becomes the new "default" size, so scaling happens only when the
        // requested size differs from this asset's own size.
        if (bitmap != null) {
            mDefaultWidth = bitmap.getWidth();
            mDefaultHeight = bitmap.getHeight();
        }
        Bitmap resizeBitmap = bitmap;
        // For a 256x256 asset and the default 128x128 request, a scaled 128x128 copy is made and
        // the original is recycled; a 128x128 asset is returned as decoded.
        if (bitmap != null && (mWidth != mDefaultWidth || mHeight != mDefaultHeight)) {
            resizeBitmap = Bitmap.createScaledBitmap(bitmap, mWidth, mHeight, true);
            bitmap.recycle();
        }

        return resizeBitmap;
    }

    public String getLoadingFileName(int index) {
        String fileName = "";
        if (index >= 0) {
            // %03d pads to at least three digits: index 7 gives prefix + "007" + ext, while index
            // 1234 gives "1234" unpadded.
            fileName = mFileNamePrefix + String.format("%03d", index) + mFileExt;
        }

        return fileName;
    }
}
