/*
 * Gives one shared instance that reads an image bundled on the class path under /assets and turns
 * it into a Drawable named after the file.
 */
package com.brivono.ocrlib.util;

import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads the library's art from the class path (/assets/name), which ships inside the library.
 */
public class Assets {
    public static final Assets instance = new Assets();

    private Assets() {
    }

    /**
     * Null when there is no image of that name.
     */
    public Drawable getDrawable(String name) {
        // The stream is closed on every exit, and an IOException from reading or closing gives
        // null.
        try (InputStream in = Assets.class.getResourceAsStream("/assets/" + name)) {
            return Drawable.createFromStream(in, name);
        } catch (IOException e) {
            return null;
        }
    }
}
