/*
 * Stand-in for Unity's player class, which Unity hands the plug-in at run time. Only the member
 * that the plug-in reads is here: the activity that Unity's player runs in. It is compiled for the
 * tests and the example and left out of the packaged jar.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
