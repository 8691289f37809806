/*
 * Configures the ID card scan screen from its launch Intent. It creates an IDCardScanner, forwards
 * the recognition mode and field flags read from Intent extras to it, and attaches a JPEG of the
 * detected face to the result Intent when the face extra asks for it.
 */
package com.sensetime.idcard;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.sensetime.card.CardActivity;
import com.sensetime.card.CardScanner;

import java.io.ByteArrayOutputStream;

public class IDCardActivity extends CardActivity{
	
	public static final String EXTRA_RECOGNIZE_MODE 
	    = "com.sensetime.idcard.recognizeMode";
	public static final String EXTRA_RECOGNIZE_FLAG 
	    = "com.sensetime.idcard.recognizeFlag";
	public static final String EXTRA_IDCARD_FACE 
	    = "com.sensetime.idcard.face";
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Read by IDCardRecognizer.createRecognizer to decide whether the native instance is created
	 * with face support; false when there is no launch Intent.
	 */
	public boolean isNeedFace() {
        if (getIntent() == null) {
            return false;
        }
        return getIntent().getBooleanExtra(EXTRA_IDCARD_FACE, false);
    }
	
	@Override
	protected void onFaceDetected(Intent intent, Bitmap face) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // The face is always compressed at JPEG quality 90, but the bytes reach the result only if
        // the launch Intent set the face extra to true.
        face.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        if (getIntent() != null
                && getIntent().getBooleanExtra(EXTRA_IDCARD_FACE, false)) {
            intent.putExtra(EXTRA_IDCARD_FACE, stream.toByteArray());
        }
    }

	
    protected void setRecognizeMode(IDCardRecognizer.Mode mode) {
        ((IDCardScanner)getCardScanner()).setRecognizerMode(mode);
    }

    /**
     * A missing mode extra yields null, which IDCardRecognizer.setMode turns into SMART.
     */
    @Override
    protected void setRecognizeMode(Intent intent) {
        ((IDCardScanner)getCardScanner()).setRecognizerMode(
                (IDCardRecognizer.Mode)intent.getSerializableExtra(IDCardActivity.EXTRA_RECOGNIZE_MODE));
    }

    /**
     * Without the flag extra all eight fields (0x00FF) are requested.
     */
    @Override
    protected void setRecognizerFlag(Intent intent) {
        ((IDCardScanner)getCardScanner()).setRecognizerFlag(
                intent.getIntExtra(IDCardActivity.EXTRA_RECOGNIZE_FLAG,
                        IDCardRecognizer.RECOGNIZE_FLAG_ALL));
    }

    @Override
    protected CardScanner initCardScanner(CardActivity scanActivity,
            int currentFrameOrientation, boolean isVertical) {
        return new IDCardScanner(scanActivity, 
            currentFrameOrientation, isVertical);
    }
}
