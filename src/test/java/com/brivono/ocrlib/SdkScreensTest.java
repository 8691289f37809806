package com.brivono.ocrlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.BitmapFactory;

import com.sensetime.bankcard.BankCard;
import com.sensetime.bankcard.BankCardActivity;
import com.sensetime.bankcard.ShadowBankCardRecognizer;
import com.sensetime.card.CardActivity;
import com.sensetime.idcard.IDCard;
import com.sensetime.idcard.IDCardActivity;
import com.sensetime.idcard.IDCardRecognizer;
import com.sensetime.idcard.ShadowIDCardRecognizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SdkScreensTest {

    private static Intent scan(CardActivity activity) {
        Scans.deliverFrames(activity, 5);
        assertEquals(CardActivity.RESULT_CARD, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }

    private static boolean decodes(byte[] jpeg) {
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length) != null;
    }

    @Test
    public void theSdkScreensReturnTheCardAndTheAskedImages() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ShadowIDCardRecognizer.showCard(1, "张三", "男", "汉", "1990", "3", "7", "北京市东城区", "110101199003070011");
        Intent intent = new Intent(app, IDCardActivity.class)
                .putExtra(IDCardActivity.EXTRA_RECOGNIZE_MODE, IDCardRecognizer.Mode.FRONT)
                .putExtra(IDCardActivity.EXTRA_RECOGNIZE_FLAG, IDCardRecognizer.RECOGNIZE_FLAG_ID)
                .putExtra(IDCardActivity.EXTRA_IDCARD_FACE, true)
                .putExtra(CardActivity.EXTRA_CARD_IMAGE, true)
                .putExtra(CardActivity.EXTRA_SCAN_TIPS, "tips");
        Intent data = scan(Scans.start(IDCardActivity.class, intent).get());
        IDCard idCard = data.getParcelableExtra(CardActivity.EXTRA_SCAN_RESULT);
        assertEquals("张三", idCard.getStrName());
        assertTrue(decodes(data.getByteArrayExtra(CardActivity.EXTRA_CARD_IMAGE)));
        assertNull(data.getByteArrayExtra(CardActivity.EXTRA_CARD_IMAGE_RECTIFIED));
        assertTrue(decodes(data.getByteArrayExtra(IDCardActivity.EXTRA_IDCARD_FACE)));

        ShadowBankCardRecognizer.showCard("6222021234567890123", "工商银行", "01020000", "牡丹灵通卡", "借记卡");
        intent = new Intent(app, BankCardActivity.class).putExtra(CardActivity.EXTRA_CARD_IMAGE_RECTIFIED, true);
        data = scan(Scans.start(BankCardActivity.class, intent).get());
        BankCard bankCard = data.getParcelableExtra(CardActivity.EXTRA_SCAN_RESULT);
        assertEquals("6222021234567890123", bankCard.getNumber());
        assertTrue(decodes(data.getByteArrayExtra(CardActivity.EXTRA_CARD_IMAGE_RECTIFIED)));
    }
}
