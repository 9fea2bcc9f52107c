package com.selnoto.util;

import com.codename1.io.Log;
import com.selnoto.db.MappableAdapter;
import com.selnoto.touchscreen.Storage;

/**
 * Background loop that runs doTask, then sleeps sleepInterval ms, until stopped. suspend and
 * resume pause it between passes.
 */
public class TaskManager extends MappableAdapter implements Runnable {
	protected final Object lock = new Object();
	protected Thread thread = null;
	protected long sleepInterval = 5000; // wake every 5 seconds to do work
	protected boolean suspended = false;
	protected boolean sleeping = false;
	protected boolean running = false;
	protected boolean stopped = false;
	protected boolean lastRunSuccessful = true;

	public Object getLockObject() {
		return lock;
	}
	
	/**
	 * Start the TaskManager thread. Subclasses must implement the doTask method for any
	 * actual work.
	 * 
	 * @param name
	 */
	public synchronized void start(String name) {
		// Only one thread per instance. Later calls do nothing until shutdown clears the thread.
		if (thread == null) {
			running = true;
			stopped = false;
			thread = new Thread(this, name);
			thread.setPriority(Thread.NORM_PRIORITY);
			thread.start();
		}
	}
	
	/**
	 * Shutdown the TaskManager thread
	 */
	public void shutdown() {
		if (thread != null) {
			synchronized(this) {
				// The interrupt only cuts a sleep short, so stop does not wait up to a full
				// sleepInterval.
				if (isSleeping()) {
					thread.interrupt();
				}
				
				stop();
			}
			
			thread = null;
		}
	}

	/**
	 * Thread loop: runs doTask, then sleeps or waits while suspended,
	 * until stopped.
	 */
	@Override
	public void run() {
		while (running) {
			boolean processed = false;

			try {
				try {
					// Any Throwable from doTask is logged and recorded, and the loop continues.
					doTask();
					setLastRunSuccessful(true);
				} catch (Throwable t) {
					setLastRunSuccessful(false);
					Log.e(t);
				}
				
				// The sleep is skipped when a suspend or stop arrived during doTask.
				if (suspended == false && running) { // immediately resume if we were suspended during doTask
					sleeping = true;
					Thread.yield();
					try {
						Thread.sleep(sleepInterval);
					}catch(InterruptedException e) {
						// may be the normal way we were notified to shutdown
					}
					sleeping = false;
				}
				
				synchronized(this) {
					while (suspended) {
						try {
							// Waits on this monitor. resume clears suspended and notifies.
							wait();
						} catch (InterruptedException e) {
							Log.e(e);
							// Wake up just in case we were suspended -- not a
							// major problem if we were previously asleep.
						}
					}
					processed = true;
				}
			} finally {
				// the pass ended abnormally, stop the loop and report it
				if (!processed) {
					running = false;
					notifyThreadFailed(getClass().getName() + " THREAD FAILED: ");
				}
			}
		} 
		
		synchronized (this) {
			// Set under the monitor and notified so that stop's wait loop can return.
			stopped = true;
			this.notify();
		}
	}

	/**
	 * Subclasses should override this method with implementation of work that needs to be
	 * done each pass through the while(running) loop in run.
	 * 
	 * @throws Exception
	 */
	public void doTask() throws Exception {
	}
	
	public void notifyThreadFailed(String logEntryText) {}
	
	/**
	 * Set the sleepInterval
	 * @param sleepInterval new sleepInterval
	 */
	public void setSleepInterval(long sleepInterval) {
		this.sleepInterval = sleepInterval;
	}
	
	public long getSleepInterval() {
		return sleepInterval;
	}

	/**
	 * Suspend task execution
	 */
	public synchronized void suspend() {
		// A suspend request is ignored while the loop is not running.
		if (running) {
			suspended = true;
		}
	}
	
	/**
	 * Resume the task logic if suspended
	 */
	public synchronized void resume() {
		suspended = false;
		this.notify();
	}
	
	/**
	 * @return TaskManager sleeping
	 */
	public boolean isSleeping() {
		return this.sleeping;
	}

	/**
	 * @return TaskManager running
	 */
	public boolean isRunning() {
		return running;
	}
	
	/**
	 * @return TaskManager suspend
	 */
	public boolean isSuspended() {
		return this.suspended;
	}

	/**
	 * Stop run and the associated thread
	 */
	public synchronized void stop() {
		this.running = false;
			
		// Clearing suspended wakes a waiting loop, and the loop then sees running is false and
		// exits.
		this.resume();	// wake up and do final pass
		while (stopped == false) {
			try {
				this.wait();  // wait until actually exited
			} catch (InterruptedException e) {
				Log.e(e);
			}
		}
	}

	public boolean wasLastRunSuccessful() {
		return lastRunSuccessful;
	}

	public synchronized void setLastRunSuccessful(boolean lastRunSuccessful) {
		this.lastRunSuccessful = lastRunSuccessful;
	}
	
	public void saveManagerException(Exception e) {
		Log.p("");
		Log.p("************ " + getClass().getName() + " saveObject FAILED ************");
		Log.p("");
	}

	protected void loadManager(String filename) {
		// Load and save share the lock object, so they never interleave.
		synchronized(getLockObject()) {
			try {
				// A missing or unreadable file is ignored, and the fields keep their current
				// values.
				Storage.restoreObject(this, filename);
			} catch (Exception e) {
				// ignore, if this does not exist it will get created by saveObject
			}
		}
	}
	
	public void saveManager(String filename) {
		synchronized(getLockObject()) {
			try {
				Storage.saveObject(this, filename);
			} catch (Exception e) {
				Log.p("");
				Log.p("************ " + getClass().getName() + " FAILED ************");
				Log.p("");
				Log.e(e);
			}
		}
	}

}
