// Stand-in for Unity's own UnityPlayer, which only the game (the host) has: it writes each message
// to the log under the tag "Unity", so a run or a test can read what the game received.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

	public static void UnitySendMessage(String gameObject, String methodName, String message)
	{
		Log.i("Unity", gameObject + " " + methodName + " " + message);
	}

}
