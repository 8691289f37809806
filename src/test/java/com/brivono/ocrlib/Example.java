/*
 * Walks through both scans end to end as a host app would. Each card is set up through the Shadow
 * recognizer classes, and the scan screen is started with the intent handed to the library. Frames
 * are then delivered, and the screen's result code and intent are passed back to the library's
 * result handler and printed. It shows the order a caller follows: prepare the intent, start the
 * screen, collect the result, then pass it on.
 */
package com.brivono.ocrlib;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import com.brivono.ocrlib.activity.ScanBankCardActivity;
import com.brivono.ocrlib.activity.ScanIDCardActivity;
import com.brivono.ocrlib.impl.IBank;
import com.brivono.ocrlib.impl.OcrlibInterface;
import com.sensetime.bankcard.ShadowBankCardRecognizer;
import com.sensetime.card.CardActivity;
import com.sensetime.idcard.ShadowIDCardRecognizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.TreeSet;

/**
 * The README's example: plays the host app that scans an ID card's front and a bank card, with
 * Robolectric as the device and the engine stand-in's card in view of the camera. Run with
 * mvn -q test -Dtest=Example (it is left out of the normal test run).
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void scanAnIDCardAndABankCard() {
        Application app = RuntimeEnvironment.getApplication();
        // the user allows the camera
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // One OcrlibInterface serves both scans.
        OcrlibInterface ocr = IBank.getInstance(app);

        // The first argument picks the side: 1 is the front, which matches
        // REQUEST_IDCARD_SIDE_FRONT here, and ScanIDCardTest uses 2 for a back.
        ShadowIDCardRecognizer.showCard(1, "张三", "男", "汉", "1990", "3", "7", "北京市东城区", "110101199003070011");
        Intent intent = new Intent(app, ScanIDCardActivity.class);
        // The intent goes to the library first, and that same intent then starts the screen.
        ocr.startScanIDCardActivity(intent, OcrlibInterface.REQUEST_IDCARD_SIDE_FRONT, 80);
        CardActivity screen = Scans.start(ScanIDCardActivity.class, intent).get();
        // Ten rounds are more than the two agreeing frames the double check needs.
        Scans.deliverFrames(screen, 10);
        // onActivityResult(code, resultCode, data)
        Intent data = shadowOf(screen).getResultIntent();
        // The handler writes the parsed fields into data itself, which is why print reads them
        // from the same intent.
        ocr.ScanIDCardActivityResult(shadowOf(screen).getResultCode(), data);
        print("ID card", shadowOf(screen).getResultCode(), data);

        ShadowBankCardRecognizer.showCard("6222021234567890123", "工商银行", "01020000", "牡丹灵通卡", "借记卡");
        intent = new Intent(app, ScanBankCardActivity.class);
        ocr.startScanBankCardActivity(intent);
        screen = Scans.start(ScanBankCardActivity.class, intent).get();
        Scans.deliverFrames(screen, 10);
        data = shadowOf(screen).getResultIntent();
        ocr.ScanBankCardActivityResult(shadowOf(screen).getResultCode(), data);
        print("bank card", shadowOf(screen).getResultCode(), data);
    }

    private static void print(String scan, int resultCode, Intent data) {
        System.out.println(scan + ": result " + resultCode);
        // Sorting gives a stable order. Only keys with the library's own prefix are printed, so
        // the scan screen's raw extras are left out.
        for (String key : new TreeSet<>(data.getExtras().keySet())) {
            if (key.startsWith("com.brivono.ocrlib.")) {
                Object value = data.getExtras().get(key);
                System.out.println("  " + key + " = "
                        + (value instanceof byte[] ? ((byte[]) value).length + " bytes of JPEG" : value));
            }
        }
    }
}
