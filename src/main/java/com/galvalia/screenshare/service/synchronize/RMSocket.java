/*
 * Hides whether a connection runs over a Bluetooth socket or a TCP socket: each constructor sets
 * one of the two fields, and every method branches on whichever is non-null. The stream getters
 * return null instead of throwing, and close() nulls the field it closed. After close the getters
 * return null, getAddress returns an empty string and isConnected returns false. Every public
 * method synchronizes on the instance, so a slow close blocks the other calls until it finishes.
 */
package com.galvalia.screenshare.service.synchronize;

import android.bluetooth.BluetoothSocket;
import android.os.SystemClock;

import com.galvalia.screenshare.service.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.SocketException;

/**
 * wraps either a BluetoothSocket or a Socket behind one interface
 */
public class RMSocket {
	private static final String TAG = "RMSocket";

	private BluetoothSocket btSocket;
	private Socket socket;

	RMSocket(BluetoothSocket btSocket) {
		this.btSocket = btSocket;
	}

	RMSocket(Socket socket) {
		this.socket = socket;
	}

	public synchronized InputStream getInputStream() {
		InputStream is = null;

		if (btSocket != null) {
			try {
				is = btSocket.getInputStream();
			} catch (IOException e) {
				e.printStackTrace(System.err);
			}
		} else if (socket != null) {
			try {
				// A closed TCP socket yields a null stream here, not the exception that
				// getInputStream would throw on a closed socket.
				if (!socket.isClosed()) {
					is = socket.getInputStream();
				}
			} catch (IOException e) {
				e.printStackTrace(System.err);
			}
		}

		return is;
	}

	public synchronized OutputStream getOutputStream() {
		OutputStream os = null;

		if (btSocket != null) {
			try {
				os = btSocket.getOutputStream();
			} catch (IOException e) {
				e.printStackTrace(System.err);
			}
		} else if (socket != null) {
			try {
				if (!socket.isClosed()) {
					os = socket.getOutputStream();
				}
			} catch (IOException e) {
				e.printStackTrace(System.err);
			}
		}

		return os;
	}

	public synchronized void close() {
		try {
			// The method first waits 300 ms, and for Bluetooth it may wait up to about one more
			// second. Because of this, close can hold the instance lock for roughly 1.3 s.
			SystemClock.sleep(300);

			if (btSocket != null) {
				btSocket.close();

				Method isConnected = null;

				// isConnected() is not available on every platform version
				try {
					isConnected = BluetoothSocket.class.getMethod("isConnected", new Class[] {
					}); //$NON-NLS-1$
				} catch (Exception e) {

				}

				if (isConnected != null) {
					Log.i(TAG, "close, waiting disconnect"); //$NON-NLS-1$

					// Polls at most 100 times, 10 ms apart, so the wait for the link to drop stops
					// near one second; the first poll that reports false ends it early.
					for (int i = 0; i < 100; i++) {
						boolean no = !((Boolean) isConnected.invoke(btSocket));

						if (no) {
							Log.i(TAG, "close, disconnected"); //$NON-NLS-1$
							break;
						}

						Log.i(TAG, "close, still connected, wait 10 ms"); //$NON-NLS-1$
						SystemClock.sleep(10);
					}
				} else {
					Log.i(TAG, "close, waiting 1 seconds"); //$NON-NLS-1$
					SystemClock.sleep(1000);
				}

				// Also reached when polling ran out, so the socket is dropped whether or not the
				// link ever reported disconnected.
				btSocket = null;
			} else if (socket != null) {
				if (!socket.isClosed()) {
					socket.close();
				}
				socket = null;
			}
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}
	}

	public synchronized void setSoTimeout(int timeout) throws SocketException {
		// Read timeouts apply only to TCP; with a Bluetooth socket the call does nothing.
		if (btSocket == null && socket != null) {
			socket.setSoTimeout(timeout);
		}
	}

	public synchronized String getAddress() {
		// Gives the remote Bluetooth device address, the peer IP for TCP, or an empty string when
		// neither socket is held.
		return btSocket != null //
		? btSocket.getRemoteDevice().getAddress()//
				: socket != null//
				? socket.getInetAddress().getHostAddress() : ""; //$NON-NLS-1$
	}

	public synchronized boolean isConnected() {
		boolean connected = false;

		if (btSocket != null) {
			// A held Bluetooth socket counts as connected without being asked; only the TCP socket
			// is actually queried.
			connected = true;
		} else if (socket != null) {
			connected = socket.isConnected();
		}

		return connected;
	}

	/**
	 * only for bluetooth
	 * @throws IOException
	 */
	public synchronized void connect() throws IOException {
		if (btSocket != null) {
			btSocket.connect();
		}
	}

}
