package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's activity, which no registry serves: a plain Activity, so that the
 * plug-in's activity can run on an Android host without the engine.
 */
public class UnityPlayerActivity extends Activity {
}
