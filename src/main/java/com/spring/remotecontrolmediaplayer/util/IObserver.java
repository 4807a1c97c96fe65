/*
 * Receiver of Messages that ObserverAdapter dispatches, inline or on the main thread.
 */
package com.spring.remotecontrolmediaplayer.util;

import android.os.Message;

public interface IObserver {
	public void listen (Message inMessage);
}
