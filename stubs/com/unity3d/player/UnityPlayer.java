/*
 * Stand-in for the Unity engine's UnityPlayer, which only the engine ships. It holds the activity
 * that the host activity sets and prints each message sent to a game object.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage " + gameObject + "." + method + "(" + message + ")");
    }
}
