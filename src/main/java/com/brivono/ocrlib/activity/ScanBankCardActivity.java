/*
 * Runs the inherited bank-card scanner screen with two overlays on the window: a back image at the
 * top-left that closes the screen, and a torch toggle near the bottom centre. On each resume,
 * fetchCamera reads the scanner's Camera by reflection into camera, and turnOnFlashlight and
 * turnOffFlashlight set the flash mode on that object. Those two methods keep flashlightOn and the
 * toggle icon in step, and onPause always calls turnOffFlashlight.
 */
package com.brivono.ocrlib.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.sensetime.bankcard.BankCardActivity;
import com.sensetime.card.CardScanner;
import com.brivono.ocrlib.util.Assets;
import com.brivono.ocrlib.util.DisplayUtils;
import com.brivono.ocrlib.util.Logger;

import java.lang.reflect.Field;

public class ScanBankCardActivity extends BankCardActivity {
    private String logTag = "ScanBankCardActivity";
    private Context context;
    /**
     * Stays null until fetchCamera finds a camera; turnOnFlashlight skips the camera call while it
     * is null.
     */
    private Camera camera = null;
    /**
     * Read by the toggle's click handler to choose the next action; it starts false to match the
     * flashlight_off icon.
     */
    private boolean flashlightOn = false;
    private ImageView backButton;
    private ImageView flashlightButton;

    @SuppressLint("InlinedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.log(Log.INFO, logTag, "onCreate");
        super.onCreate(savedInstanceState);
        context = this;
        FrameLayout mainLayout = (FrameLayout) getWindow().getDecorView();
        // backButton
        backButton = new ImageView(context);
        backButton.setImageDrawable(Assets.instance.getDrawable("scan_back.png"));
        int width = DisplayUtils.dpToPx(getApplicationContext(), 50);
        int pading = DisplayUtils.dpToPx(getApplicationContext(), 20);
        // A 50 dp square with 20 dp padding on the top and left only, so the image draws in the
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
        // The bottom margin equals the button's own 40 dp side, which lifts it one button height
        // above the bottom edge.
        flashlightParams.bottomMargin = flashlightWidth;
        mainLayout.addView(flashlightButton, flashlightParams);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The camera is looked up on every resume and not in onCreate, so camera holds whatever
        // the scanner's field refers to at that point.
        fetchCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Turns off the torch and resets the flag and icon whenever the screen leaves the
        // foreground, so a resumed screen starts with the light off.
        turnOffFlashlight();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.log(Log.INFO, logTag, "onDestroy");
        Logger.close();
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
        // The flag and icon change before the null check, so they switch even when no camera was
        // obtained.
        flashlightOn = true;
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
        // A null camera or a failing parameter call is caught and printed, so onPause can run this
        // safely before any camera exists.
        try {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(parameters);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
