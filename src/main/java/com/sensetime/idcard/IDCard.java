/*
 * Holds one ID card recognition result and carries it between Android components.
 * IDCardRecognizer.getCard fills the package-private fields directly, the getters and the two info
 * builders format them for display, and writeToParcel with the private Parcel constructor (reached
 * through CREATOR) move the card through an Intent or Bundle. The two int arrays hold rectangles
 * as groups of four ints, and validity is a bit set tested against the mask constants.
 */
package com.sensetime.idcard;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.sensetime.card.Card;

public class IDCard extends Card {
	
	private final static String TAG = IDCard.class.getSimpleName();
	
	public enum Side{
		FRONT, 
		BACK 
	};
	
	/**
	 * Bit values for the validity field; they equal IDCardRecognizer's IDCARD_VALID_MASK
	 * constants, whose validity value getCard copies here unchanged.
	 */
	static final int IDCARD_Num_Mask = 0x01;
	static final int IDCARD_Sex_Mask = 0x02;
	static final int IDCARD_Birthday_Mask = 0x04;
	static final int IDCARD_Area_Mask = 0x08;
	
	
	Side side;
	String strName;
	String strSex;
	String strNation;
	String strYear;
	String strMonth;
	String strDay;
	String strAddress;
	String strID;
	String strAuthority;
	String strValidity;
	
	/**
	 * Each array holds eight rectangles stored as left, top, right, bottom, the order getRectImage
	 * reads them in.
	 */
	int[] keyowrdRects;
	int[] valueRects;
	int validity;
	
	public IDCard(){
		reset();
	}

	private void reset() {
		side = null;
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
		// 32 ints give room for eight rectangles of four ints each.
		keyowrdRects = new int[32];
		valueRects = new int[32];
		validity = 0;
	}

	/**
	 * Builds six labelled lines from the getters, so the birth line uses the zero-padded date; a
	 * null field is printed as the text null by string concatenation.
	 */
	public String getFrontalInfo(){
		String strResultFull = "";
		strResultFull += "姓名: "+getStrName()+"\n";
		strResultFull += "性别: "+getStrSex()+"\n";
		strResultFull += "民族: "+getStrNation()+"\n";
		strResultFull += "出生: "+getStrDate()+"\n";
		strResultFull += "住址: "+getStrAddress()+"\n";
		strResultFull += "号码: "+getStrID()+"\n";
		
		return strResultFull;
	}
	
	public String getBackSideInfo(){
		String strResultFull = "";
		strResultFull += "签发机关: "+getStrAuthority()+"\n";
		strResultFull += "有效期限: "+getStrValidity()+"\n";
		return strResultFull;
	}
	
	
	public Side getSide() {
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
		// Null or empty is returned as is; a one-character month is zero-padded, e.g. "3" becomes
		// "03", so getStrDate keeps a fixed width.
		if (TextUtils.isEmpty(strMonth)) {
			return strMonth;
		}
		if (strMonth.length() == 1) {
			return "0"+strMonth;
		}
		return strMonth;
	}

	public String getStrDay() {
		if (TextUtils.isEmpty(strDay)) {
			return strDay;
		}
		if (strDay.length() == 1) {
			return "0"+strDay;
		}
		return strDay;
	}

	public String getStrAddress() {
		return strAddress;
	}

	public String getStrID() {
		return strID;
	}
	
	/**
	 * Concatenates the padded parts, e.g. year "1990", month "3" and day "7" give "19900307".
	 */
	public String getStrDate() {
		return getStrYear()+getStrMonth()+getStrDay();
	}

	public String getStrAuthority() {
		return strAuthority;
	}

	public String getStrValidity() {
		return strValidity;
	}
	
	/**
	 * Reads rectangle rectIndex from valueRects at offsets rectIndex*4 to rectIndex*4+3; with 32
	 * ints the usable indexes are 0 to 7, so index 7 reads elements 28 to 31.
	 */
	private Rect getRectImage(int rectIndex) {
		Rect rect = new Rect();
		rect.left = valueRects[rectIndex*4];
		rect.top = valueRects[rectIndex*4+1];
		rect.right = valueRects[rectIndex*4+2];
		rect.bottom = valueRects[rectIndex*4+3];
		return rect;
	}
	
	public Rect getImgName() {
		return getRectImage(0);
	}
	
	public Rect getImgID() {
		return getRectImage(7);
	}
	
	public boolean isSexValid(){
		if ((validity & IDCARD_Sex_Mask) != 0) {
			return true;
		}else{
			return false;
		} 
	}
	
    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one side without
     * the other misaligns every later field.
     */
    private IDCard(Parcel src){
    	side = (Side) src.readSerializable();
    	strName = src.readString();
    	strSex = src.readString();
    	strNation = src.readString();
    	strYear = src.readString();
    	strMonth = src.readString();
    	strDay = src.readString();
    	strAddress = src.readString();
    	strID = src.readString();
    	strAuthority = src.readString();
    	strValidity = src.readString();
    	
    	keyowrdRects = src.createIntArray();
    	valueRects = src.createIntArray();
    	validity = src.readInt();
    	
    }
    
	@Override
	public final void writeToParcel(Parcel dest, int flags) {
		dest.writeSerializable(side);
		dest.writeString(strName);
		dest.writeString(strSex);
		dest.writeString(strNation);
		dest.writeString(strYear);
		dest.writeString(strMonth);
		dest.writeString(strDay);
		dest.writeString(strAddress);
		dest.writeString(strID);
		dest.writeString(strAuthority);
		dest.writeString(strValidity);
		dest.writeIntArray(keyowrdRects);
		dest.writeIntArray(valueRects);
		dest.writeInt(validity);
	}
	
	public static final Parcelable.Creator<IDCard> CREATOR 
	    = new Parcelable.Creator<IDCard>(){
	    
	    @Override
		public IDCard createFromParcel(Parcel source) {
			return new IDCard(source);
		}

		@Override
		public IDCard[] newArray(int size) {
			return new IDCard[size];
		}
	}; 
}
