/*
 * Wraps a native bank-card recognizer loaded from the st_bankcard library, and turns its text and
 * position fields into a BankCard. Each recognition clears the previous text fields with reset,
 * runs the native recognize call on the frame and guide rectangle, checks isValid, then builds a
 * card with getCard. createRecognizer and destroyRecognizer map the base class hooks onto the
 * native instance calls. The single-argument recognizeCard adds a service activation check and
 * hands the bitmap to that service on a background thread.
 */
package com.sensetime.bankcard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.text.TextUtils;

import com.sensetime.card.Card;
import com.sensetime.card.CardRecognizer;
import com.sensetime.card.RecognizerInitFailException;
import com.sensetime.service.STService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * @file   BankCardRecognizer.java
 * @brief  银行卡识别
 */
public class BankCardRecognizer extends CardRecognizer
{
    private final static String TAG = BankCardRecognizer.class.getSimpleName();
    /**
     * Remembers the portrait flag from the last four-argument recognizeCard call;
     * getImgCardDetected and the single-argument recognizeCard read it later.
     */
    private boolean bankcardOrientationVertical = false;

    private native boolean createInstance(String modelPath);
    protected native void destroyInstance();
    private native boolean recognize(Bitmap img, Rect guideRect, boolean detectCheck, boolean portrait);    

    private long nativeHandle;
    private String cardNumber;   ///< 字符串型卡号
    private String bankName;     ///< 发卡银行
    private String bankID;       ///< 发卡银行简码
    private String cardName;     ///< 卡名称
    private String cardType;     ///< 卡类型
    private int[] digitsPos;     ///< 卡号精确位置
    private int[] numRectPos;    ///< 卡号图像位置
    private int[] gapIndex;      ///< 卡号间隙index
    

    static
    {
        System.loadLibrary("st_bankcard");
    }


    @Override
    protected String getModelEdition()
    {
        return sdkVersion();
    }


    public BankCardRecognizer(Context context) throws RecognizerInitFailException
    {
        super(context);

        // Room for 400000 pixels, exactly 800 x 500, the size of the rectified image
        // getImgCardDetected builds in either orientation.
        rectifiedImage = new int[400000];
    }


    /**
     * 识别银行卡信息
     *
     * @param img 传入的银行卡图像
     * @param guideRect 提示框的坐标
     * @return BankCard 实例
     */
    BankCard recognizeCard(Bitmap img, boolean detectCheck, Rect guideRect, boolean portrait) {

        //无银行卡信息
        if (img == null) {
            return null;
        }

        // Clearing the text fields first means isValid succeeds only if this recognize call leaves
        // a non-empty number, never on a leftover from an earlier frame.
        reset();

        Card card = null;
        bankcardOrientationVertical = portrait;

        // In portrait, x and y are exchanged in place, which also changes the caller's Rect; e.g.
        // left 10, top 20, right 110, bottom 220 becomes left 20, top 10, right 220, bottom 110.
        if (bankcardOrientationVertical && guideRect != null) {
            //竖屏的情况下需要转换坐标系统
            int temp = guideRect.top;
            guideRect.top = guideRect.left;
            guideRect.left = temp;
            temp = guideRect.bottom;
            guideRect.bottom = guideRect.right;
            guideRect.right = temp;
        }

        boolean recognizeResult = recognize(img, guideRect, detectCheck, bankcardOrientationVertical);

        if (recognizeResult && isValid()) {
            card = getCard();
        }

        return (BankCard) card;
    }


    /**
 * 将当前帧的bitmap 保存为 png
 * @param bmp 要保存的图像
 */

    private void writeBitmap2PNG (Bitmap bmp)
    {
        //create a file to write bitmap data
        String path = null;
        File file = null;
        // Names the file after the current time in milliseconds inside the app's external files
        // folder, deletes any file of that name, then writes PNG; exceptions are only printed.
        File dataDir = context.getApplicationContext().getExternalFilesDir (null);
        long l = System.currentTimeMillis();
        if (dataDir != null)
        {
            path = dataDir.getAbsolutePath() + File.separator
            + l
                    + ".png";
        }
        file = new File(path);
        if (file.exists())
        {
            file.delete();
        }

        try
        {
            FileOutputStream os = new FileOutputStream(file);
            if (bmp.compress(Bitmap.CompressFormat.PNG, 90, os))
            {
                os.flush();
                os.close();
            }
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }


    @Override
    protected String getModelName()
    {
        return "bankcard.model";
    }


    @Override
    protected void reset()
    {
        // reset 
       cardNumber = null;
       bankName = null;
       bankID = null;
       cardName = null;
       cardType = null;
    }


    @Override
    protected boolean isValid()
    {
        if (TextUtils.isEmpty(cardNumber)) {
            return false;
        }

        return true;
    }


    @Override
    protected Card getCard()
    {
        BankCard bankCard = new BankCard();
        bankCard.setNumber(cardNumber);
        bankCard.setBankName(bankName);
        bankCard.setBankID(bankID);
        bankCard.setCardName(cardName);
        bankCard.setCardType(cardType);
        bankCard.setDigitsPos(digitsPos);
        bankCard.setNumRectPos(numRectPos);
        bankCard.setGapIndex(gapIndex);
        return bankCard;
    }

    @Override
    public Bitmap getImgCardDetected()
    {
        // Width and height swap with the orientation, so the pixel count stays 400000.
        if(bankcardOrientationVertical) {
            return Bitmap.createBitmap(rectifiedImage, 500, 800, Bitmap.Config.ARGB_8888);
        }else {
            return Bitmap.createBitmap(rectifiedImage, 800, 500, Bitmap.Config.ARGB_8888);
        }
    }


    @Override
    public Card recognizeCard(final Bitmap cardBitmap)
    {
        Card cr = null;
        final STService service = STService.getInstance(null);
        // Recognition runs only when the service reports itself activated; otherwise null is
        // returned. No guide rectangle is passed, the detect check is off, and the orientation
        // comes from the previous four-argument call.
        if (service.isActivated())
        {
            cr = recognizeCard(cardBitmap, false, null, bankcardOrientationVertical);
            // The same bitmap then goes to the service on a new thread, so this method returns
            // without waiting for it.
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    service.recognizeBankcard(cardBitmap);
                }
            }).start();

        }
        return cr;
    }


    @Override
    protected boolean createRecognizer(String model)
    {
        return createInstance(model);
    }


    @Override
    protected void destroyRecognizer()
    {
        destroyInstance();
    }


    public static String sdkVersion()
    {
        return "4.7";
    }

}
