/*
 * Receiver that only writes a log line when a close-system-dialogs broadcast carries the reason
 * "homekey"; it ignores every other action and reason and takes no further action.
 */
package com.quadebex.glhtmobile.kit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * 监听 Home 键：系统关闭对话框的广播中 reason 为 "homekey" 时即按了 Home 键
 */
public class HomeWatchBroasCaset extends BroadcastReceiver {
	private static final String TAG = "HomeWatchBroasCaset";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())) {
			if ("homekey".equals(intent.getStringExtra("reason"))) {
				Log.i(TAG, "按下了 Home 键");
			}
		}
	}
}
