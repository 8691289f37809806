/*
 * Wraps the native ID card engine loaded from the st_idcard library. createRecognizer builds the
 * native instance, recognizeCard runs one or more native recognize passes chosen by the Mode,
 * isValid checks that each requested field came back non-empty, and getCard copies the results
 * into a new IDCard. The result fields are shared state: reset clears them at the start of each
 * recognition and isValid and getCard read them afterwards, so each call overwrites what the
 * previous one left.
 */
package com.sensetime.idcard;

import android.content.Context;
import android.graphics.Bitmap;

import com.sensetime.card.Card;
import com.sensetime.card.CardRecognizer;
import com.sensetime.card.RecognizerInitFailException;
import com.sensetime.service.STService;

public class IDCardRecognizer extends CardRecognizer{
	
	private static final String TAG = IDCardRecognizer.class.getSimpleName();
	private static final String PUBLIC_LOG_TAG = "com.sensetime.idcard";
	
	static{
		System.loadLibrary("st_idcard");
	}
	
	
	public enum Mode{
		FRONT, 
		BACK, 
		BOTH, 
		SMART 
	};
	
    /**
     * One bit per field; the first six are checked for the front side and the last two for the
     * back in isValid, and ALL is the OR of all eight.
     */
    public static final int RECOGNIZE_FLAG_NAME         = 0x0001;
    public static final int RECOGNIZE_FLAG_SEX          = 0x0002;
    public static final int RECOGNIZE_FLAG_NATION       = 0x0004;
    public static final int RECOGNIZE_FLAG_BIRTH        = 0x0008;
    public static final int RECOGNIZE_FLAG_ADDR         = 0x0010;
    public static final int RECOGNIZE_FLAG_ID           = 0x0020;
    public static final int RECOGNIZE_FLAG_AUTHORITY    = 0x0040;
    public static final int RECOGNIZE_FLAG_VALIDITY     = 0x0080;
    public static final int RECOGNIZE_FLAG_ALL          = 0x00FF;
	
	private Mode mode;
	/**
	 * Stays 0 until setRecognizeFlag is called; with 0, isValid requests no field and accepts any
	 * result the native call reports as recognized.
	 */
	private int recognizeFlag;
	
	private IDCard.Side side;
	private boolean bFaceExist;
	private boolean needFace;
	
	/**
	 * The Java code here only clears these in reset; isValid and getCard read them after a native
	 * recognize call.
	 */
	private String  strName;
	private String  strSex;
	private String  strNation;
	private String  strYear;
	private String  strMonth;
	private String  strDay;
	private String  strAddress;
	private String  strID;
	private String  strAuthority;
	private String  strValidity;
	
	private static final int MCV_IDCard_Front = 0x01;
	private static final int MCV_IDCard_Back = 0x02;
	private static final int MCV_IDCard_Unknown = 0x00;
	
	private static final int IDCARD_VALID_MASK_ID = 0x01;
	private static final int IDCARD_VALID_MASK_SEX = 0x02;
	private static final int IDCARD_VALID_MASK_BIRTH = 0x04;
	private static final int IDCARD_VALID_MASK_ADDR = 0x08;
	
	private int[] keyowrdRects;
	private int[] valueRects;
	private int validity;
	
	private Bitmap faceImage;
	private int[] faceRect;
	
	private boolean isFirstRecognize = true;
	
	private long nativeHandle;//context for recognition
	
	public IDCardRecognizer(Context context) throws RecognizerInitFailException {
		super(context);
		// 1280 * 800 = 1,024,000 pixels, sized to match the 1280x800 ARGB_8888 bitmap
		// getImgCardDetected builds from it.
		rectifiedImage = new int[1280 * 800];
	}
	
	/**
	 * An unset mode is treated as SMART; setMode maps null the same way.
	 */
	public Mode getMode() {
		if (mode == null) {
			return Mode.SMART;
		}
		
		return mode;
	}


