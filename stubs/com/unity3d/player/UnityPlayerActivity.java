/*
 * Stand-in for Unity's UnityPlayerActivity: Unity itself can't be had here, so the game's
 * activity is a plain Activity with nothing of Unity's player in it.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
