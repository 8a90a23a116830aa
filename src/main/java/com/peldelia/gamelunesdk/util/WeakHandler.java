/*
 * Delivers messages on the main thread to a callback that the outer object holds strongly and the
 * static inner Handler holds weakly. Each sendMessage pins the callback in the inner Handler and
 * each handled message releases it, so queued messages keep it alive until they are dispatched.
 */
package com.peldelia.gamelunesdk.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * 主线程 Handler，消息交给 callback 处理。
 * WeakHandler 强引用 callback，内部静态 Handler 只弱引用它；
 * 有消息在排队时内部 Handler 暂时强引用 callback，保证回调不会在分发前被回收。
 */
public class WeakHandler {

	private final Handler.Callback callback;
	private final ExecHandler handler;

	public WeakHandler(Handler.Callback callback) {
		this.callback = callback;
		this.handler = new ExecHandler(new WeakReference<Handler.Callback>(callback));
	}

	public boolean sendMessage(Message msg) {
		handler.hold(callback);
		boolean sent = handler.sendMessage(msg);
		if (!sent) {
			handler.release();
		}
		return sent;
	}

	public Handler getHandler() {
		return handler;
	}

	private static class ExecHandler extends Handler {

		private final WeakReference<Handler.Callback> callback;
		private Handler.Callback pending;
		private int pendingCount;

		ExecHandler(WeakReference<Handler.Callback> callback) {
			super(Looper.getMainLooper());
			this.callback = callback;
		}

		synchronized void hold(Handler.Callback cb) {
			pending = cb;
			pendingCount++;
		}

		synchronized void release() {
			// Never drops below zero, and the pin is cleared only when the last counted message is
			// handled; e.g. two sends and then one dispatch leave the count at 1 and the callback
			// held.
			if (pendingCount > 0 && --pendingCount == 0) {
				pending = null;
			}
		}

		@Override
		public void handleMessage(Message msg) {
			try {
				Handler.Callback cb = callback.get();
				if (cb != null) {
					cb.handleMessage(msg);
				}
			} finally {
				release();
			}
		}
	}
}
