/*
 * Sends a callback id, optionally with one parameter, to the ExecuteByNativeCode method of the
 * named Unity object.
 */
package eu.jaltevia.common.android;

import com.unity3d.player.UnityPlayer;

public final class CallbackExecutor
{
	private static final String CSharpClassName = "Jaltevia.Util.UnityLib.NUnityProxy";
	private static final String CSharpMethodName = "ExecuteByNativeCode";
	
	public static void CallCSharpCallback(String callbackId) 
	{
		UnityPlayer.UnitySendMessage(CSharpClassName, CSharpMethodName, callbackId);
	}
	
	public static void CallCSharpCallback(String callbackId, String parameter) 
	{
		// The id and parameter are joined with '$', so id "7" with "ok" sends "7$ok".
		UnityPlayer.UnitySendMessage(CSharpClassName, CSharpMethodName, callbackId + '$' + parameter);
	}
}
