/*
 * Declares the contract a host uses around the card-scanning activity: ID-card side request codes,
 * the intent keys under which results are returned, failure result codes, and the start and result
 * methods that OcrlibImpl implements. The start methods prepare an intent before the scan is
 * launched. The result methods take the activity's result code and returned intent and fill that
 * intent using the keys defined here.
 */
package com.brivono.ocrlib.impl;

import android.content.Intent;

public interface OcrlibInterface {


    // 身份证正反面识别
    int REQUEST_IDCARD_SIDE_FRONT = 1;
    /**
     * Passed as side to startScanIDCardActivity, which switches on these two values to choose the
     * tip text.
     */
    int REQUEST_IDCARD_SIDE_BACK = 2;
    // Intent的Key，成功结果
    String RESULT_IDCARD_SIDE = "com.brivono.ocrlib.side";
    /**
     * Stored as the value under RESULT_IDCARD_SIDE, so callers compare the side extra with these
     * strings, not with the int request codes.
     */
    String RESULT_IDCARD_SIDE_FRONT = "com.brivono.ocrlib.front";
    String RESULT_IDCARD_SIDE_BACK = "com.brivono.ocrlib.back";
    String RESULT_IDCARD_PICTURE = "com.brivono.ocrlib.picture";
    String RESULT_IDCARD_NAME = "com.brivono.ocrlib.name";
    String RESULT_IDCARD_SEX = "com.brivono.ocrlib.sex";
    String RESULT_IDCARD_AVATAR = "com.brivono.ocrlib.avatar";
    String RESULT_IDCARD_NATION = "com.brivono.ocrlib.nation";
    String RESULT_IDCARD_DATE = "com.brivono.ocrlib.date";
    String RESULT_IDCARD_ADDRESS = "com.brivono.ocrlib.address";
    String RESULT_IDCARD_ID = "com.brivono.ocrlib.id";
    String RESULT_IDCARD_AUTHORITY = "com.brivono.ocrlib.authority";
    String RESULT_IDCARD_VALIDITY = "com.brivono.ocrlib.validity";
    // 失败结果码
    int RESULT_IDCARD_CAMERA_NOT_AVAILABLE = 2;

    // 银行卡识别
    // Intent的Key，成功结果
    String RESULT_BANKCARD_BITMAP = "com.brivono.ocrlib.bitmap";
    String RESULT_BANKCARD_NUMBER = "com.brivono.ocrlib.number";
    String RESULT_BANKCARD_BANKNAME = "com.brivono.ocrlib.bankname";
    String RESULT_BANKCARD_BANKIDENTIFICATIONNUMBER = "com.brivono.ocrlib.bankidentificationnumber";
    String RESULT_BANKCARD_CARDNAME = "com.brivono.ocrlib.cardname";
    String RESULT_BANKCARD_CARDTYPE = "com.brivono.ocrlib.cardtype";
    // 失败结果码
    int RESULT_BANKCARD_CAMERA_NOT_AVAILABLE = 2;

    /**
     *
     * @param isDebug 设置debug
     */
    void setDebug(boolean isDebug);

    /**
     * 构造activeService
     *
     * @param APP_ID the app ID
     * @param APP_SECRET the app secret
     */
    void ocrService(String APP_ID, String APP_SECRET);
    /**
     *
     * @param intent Intent对象
     * @param side 身份证正反面
     * @param Quality 头像JPEG压缩质量
     */
    void startScanIDCardActivity(Intent intent, int side, int Quality);

    /**
     *
     * @param intent Intent对象
     */
    void startScanBankCardActivity(Intent intent);

    /**
     * Reads the scan result and writes extras into data in place; nothing is returned.
     */
    void ScanIDCardActivityResult(int resultCode, Intent data);

    void ScanBankCardActivityResult(int resultCode, Intent data);
}
