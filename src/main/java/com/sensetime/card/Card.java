/*
 * Abstract parent of recognized cards, making each one Parcelable with a zero describeContents
 * value.
 */
package com.sensetime.card;

import android.os.Parcel;
import android.os.Parcelable;

//通用卡基类
/**
 * @file   Card.java
 * @brief  构造通用卡基类
 */
public abstract class Card implements Parcelable
{
	public abstract void writeToParcel(Parcel out, int flags);
	
	public int describeContents()
    {
        return 0;
    }
}
