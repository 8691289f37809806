/*
 * Exercises ID-card scanning end to end: front and back fields, the picture and avatar images, a
 * wrong side that keeps the scan going, and the rule that two frames must agree. setUp grants the
 * camera permission and makes the OcrlibInterface, and startScan prepares and launches a screen
 * for one side. result checks that the screen finished and passes its outcome to the handler,
 * which writes the fields into the same intent.
 */
package com.brivono.ocrlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcelable;

import com.brivono.ocrlib.activity.ScanIDCardActivity;
import com.brivono.ocrlib.impl.IBank;
import com.brivono.ocrlib.impl.OcrlibInterface;
import com.sensetime.idcard.ShadowIDCardRecognizer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScanIDCardTest {

    private Application app;
    private OcrlibInterface ocr;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Granted before any screen starts, because onResume checks it.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ocr = IBank.getInstance(app);
    }

    private ScanIDCardActivity startScan(int side) {
        Intent intent = new Intent(app, ScanIDCardActivity.class);
        ocr.startScanIDCardActivity(intent, side, 80);
        return Scans.start(ScanIDCardActivity.class, intent).get();
    }

    private Intent result(ScanIDCardActivity activity) {
        // A screen that is still running has no result yet, so this guards every read that
        // follows.
        assertTrue(activity.isFinishing());
        Intent data = shadowOf(activity).getResultIntent();
        // The method returns the intent the handler has just filled.
        ocr.ScanIDCardActivityResult(shadowOf(activity).getResultCode(), data);
        return data;
    }

    private static void showFront() {
        // Year, month and day are given separately; the handler joins them with a two-digit month
        // and day, so 1990, 3 and 7 become 19900307.
        ShadowIDCardRecognizer.showCard(1, "张三", "男", "汉", "1990", "3", "7", "北京市东城区", "110101199003070011");
    }

    @Test
    public void scansFront() {
        showFront();
        ScanIDCardActivity activity = startScan(OcrlibInterface.REQUEST_IDCARD_SIDE_FRONT);
        Scans.deliverFrames(activity, 5);

        // 1 is CardActivity.RESULT_CARD.
        assertEquals(1, shadowOf(activity).getResultCode());
        Intent data = result(activity);
        assertEquals(OcrlibInterface.RESULT_IDCARD_SIDE_FRONT, data.getStringExtra(OcrlibInterface.RESULT_IDCARD_SIDE));
        String[] keys = {OcrlibInterface.RESULT_IDCARD_NAME, OcrlibInterface.RESULT_IDCARD_SEX,
                OcrlibInterface.RESULT_IDCARD_NATION, OcrlibInterface.RESULT_IDCARD_DATE,
                OcrlibInterface.RESULT_IDCARD_ADDRESS, OcrlibInterface.RESULT_IDCARD_ID};
        String[] fields = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            fields[i] = data.getStringExtra(keys[i]);
        }
        assertArrayEquals(new String[] {"张三", "男", "汉", "19900307", "北京市东城区", "110101199003070011"}, fields);
        byte[] picture = data.getByteArrayExtra(OcrlibInterface.RESULT_IDCARD_PICTURE);
        assertEquals(1280, BitmapFactory.decodeByteArray(picture, 0, picture.length).getWidth());
        // the avatar is cut from the 1280x800 rectified image at (800, 114), 426 x 480
        byte[] avatar = data.getByteArrayExtra(OcrlibInterface.RESULT_IDCARD_AVATAR);
        Bitmap face = BitmapFactory.decodeByteArray(avatar, 0, avatar.length);
        assertEquals(426, face.getWidth());
        assertEquals(480, face.getHeight());

        // without the rectified image the fields are still handed on
        Parcelable card = data.getParcelableExtra("com.sensetime.card.scanResult");
        // An intent carrying only the card, with no image extras.
        Intent noImage = new Intent().putExtra("com.sensetime.card.scanResult", card);
        ocr.ScanIDCardActivityResult(1, noImage);
        assertEquals("张三", noImage.getStringExtra(OcrlibInterface.RESULT_IDCARD_NAME));
    }

    @Test
    public void scansBack() {
        // 2 selects a back, carrying the issuing authority and the validity.
        ShadowIDCardRecognizer.showCard(2, "北京市公安局东城分局", "2015.03.07-2035.03.07");
        ScanIDCardActivity activity = startScan(OcrlibInterface.REQUEST_IDCARD_SIDE_BACK);
        Scans.deliverFrames(activity, 5);

        Intent data = result(activity);
        assertEquals(OcrlibInterface.RESULT_IDCARD_SIDE_BACK, data.getStringExtra(OcrlibInterface.RESULT_IDCARD_SIDE));
        assertEquals("北京市公安局东城分局", data.getStringExtra(OcrlibInterface.RESULT_IDCARD_AUTHORITY));
        assertEquals("2015.03.07-2035.03.07", data.getStringExtra(OcrlibInterface.RESULT_IDCARD_VALIDITY));
    }

    @Test
    public void wrongSideAsksToTurnTheCardAndScanningGoesOn() {
        ShadowIDCardRecognizer.showCard(2, "北京市公安局东城分局", "2015.03.07-2035.03.07");
        ScanIDCardActivity activity = startScan(OcrlibInterface.REQUEST_IDCARD_SIDE_FRONT);
        // A back scanned in front mode is not a result: it raises a toast and the screen stays
        // open.
        Scans.deliverFrames(activity, 5);
        assertEquals("请将身份证翻到正面", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // The same screen keeps scanning, and once a front is shown it finishes with the front
        // side.
        showFront();
        Scans.deliverFrames(activity, 5);
        assertEquals(OcrlibInterface.RESULT_IDCARD_SIDE_FRONT,
                result(activity).getStringExtra(OcrlibInterface.RESULT_IDCARD_SIDE));
    }

    @Test
    public void aCardPassesOnlyWhenTwoFramesAgree() {
        showFront();
        ScanIDCardActivity activity = startScan(OcrlibInterface.REQUEST_IDCARD_SIDE_FRONT);
        // One frame is not enough: the double checker's histories start empty, so the first card
        // matches nothing.
        Scans.deliverFrames(activity, 1);
        assertFalse(activity.isFinishing());
        // The second frame repeats the fields and passes.
        Scans.deliverFrames(activity, 1);
        assertTrue(activity.isFinishing());

        // a back whose validity does not start with "20" never passes
        ShadowIDCardRecognizer.showCard(2, "北京市公安局东城分局", "1995.03.07-2015.03.07");
        activity = startScan(OcrlibInterface.REQUEST_IDCARD_SIDE_BACK);
        // Five frames of the same back still leave the screen open.
        Scans.deliverFrames(activity, 5);
        assertFalse(activity.isFinishing());
    }
}
