/*
 * Wraps android.util.Log's d and e behind one process-wide switch, which stays off until DebugOn
 * is called. A null message is logged as the text "null" through String.valueOf.
 */
package com.eltatra.pgsdk;

import android.util.Log;

/**
 * デバッグログ
 */
public class pgdebugutility {

    // DebugOn()で有効、DebugOff()で無効
    private static boolean debug = false;

    public static void DebugOn()
    {
        debug = true;
    }

    public static void DebugOff()
    {
        debug = false;
    }

    public static void d(String tag, String msg)
    {
        if (debug) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void e(String tag, String msg)
    {
        if (debug) {
            Log.e(tag, String.valueOf(msg));
        }
    }
}
