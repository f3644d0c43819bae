// Stand-in for Unity's player, which loads the plug-in: only the field the plug-in reads.
package com.unity3d.player;

public class UnityPlayer {
    public static android.app.Activity currentActivity;
}
