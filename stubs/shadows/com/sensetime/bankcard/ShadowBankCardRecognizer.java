/*
 * Stand-in for the card SDK's native bank card engine (libst_bankcard), which cannot be had here:
 * a Robolectric shadow of BankCardRecognizer's native methods, registered in
 * robolectric.properties. It reads no digits from the picture; showCard says which card the
 * camera sees, and recognize answers with it the way the engine fills the recognizer.
 */
package com.sensetime.bankcard;

import android.graphics.Bitmap;
import android.graphics.Rect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@Implements(BankCardRecognizer.class)
public class ShadowBankCardRecognizer {

    private static final String[] FIELDS = {"cardNumber", "bankName", "bankID", "cardName", "cardType"};

    private static String[] card;

    @RealObject
    private BankCardRecognizer recognizer;
    private String model;

    /**
     * Puts a card in view.
     */
    public static void showCard(String number, String bankName, String bankId, String cardName, String cardType) {
        card = new String[] {number, bankName, bankId, cardName, cardType};
    }

    /**
     * Takes the card out of view.
     */
    public static void removeCard() {
        card = null;
    }

    @Implementation
    protected static void __staticInitializer__() {
        // no native library to load
    }

    @Implementation
    protected boolean createInstance(String modelPath) {
        if (new File(modelPath).length() == 0) {
            return false;
        }
        model = modelPath;
        return true;
    }

    @Implementation
    protected void destroyInstance() {
        model = null;
    }

    /**
     * A null guide rect stands for the whole image.
     */
    @Implementation
    protected boolean recognize(Bitmap img, Rect guideRect, boolean detectCheck, boolean portrait) {
        if (model == null || card == null
                || (guideRect != null && !new Rect(0, 0, img.getWidth(), img.getHeight()).contains(guideRect))) {
            return false;
        }
        for (int i = 0; i < FIELDS.length; i++) {
            ReflectionHelpers.setField(recognizer, FIELDS[i], card[i]);
        }
        int width = portrait ? 500 : 800;
        int height = portrait ? 800 : 500;
        int[] rectifiedImage = ReflectionHelpers.getField(recognizer, "rectifiedImage");
        Bitmap.createScaledBitmap(img, width, height, true).getPixels(rectifiedImage, 0, width, 0, 0, width, height);
        return true;
    }
}
