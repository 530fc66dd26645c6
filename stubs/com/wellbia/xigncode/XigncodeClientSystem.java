/*
 * Stand-in for the anti-cheat SDK's callback type: the calls that the game answers.
 */
package com.wellbia.xigncode;

public class XigncodeClientSystem {
	public interface Callback {
		void OnLog(String msg);

		int SendPacket(byte[] buffer);

		void OnHackDetected(int code, String info);
	}
}