	public void setMode(Mode mode) {
		if (mode == null) {
			this.mode = Mode.SMART;
		} else {
			this.mode = mode;
		}
	}
	
	public int getRecognizeFlag() {
		return recognizeFlag;
	}
	
	public void setRecognizeFlag(int flag) {
		this.recognizeFlag = flag;
	}
	
	@Override
	public IDCard recognizeCard(final Bitmap cardBitmap){
		IDCard idcard = recognizeCard(cardBitmap, false);
		// The background recognizeIdcard call on the same bitmap is started but not awaited, so
		// the returned card does not depend on it.
		final STService service = STService.getInstance(null);
        if (service.isActivated()) {
        	new Thread(new Runnable() {
                @Override
                public void run() {
                	service.recognizeIdcard(cardBitmap);
                }
            }).start();
        }
        return idcard;
	}
	
	IDCard recognizeCard(Bitmap cardBitmap, boolean isVideo){
		
		if(cardBitmap == null)
			return null;
		
		// reset clears the strings, arrays and face data but leaves side and bFaceExist as they
		// were.
		reset();
		IDCard idCard=null;
		boolean recognizeResult=false;
		Mode mode=getMode();
		
		// isFirstRecognize is true only for the first native call made by this recognizer.
		if(mode==Mode.SMART){
			recognizeResult = recognize(MCV_IDCard_Unknown, cardBitmap, recognizeFlag, isFirstRecognize);
			isFirstRecognize = false;
		}
		
		// In BOTH mode the front pass runs first and the back pass below runs only if it returned
		// false, so a front success skips the back pass.
		if (mode==Mode.FRONT || mode==Mode.BOTH) {
			recognizeResult = recognize(MCV_IDCard_Front, cardBitmap, recognizeFlag, isFirstRecognize);
			isFirstRecognize = false;
		}
		
		if(mode==Mode.BACK
				|| (mode==Mode.BOTH && !recognizeResult)){
			recognizeResult=recognize(MCV_IDCard_Back, cardBitmap, recognizeFlag, isFirstRecognize);
			isFirstRecognize = false;
		}
		
		// A card is returned only when the native call succeeded and every requested field is
		// non-empty; video frames also need side to be FRONT or BACK, so a null side gives null.
		if(recognizeResult && isValid()){
			if(isVideo){
				if(side==IDCard.Side.FRONT ||
				   side==IDCard.Side.BACK){
					idCard= (IDCard) getCard();
				}
			}else{
				idCard= (IDCard) getCard();
			}
		}
		return 	idCard;
	}
	
	private native boolean recognize(int side, Bitmap cardBitmap, int recognizeFlag, boolean isFirstRecognize);
	
	boolean isEmptyString(String string){
		if (string==null || string.length()==0) {
			return true;
		}else{
			return false;
		}
	}
	
	boolean isSexValid(){
		if ((validity&IDCARD_VALID_MASK_SEX) != 0) {
			return true;
		}else{
			return false;
		} 
	}
	
	boolean isBirthValid(){
		if ((validity&IDCARD_VALID_MASK_BIRTH) != 0) {
			return true;
		}else{
			return false;
		} 
	}
	
	boolean isAreaValid(){
		if ((validity&IDCARD_VALID_MASK_ADDR) != 0) {
			return true;
		}else{
			return false;
		} 
	}
	
	
	
	public IDCard.Side getSide() {
		return side;
	}

	public String getStrName() {
		return strName;
	}

	public String getStrSex() {
		return strSex;
	}

	public String getStrNation() {
		return strNation;
	}

	public String getStrYear() {
		return strYear;
	}

	public String getStrMonth() {
		return strMonth;
	}

	public String getStrDay() {
		return strDay;
	}

	public String getStrAddress() {
		return strAddress;
	}

	public String getStrID() {
		return strID;
	}
	
	public String getStrDate() {
		return getStrYear()+getStrMonth()+getStrDay();
	}

	public String getStrAuthority() {
		return strAuthority;
	}

