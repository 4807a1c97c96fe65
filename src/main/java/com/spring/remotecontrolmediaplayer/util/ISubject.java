/*
 * Message source contract: attach/detach observers, and notify with a synchronous or main-thread
 * delivery flag.
 */
package com.spring.remotecontrolmediaplayer.util;

import android.os.Message;

public interface ISubject {
	static final int FLAG_RUN_SYNC = 0;
	static final int FLAG_RUN_MAIN_THREAD = 1;
	
	public boolean attach (IObserver inObserver);
	public boolean detach (IObserver inObserver);
	public void notify (Message inMessage, int flag);
}
