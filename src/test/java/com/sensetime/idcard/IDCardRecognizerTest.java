package com.sensetime.idcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import com.sensetime.bankcard.BankCardRecognizer;
import com.sensetime.bankcard.ShadowBankCardRecognizer;
import com.sensetime.card.RecognizerInitFailException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IDCardRecognizerTest {

    private final Bitmap picture = Bitmap.createBitmap(856, 540, Bitmap.Config.ARGB_8888);
    private IDCardRecognizer recognizer;

    @Before
    public void setUp() throws RecognizerInitFailException {
        recognizer = new IDCardRecognizer(RuntimeEnvironment.getApplication());
        recognizer.setRecognizeFlag(IDCardRecognizer.RECOGNIZE_FLAG_ALL);
    }

    private static void showBack() {
        ShadowIDCardRecognizer.showCard(2, "北京市公安局东城分局", "2015.03.07-2035.03.07");
    }

    @Test
    public void recognizesAStillPicture() throws RecognizerInitFailException {
        recognizer.setMode(IDCardRecognizer.Mode.SMART);
        ShadowIDCardRecognizer.removeCard();
        assertNull(recognizer.recognizeCard(picture));
        ShadowIDCardRecognizer.showCard(1, "张三", "男", "汉", "1990", "3", "7", "北京市东城区", "110101199003070011");
        IDCard front = recognizer.recognizeCard(picture);
        assertEquals("110101199003070011", front.getStrID());
        // a later card leaves this one's side as it was
        showBack();
        recognizer.recognizeCard(picture);
        assertEquals(IDCard.Side.FRONT, front.getSide());

        // the bank card path waits for an activation, which the service refuses
        ShadowBankCardRecognizer.showCard("6222021234567890123", "工商银行", "01020000", "牡丹灵通卡", "借记卡");
        assertNull(new BankCardRecognizer(RuntimeEnvironment.getApplication()).recognizeCard(picture));
    }

    @Test
    public void theModeChoosesTheSidesTried() {
        showBack();
        recognizer.setMode(IDCardRecognizer.Mode.FRONT);
        assertNull(recognizer.recognizeCard(picture));
        for (IDCardRecognizer.Mode mode : new IDCardRecognizer.Mode[] {
                IDCardRecognizer.Mode.BACK, IDCardRecognizer.Mode.BOTH, IDCardRecognizer.Mode.SMART, null}) {
            recognizer.setMode(mode);
            assertEquals(IDCard.Side.BACK, recognizer.recognizeCard(picture).getSide());
        }
    }

    @Test
    public void aMissingFieldFailsOnlyWhenItsFlagIsSet() {
        ShadowIDCardRecognizer.showCard(2, "", "2015.03.07-2035.03.07");
        assertNull(recognizer.recognizeCard(picture));
        recognizer.setRecognizeFlag(IDCardRecognizer.RECOGNIZE_FLAG_VALIDITY);
        assertNotNull(recognizer.recognizeCard(picture));
    }
}
