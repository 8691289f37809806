/*
 * Stand-in for the card SDK's online service (activation and upload), which cannot be had here.
 * Like a licence server that is out of reach, it refuses every activation: isActivated() stays
 * false, and whatever waits on it (BankCardRecognizer.recognizeCard(Bitmap)) stays closed.
 */
package com.sensetime.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

public class STService {

    private static final String TAG = "STService";
    private static STService instance;

    private STService() {
    }

    /**
     * One shared instance; the context may be null.
     */
    public static synchronized STService getInstance(Context context) {
        if (instance == null) {
            instance = new STService();
        }
        return instance;
    }

    /**
     * Asks for activation; there is no activation server, so the answer is always no.
     */
    public void activateInBackground(String appId, String appSecret) {
        Log.w(TAG, "activation of app '" + appId + "' refused: no activation server");
    }

    public boolean isActivated() {
        return false;
    }

    /**
     * The online service's upload of a recognised card; there is nowhere to send it.
     */
    public void recognizeIdcard(Bitmap cardBitmap) {
    }

    public void recognizeBankcard(Bitmap cardBitmap) {
    }
}
