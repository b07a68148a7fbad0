/*
 * Stand-in for Unity's UnityPlayer: UnitySendMessage logs the message that Unity would hand to
 * the game object's method.
 */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
