/*
 * Prepares scanner intents for ID cards and bank cards, then turns the intent the scanner returns
 * into result extras under the keys defined in OcrlibInterface. getInstance creates a single
 * instance and also stores the given context in a static field, which the activation call and
 * every result toast use. startScanIDCardActivity only fills extras on the caller's intent and
 * records the side and JPEG quality in static fields; ScanIDCardActivityResult later reads that
 * quality when it compresses the portrait crop. Each result method writes its extras back into the
 * same intent it receives, so callers read the results from that intent after the call.
 */
package com.brivono.ocrlib.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.Toast;

import com.sensetime.bankcard.BankCard;
import com.sensetime.card.CardActivity;
import com.sensetime.idcard.IDCard;
import com.sensetime.idcard.IDCardRecognizer;
import com.sensetime.service.STService;
import com.brivono.ocrlib.util.DebugConfig;
import com.brivono.ocrlib.util.Logger;

import java.io.ByteArrayOutputStream;

public class OcrlibImpl implements OcrlibInterface {

    private String TAG = "OcrLib";
    /**
     * Replaced on every getInstance call, so toasts and ocrService use the most recently supplied
     * context, not the first one.
     */
    public static Context appContext;
    private static OcrlibImpl instance;

    public static int scanSide;
    /**
     * Set by startScanIDCardActivity and read by ScanIDCardActivityResult as the JPEG quality of
     * the portrait crop. A result handled before any start call therefore compresses with the int
     * default of zero.
     */
    public static int scanQuality;

    @Override
    public void setDebug(boolean isDebug) {
        // Assigns a static field, so the setting is shared process-wide rather than held by this
        // instance.
        DebugConfig.debug = isDebug;
    }

    @Override
    public void ocrService(String APP_ID, String APP_SECRET) {
        // Uses the context stored by getInstance, so getInstance must run before this call.
        STService service = STService.getInstance(appContext);
        service.activateInBackground(APP_ID, APP_SECRET);
    }

    public static void activateService(Context context) {
        STService service = STService.getInstance(context);
        service.activateInBackground("", "");
    }

    /**
     * Creates the instance only on the first call; later calls just replace appContext. The
     * constructor ignores its context argument.
     */
    public static OcrlibImpl getInstance(Context context) {
        appContext = context;
        if (instance == null) {
            instance = new OcrlibImpl(context);
        }
        return instance;
    }
    private OcrlibImpl(Context context) {
    }

    /**
     * Only fills extras on the given intent; the caller still has to start the scan activity with
     * it. A side other than the two request constants gets no scan tip, but the remaining extras
     * are still set.
     */
    @Override
    public void startScanIDCardActivity(Intent intent, int side, int Quality) {

        Logger.log(Log.INFO, TAG, "startScanIDCardActivity start");

        // 将传入的识别身份证正反面和图片质量赋给静态变量
        scanSide = side;
        scanQuality = Quality;

        // 设置扫描框护具提示语
        switch (side) {
            case REQUEST_IDCARD_SIDE_FRONT: {
                intent.putExtra("com.sensetime.card.scanTips", "请将身份证正面与扫描边缘对齐\n并保持稳定和图像清晰");
                break;
            }
            case REQUEST_IDCARD_SIDE_BACK: {
                intent.putExtra("com.sensetime.card.scanTips", "请将身份证反面与扫描边缘对齐\n并保持稳定和图像清晰");
                break;
            }
        }

        // 强制竖屏
        intent.putExtra("com.sensetime.card.orientation", CardActivity.ORIENTATION_PORTRAIT);
        // 识别模式
        intent.putExtra("com.sensetime.idcard.recognizeMode", IDCardRecognizer.Mode.SMART);
        // 识别身份证头像
        intent.putExtra("com.sensetime.idcard.face", true);
        // 保存原图
        intent.putExtra("com.sensetime.card.image", true);
        // 保存矫正后的图片
        intent.putExtra("com.sensetime.card.rectifiedImage", true);

        Logger.log(Log.INFO, TAG, "startScanIDCardActivity stop");

    }

