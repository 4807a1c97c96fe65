/*
 * Deprecated holder that keeps an RMSocket together with its input and output streams, so they are
 * checked and released as one.
 */
package com.galvalia.screenshare.service.synchronize;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@Deprecated
public class RMSocketObject {

	public RMSocket mSocket = null;
	public InputStream mIS = null;
	public OutputStream mOS = null;

	public RMSocketObject() {
		super();
	}

	public RMSocketObject(RMSocket socket, InputStream is, OutputStream os) {
		super();
		init(socket, is, os);
	}

	/**
	 * Valid only when all three parts are set and the socket reports connected, which for
	 * Bluetooth means merely present.
	 */
	public boolean isValid() {
		return mSocket != null && mSocket.isConnected() && mIS != null //
				&& mOS != null;
	}

	/**
	 * Any previously held socket and streams are closed before the new ones are stored.
	 */
	public void init(RMSocket socket, InputStream is, OutputStream os) {
		destroy();

		mSocket = socket;
		mIS = is;
		mOS = os;
	}

	/**
	 * Closes the streams before the socket and nulls each field, so a repeat call finds nothing
	 * left to close.
	 */
	public synchronized void destroy() {
		try {
			if (mIS != null) {
				mIS.close();
				mIS = null;
			}

			if (mOS != null) {
				mOS.close();
				mOS = null;
			}

			if (mSocket != null) {
				mSocket.close();
				mSocket = null;
			}

			System.gc();
			System.gc();
			System.gc();

		} catch (IOException e) {
			e.printStackTrace(System.err);
		}
	}

}
