// Stand-in for the Unity engine's activity, which cannot be had here: a plain Activity and nothing more.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