	public String getStrValidity() {
		return strValidity;
	}
	
	public boolean isFaceExist(){
		return bFaceExist;
	}
	
	@Override
    public Bitmap getImgCardDetected() {
        return Bitmap.createBitmap(rectifiedImage, 1280, 800, Bitmap.Config.ARGB_8888);
    }
	
	public Bitmap getImgCardFace() {
		return faceImage;
	}
	
	@Override
	protected void reset() {
		strName = null;
		strSex = null;
		strNation = null;
		strYear = null;
		strMonth = null;
		strDay = null;
		strAddress = null;
		strID = null;
		strAuthority = null;
		strValidity = null;
		keyowrdRects = new int[32];
		valueRects = new int[32];
		validity = 0;
		faceImage = null;
		faceRect = new int[4];
	}

	@Override
	protected boolean isValid() {
		// Example: flag 0x21 (NAME | ID) on a front result with empty strName returns false, while
		// the same flag on a back result returns true because only AUTHORITY and VALIDITY are
		// checked there. Birth is judged by strDay alone, and a side that is neither FRONT nor
		// BACK passes.
		if (side == IDCard.Side.FRONT) {
			if ((recognizeFlag & RECOGNIZE_FLAG_NAME) != 0 && isEmptyString(strName))
				return false;
			if ((recognizeFlag & RECOGNIZE_FLAG_SEX) != 0 && isEmptyString(strSex))
				return false;
			if ((recognizeFlag & RECOGNIZE_FLAG_NATION) != 0 && isEmptyString(strNation))
				return false;
			if ((recognizeFlag & RECOGNIZE_FLAG_BIRTH) != 0 && isEmptyString(strDay))
				return false;
			if ((recognizeFlag & RECOGNIZE_FLAG_ADDR) != 0 && isEmptyString(strAddress))
				return false;
			if ((recognizeFlag & RECOGNIZE_FLAG_ID) != 0 && isEmptyString(strID))
				return false;
		} else if (side == IDCard.Side.BACK) {
			if ((recognizeFlag & RECOGNIZE_FLAG_AUTHORITY) != 0 && isEmptyString(strAuthority))
				return false;
			if ((recognizeFlag & RECOGNIZE_FLAG_VALIDITY) != 0 && isEmptyString(strValidity)) 
				return false;
		}
		return true;
	}
	
	@Override
	protected Card getCard() {
		// The rectangle arrays are handed over by reference; reset later gives the recognizer new
		// arrays instead of clearing these, so a card keeps its own. Face data is not copied and
		// stays reachable only through getImgCardFace.
		IDCard idcard = new IDCard();
		idcard.side = side;
		idcard.strName = strName;
		idcard.strSex = strSex;
		idcard.strNation = strNation;
		idcard.strYear = strYear;
		idcard.strMonth = strMonth;
		idcard.strDay = strDay;
		idcard.strAddress = strAddress;
		idcard.strID = strID;
		idcard.strAuthority = strAuthority;
		idcard.strValidity = strValidity;
		idcard.validity = validity;
		
		idcard.keyowrdRects = keyowrdRects;
		idcard.valueRects = valueRects;
		
		return idcard;
	}
	
	@Override
	protected String getModelName() {
		return "idcard.model";
	}

	@Override
	protected boolean createRecognizer(String model) {
		
		// needFace is true only when the context is an IDCardActivity whose launch Intent asked
		// for the face; it goes to the native createInstance together with the model name.
		if (context instanceof IDCardActivity) {
			needFace = ((IDCardActivity)context).isNeedFace();
		} else {
			needFace = false;
		}
		
		return createInstance(model, needFace);
	}
	
	private native boolean createInstance(String model, boolean needFace);

	protected native void destroyInstance();

	@Override
	protected void destroyRecognizer() {
		destroyInstance();
	}
	
	@Override
	protected String getModelEdition() {
		return "4.7";
	}
	
	public static String sdkVersion() {
		return "4.7";
	}
}
