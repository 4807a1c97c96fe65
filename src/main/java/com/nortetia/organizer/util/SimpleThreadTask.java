package com.nortetia.organizer.util;

/**
 * A worker thread that can be asked to stop. cancel() only sets a flag, it does not interrupt the
 * thread; run() checks isCancelled() at its own points and returns.
 */
public class SimpleThreadTask extends Thread {
	private volatile boolean cancelled = false;

	public void cancel() {
		cancelled = true;
	}

	public boolean isCancelled() {
		return cancelled;
	}
}
