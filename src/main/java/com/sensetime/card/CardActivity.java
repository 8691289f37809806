/*
 * Base scan screen: it builds a camera preview with a drawn guide frame and optional tips text,
 * hands the camera and surface to a CardScanner made by the subclass, and ends with a result code.
 * The scanner follows the activity's lifecycle: the camera opens in onResume and is released in
 * onPause, and the recognizers are released in onDestroy. When the scanner reports a card,
 * onCardDetected packs it and the requested JPEG images into the result intent and finishes.
 * Subclasses choose the scanner and read their own launch options.
 */
package com.sensetime.card;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;

/**
 * Scan screen: the camera preview with the guide frame over it. Returns RESULT_CARD with the card
 * under EXTRA_SCAN_RESULT, or one of the failure codes.
 */
public abstract class CardActivity extends Activity implements SurfaceHolder.Callback {

    public static final String EXTRA_ORIENTATION = "com.sensetime.card.orientation";
    public static final String EXTRA_SCAN_TIPS = "com.sensetime.card.scanTips";
    public static final String EXTRA_SCAN_RESULT = "com.sensetime.card.scanResult";
    public static final String EXTRA_CARD_IMAGE = "com.sensetime.card.image";
    public static final String EXTRA_CARD_IMAGE_RECTIFIED = "com.sensetime.card.rectifiedImage";

    /**
     * Value of EXTRA_ORIENTATION for a portrait screen with a vertical guide.
     */
    public static final int ORIENTATION_PORTRAIT = 1;

    // RESULT_CANCELED (0) is the Activity default.
    public static final int RESULT_CARD = 1;
    /**
     * A missing camera permission also ends with 2, because openCamera reports it the same way as
     * a camera that cannot open.
     */
    public static final int RESULT_CAMERA_NOT_AVAILABLE = 2;
    public static final int RESULT_RECOGNIZER_FAIL = 3;

    /**
     * Made in onCreate; every later lifecycle and surface callback relies on it being set.
     */
    private CardScanner cardScanner;
    /**
     * True only for ORIENTATION_PORTRAIT; any other value, or no extra, gives landscape.
     */
    private boolean isVertical;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isVertical = getIntent().getIntExtra(EXTRA_ORIENTATION, 0) == ORIENTATION_PORTRAIT;
        setRequestedOrientation(isVertical
                ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        FrameLayout layout = new FrameLayout(this);
        SurfaceView preview = new SurfaceView(this);
        preview.getHolder().addCallback(this);
        layout.addView(preview);
        layout.addView(new GuideView(this));
        String tips = getIntent().getStringExtra(EXTRA_SCAN_TIPS);
        if (tips != null) {
            TextView tipsView = new TextView(this);
            tipsView.setText(tips);
            tipsView.setTextColor(Color.WHITE);
            tipsView.setGravity(Gravity.CENTER);
            FrameLayout.LayoutParams tipsParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM);
            // Under the guide frame, which leaves a tenth of the screen free.
            tipsParams.bottomMargin = getResources().getDisplayMetrics().heightPixels / 20;
            layout.addView(tipsView, tipsParams);
        }
        setContentView(layout);

        // 90 turns the preview for a portrait screen, and the scanner passes the same value to
        // setDisplayOrientation. The surface may not exist yet; the scanner waits for
        // setSurfaceHolder.
        cardScanner = initCardScanner(this, isVertical ? 90 : 0, isVertical);
        setRecognizeMode(getIntent());
        setRecognizerFlag(getIntent());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // openCamera returns false without permission or when the camera cannot open, and the
        // screen then closes with RESULT_CAMERA_NOT_AVAILABLE.
        if (!cardScanner.openCamera()) {
            finishWithResult(RESULT_CAMERA_NOT_AVAILABLE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Gives the camera back whenever the screen leaves the foreground; onResume opens it
        // again.
        cardScanner.releaseCamera();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Recognizers live across pause and resume and are freed only here.
        cardScanner.releaseRecognizers();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The surface and the camera may arrive in either order; the scanner starts the preview
        // once it has both.
        cardScanner.setSurfaceHolder(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // A null holder stops the preview while the camera stays open.
        cardScanner.setSurfaceHolder(null);
    }

    public CardScanner getCardScanner() {
        return cardScanner;
    }

    /**
     * Frames stop going to the recognizers; the camera stays open.
     */
    public void pauseScanning() {
        cardScanner.pauseScanning();
    }

    public void resumeScanning() {
        cardScanner.resumeScanning();
    }

    /**
     * The scanner calls this through runOnUiThread when its recognizers fail to start.
     */
    void finishWithResult(int resultCode) {
        setResult(resultCode);
        finish();
    }

    /**
     * Returns the card, and the images that the launching intent asks for, then closes.
     */
    public void onCardDetected(Card card, Bitmap cardBitmap, Bitmap rectifiedBitmap, Bitmap faceBitmap) {
        // Pausing first keeps later frames from reporting the card again before finish takes
        // effect.
        pauseScanning();
        Intent dataIntent = new Intent();
        dataIntent.putExtra(EXTRA_SCAN_RESULT, card);
        // The same key is a boolean request on the launching intent and JPEG bytes in the result.
        if (getIntent().getBooleanExtra(EXTRA_CARD_IMAGE, false)) {
            dataIntent.putExtra(EXTRA_CARD_IMAGE, toJpeg(cardBitmap));
        }
        if (getIntent().getBooleanExtra(EXTRA_CARD_IMAGE_RECTIFIED, false)) {
            dataIntent.putExtra(EXTRA_CARD_IMAGE_RECTIFIED, toJpeg(rectifiedBitmap));
        }
        // Only recognizers that find faces return a bitmap; the subclass decides how to store it.
        if (faceBitmap != null) {
            onFaceDetected(dataIntent, faceBitmap);
        }
        setResult(RESULT_CARD, dataIntent);
        finish();
    }

    private static byte[] toJpeg(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // JPEG at quality 90. Each call comes only when its request flag is set, and it then needs
        // a non-null bitmap.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        return stream.toByteArray();
    }

    protected abstract void onFaceDetected(Intent intent, Bitmap faceBitmap);

    /**
     * This and setRecognizerFlag run after the scanner exists, so they can configure it from the
     * launch intent's options.
     */
    protected abstract void setRecognizeMode(Intent intent);

    protected abstract void setRecognizerFlag(Intent intent);

    /**
     * Called once from onCreate, with 90 and true for a portrait screen and with 0 and false
     * otherwise.
     */
    protected abstract CardScanner initCardScanner(CardActivity scanActivity, int currentFrameOrientation,
            boolean isVertical);

    /**
     * Draws the guide frame where the scanner looks for the card.
     */
    private class GuideView extends View {
        private final Paint paint = new Paint();

        GuideView(Context context) {
            super(context);
            paint.setColor(Color.GREEN);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(4);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Uses the same rule as the scanner's crop, applied to this view's size, so the drawn
            // frame marks where the card is looked for.
            canvas.drawRect(CardScanner.guideRect(getWidth(), getHeight(), isVertical), paint);
        }
    }
}