    /**
     * Sets only the rectified-image, orientation and tip extras. Unlike the ID-card path it
     * records no quality, and the caller launches the activity.
     */
    @Override
    public void startScanBankCardActivity(Intent intent) {

        Logger.log(Log.INFO, TAG, "startScanBankCardActivity start");

        // 强制保存图片
        intent.putExtra("com.sensetime.card.rectifiedImage", true);
        // 强制竖屏
        intent.putExtra("com.sensetime.card.orientation", CardActivity.ORIENTATION_PORTRAIT);
        // 设置扫描框护具提示语
        intent.putExtra("com.sensetime.card.scanTips", "请将银行卡正面与扫描边缘对齐，并保持设备稳定");

        Logger.log(Log.INFO, TAG, "startScanBankCardActivity stop");

    }

    /**
     * On a card result, the rectified image bytes are copied to RESULT_IDCARD_PICTURE and decoded
     * once. The front side then adds name, sex, nation, date, address, ID number and a portrait
     * crop; the back side adds authority and validity. Every other result code only shows a toast
     * and leaves data untouched.
     */
    @Override
    public void ScanIDCardActivityResult(int resultCode, Intent data) {

        Logger.log(Log.INFO, TAG, "ScanIDCardActivityResult start");

        switch(resultCode) {
            case CardActivity.RESULT_CARD: {
                IDCard idcard = data.getParcelableExtra("com.sensetime.card.scanResult");
                byte[] imageData = data.getByteArrayExtra("com.sensetime.card.rectifiedImage");
                // 拿到完整的图片数据
                Bitmap bmpData = null;
                // When the image extra is absent, no picture extra is written and the front side
                // gets no avatar.
                if (imageData != null) {
                    bmpData = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                    data.putExtra(RESULT_IDCARD_PICTURE, imageData);
                }

                // A missing scan result only shows a toast; any picture extra already written
                // stays in data.
                if (idcard == null) {
                    Toast.makeText(appContext, "身份证识别结果出现异常", Toast.LENGTH_SHORT).show();
                } else {
                    if (idcard.getSide() == IDCard.Side.FRONT) {
                        data.putExtra(RESULT_IDCARD_SIDE, RESULT_IDCARD_SIDE_FRONT);
                        data.putExtra(RESULT_IDCARD_NAME, idcard.getStrName());
                        data.putExtra(RESULT_IDCARD_SEX, idcard.getStrSex());
                        // Crops the portrait region from the rectified front image using integer
                        // division. For an 800x500 image, x = 800/8*5 = 500, y = 500/7 = 71, width
                        // = 800/3 = 266 and height = 500/5*3 = 300. The crop ends at 766 and 371,
                        // inside the bitmap. Without a decoded image no avatar is made.
                        if (bmpData != null) {
                            int bmpDataHeight = bmpData.getHeight();
                            int bmpDataWidth = bmpData.getWidth();
                            Bitmap bm = Bitmap.createBitmap(bmpData, bmpDataWidth/8*5,bmpDataHeight/7,
                                    bmpDataWidth/3, bmpDataHeight/5*3);
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            // Compresses with the quality recorded by startScanIDCardActivity; the
                            // compressed bytes, not a Bitmap, go into the extra.
                            bm.compress(Bitmap.CompressFormat.JPEG, scanQuality, baos);
                            data.putExtra(RESULT_IDCARD_AVATAR, baos.toByteArray());
                        }
                        data.putExtra(RESULT_IDCARD_NATION, idcard.getStrNation());
                        data.putExtra(RESULT_IDCARD_DATE, idcard.getStrDate());
                        data.putExtra(RESULT_IDCARD_ADDRESS, idcard.getStrAddress());
                        data.putExtra(RESULT_IDCARD_ID, idcard.getStrID());
                    } else if (idcard.getSide() == IDCard.Side.BACK) {
                        data.putExtra(RESULT_IDCARD_SIDE, RESULT_IDCARD_SIDE_BACK);
                        data.putExtra(RESULT_IDCARD_AUTHORITY, idcard.getStrAuthority());
                        data.putExtra(RESULT_IDCARD_VALIDITY, idcard.getStrValidity());
                    } else {
                        Toast.makeText(appContext, "身份证识别结果出现异常", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            }


            // Matched against the scanner's result code, so its value must differ from the other
            // case labels in this switch, which the compiler enforces.
            case RESULT_IDCARD_CAMERA_NOT_AVAILABLE:
                Toast.makeText(appContext, "摄像头不可用，或用户拒绝授权使用", Toast.LENGTH_SHORT).show();
                break;
            case CardActivity.RESULT_RECOGNIZER_FAIL:
                Toast.makeText(appContext, "Recognizer无法初始化", Toast.LENGTH_SHORT).show();
                break;
            case Activity.RESULT_CANCELED:
                Toast.makeText(appContext, "扫描被取消", Toast.LENGTH_SHORT).show();
                break;
            default:
                Toast.makeText(appContext, "未知结果", Toast.LENGTH_SHORT).show();

                break;
        }

        Logger.log(Log.INFO, TAG, "ScanIDCardActivityResult stop");

    }

    /**
     * Mirrors the ID-card handler: the rectified image bytes go to RESULT_BANKCARD_BITMAP without
     * decoding, and the number is reformatted before the bank fields are copied.
     */
    @Override
    public void ScanBankCardActivityResult(int resultCode, Intent data) {

        Logger.log(Log.INFO, TAG, "ScanBankCardActivityResult start");

        switch(resultCode) {
            case CardActivity.RESULT_CARD: {
                BankCard bankCard = data.getParcelableExtra("com.sensetime.card.scanResult");
                byte[] imageData = data.getByteArrayExtra("com.sensetime.card.rectifiedImage");
                if (imageData != null) {
                    data.putExtra(RESULT_BANKCARD_BITMAP, imageData);
                }

                if (bankCard == null) {
                    Toast.makeText(appContext, "银行卡识别结果出现异常", Toast.LENGTH_LONG).show();
                } else {

                    // 卡号每4位一组，以空格分隔
                    StringBuffer stringBuffer = new StringBuffer();
                    // For a 19-digit number, num is 3 and count is 5, giving four 4-digit groups
                    // and a final 3-digit group; for 16 digits count is 4. Every group, the last
                    // included, is followed by a space, so 16 digits yield 20 characters ending in
                    // a space. An empty number yields an empty string.
                    int num = bankCard.getNumber().length() % 4;
                    int count = 0;
                    if (num == 0) {
                        count = bankCard.getNumber().length() / 4;
                    } else {
                        count = bankCard.getNumber().length() / 4 + 1;
                    }
                    for (int i = 0; i < count; i++) {
                        // The last group takes whatever remains, which may be shorter than four
                        // characters; earlier groups take exactly four.
                        if (i == count - 1) {
                            stringBuffer.append(bankCard.getNumber().substring(i * 4, bankCard.getNumber().length()));
                        } else {
                            stringBuffer.append(bankCard.getNumber().substring(i * 4, i * 4 + 4));
                        }
                        stringBuffer.append(" ");
                    }
                    data.putExtra(RESULT_BANKCARD_NUMBER, stringBuffer.toString());
                    data.putExtra(RESULT_BANKCARD_BANKNAME, bankCard.getBankName());
                    data.putExtra(RESULT_BANKCARD_BANKIDENTIFICATIONNUMBER, bankCard.getBankIdentificationNumber());
                    data.putExtra(RESULT_BANKCARD_CARDNAME, bankCard.getCardName());
                    data.putExtra(RESULT_BANKCARD_CARDTYPE, bankCard.getCardType());
                }
                break;

            }
            case RESULT_BANKCARD_CAMERA_NOT_AVAILABLE:
                Toast.makeText(appContext, "摄像头不可用，或用户拒绝授权使用", Toast.LENGTH_LONG).show();
                break;
            case CardActivity.RESULT_RECOGNIZER_FAIL:
                // Unlike the ID-card handler, this message appends the package name of the stored
                // context.
                Toast.makeText(appContext, "Recognizer无法初始化" + appContext.getPackageName(), Toast.LENGTH_LONG).show();
                break;
            case Activity.RESULT_CANCELED:
                Toast.makeText(appContext, "扫描被取消", Toast.LENGTH_LONG).show();
                break;
            default:
                Toast.makeText(appContext, "未知结果", Toast.LENGTH_LONG).show();
                break;
        }

        Logger.log(Log.INFO, TAG, "ScanBankCardActivityResult stop");

    }


}
