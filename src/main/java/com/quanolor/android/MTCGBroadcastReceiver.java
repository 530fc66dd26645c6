/*
 * Adapts a BroadcastReceiver to a one-method listener: each received intent's action string, which
 * may be null, goes to the listener given at construction, and nothing else of the intent is kept.
 */
package com.quanolor.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the action of each broadcast it receives to its listener.
 */
public class MTCGBroadcastReceiver extends BroadcastReceiver {

	public interface ReceiveBroadcastListener {
		void receivedBroadcast(String action);
	}

	private final ReceiveBroadcastListener listener;

	public MTCGBroadcastReceiver(ReceiveBroadcastListener listener) {
		this.listener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		listener.receivedBroadcast(intent.getAction());
	}
}
