// Stand-in for the Unity engine's player, which cannot be had here: each message that Unity would
// receive is logged as one line, tag "UnitySendMessage", text "gameObject methodName message".
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		Log.i("UnitySendMessage", gameObject + " " + methodName + " " + message);
	}
}
