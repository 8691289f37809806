/*
 * Bank-card version of the multi-frame scanner: it supplies a BankCardRecognizer, converts the
 * guide rectangle into image coordinates before each recognition, and confirms results through a
 * checker that keeps card numbers from frame to frame.
 */
package com.sensetime.bankcard;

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

/**
 * @file   BankCardScanner.java
 * @brief  连续多帧扫描
 */
class BankCardScanner extends CardScanner
{
    class BankCardDoubleChecker extends CardDoubleChecker
    {
        /**
         * Numbers from earlier frames, handed to the inherited checkForField on each check.
         */
        List<String> cardNumberList;  ///< 缓存 number 的链表


        BankCardDoubleChecker()
        {
            cardNumberList = new ArrayList<String>();
        }


        /**
         * 尝试匹配银行卡的各个字段
         *
         * @param cr 待匹配的 BankCard 对象
         *
         * @return 是否匹配
         */
        protected boolean doubleCheck(Card cr)
        {
            // Anything other than a BankCard fails outright; otherwise the outcome is whatever
            // checkForField reports for its number.
            boolean ret = true;
             /*尝试匹配number 字段*/

            if (!(cr instanceof BankCard)) {
                ret = false;
            } else {
                ret &= checkForField(cardNumberList, ((BankCard) cr).getNumber());
            }

            return ret;
        }
    }


    BankCardScanner(CardActivity ss, int rotation, boolean verticalGuide)
    {
        super(ss, rotation, verticalGuide);
    }


    @Override
    protected CardDoubleChecker initDoubleChecker()
    {
        return new BankCardDoubleChecker();
    }


    @Override
    protected CardRecognizer initRecognizer(Context context)
            throws RecognizerInitFailException
    {
        return new BankCardRecognizer(context);
    }


    @Override
    protected Card onRecognize(CardRecognizer cr,
                               Rect guideRect,
                               Rect imgRect,
                               Bitmap cardImg,boolean verticalGuide)
    {
        if (!(cr instanceof BankCardRecognizer))
        {
            return null;
        }

        // 调整 guiderect 为相对于 imgRect
        Rect guideRect2 = new Rect();
        // guideRect2 keeps the guide's size but shifts it by the image origin; e.g. a guide at
        // (100,200)-(500,450) on an image at (50,80) becomes (50,120)-(450,370).
        guideRect2.left   = guideRect.left   - imgRect.left;
        guideRect2.right  = guideRect2.left + guideRect.width();
        guideRect2.top    = guideRect.top    - imgRect.top;
        guideRect2.bottom = guideRect2.top  + guideRect.height();

        // detectCheck is always true on this path.
        return ((BankCardRecognizer)cr).recognizeCard(cardImg, true, guideRect2, verticalGuide );
    }
}
