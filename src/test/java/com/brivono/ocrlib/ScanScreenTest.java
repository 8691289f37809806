package com.brivono.ocrlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brivono.ocrlib.activity.ScanBankCardActivity;
import com.brivono.ocrlib.activity.ScanIDCardActivity;
import com.brivono.ocrlib.impl.IBank;
import com.brivono.ocrlib.impl.OcrlibInterface;
import com.brivono.ocrlib.util.Assets;
import com.brivono.ocrlib.util.Logger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ScanScreenTest {

    private Application app;
    private OcrlibInterface ocr;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ocr = IBank.getInstance(app);
    }

    private ActivityController<ScanIDCardActivity> startIDCardScan() {
        Intent intent = new Intent(app, ScanIDCardActivity.class);
        ocr.startScanIDCardActivity(intent, OcrlibInterface.REQUEST_IDCARD_SIDE_FRONT, 80);
        return Scans.start(ScanIDCardActivity.class, intent);
    }

    /**
     * The back button is added to the window before the torch button, the last view.
     */
    private static ImageView button(Activity activity, int fromLast) {
        ViewGroup window = (ViewGroup) activity.getWindow().getDecorView();
        return (ImageView) window.getChildAt(window.getChildCount() - 1 - fromLast);
    }

    @Test
    public void withoutCameraTheScreenReturns2() {
        ScanIDCardActivity activity = startIDCardScan().get();
        assertTrue(activity.isFinishing());
        assertEquals(OcrlibInterface.RESULT_IDCARD_CAMERA_NOT_AVAILABLE, shadowOf(activity).getResultCode());
    }

    @Test
    public void aRefusedRecognizerMakesTheScreenReturn3() throws IOException {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // an empty model, which the engine refuses
        new File(app.getFilesDir(), "4.7_idcard.model").createNewFile();
        ScanIDCardActivity activity = startIDCardScan().get();
        assertTrue(activity.isFinishing());
        assertEquals(3, shadowOf(activity).getResultCode());
    }

    @Test
    public void theBackButtonCancels() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ScanIDCardActivity activity = startIDCardScan().get();
        button(activity, 1).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void theTorchGoesOnAndOffAndOffWhenLeaving() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Intent intent = new Intent(app, ScanBankCardActivity.class);
        ocr.startScanBankCardActivity(intent);
        ActivityController<ScanBankCardActivity> screen = Scans.start(ScanBankCardActivity.class, intent);
        Camera camera = Scans.camera(screen.get());
        ImageView torch = button(screen.get(), 0);

        torch.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        assertTrue(shows(torch, "flashlight_on.png"));
        torch.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        assertTrue(shows(torch, "flashlight_off.png"));
        torch.performClick();
        screen.pause();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        assertTrue(shows(torch, "flashlight_off.png"));
    }

    private static boolean shows(ImageView view, String image) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap()
                .sameAs(((BitmapDrawable) Assets.instance.getDrawable(image)).getBitmap());
    }

    @Test
    public void theDebugLogHoldsWhatTheLibraryLogsWhileDebugIsOn() throws IOException {
        File log = new File(app.getFilesDir(), Logger.LOG_FILE);
        ocr.setDebug(true);
        startIDCardScan().destroy();
        String text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        assertTrue(text.contains("startScanIDCardActivity start"));
        assertTrue(text.contains("ScanIDCardActivity: onDestroy"));

        // the screen closed the log, so the next line opens it anew
        log.delete();
        ocr.startScanBankCardActivity(new Intent());
        ocr.setDebug(false);
        ocr.startScanIDCardActivity(new Intent(), OcrlibInterface.REQUEST_IDCARD_SIDE_FRONT, 80);
        text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        assertTrue(text.contains("startScanBankCardActivity stop"));
        assertFalse(text.contains("startScanIDCardActivity"));
        Logger.close();
    }
}
