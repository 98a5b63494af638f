/*
 * Runs submitted Runnables one at a time, in submission order, on a single background thread
 * started with the singleton. Whenever the queue is empty, the worker clears running and posts any
 * queued pendingTasks to the main thread before blocking for the next task.
 */
package com.garvalio.common;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Manage queues of Runnables to be executed.
 */
public class ThreadManager {
	
	public static ThreadManager getInstance() {
		return QueueHolder.instance;
	}
	
	private static class QueueHolder {
		public static final ThreadManager instance = new ThreadManager();
	}
	
	/**
	 * A handler that exists for the lifetime of the application, used to post
	 * callbacks on the UI thread.
	 */
	private Handler mainHandler;
	
	private LinkedBlockingQueue<Runnable> tasks;
	private Thread worker;
  private LinkedBlockingQueue<Runnable> pendingTasks;
  
  private boolean running;

	private ThreadManager() {
		mainHandler = new Handler(Looper.getMainLooper());
		tasks = new LinkedBlockingQueue<Runnable>();
    pendingTasks = new LinkedBlockingQueue<Runnable>();
		Runnable workerRun = new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
					  // Holding the tasks lock makes this empty check and drain exclusive with the
					  // add in execute, so no task can be added partway through it.
					  synchronized (tasks) {
	              if (tasks.isEmpty()) {
	                running = false;
	                while (!pendingTasks.isEmpty()) {
	                  mainHandler.post(pendingTasks.poll());
	                }
	              }
	            }
						Runnable task = tasks.take();
	        
						running = true;
						task.run();
					}
				} catch (InterruptedException e) {
					// Reached when finalize interrupts the worker while it is blocked in take,
					// which ends the thread.
					Log.d("SF", "ThreadManager Thread exiting.");
				}
			}
		};
		
		worker = new Thread(workerRun);
		worker.start();
	}
	
	public void execute(Runnable task) {
		synchronized (tasks) {
			tasks.add(task);
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		worker.interrupt();
		super.finalize();
	}
}
