package com.brivono.ocrlib.impl;

import android.content.Context;

/**
 * Entry point that hands out the shared OCR implementation.
 */
public class IBank
{
    static OcrlibInterface thiz = null;
    /**
     * Overwritten on every call, but OcrlibImpl keeps only the context passed on the first call.
     */
    public static Context sContext;

    public static OcrlibInterface getInstance(Context context)
    {
        sContext = context;
        if (thiz == null)
        {
            thiz = OcrlibImpl.getInstance(context);
        }
        return thiz;
    }
}
