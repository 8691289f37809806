/*
 * Drives recognition from the camera. A background thread starts the recognizers while the UI
 * thread opens the camera and preview. Each preview frame that arrives while scanning is on and
 * initialisation is over is cropped around the guide frame, turned into an ARGB bitmap and passed
 * to each recognizer through the subclass's onRecognize. A card must also pass the subclass's
 * double checker, which compares its fields with earlier frames, before the screen gets it. The
 * activity sets the order of calls: openCamera and releaseCamera per resume and pause,
 * setSurfaceHolder per surface, and releaseRecognizers at the end.
 */
package com.sensetime.card;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Process;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Takes the camera's preview frames, crops each around the guide frame and hands it to the
 * recognizers; a card that passes the double check goes to the screen's onCardDetected.
 */
public abstract class CardScanner implements Camera.PreviewCallback {

    private static final String TAG = CardScanner.class.getSimpleName();
    /**
     * Width to height of an ID-1 card, 85.6 x 54 mm.
     */
    private static final float CARD_RATIO = 85.6f / 54f;
    /**
     * How many values of one field the double checker keeps.
     */
    private static final int FIELD_HISTORY = 3;

    /**
     * Null while closed; openCamera sets it and releaseCamera clears it.
     */
    private Camera mCamera;
    private final CardActivity scanActivity;
    /**
     * Degrees passed to setDisplayOrientation: 90 for a portrait screen and 0 otherwise, as
     * CardActivity supplies them.
     */
    private final int currentFrameOrientation;
    private final boolean isVertical;
    /**
     * Made once and fed every frame's card, so its field histories span frames.
     */
    private final CardDoubleChecker doubleChecker;
    /**
     * Kept even while there is no camera, so an openCamera after the surface appears can still
     * start the preview.
     */
    private SurfaceHolder surfaceHolder;
    /**
     * Starts true; onCardDetected turns it off through pauseScanning.
     */
    private boolean isScanning = true;

    /**
     * Guards recognizers and is the monitor that code waiting on isRecognizersInit uses; notifyAll
     * wakes those waiters when initialisation ends.
     */
    protected final Object recognizersInitSignal = new Object();
    /**
     * Set once initialisation is over; recognizers then holds every recognizer that started.
     */
    protected volatile boolean isRecognizersInit = false;
    protected final List<CardRecognizer> recognizers = new ArrayList<CardRecognizer>();

    protected CardScanner(CardActivity scanActivity, int currentFrameOrientation, boolean isVertical) {
        this.scanActivity = scanActivity;
        this.currentFrameOrientation = currentFrameOrientation;
        this.isVertical = isVertical;
        // Runs in the constructor before the init thread starts, so the subclass's
        // initDoubleChecker cannot rely on its own fields.
        doubleChecker = initDoubleChecker();
        // Engine start-up runs off the UI thread; frames are ignored until it ends.
        new Thread(new Runnable() {
            @Override
            public void run() {
                initRecognizers();
            }
        }).start();
    }

    protected abstract CardRecognizer initRecognizer(Context context) throws RecognizerInitFailException;

    protected abstract CardDoubleChecker initDoubleChecker();

    protected abstract Card onRecognize(CardRecognizer recognizer, Rect guideRect, Rect cropRect,
            Bitmap croppedBitmap, boolean isVertical);

