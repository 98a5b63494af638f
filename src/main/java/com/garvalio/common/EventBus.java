package com.garvalio.common;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CopyOnWriteArrayList;

//queues events and posts them to the bus on the main thread
public class EventBus {

	d.b.a.b_2 bus;
	private Handler mainHandler;
	private CopyOnWriteArrayList<Object> pending;
	private Runnable dispatchTask;

	private static class InstanceHolder {
		public static final EventBus INSTANCE = new EventBus();
	}

	public static EventBus getInstance() {
		return InstanceHolder.INSTANCE;
	}

	public EventBus() {
		bus = new d.b.a.b_2(d.b.a.i.a);
		mainHandler = new Handler(Looper.getMainLooper());
		pending = new CopyOnWriteArrayList<Object>();
		dispatchTask = new Runnable() {
			@Override
			public void run() {
				// One run drains everything queued so far, so later runs posted for the same batch
				// find the list empty.
				while (pending.size() > 0) {
					Object message = pending.remove(0);
					bus.i(message);
				}
			}
		};
	}

	/**
	 * May be called from any thread. Events reach the bus on the main thread in posting order.
	 */
	public void postEvent(Object message) {
		pending.add(message);
		mainHandler.post(dispatchTask);
	}

	public void register(Object object) {
		bus.j(object);
	}

	public void unregister(Object object) {
		bus.l(object);
	}

}
