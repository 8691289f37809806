package com.sensetime.bankcard;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.sensetime.card.RecognizerInitFailException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BankCardScannerTest {

    @Test
    public void theGuideRectIsMovedIntoTheImageAndSwappedInPortrait() throws RecognizerInitFailException {
        Application app = RuntimeEnvironment.getApplication();
        BankCardScanner scanner = (BankCardScanner) Robolectric.buildActivity(BankCardActivity.class)
                .create().get().getCardScanner();
        BankCardRecognizer recognizer = new BankCardRecognizer(app);
        ShadowBankCardRecognizer.showCard("6222021234567890123", "工商银行", "01020000", "牡丹灵通卡", "借记卡");
        // a 400 x 300 crop of the frame; guide and crop in screen coordinates
        Bitmap image = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        assertNotNull(scanner.onRecognize(recognizer, new Rect(60, 80, 420, 320), new Rect(40, 50, 440, 350), image, false));
        assertNull(scanner.onRecognize(recognizer, new Rect(60, 80, 420, 320), new Rect(0, 0, 400, 300), image, false));
        // on a portrait screen the same crop stands upright, 300 x 400
        assertNotNull(scanner.onRecognize(recognizer, new Rect(80, 60, 320, 420), new Rect(50, 40, 350, 440), image, true));
    }
}