    private void initRecognizers() {
        try {
            // The activity serves as the Context handed to the recognizer.
            CardRecognizer recognizer = initRecognizer(scanActivity);
            synchronized (recognizersInitSignal) {
                recognizers.add(recognizer);
            }
        } catch (RecognizerInitFailException e) {
            Log.e(TAG, "recognizer cannot start", e);
            // finishWithResult acts on the activity, so it is posted to the UI thread.
            scanActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    scanActivity.finishWithResult(CardActivity.RESULT_RECOGNIZER_FAIL);
                }
            });
        } finally {
            // Runs on failure too. The flag then marks the end of initialisation with an empty
            // list, so frames are still cropped but no recognizer is asked while the screen
            // closes.
            synchronized (recognizersInitSignal) {
                isRecognizersInit = true;
                recognizersInitSignal.notifyAll();
            }
        }
    }

    /**
     * False when the camera permission is not granted or the camera cannot be opened.
     */
    boolean openCamera() {
        // Checked first, so a refused permission is reported the same way as a missing camera.
        if (scanActivity.checkPermission(Manifest.permission.CAMERA, Process.myPid(), Process.myUid())
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        try {
            // Camera.open returns the first back-facing camera, or null when there is none; a busy
            // or failing camera throws instead.
            mCamera = Camera.open();
        } catch (RuntimeException e) {
            Log.e(TAG, "camera cannot be opened", e);
        }
        if (mCamera == null) {
            return false;
        }
        mCamera.setDisplayOrientation(currentFrameOrientation);
        // The buffer size follows the preview size. NV21 has 12 bits per pixel, so a 1280 x 720
        // preview needs 1280 * 720 * 12 / 8 = 1,382,400 bytes.
        Camera.Size size = mCamera.getParameters().getPreviewSize();
        // One buffer: frames that come while one is handled are dropped.
        mCamera.addCallbackBuffer(
                new byte[size.width * size.height * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8]);
        // With the buffered callback, each frame arrives in that buffer, and onPreviewFrame must
        // hand the buffer back.
        mCamera.setPreviewCallbackWithBuffer(this);
        // If the surface already exists, as on a resume after a pause, the preview starts here;
        // otherwise setSurfaceHolder starts it later.
        if (surfaceHolder != null) {
            startPreview();
        }
        return true;
    }

    /**
     * The preview surface was created (a holder) or destroyed (null).
     */
    void setSurfaceHolder(SurfaceHolder holder) {
        surfaceHolder = holder;
        if (mCamera == null) {
            return;
        }
        if (holder == null) {
            // The preview stops with the surface, but the camera stays open for the next surface.
            mCamera.stopPreview();
        } else {
            startPreview();
        }
    }

    private void startPreview() {
        try {
            // Failures are only logged, and openCamera still returns true.
            mCamera.setPreviewDisplay(surfaceHolder);
            mCamera.startPreview();
        } catch (IOException e) {
            Log.e(TAG, "preview cannot start", e);
        }
    }

    void releaseCamera() {
        if (mCamera != null) {
            // The callback is removed first, so no frame is delivered for a camera being released.
            mCamera.setPreviewCallbackWithBuffer(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    void pauseScanning() {
        isScanning = false;
    }

    void resumeScanning() {
        isScanning = true;
    }

    void releaseRecognizers() {
        // Uses the same lock as the add in initRecognizers, so the list is not changed while it is
        // walked here.
        synchronized (recognizersInitSignal) {
            for (CardRecognizer recognizer : recognizers) {
                recognizer.release();
            }
            recognizers.clear();
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Frames that arrive before the init thread finishes, or after a card is found, are
        // skipped, but their buffer is still returned.
        if (isScanning && isRecognizersInit) {
            Camera.Size size = camera.getParameters().getPreviewSize();
            recognizeFrame(data, size.width, size.height);
        }
        // Always returned, because with a single buffer, skipping this would stop every later
        // frame.
        camera.addCallbackBuffer(data);
    }

    private void recognizeFrame(byte[] nv21, int width, int height) {
        // Guide and crop are in screen coordinates. A vertical screen shows the frame turned by 90
        // degrees, so there the crop is swapped into the frame's coordinates.
        int screenWidth = isVertical ? height : width;
        int screenHeight = isVertical ? width : height;
        Rect guideRect = guideRect(screenWidth, screenHeight, isVertical);
        Rect cropRect = new Rect(guideRect);
        // Widens the crop by a tenth of the guide on each side, then clips it to the screen. A 913
        // x 576 guide at (183, 72) gives the crop (92, 15)-(1187, 705), which is 1095 x 690.
        cropRect.inset(-guideRect.width() / 10, -guideRect.height() / 10);
        cropRect.intersect(0, 0, screenWidth, screenHeight);
        // For a portrait 1280 x 720 frame, the screen is 720 x 1280, the guide is (72, 183)-(648,
        // 1096) and the crop is (15, 92)-(705, 1187); the swap gives (92, 15)-(1187, 705) in the
        // frame. The bitmap keeps the frame's orientation, and onRecognize gets isVertical with
        // both rectangles in screen coordinates.
        Rect frameCrop = isVertical
                ? new Rect(cropRect.top, cropRect.left, cropRect.bottom, cropRect.right) : cropRect;
        Bitmap croppedBitmap = toBitmap(nv21, width, height, frameCrop);

        // The first recognizer whose card passes the double check wins; the return stops the loop,
        // so one frame reports at most one card.
        for (CardRecognizer recognizer : recognizers) {
            Card card = onRecognize(recognizer, guideRect, cropRect, croppedBitmap, isVertical);
            // Only non-null cards reach doubleCheck, so only they enter the field histories.
            if (card != null && doubleChecker.doubleCheck(card)) {
                // croppedBitmap becomes the plain card image, and the recognizer's
                // getImgCardDetected the rectified one.
                scanActivity.onCardDetected(card, croppedBitmap, recognizer.getImgCardDetected(),
                        recognizer.getImgCardFace());
                return;
            }
        }
    }

    /**
     * The crop's pixels of an NV21 frame (a Y plane, then V and U interleaved at half resolution).
     */
    private static Bitmap toBitmap(byte[] nv21, int width, int height, Rect crop) {
        // One int per pixel of the crop, filled row by row.
        int[] pixels = new int[crop.width() * crop.height()];
        int i = 0;
        for (int y = crop.top; y < crop.bottom; y++) {
            // Chroma starts after the width * height luma bytes. Each chroma row serves two pixel
            // rows and holds width bytes of V,U pairs for width / 2 columns.
            int vu = width * height + (y / 2) * width;
            for (int x = crop.left; x < crop.right; x++) {
                int luma = nv21[y * width + x] & 0xff;
                // x & ~1 rounds down to an even column, the start of the V,U pair that a pixel
                // shares with its neighbour; V comes first in NV21.
                int v = (nv21[vu + (x & ~1)] & 0xff) - 128;
                int u = (nv21[vu + (x & ~1) + 1] & 0xff) - 128;
                // Fixed point over 1024 (>> 10): luma 100 and v = +20 give red 100 + (28720 >> 10)
                // = 128. Each channel is clamped to 0..255 before shifting, so it cannot spill
                // into the next byte.
                pixels[i++] = 0xff000000
                        | clamp(luma + (1436 * v >> 10)) << 16
                        | clamp(luma - ((352 * u + 731 * v) >> 10)) << 8
                        | clamp(luma + (1815 * u >> 10));
            }
        }
        // ARGB_8888, with alpha always set to 0xff above.
        return Bitmap.createBitmap(pixels, crop.width(), crop.height(), Bitmap.Config.ARGB_8888);
    }

    private static int clamp(int color) {
        return color < 0 ? 0 : (color > 255 ? 255 : color);
    }

    /**
     * The guide frame: a card-shaped rectangle in the middle of a width x height screen, upright
     * when vertical.
     */
    static Rect guideRect(int width, int height, boolean isVertical) {
        // Portrait uses the inverse ratio, so the card's long side runs vertically.
        float ratio = isVertical ? 1 / CARD_RATIO : CARD_RATIO;
        // Starts from 4/5 of the width. If the card-shaped height would exceed 4/5 of the height,
        // the height is capped and the width follows. For a 1280 x 720 landscape screen, a width
        // of 1024 needs a height of 645, which exceeds 576, so the guide becomes 913 x 576.
        int guideWidth = width * 4 / 5;
        int guideHeight = (int) (guideWidth / ratio);
        if (guideHeight > height * 4 / 5) {
            guideHeight = height * 4 / 5;
            guideWidth = (int) (guideHeight * ratio);
        }
        // Integer halving centres the rectangle, and an odd remainder leaves the extra pixel on
        // the right or bottom: 1280 - 913 = 367 gives left 183 and 184 on the right.
        int left = (width - guideWidth) / 2;
        int top = (height - guideHeight) / 2;
        return new Rect(left, top, left + guideWidth, top + guideHeight);
    }

    /**
     * Passes a card only when its fields agree with an earlier frame's.
     */
    protected abstract class CardDoubleChecker {

        protected abstract boolean doubleCheck(Card card);

        /**
         * Adds value to the field's short history; true when the same value (null equal to null)
         * was already there.
         */
        protected boolean checkForField(List<String> history, String value) {
            // contains uses equals, and ArrayList accepts null, so a missing field matches an
            // earlier missing one.
            boolean seen = history.contains(value);
            history.add(value);
            // Keeps the last three values: [a, b, c] with d becomes [b, c, d], and b still counts
            // as seen after that.
            if (history.size() > FIELD_HISTORY) {
                history.remove(0);
            }
            return seen;
        }
    }
}
