package com.unity3d.player;

/**
 * Stand-in for the Unity engine's bridge to the game's scripts: it prints what the game would
 * receive.
 */
public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage " + gameObject + "." + method + "(" + message + ")");
    }
}
