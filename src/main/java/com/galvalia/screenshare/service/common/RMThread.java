package com.galvalia.screenshare.service.common;

@Deprecated
public abstract class RMThread extends Thread {
	/**
	 * Starts true, so FinishAndWait on a thread that never ran returns at once.
	 */
	protected boolean mFinished = true;
	protected boolean mRunning = false;
	protected boolean mPause = false;

	protected void prepare() {
	}

	protected void preFinish() {
	}

	protected void finished() {
	}

	protected abstract void execute();

	public void Pause() {
		mPause = true;
	}

	public void Resume() {
		mPause = false;
	}

	/**
	 * Clears mRunning, then polls every 10 ms until run() has called finished() and set mFinished.
	 */
	public void FinishAndWait() {
		mRunning = false;

		preFinish();
		while (true) {
			if (mFinished == true) {
				break;
			}
			try {
				sleep(10);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		try {
			finalize();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Marks the thread running before it starts, so a FinishAndWait right after start() waits for
	 * run() and its stop request is not undone when run() begins.
	 */
	@Override
	public synchronized void start() {
		mFinished = false;
		mRunning = true;
		super.start();
	}

	@Override
	public void run() {
		prepare();

		// Pausing only skips execute(). The loop still wakes every 50 ms, and a stop request is
		// seen within one cycle.
		while (mRunning) {
			if (!mPause) {
				execute();
			}
			try {
				sleep(50);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// finished() runs before mFinished is set, so FinishAndWait returns only after cleanup.
		finished();
		mFinished = true;
	}

}
