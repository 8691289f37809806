/*
 * Holds one recognized bank card: its number, issuing bank, bank short code, card name and type,
 * plus int arrays that locate the number in the image. BankCardRecognizer fills an instance
 * through the setters, and the Parcelable methods let it pass between Android components.
 * writeToParcel and the private parcel constructor must keep the same field order, since values
 * are read back by position.
 */
package com.sensetime.bankcard;

import android.os.Parcel;
import android.os.Parcelable;

import com.sensetime.card.Card;

import java.util.UUID;

/**
 * @file   BankCard.java
 * @brief  银行卡结构体
 */
public class BankCard extends Card
{
    private static final String TAG = BankCard.class.getSimpleName();

    private String numberString;   ///<字符串型卡号
    private String bankNameString; ///<发卡银行
    private String bankIDString;   ///<发卡银行简码
    private String cardNameString; ///<卡名称
    private String cardTypeString; ///<卡类型
    private int[] digitsPos;       ///<卡号精确位置
    private int[] numRectPos;      ///<卡号图像位置
    private int[] gapIndex;        ///<卡间隙index(相应分隔)

    String scanId;
    boolean flipped = false;
    int yoff;
    int[] xoff;


    /**
     * The public constructor allocates a 16-element xoff array and gives each new card a fresh
     * random UUID string as scanId.
     */
    public BankCard()
    {
        super();

        xoff = new int[16];

        scanId = UUID.randomUUID().toString();
    }


    /**
     * Reads the five strings, then the three int arrays, in exactly the order writeToParcel writes
     * them; reordering either side would shift values into the wrong fields.
     */
    private BankCard(Parcel in)
    {
        numberString = in.readString();
        bankNameString = in.readString();
        bankIDString = in.readString();
        cardNameString = in.readString();
        cardTypeString = in.readString();
        digitsPos = in.createIntArray();
        numRectPos = in.createIntArray();
        gapIndex   = in.createIntArray();
    }


    @Override
    public final void writeToParcel(Parcel out, int flags)
    {
        out.writeString(numberString);
        out.writeString(bankNameString);
        out.writeString(bankIDString);
        out.writeString(cardNameString);
        out.writeString(cardTypeString);
        out.writeIntArray(digitsPos); 
        out.writeIntArray(numRectPos);
        out.writeIntArray(gapIndex);
    }


    /**
     * Android looks up this static CREATOR to rebuild BankCard objects and arrays from a Parcel.
     */
    public static final Parcelable.Creator<BankCard> CREATOR =
        new Parcelable.Creator<BankCard>()
        {
            public BankCard createFromParcel(Parcel in)
            {
                return new BankCard(in);
            }


            public BankCard[] newArray(int size)
            {
                return new BankCard[size];
            }
        };


    public String getNumber() { return numberString; }
    public void setNumber(String n) { numberString = n; }


    public String getBankName() { return bankNameString; }
    public void setBankName(String name){ bankNameString = name;}
    
    //发卡银行简码
    public String getBankIdentificationNumber(){ return bankIDString; }
    public void setBankID(String ID){ bankIDString = ID; }

    //卡名称
    public String getCardName(){ return cardNameString; }
    public void setCardName(String name){ cardNameString = name;}
    
    //卡类型
    public String getCardType(){ return cardTypeString; }
    public void setCardType(String type){ cardTypeString = type; }


    /**
     * The getters return the same array instances that were set, so caller and card share them.
     */
    public int[] getDigitsPos(){ return digitsPos; }
    public void setDigitsPos(int[] digits) { digitsPos = digits; }


    public int[] getNumRectPos(){ return numRectPos; }
    public void setNumRectPos(int[] num) { numRectPos = num; }


    private int[] getGapIndex(){ return gapIndex; }
    public void setGapIndex(int[] gapIndex) { this.gapIndex = gapIndex; }


}
