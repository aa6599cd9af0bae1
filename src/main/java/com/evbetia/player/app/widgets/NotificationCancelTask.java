/*
 * Cancels a notification by tag and id after a delay, using a single static Handler on the main
 * looper. schedule removes any pending cancel before posting a new one, so only the most recently
 * scheduled cancellation runs. When it runs, it cancels the notification and drops the handler, so
 * the next schedule call creates a fresh one.
 */
package com.evbetia.player.app.widgets;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;

public class NotificationCancelTask implements Runnable {
	static Handler looperHandler = null;
	Context context;
	long delay;
	String tag;
	int id;
	
	public NotificationCancelTask(Context context, long delay, String tag, int id) {
		this.context = context;
		this.delay = delay;
		this.tag = tag;
		this.id = id;
	}

	@Override
	public void run() {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE); 
		nm.cancel(tag, id);
		context = null;
		looperHandler.removeCallbacksAndMessages(null);
		looperHandler = null;
	}

	public static void schedule(Context context, long delay, String tag, int id) {
		// The handler is created lazily from the first caller's context, and it lives until a task
		// runs.
		if (looperHandler == null)
			looperHandler = new Handler(context.getMainLooper());
		else
			looperHandler.removeCallbacksAndMessages(null);

		looperHandler.postDelayed(new NotificationCancelTask(context, delay, tag, id), delay);
	}
}
