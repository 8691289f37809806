/*
 * Stand-in for the card SDK's native ID card engine (libst_idcard), which cannot be had here: a
 * Robolectric shadow of IDCardRecognizer's native methods, registered in robolectric.properties.
 * It reads no text from the picture; showCard says which card the camera sees, and recognize
 * answers with that card's fields the way the engine fills them.
 */
package com.sensetime.idcard;

import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@Implements(IDCardRecognizer.class)
public class ShadowIDCardRecognizer {

    private static final String[] FRONT_FIELDS =
            {"strName", "strSex", "strNation", "strYear", "strMonth", "strDay", "strAddress", "strID"};
    private static final String[] BACK_FIELDS = {"strAuthority", "strValidity"};

    private static int cardSide;
    private static String[] cardFields;

    @RealObject
    private IDCardRecognizer recognizer;
    private String model;
    private boolean needFace;

    /**
     * Puts a card in view: side 1, a front with name, sex, nation, year, month, day, address and
     * id; side 2, a back with authority and validity.
     */
    public static void showCard(int side, String... fields) {
        cardSide = side;
        cardFields = fields;
    }

    /**
     * Takes the card out of view.
     */
    public static void removeCard() {
        cardSide = 0;
        cardFields = null;
    }

    @Implementation
    protected static void __staticInitializer__() {
        // no native library to load
    }

    @Implementation
    protected boolean createInstance(String model, boolean needFace) {
        if (new File(model).length() == 0) {
            return false;
        }
        this.model = model;
        this.needFace = needFace;
        return true;
    }

    @Implementation
    protected void destroyInstance() {
        model = null;
    }

    @Implementation
    protected boolean recognize(int side, Bitmap cardBitmap, int recognizeFlag, boolean isFirstRecognize) {
        if (model == null || cardSide == 0 || (side != 0 && side != cardSide)) {
            return false;
        }
        String[] names = cardSide == 1 ? FRONT_FIELDS : BACK_FIELDS;
        for (int i = 0; i < names.length; i++) {
            ReflectionHelpers.setField(recognizer, names[i], i < cardFields.length ? cardFields[i] : null);
        }
        ReflectionHelpers.setField(recognizer, "side", cardSide == 1 ? IDCard.Side.FRONT : IDCard.Side.BACK);
        // id, sex, birth and address bits, as far as those fields were read
        int validity = 0;
        if (cardSide == 1) {
            validity |= recognizer.isEmptyString(recognizer.getStrID()) ? 0 : 0x01;
            validity |= recognizer.isEmptyString(recognizer.getStrSex()) ? 0 : 0x02;
            validity |= recognizer.isEmptyString(recognizer.getStrDay()) ? 0 : 0x04;
            validity |= recognizer.isEmptyString(recognizer.getStrAddress()) ? 0 : 0x08;
        }
        ReflectionHelpers.setField(recognizer, "validity", validity);

        int[] rectifiedImage = ReflectionHelpers.getField(recognizer, "rectifiedImage");
        Bitmap.createScaledBitmap(cardBitmap, 1280, 800, true)
                .getPixels(rectifiedImage, 0, 1280, 0, 0, 1280, 800);

        boolean faceExist = needFace && cardSide == 1;
        if (faceExist) {
            // the portrait on the right of a card's front
            int width = cardBitmap.getWidth();
            int height = cardBitmap.getHeight();
            ReflectionHelpers.setField(recognizer, "faceImage",
                    Bitmap.createBitmap(cardBitmap, width * 5 / 8, height / 7, width / 3, height * 3 / 5));
        }
        ReflectionHelpers.setField(recognizer, "bFaceExist", faceExist);
        return true;
    }
}
