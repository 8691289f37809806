/*
 * Bank-card scanning screen: it plugs a BankCardScanner into the generic card activity and leaves
 * the face, recognize-mode and recognizer-flag hooks as empty overrides.
 */
package com.sensetime.bankcard;

import android.content.Intent;
import android.graphics.Bitmap;

import com.sensetime.card.CardActivity;
import com.sensetime.card.CardScanner;

/**
 * @file   BankCardActivity.java
 * @brief  银行卡扫描
 */
public class BankCardActivity extends CardActivity
{
    @Override
    protected CardScanner initCardScanner(CardActivity ss, int rotation, boolean verticalGuide) 
    {
        // The scanner receives this activity, the rotation and the guide orientation unchanged.
        return new BankCardScanner(ss, rotation, verticalGuide);
    }


    @Override
    protected void onFaceDetected(Intent intent, Bitmap bmpFace) 
    {
    }


    @Override
    protected void setRecognizeMode(Intent intent) 
    {
    }


    @Override
    protected void setRecognizerFlag(Intent intent) 
    {
    }
    
}
