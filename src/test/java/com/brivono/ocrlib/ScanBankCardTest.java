/*
 * Scans a bank card end to end and checks that the result handler writes the number, bank,
 * identification number, card name, type and an image into the result intent.
 */
package com.brivono.ocrlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.brivono.ocrlib.activity.ScanBankCardActivity;
import com.brivono.ocrlib.impl.IBank;
import com.brivono.ocrlib.impl.OcrlibInterface;
import com.sensetime.bankcard.ShadowBankCardRecognizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScanBankCardTest {

    @Test
    public void scansBankCard() {
        Application app = RuntimeEnvironment.getApplication();
        // Without this permission, openCamera fails and the screen would close with code 2.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        OcrlibInterface ocr = IBank.getInstance(app);
        // These five values are what the recognizer reports; the assertions below expect them
        // back, with the number regrouped.
        ShadowBankCardRecognizer.showCard("6222021234567890123", "工商银行", "01020000", "牡丹灵通卡", "借记卡");
        Intent intent = new Intent(app, ScanBankCardActivity.class);
        ocr.startScanBankCardActivity(intent);
        ScanBankCardActivity activity = Scans.start(ScanBankCardActivity.class, intent).get();
        // Five rounds are plenty, since two agreeing frames already finish the screen.
        Scans.deliverFrames(activity, 5);

        // onCardDetected sets RESULT_CARD, which is 1, and then calls finish.
        assertTrue(activity.isFinishing());
        assertEquals(1, shadowOf(activity).getResultCode());
        Intent data = shadowOf(activity).getResultIntent();
        // The handler adds its fields to this same data intent, so the reads below see them.
        ocr.ScanBankCardActivityResult(1, data);
        // 19 digits: four groups of four and one of three, each followed by a space
        assertArrayEquals(new String[] {"6222 0212 3456 7890 123 ", "工商银行", "01020000", "牡丹灵通卡", "借记卡"},
                new String[] {data.getStringExtra(OcrlibInterface.RESULT_BANKCARD_NUMBER),
                        data.getStringExtra(OcrlibInterface.RESULT_BANKCARD_BANKNAME),
                        data.getStringExtra(OcrlibInterface.RESULT_BANKCARD_BANKIDENTIFICATIONNUMBER),
                        data.getStringExtra(OcrlibInterface.RESULT_BANKCARD_CARDNAME),
                        data.getStringExtra(OcrlibInterface.RESULT_BANKCARD_CARDTYPE)});
        // the rectified image of a portrait scan
        byte[] image = data.getByteArrayExtra(OcrlibInterface.RESULT_BANKCARD_BITMAP);
        // The extra holds encoded image bytes, decoded here to check the size.
        Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
        assertEquals(500, bitmap.getWidth());
        assertEquals(800, bitmap.getHeight());
    }
}
