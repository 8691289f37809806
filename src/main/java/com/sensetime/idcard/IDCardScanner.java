/*
 * Plugs ID card recognition into the shared CardScanner pipeline. initRecognizer and
 * initDoubleChecker supply an IDCardRecognizer and an IDCardDoubleChecker, onRecognize runs each
 * cropped frame through recognizeCard in video mode, and the double checker passes each recognized
 * card's fields to checkForField with per-field lists. setRecognizerMode and setRecognizerFlag
 * push settings to every recognizer once the recognizers are initialized.
 */
package com.sensetime.idcard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.sensetime.card.Card;
import com.sensetime.card.CardActivity;
import com.sensetime.card.CardRecognizer;
import com.sensetime.card.CardScanner;
import com.sensetime.card.RecognizerInitFailException;

import java.util.ArrayList;
import java.util.List;

class IDCardScanner extends CardScanner {

    protected IDCardScanner(CardActivity scanActivity,
            int currentFrameOrientation, boolean isVertical) {
        super(scanActivity, currentFrameOrientation, isVertical);
    }
    
    class IDCardDoubleChecker extends CardDoubleChecker {

        /**
         * One history list per field, kept across frames for the life of this checker and handed
         * to checkForField.
         */
        List<String> nameList = new ArrayList<String>();
        List<String> sexList = new ArrayList<String>();
        List<String> nationList = new ArrayList<String>();
        List<String> birthList = new ArrayList<String>();
        List<String> addressList = new ArrayList<String>();
        List<String> idList = new ArrayList<String>();
        List<String> authorityList = new ArrayList<String>();
        List<String> validityList = new ArrayList<String>();
        
        @Override
        protected boolean doubleCheck(Card card) {
            // Uses &= rather than &&, so every checkForField call runs and every list receives its
            // value even after an earlier field fails.
            boolean result = true;
            if (!(card instanceof IDCard)) {
                result = false;
            } else if (((IDCard) card).getSide() == IDCard.Side.FRONT) {
                result &= checkForField(nameList, ((IDCard) card).getStrName());
                result &= checkForField(sexList, ((IDCard) card).getStrSex());
                result &= checkForField(nationList, ((IDCard) card).getStrNation());
                // Birth is compared as the padded year+month+day string from getStrDate.
                result &= checkForField(birthList, ((IDCard) card).getStrDate());
                result &= checkForField(addressList, ((IDCard) card).getStrAddress());
                result &= checkForField(idList, ((IDCard) card).getStrID());
            } else if (((IDCard) card).getSide() == IDCard.Side.BACK) {
                // A validity string that does not start with "20" fails the card, yet the fields
                // below are still passed to their lists; a null validity skips this test.
                if (((IDCard) card).getStrValidity() != null
                        && !((IDCard) card).getStrValidity().startsWith("20")) {
                    result = false;
                }
                result &= checkForField(authorityList, ((IDCard) card).getStrAuthority());
                result &= checkForField(validityList, ((IDCard) card).getStrValidity());
            } else {
                // A null side fails the check.
                result = false;
            }
            return result;
        }
    }

    void setRecognizerMode(final IDCardRecognizer.Mode mode) {
        // Runs on its own thread because it may wait on recognizersInitSignal until the
        // recognizers exist, which would otherwise block the caller; if the wait is interrupted
        // the stack trace is printed and the mode is still applied to the current list.
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized(recognizersInitSignal){
                    if (!isRecognizersInit) {
                        try {
                            recognizersInitSignal.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // The cast holds because initRecognizer creates only IDCardRecognizer
                    // instances.
                    for (CardRecognizer  idCardRecognizer: recognizers) {
                        ((IDCardRecognizer)idCardRecognizer).setMode(mode);
                    }
                }
            }
        }).start();
    }

    void setRecognizerFlag(final int flag) {
        // Same waiting pattern as setRecognizerMode, here applying the field flag bits to each
        // recognizer.
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized(recognizersInitSignal){
                    if (!isRecognizersInit) {
                        try {
                            recognizersInitSignal.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    for (CardRecognizer  idCardRecognizer: recognizers) {
                        ((IDCardRecognizer)idCardRecognizer).setRecognizeFlag(flag);
                    }
                }
            }
        }).start();
    }


    @Override
    protected CardRecognizer initRecognizer(Context context)
            throws RecognizerInitFailException {
        return new IDCardRecognizer(context);
    }
    
    @Override
    protected CardDoubleChecker initDoubleChecker() {
        return new IDCardDoubleChecker();
    }

    @Override
    protected Card onRecognize(CardRecognizer recognizer, final Rect guideRect,
            final Rect cropRect, final Bitmap cropedBitmap, boolean isVertical) {
        if (!(recognizer instanceof IDCardRecognizer)) {
            return null;
        }
        
        // Passing true selects video handling, where a result without a FRONT or BACK side is
        // dropped.
        return ((IDCardRecognizer)recognizer).recognizeCard(
                cropedBitmap, true);
    }
}
