package com.brivono.ocrlib;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.sensetime.card.CardActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

/**
 * Plays the device for the tests and the example: starts a scan screen, creates its preview
 * surface and delivers camera frames.
 */
public class Scans {

    /**
     * Starts the screen with the intent that the library prepared, as the host app would, and
     * creates its preview surface.
     */
    public static <T extends CardActivity> ActivityController<T> start(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        T activity = controller.get();
        SurfaceView preview = find(activity.getWindow().getDecorView());
        if (preview != null) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                callback.surfaceCreated(holder);
            }
        }
        waitForRecognizers(activity);
        return controller;
    }

    public static Camera camera(CardActivity activity) {
        return ReflectionHelpers.getField(activity.getCardScanner(), "mCamera");
    }

    /**
     * Delivers up to count frames, fewer when the screen closes; the card in view is the engine
     * stand-in's.
     */
    public static void deliverFrames(CardActivity activity, int count) {
        Camera camera = camera(activity);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21: a grey gradient, then neutral colour
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int i = 0; i < frame.length; i++) {
            frame[i] = (byte) (i < size.width * size.height ? i % size.width * 255 / size.width : 128);
        }
        for (int i = 0; i < count && !activity.isFinishing(); i++) {
            shadowOf(camera).invokePreviewCallback(frame);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void waitForRecognizers(CardActivity activity) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!(Boolean) ReflectionHelpers.getField(activity.getCardScanner(), "isRecognizersInit")
                && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SurfaceView find(View view) {
        if (view instanceof SurfaceView) {
            return (SurfaceView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SurfaceView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
