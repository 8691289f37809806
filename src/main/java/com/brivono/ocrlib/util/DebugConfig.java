/*
 * Holds one global switch that turns the library's logging on or off.
 */
package com.brivono.ocrlib.util;

/**
 * Set by OcrlibImpl.setDebug; Logger writes nothing while it is false.
 */
public class DebugConfig {
    public static boolean debug = false;
}
