/*
 * Checks what the library's result handlers do for outcomes other than a recognized card, and that
 * activation with the given credentials does not succeed.
 */
package com.brivono.ocrlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Intent;

import com.brivono.ocrlib.impl.IBank;
import com.brivono.ocrlib.impl.OcrlibImpl;
import com.brivono.ocrlib.impl.OcrlibInterface;
import com.sensetime.service.STService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OcrlibResultTest {

    @Test
    public void aScanThatDidNotSucceedShowsTheToastOfItsCode() {
        Application app = RuntimeEnvironment.getApplication();
        OcrlibInterface ocr = IBank.getInstance(app);
        // 0, 2 and 3 are CardActivity's cancel, camera and recognizer-failure codes, 9 is not a
        // known code, and 1 is RESULT_CARD.
        int[] codes = {0, 2, 3, 9, 1};
        String[] idToasts = {"扫描被取消", "摄像头不可用，或用户拒绝授权使用", "Recognizer无法初始化", "未知结果", "身份证识别结果出现异常"};
        // The bank handler's recognizer-failure toast ends with the app's package name.
        String[] bankToasts = {"扫描被取消", "摄像头不可用，或用户拒绝授权使用", "Recognizer无法初始化" + app.getPackageName(),
                "未知结果", "银行卡识别结果出现异常"};
        for (int i = 0; i < codes.length; i++) {
            // a result 1 here comes without a card
            ocr.ScanIDCardActivityResult(codes[i], new Intent());
            // Each toast is checked right after its call, so every code must raise its own toast
            // in both handlers.
            assertEquals(idToasts[i], ShadowToast.getTextOfLatestToast());
            ocr.ScanBankCardActivityResult(codes[i], new Intent());
            assertEquals(bankToasts[i], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void activationIsRefused() {
        Application app = RuntimeEnvironment.getApplication();
        IBank.getInstance(app).ocrService("app-id", "app-secret");
        // activateService is called on OcrlibImpl directly, after ocrService has received the id
        // and secret.
        OcrlibImpl.activateService(app);
        assertFalse(STService.getInstance(app).isActivated());
    }
}
