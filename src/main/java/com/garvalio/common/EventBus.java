/*
 * Wraps an Otto Bus created with ThreadEnforcer.ANY and exposes it as a shared instance. register
 * and unregister go straight to the bus, while postEvent goes through the pending list and the
 * drain task, so subscribers are called on the main looper in posting order.
 */
package com.garvalio.common;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import java.util.concurrent.CopyOnWriteArrayList;

//queues events and posts them to the bus on the main thread
public class EventBus {

	Bus bus;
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
		bus = new Bus(ThreadEnforcer.ANY);
		mainHandler = new Handler(Looper.getMainLooper());
		pending = new CopyOnWriteArrayList<Object>();
		dispatchTask = new Runnable() {
			@Override
			public void run() {
				// Each postEvent schedules one run, but a single run drains every queued event, so
				// later runs often find the list empty and do nothing.
				while (pending.size() > 0) {
					Object message = pending.remove(0);
					bus.post(message);
				}
			}
		};
	}

	public void postEvent(Object message) {
		pending.add(message);
		mainHandler.post(dispatchTask);
	}

	public void register(Object object) {
		bus.register(object);
	}

	public void unregister(Object object) {
		bus.unregister(object);
	}

}
