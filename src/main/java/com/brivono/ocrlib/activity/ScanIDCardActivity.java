/*
 * Runs the inherited ID-card scanner screen and returns one scanned side to the caller.
 * OcrlibImpl.scanSide selects the wanted side. For each detection, onCardDetected pauses scanning
 * and then does one of two things: it packs the card and any requested JPEG images into a result
 * intent and finishes, or it shows a toast asking the user to flip the card and resumes. The back
 * and torch overlay is the same as on the bank-card screen. The torch works on the scanner's
 * Camera, which fetchCamera reads by reflection in onCreate and again on each resume.
 */
package com.brivono.ocrlib.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.sensetime.card.Card;
import com.sensetime.card.CardScanner;
import com.sensetime.idcard.IDCard;
import com.sensetime.idcard.IDCardActivity;
import com.brivono.ocrlib.util.Assets;
import com.brivono.ocrlib.util.DisplayUtils;
import com.brivono.ocrlib.util.Logger;
import com.brivono.ocrlib.impl.OcrlibImpl;
import com.brivono.ocrlib.impl.OcrlibInterface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

/**
 * 身份证正反面OCR
 */
public class ScanIDCardActivity extends IDCardActivity {
    private String logTag = "ScanIDCardActivity";
    private Context context;
    /**
     * Stays null until fetchCamera finds a camera; turnOnFlashlight checks for null, and
     * turnOffFlashlight catches the failure.
     */
    private Camera camera = null;
    /**
     * Starts false to match the flashlight_off icon; only the two torch methods change it.
     */
    private boolean flashlightOn = false;
    private ImageView backButton;
    private ImageView flashlightButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.log(Log.INFO, logTag, "onCreate");
        super.onCreate(savedInstanceState);
        context = this;
        // Read here before the overlay exists and read again in onResume, which runs next, so the
        // onResume read decides the value.
        fetchCamera();
        FrameLayout mainLayout = (FrameLayout) getWindow().getDecorView();
        // backButton
        backButton = new ImageView(context);
        backButton.setImageDrawable(Assets.instance.getDrawable("scan_back.png"));
        int width = DisplayUtils.dpToPx(getApplicationContext(), 50);
        int pading = DisplayUtils.dpToPx(getApplicationContext(), 20);
        // 50 dp square with 20 dp padding on the top and left only, so the image draws in the
        // remaining 30 dp.
        backButton.setPadding(pading, pading, 0, 0);
        RelativeLayout.LayoutParams mBackParams = new RelativeLayout.LayoutParams(width, width);
        mBackParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        mBackParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        mainLayout.addView(backButton, mBackParams);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
        // flashlightButton
        flashlightButton = new ImageView(context);
        flashlightButton.setImageDrawable(Assets.instance.getDrawable("flashlight_off.png"));
        flashlightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (flashlightOn) {
                    turnOffFlashlight();
                } else {
                    turnOnFlashlight();
                }
            }
        });
        int flashlightWidth = DisplayUtils.dpToPx(getApplicationContext(), 40);
        FrameLayout.LayoutParams flashlightParams = new FrameLayout.LayoutParams(flashlightWidth, flashlightWidth);
        flashlightParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        // The bottom margin equals the 40 dp side, which places the toggle one button height above
        // the bottom edge.
        flashlightParams.bottomMargin = flashlightWidth;
        mainLayout.addView(flashlightButton, flashlightParams);
    }

    @Override
    protected void onResume() {
        super.onResume();
        fetchCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Turns off the torch and resets the icon whenever the screen leaves the foreground.
        turnOffFlashlight();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.log(Log.INFO, logTag, "onDestroy");
        // The destroy message is logged before the logger is closed.
        Logger.close();
    }

    @Override
    public void onCardDetected(Card card, Bitmap cardBitmap, Bitmap rectifiedBitmap, Bitmap faceBitmap) {
        // With scanSide REQUEST_IDCARD_SIDE_FRONT only the front is accepted, and with
        // REQUEST_IDCARD_SIDE_BACK only the back. For any other value the detection is ignored and
        // scanning is not paused.
        if (OcrlibImpl.scanSide == OcrlibInterface.REQUEST_IDCARD_SIDE_FRONT) {
            // Pauses before checking the side. A FRONT or BACK result then either finishes or
            // resumes; any other side value leaves scanning paused.
            pauseScanning();
            // Assumes the scanner delivers IDCard instances; any other Card subtype throws
            // ClassCastException here.
            IDCard idcard = (IDCard) card;
            IDCard.Side side = idcard.getSide();
            if (side == IDCard.Side.FRONT) {
                Logger.log(Log.INFO, "IDCard", idcard.getFrontalInfo());
                Intent dataIntent = new Intent();
                // Image bytes are added only when the launching intent set this extra to true; a
                // missing intent or extra counts as false. Bitmap.compress takes
                // OcrlibImpl.scanQuality as a JPEG quality from 0 to 100.
                if (getIntent() != null && getIntent().getBooleanExtra("com.sensetime.card.image", false)) {
                    ByteArrayOutputStream scaledCardBytes = new ByteArrayOutputStream();
                    cardBitmap.compress(Bitmap.CompressFormat.JPEG, OcrlibImpl.scanQuality, scaledCardBytes);
                    dataIntent.putExtra("com.sensetime.card.image", scaledCardBytes.toByteArray());
                    try {
                        // Closing a ByteArrayOutputStream has no effect, so the IOException branch
                        // is not reached.
                        scaledCardBytes.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Works like the block above for the rectified bitmap, under its own flag. The two
                // images are independent, so the caller may get either, both or neither.
                if (getIntent() != null && getIntent().getBooleanExtra("com.sensetime.card.rectifiedImage", false)) {
                    ByteArrayOutputStream scaledCardBytesRectified = new ByteArrayOutputStream();
                    rectifiedBitmap.compress(Bitmap.CompressFormat.JPEG, OcrlibImpl.scanQuality, scaledCardBytesRectified);
                    dataIntent.putExtra("com.sensetime.card.rectifiedImage", scaledCardBytesRectified.toByteArray());
                    try {
                        scaledCardBytesRectified.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                dataIntent.putExtra("com.sensetime.card.scanResult", idcard);
                // RESULT_CARD returns the card under com.sensetime.card.scanResult, plus any
                // requested image bytes, and then the screen closes.
                setResult(RESULT_CARD, dataIntent);
                finish();
            } else if (side == IDCard.Side.BACK) {
                Logger.log(Log.INFO, "IDCard", idcard.getFrontalInfo());
                // Posted through runOnUiThread so the toast is built on the main thread, whatever
                // thread delivered the detection.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Asks the user to turn the card to its front. With CENTER gravity, the
                        // -200 dp y offset lifts the toast above the middle of the screen.
                        Toast toast = Toast.makeText(getApplicationContext(), "请将身份证翻到正面", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, DisplayUtils.dpToPx(getApplicationContext(), -200));
                        toast.show();
                    }
                });
                // Scanning restarts and the activity stays open, so a later detection can deliver
                // the wanted side.
                resumeScanning();
            }
        } else if (OcrlibImpl.scanSide == OcrlibInterface.REQUEST_IDCARD_SIDE_BACK) {
            pauseScanning();
            IDCard idcard = (IDCard) card;
            IDCard.Side side = idcard.getSide();
            // The front branch in reverse: FRONT is the wrong side here and gets the toast, and
            // BACK is accepted with the same extras, result code and finish.
            if (side == IDCard.Side.FRONT) {
                Logger.log(Log.INFO, "IDCard", idcard.getFrontalInfo());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Asks the user to turn the card to its back, placed 200 dp above centre
                        // like the front prompt.
                        Toast toast = Toast.makeText(getApplicationContext(), "请将身份证翻到反面", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, DisplayUtils.dpToPx(getApplicationContext(), -200));
                        toast.show();
                    }
                });
                resumeScanning();
            } else if (side == IDCard.Side.BACK) {
                Logger.log(Log.INFO, "IDCard", idcard.getFrontalInfo());
                Intent dataIntent = new Intent();
                if (getIntent() != null && getIntent().getBooleanExtra("com.sensetime.card.image", false)) {
                    ByteArrayOutputStream scaledCardBytes = new ByteArrayOutputStream();
                    cardBitmap.compress(Bitmap.CompressFormat.JPEG, OcrlibImpl.scanQuality, scaledCardBytes);
                    dataIntent.putExtra("com.sensetime.card.image", scaledCardBytes.toByteArray());
                    try {
                        scaledCardBytes.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (getIntent() != null && getIntent().getBooleanExtra("com.sensetime.card.rectifiedImage", false)) {
                    ByteArrayOutputStream scaledCardBytesRectified = new ByteArrayOutputStream();
                    rectifiedBitmap.compress(Bitmap.CompressFormat.JPEG, OcrlibImpl.scanQuality, scaledCardBytesRectified);
                    dataIntent.putExtra("com.sensetime.card.rectifiedImage", scaledCardBytesRectified.toByteArray());
                    try {
                        scaledCardBytesRectified.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                dataIntent.putExtra("com.sensetime.card.scanResult", idcard);
                // The same RESULT_CARD result as the front branch; only the side of the IDCard
                // under scanResult differs.
                setResult(RESULT_CARD, dataIntent);
                finish();
            }
        }
    }

    // Reads the scanner's private camera via reflection so the torch can be controlled
    private void fetchCamera() {
        Field mField = null;
        try {
            // Reads the field named mCamera from the object returned by getCardScanner(); access
            // and argument errors are only printed, and camera keeps its old value.
            mField = CardScanner.class.getDeclaredField("mCamera");
            mField.setAccessible(true);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        try {
            camera = (Camera) mField.get(getCardScanner());
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    private void turnOnFlashlight() {
        flashlightOn = true;
        // The flag and icon switch before the null check, so they change even when no camera was
        // obtained. The torch itself is set only on a non-null camera, by writing FLASH_MODE_TORCH
        // back through setParameters.
        flashlightButton.setImageDrawable(Assets.instance.getDrawable("flashlight_on.png"));
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            camera.setParameters(parameters);
        }
    }

    private void turnOffFlashlight() {
        flashlightOn = false;
        flashlightButton.setImageDrawable(Assets.instance.getDrawable("flashlight_off.png"));
        // Any exception is caught and printed, including one from a null camera, so onPause can
        // call this before a camera exists and the flag and icon still reset.
        try {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(parameters);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
