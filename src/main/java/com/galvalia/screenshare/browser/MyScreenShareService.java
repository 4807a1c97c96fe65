/*
 * Extends the screen-share service so this app can exchange app-defined custom data, buffered
 * stream data, files and state changes with a remote peer, and runs a local Jetty HTTP/CONNECT
 * proxy on port 3320. Incoming custom data comes in three phases keyed by transitId (start,
 * chunks, end). It is gathered in one shared ByteBuffer and then posted to the Handler. Outgoing
 * custom data is cut into chunks of at most 32745 bytes through BtStreamTransit's prepare, send
 * and finish calls. Base-service callbacks become Handler messages, so setHandler must be called
 * before events reach the UI and before rebind retries run.
 */
package com.galvalia.screenshare.browser;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Pair;

import com.galvalia.screenshare.premium.utils.BtStreamTransit;
import com.galvalia.screenshare.premium.utils.Constants;
import com.galvalia.screenshare.suite.browser.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.HttpURI;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ConnectHandler;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.servlets.ProxyServlet;

public class MyScreenShareService extends ScreenShareService {

	/**
	 * Ids for custom-data transfers; checkCustomDataIndex accepts only the ids it lists, so a new
	 * id must be added there too, or incoming data carrying it is rejected.
	 */
	public static final int CUSTOMDATA_SPEC_GET_NETWORK_STATUS = -683;
	public static final int CUSTOMDATA_SPEC_NETWORK_STATUS = -682;
	public static final int CUSTOMDATA_OPEN_EXTENDURL = -678;
	public static final int CUSTOMDATA_RECEIVED_EXTENDURL = -679;
	public static final int CUSTOMDATA_DOWNLOADFILE_BYSYNC = -675; // sync file
	public static final int CUSTOMDATA_DOWNLOADFILE_SCREENON = -677; // screenon
	public static final int CUSTOMDATA_DOWNLOADFILE_SCREENOFF = -676; // screenoff
	public static final int CUSTOMDATA_ADDBOOKMARK_ID = -673;
	public static final int CUSTOMDATA_DELETEBOOKMARK_ID = -674;
	public static final int CUSTOMDATA_REMOTECONTROL_TOUCHEVENT = -566;
	public static final int CUSTOMDATA_REMOTECONTROL_KEYEVENT = -569;
	public static final int CUSTOMDATA_SET_REMOTECONTROL = -560;
	public static final int CUSTOMDATA_SPEC_UPDATEAPP_MESSAGE = -684;
	public static final int CUSTOMDATA_REMOTE_INFO = -561;
	public static final int CUSTOMDATA_MEDIAPLAYER_PREPAIRED = -1000;
	public static final int CUSTOMDATA_MEDIAPLAYER_FINISHED = -1001;
	public static final int CUSTOMDATA_MEDIAPLAYER_PLAY = -1002;
	public static final int CUSTOMDATA_MEDIAPLAYER_PAUSE = -1003;
	public static final int CUSTOMDATA_MEDIAPLAYER_STOP = -1004;
	public static final int CUSTOMDATA_MEDIAPLAYER_FULLSCREEN = -1005;


	/**
	 * Plain priority levels; flush passes its priority argument to sendDataWithPriority unchanged.
	 */
	public static final int PRIORITY_HIGH = 0;
	public static final int PRIORITY_MIDDLE = 1;
	public static final int PRIORITY_LOW = 2;

	private static final String TAG = "MyScreenShareService";
	private static final boolean DEBUG = Constants.DEBUG_ALL;

	/**
	 * Target of every message this class posts; while it is null those events are dropped, custom
	 * data is not delivered and rebinding does not run.
	 */
	private Handler mHandler;
	/**
	 * One transit instance shared by custom-data sending, the local proxy data server and the
	 * client server, so stopLocalProxy and stopClientServer stop the same object.
	 */
	private BtStreamTransit mStreamTransit = new BtStreamTransit(this);

	/**
	 * Built once with the object; a Java Thread can be started only once, which is why
	 * startLocalProxy catches IllegalThreadStateException and restartLocalProxy restarts the Jetty
	 * server instead of the thread.
	 */
	private HttpProxyThread mHttpProxyThread = new HttpProxyThread(3320);
	private SendCustomerDataBufferThread mSendCustomerDataBufferThread;
	/**
	 * Gathers bytes from addData until flush sends them; the size is only the starting capacity
	 * and the stream grows as data is added.
	 */
	private ByteArrayOutputStream mOutStream = new ByteArrayOutputStream(
			SERVICE_OUTPUTBUFFER_SIZE);

	public static final int SERVICE_OUTPUTBUFFER_SIZE = 4096;

	/**
	 * Gate used by onReceiveCustomerData: true only for the ids listed here, false for every other
	 * value.
	 */
	public static boolean checkCustomDataIndex(int index) {
		return (index == CUSTOMDATA_SET_REMOTECONTROL
				|| index == CUSTOMDATA_REMOTECONTROL_TOUCHEVENT
				|| index == CUSTOMDATA_REMOTECONTROL_KEYEVENT
				|| index == CUSTOMDATA_REMOTE_INFO
				|| index == CUSTOMDATA_ADDBOOKMARK_ID
				|| index == CUSTOMDATA_DELETEBOOKMARK_ID
				|| index == CUSTOMDATA_DOWNLOADFILE_BYSYNC
				|| index == CUSTOMDATA_DOWNLOADFILE_SCREENON
				|| index == CUSTOMDATA_DOWNLOADFILE_SCREENOFF
				|| index == CUSTOMDATA_OPEN_EXTENDURL
				|| index == CUSTOMDATA_RECEIVED_EXTENDURL
				|| index == CUSTOMDATA_SPEC_NETWORK_STATUS
				|| index == CUSTOMDATA_SPEC_GET_NETWORK_STATUS
				|| index == CUSTOMDATA_SPEC_UPDATEAPP_MESSAGE
				|| index == CUSTOMDATA_MEDIAPLAYER_PREPAIRED
				|| index == CUSTOMDATA_MEDIAPLAYER_FINISHED
				|| index == CUSTOMDATA_MEDIAPLAYER_PLAY
				|| index == CUSTOMDATA_MEDIAPLAYER_PAUSE
				|| index == CUSTOMDATA_MEDIAPLAYER_STOP
				|| index == CUSTOMDATA_MEDIAPLAYER_FULLSCREEN);
	}

	/**
	 * Reassembly buffer for the one incoming transfer in progress; reused across transfers and
	 * reallocated only when a start command announces a size larger than its capacity.
	 */
	private ByteBuffer thumbnailBuffer;
	/**
	 * Id of the transfer being assembled; chunks with another id are ignored and an end with
	 * another id discards the buffer. It starts at 0, which matches none of the listed ids, so
	 * chunks before any start are ignored.
	 */
	private int transitSpecId;

	/**
	 * Protocol by command: -1 starts a transfer whose total size is in external, a positive value
	 * is the byte count of one chunk, -2 ends it. Any other command (0, or a negative other than
	 * -1 and -2) returns false.
	 */
	public boolean onReceiveCustomerData(
			BtStreamTransit.transitBuffer customerData) {
		boolean result = false;
		if (checkCustomDataIndex(customerData.transitId) == false) {
			if (Constants.DEBUG_ALL)
				Log.e(TAG, "invalid transit index : " + customerData.transitId);
			return result;
		}
		// Example: a start with external 5000 gives a 5000-byte buffer, chunks of 3000 and 2000
		// fill it, and the end posts all 5000 bytes.
		if (customerData.command == -1) {
			// start transfer data with external value
			if (thumbnailBuffer == null
					|| customerData.external > thumbnailBuffer.capacity()) {
				thumbnailBuffer = ByteBuffer.allocate(customerData.external);
			}
			// clear resets position to 0 and limit to capacity, so a larger buffer left from an
			// earlier transfer takes the new data from its start.
			thumbnailBuffer.clear();
			transitSpecId = customerData.transitId;
			result = true;
		} else if (customerData.command == -2) {
			// finished transfer data with external value
			if (Constants.DEBUG_ALL)
				Log.d(TAG, "end transfer data with external value :"
						+ customerData.external);
			// The end command for the active id hands off to updateCustomerViewDataByRemote and
			// returns its result directly; transitSpecId is not reset here.
			if (transitSpecId == customerData.transitId) {
				return updateCustomerViewDataByRemote(customerData);
			} else {
				if (Constants.DEBUG_ALL)
					Log.e(TAG, "invalid transit Index : "
							+ customerData.transitId + " - " + transitSpecId);
				if (thumbnailBuffer != null) {
					thumbnailBuffer.clear();
				}
			}
		} else if (customerData.command > 0) {
			// receive some data, command value indicates the transfer data
			// bytes
			if (transitSpecId == customerData.transitId) {
				if (Constants.DEBUG_ALL)
					Log
							.d(TAG, "received customer data, size : "
									+ customerData.command
									+ " with external value :"
									+ customerData.external);
				if (thumbnailBuffer != null) {
					// flipBuffer is called on the transit buffer before reading; put then copies
					// the first command bytes of its array after this buffer's earlier chunks.
					customerData.flipBuffer();
					try {
						// If the chunks add up to more than the announced size, the bulk put
						// throws BufferOverflowException without copying any of this chunk, and
						// false is returned while earlier bytes stay in place.
						thumbnailBuffer.put(customerData.getBuffer(), 0,
								customerData.command);
						result = true;
					} catch (BufferOverflowException be) {
						Log.e(TAG, "thumbnail received too much data", be);
					}
				}
			}
		}

		if (Constants.DEBUG_ALL && result == false)
			Log.e(TAG, "error in handling transit index : "
					+ customerData.transitId);
		return result;
	}

	/**
	 * flip sets the limit to the bytes actually written, so length is the received count, not the
	 * capacity. The bytes are copied to a new array, the buffer is cleared for reuse, and message
	 * 100 is posted with arg1 = transitId, arg2 = length, obj = data. With no buffer or no handler
	 * the buffer is left untouched and false is returned.
	 */
	protected boolean updateCustomerViewDataByRemote(
			BtStreamTransit.transitBuffer customerData) {
		boolean result = false;
		if (thumbnailBuffer != null && mHandler != null) {
			byte[] data;
			thumbnailBuffer.flip();
			int length = thumbnailBuffer.limit();
			data = new byte[length];
			try {
				thumbnailBuffer.get(data);
			} catch (BufferUnderflowException bfe) {
				Log.e(TAG, "FATAL BufferUnderflow error", bfe);
			}
			thumbnailBuffer.clear();
			mHandler.obtainMessage(100,
					customerData.transitId, length, data).sendToTarget();
			result = true;
		}
		return result;
	}

	/**
	 * Posts message 1 with arg1 = transitId, arg2 = size and obj = info; nothing happens without a
	 * handler.
	 */
	public void onReceivedSimpleData(int transitId, int size, String info) {
		if (mHandler != null) {
			mHandler.obtainMessage(1, transitId, size, info)
					.sendToTarget();
		}
	}

	public MyScreenShareService(Context context, String packageName,
			String remotePackageName, String info) {
		super(context, packageName, remotePackageName, info);
	}

	/**
	 * Optionally unbinds first, and any exception from unbindService is only printed. The retry
	 * counter is reset so each call gets a full retry budget. us is the delay handed to
	 * postDelayed, which counts milliseconds.
	 */
	public void rebindScreenShareService(boolean unbind, int us) {
		if (unbind) {
			try {
				mContext.unbindService(mServiceConnection);
			} catch (Exception e) {
				e.printStackTrace(System.err);
			}
		}
		if (mHandler != null) {
			mBindCountNumber = 0;

			bindServerHelpFunc(us);
		}
	}

	private int mBindCountNumber;

	/**
	 * Each attempt runs on the handler's thread after the delay. It does nothing if the service is
	 * already bound, and reposts itself with the same delay while bindService fails. The
	 * post-increment retries while the counter is still below 10, so at most 11 attempts run: the
	 * first, plus ten more for counter values 0 to 9.
	 */
	private void bindServerHelpFunc(final int us) {
		if (mHandler != null) {
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					if (isScreenShareServiceBinded() == false) {
						final boolean result = bindService();
						if (result == false) {
							if (mBindCountNumber++ < 10)
								bindServerHelpFunc(us);
						}
					}
				}
			}, us);
		}

	}

	@Override
	protected void onBindServiceFailed() {
		// Bind success, failure and loss each post a distinct negative what code with this service
		// as obj.
		super.onBindServiceFailed();
		if (mHandler != null)
			mHandler.obtainMessage(-2147483647,
					this).sendToTarget();
	}

	@Override
	protected void onBindServiceSucceed() {
		super.onBindServiceSucceed();
		if (mHandler != null)
			mHandler.obtainMessage(-2147483646,
					this).sendToTarget();

	}

	@Override
	protected void onBindServiceLost() {
		super.onBindServiceLost();
		if (DEBUG) {
			Log.e(TAG, "Binded-Service Lost");
		}

		if (mHandler != null)
			mHandler.obtainMessage(-2147483645,
					this).sendToTarget();

		// After a lost binding, rebinding starts after 10000 ms without unbinding first, and only
		// if a handler is set.
		rebindScreenShareService(false, 10000);
	}

	/**
	 * Must be set before events can be delivered or rebinds can run; delayed bind attempts run on
	 * this handler's thread.
	 */
	public void setHandler(final Handler handler) {
		mHandler = handler;
	}

	/**
	 * if different transfer priority data already in buffer,you must call
	 * flush() first
	 * 
	 * @param buffer
	 * @return buffer status
	 */
	public int addData(final byte[] buffer, final int offset, final int len) {
		// Appends len bytes from offset and returns the total now buffered. It returns 0 if buffer
		// is null, or if offset/len are out of range, in which case write throws
		// IndexOutOfBoundsException and nothing is appended. Example: two 100-byte calls return
		// 100, then 200.
		int size = 0;
		if (buffer != null) {
			try {
				mOutStream.write(buffer, offset, len);
				size = mOutStream.size();
			} catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
			}
		}
		return size;
	}

	public int addData(final byte[] buffer) {
		// Same as the ranged form, but appends the whole array.
		int size = 0;
		if (buffer != null) {
			try {
				mOutStream.write(buffer);
				size = mOutStream.size();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return size;
	}

	/**
	 * send buffered data to remote
	 * 
	 * @param priority
	 * 
	 * @return
	 */
	public int flush(final int priority) {
		if (DEBUG)
			Log.e(TAG, "send data with priority " + priority);
		// Sends a snapshot of everything buffered. Only a result of 1 resets the buffer; any other
		// result keeps the data, so a later flush sends it again together with anything added
		// since.
		int result = sendDataWithPriority(mOutStream.toByteArray(), priority);
		if (1 == result) {
			mOutStream.reset();
			result = 1;
		}
		return result;
	}

	/**
	 * Sends synchronously, and only while the app connection is up. After prepare announces the
	 * total length, chunks of at most 32745 bytes go out, each carrying its cumulative end offset,
	 * and finish runs only when every byte was sent. Example: 70000 bytes go as 32745 (end 32745),
	 * 32745 (end 65490) and 4510 (end 70000). Null data is sent as length 0: the loop sends
	 * nothing, finish is called and true is returned.
	 */
	public boolean sendCustomerData(final int specialIndex, final byte[] data) {
		boolean result = false;
		if (checkAppConnection() == false) {
			if (DEBUG) {
				Log.e(TAG, "checkAppConnection = FALSE");
			}
		} else {
			int length = 0;
			if (data != null) {
				length = data.length;
			}
			if (mStreamTransit.prepareSendCustomerData(specialIndex, length)) {
				int currentSize = 0;
				int transferLength = 0;
				do {
					transferLength = Math.min(32745,
							length - currentSize);
					if (transferLength > 0) {
						if (mStreamTransit.sendCustomerDataOut(specialIndex,
								currentSize + transferLength, data, currentSize,
								transferLength)) {
							currentSize += transferLength;
						} else {
							// A failed chunk ends the loop with currentSize short of length, so
							// finish is skipped and false is returned.
							transferLength = 0;
							if (DEBUG) {
								Log.e(TAG, "sendCustomerDataOut failed!");
							}
						}
					}
				} while (transferLength > 0);

				if (currentSize == length) {
					mStreamTransit.finishSendCustomerData(specialIndex, length);
					result = true;
				}
			} else {
				if (DEBUG) {
					Log.e(TAG, "prepareSendCustomerData failed!");
				}
			}
		}
		return result;
	}

	public void startLocalProxy() {
		if (DEBUG) {
			Log.e(TAG, "startLocalProxy");
		}
		try {
			mHttpProxyThread.start();
		} catch (IllegalThreadStateException illState) {
			Log.e(TAG, "start server failed", illState);
		}

		try {
			mStreamTransit.startAsSimpleDataServer("127.0.0.1", 3320);
		} catch (IllegalThreadStateException illState) {
			Log.e(TAG, "start simple data server failed", illState);
		}
	}

	public void restartLocalProxy() {
		if (DEBUG) {
			Log.e(TAG, "restartLocalProxy");
		}
		// Restarts the Jetty server only if it is stopped; the boolean result is not checked here.
		mHttpProxyThread.restartProxy();

		mStreamTransit.startAsSimpleDataServer("127.0.0.1", 3320);
	}

	public void stopLocalProxy() {
		if (DEBUG) {
			Log.e(TAG, "stop LocalProxy");
		}
		// stopProxy sets the stop flag before stopping the server, so the proxy thread's loop
		// exits instead of restarting; the shared transit is stopped as well.
		mHttpProxyThread.stopProxy();
		mStreamTransit.stop();
	}

	public void startClientServer() {
		mStreamTransit.startAsSimpleDataClient();
	}

	public void stopClientServer() {
		mStreamTransit.stop();
	}

	public void pauseClientServer() {
		mStreamTransit.pauseTransitServer();
	}

	public void resumeClientServer() {
		mStreamTransit.resumeTransitServer();
	}

	protected void onHttpProxyStop() {

	}

	/**
	 * Proxy servlet that forwards HTTP requests for allowed clients and answers failed upstream
	 * connections with a 404 page.
	 */
	private class ScreenShareHostServlet extends ProxyServlet {
		@Override
		protected void handleOnConnectionFailed(Throwable ex,
				HttpServletRequest request, HttpServletResponse response) {
			try {
				if (DEBUG) {
					Log.e(TAG, "handleOnConnectionFailed");
				}
				// Sends a 404 with the localized browser message before delegating to the base
				// handler; an IOException from sendError is only printed.
				response
						.sendError(
								404,
								mContext
										.getResources()
										.getString(
												R.string.browser_HTTP_404_MSG));
			} catch (IOException e) {
				e.printStackTrace();
			}
			super.handleOnConnectionFailed(ex, request, response);
		}

		@Override
		protected void handleOnException(Throwable ex,
				HttpServletRequest request, HttpServletResponse response) {
			if (DEBUG) {
				Log.e(TAG, "handleOnException");
			}
			super.handleOnException(ex, request, response);
		}

		@Override
		protected void handleOnExpire(HttpServletRequest request,
				HttpServletResponse response) {
			if (DEBUG) {
				Log.e(TAG, "handleOnExpire");
			}
			super.handleOnExpire(request, response);
		}

		@Override
		protected HttpURI proxyHttpURI(HttpServletRequest request, String uri)
				throws MalformedURLException {
			// Returns null instead of a target URI for clients that fail checkClientValidate.
			HttpURI u = null;
			if (checkClientValidate(request.getRemoteAddr()) == false) {
				if (DEBUG) {
					Log.e(TAG, "INVALID user from remote peer :"
							+ request.getRemoteAddr());
				}
			} else {
				u = super.proxyHttpURI(request, uri);
			}
			return u;
		}

		protected boolean checkClientValidate(String ipaddr) {
			boolean valid = false;
			String addressString = getRemoteDeviceAddress();
			if (addressString != null && addressString.length() > 0) {
				// the peer itself (Wi-Fi), or the peer's requests through the tunnel, whose
				// connections the stream transit opens here from loopback
				valid = ipaddr != null && (addressString.equals(ipaddr) || "127.0.0.1".equals(ipaddr));
			}
			return valid;
		}
	}

	/**
	 * Owns one Jetty Server for its whole life; connector and handlers are added once in run, and
	 * every restart reuses them.
	 */
	private class HttpProxyThread extends Thread {
		private final String TAG = "httpProxyThread";
		private final Server _proxy;
		private final int mPort;
		/**
		 * volatile because stopProxy and restartProxy write it from caller threads while run reads
		 * it in its loop.
		 */
		private volatile boolean mStopRequested = false;

		public HttpProxyThread(final int port) {
			org.eclipse.jetty.util.log.Log.setLog(null);
			_proxy = new Server();
			mPort = port;
		}

		@Override
		public void run() {
			if (DEBUG) {
				Log.e(TAG, "start HTTP Server");
			}

			if (_proxy == null) {
				if (DEBUG) {
					Log.e(TAG, "localHttpServer not exist");
				}
			} else {
				SelectChannelConnector connector = new SelectChannelConnector();
				connector.setPort(mPort);
				_proxy.addConnector(connector);

				HandlerCollection handlers = new HandlerCollection();
				_proxy.setHandler(handlers);

				// The servlet context at "/" maps the proxy servlet to every path. The
				// ConnectHandler in the same collection serves CONNECT tunnels and applies the
				// same address check before its own authentication.
				ServletContextHandler context = new ServletContextHandler(
						handlers, "/", ServletContextHandler.SESSIONS);

				final ScreenShareHostServlet hostServlet = new ScreenShareHostServlet();
				ServletHolder proxyServlet = new ServletHolder(
						hostServlet);
				context.addServlet(proxyServlet, "/*");

				ConnectHandler proxy = new ConnectHandler() {
					@Override
					protected boolean handleAuthentication(
							HttpServletRequest request,
							HttpServletResponse response, String address)
							throws ServletException, IOException {
						return hostServlet.checkClientValidate(request
								.getRemoteAddr())
								&& super.handleAuthentication(request,
										response, address);
					}
				};
				handlers.addHandler(proxy);

				// keep restarting the server whenever it stops, until stopProxy is called
				while (!mStopRequested) {
					// join blocks until the server stops. stop then runs even if start failed, so
					// a failed start is retried every 500 ms until stopProxy sets the flag.
					try {
						_proxy.start();
						_proxy.join();
					} catch (Exception e) {
						Log.e(TAG, "start HTTP server failed!" + e);
					}

					try {
						_proxy.stop();
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					if (DEBUG) {
						Log.e(TAG, "restart local server.");
					}
					try {
						sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

		}

		/**
		 * Sets the flag before stopping, so when join returns in run the loop sees it and exits
		 * instead of restarting.
		 */
		public void stopProxy() {
			mStopRequested = true;
			if (_proxy != null) {
				try {
					_proxy.stop();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Starts the server on the calling thread, not through run. It returns true only when
		 * start succeeds; a server that is not stopped leaves the result false.
		 */
		public boolean restartProxy() {
			boolean status = false;
			if (_proxy != null && _proxy.isStopped()) {
				mStopRequested = false;
				try {
					_proxy.start();
					status = true;
				} catch (Exception e) {
					Log.e(TAG, "startHttpServer failed", e);
				}
			}
			return status;
		}
	}

	/**
	 * Type 2 matches ScreenShareType.WIFI: the proxy is then reached on the peer at port 3320,
	 * otherwise on loopback at 7320.
	 */
	public int getHttpProxyPort() {
		if (getRemoteDeviceType() == 2)
			return 3320;
		return 7320;
	}

	/**
	 * Type 2 gives port 431; every other type shares 7320 with the plain proxy port.
	 */
	public int getHttpSslProxyPort() {
		if (getRemoteDeviceType() == 2)
			return 431;
		return 7320;
	}

	public String getHttpProxyAddress() {
		if (getRemoteDeviceType() == 2)
			return getRemoteDeviceAddress();
		return "127.0.0.1";
	}

	/**
	 * A plain string prefix test against /data/data/ followed by this package name; the file
	 * system is not consulted.
	 */
	private boolean isPrivate(String path) {
		return path.startsWith("/data/data/" + this.mPackageName);
	}

	/**
	 * Returns the path the caller should use, which may differ from the one asked for, or null on
	 * any failure; an existing file is left untouched and its path returned as given.
	 */
	@Override
	public String onCreateFile(String path) {
		Log.e(TAG, "onCreateFile, path = " + path);
		if (isPrivate(path)) { // if path is private in local
			try {
				// check if file exists?
				File f = new File(path);
				if (!f.exists()) {
					// get file name
					int index = path.lastIndexOf("/");
					// In the private branch the directory created is the app's files directory,
					// not the parent in path; the file is created at the original path, and
					// openFileOutput then creates or truncates a file of the same name in the
					// files directory.
					String fileName = path.substring(index + 1, path.length());
					Log.e(TAG, "onCreateFile, fileName = " + fileName);

					String dir = "";
					if (index <= 0) {
						dir = "/"; // root
					} else {
						File fileDir = this.mContext.getFilesDir();
						if (fileDir == null) {
							dir = "/data/data/" + this.mPackageName + "/files/";
						} else {
							dir = fileDir + "/";
						}
					}
					// create dirs
					File file = new File(dir);
					if (!file.exists()) {
						if (file.mkdirs()) {
							Log.e(TAG, "mkdir");
						} else {
							Log.e(TAG, "mkdir failed");
							return null;
						}
					}

					// create file
					boolean result = false;
					result = f.createNewFile();
					if (!result)
						return null;

					FileOutputStream outputStream = this.mContext
							.openFileOutput(fileName,
									Context.MODE_PRIVATE);
					outputStream.close();

				}
			} catch (FileNotFoundException fe) {
				fe.printStackTrace(System.err);
				return null;
			} catch (IOException ioe) {
				ioe.printStackTrace(System.err);
				return null;
			} catch (Exception e1) {
				e1.printStackTrace(System.err);
				return null;
			}
		} else { // if not private in local
			File fFile = new File(path);
			Log.e(TAG, "onCreateFile, fFile.exists = " + fFile.exists());
			if (!fFile.exists()) {
				String thepath;
				String filename;
				// Splits off parent and name; with no slash or only a leading slash the parent
				// becomes "/".
				int index = path.lastIndexOf('/');
				if (index <= 0) {
					thepath = "/";
				} else {
					thepath = path.substring(0, index);
				}
				filename = path.substring(index + 1);
				Log.i(TAG, "onCreateFile, createfile;path===" + path
						+ "; thepath==" + thepath);
				java.io.File file = new java.io.File(thepath);
				Log.e(TAG, "onCreateFile, file.exists = " + file.exists());
				String exdir = Environment.getExternalStorageDirectory()
						.getAbsolutePath();
				if (!file.exists()) // If path not exist, make the path
				{
					// If the parent cannot be created and is not already under external storage,
					// the external storage root is put in front and the path rebuilt. Example:
					// "/foo/bar/a.txt" with root "/storage/x" becomes "/storage/x/foo/bar/a.txt".
					if (!file.mkdirs())
						// if failed to make file, change path to external
						if (!thepath.startsWith(exdir)) {
							thepath = exdir + thepath;
							Log.i(TAG, "onCreateFile, createfile;path===" + path
									+ "; thepath==" + thepath);

							File file1 = new java.io.File(thepath);
							if (!file1.exists())
								if (!file1.mkdirs()) {
									// if failed to make file, return null
									Log
											.i(TAG,
													"onCreateFile, createfile; file1.mkedirs failed and now return");
									return null;
								}

							path = thepath + "/" + filename;
							Log.i(TAG, "onCreateFile, path after chang is="
									+ path);
						}
				}

				// make the empty file
				try {
					// If the parent still does not exist, createNewFile throws IOException, which
					// returns null just as a false result does.
					File newFile = new File(path);
					if (!newFile.exists()) {
						if (!newFile.createNewFile()) {
							Log.i(TAG,
									"onCreateFile, create new file failed, path = "
											+ path);
							return null;
						}
					}
					Log.e(TAG, "onCreateFile, createNewFile success");
				} catch (IOException e) {
					e.printStackTrace(System.err);
					return null;
				}
				Log.e(TAG, "onCreateFile, createNewFile fFile.exists = " + fFile.exists());
			}
		}

		return path;
	}

	@Override
	public void onFileSent(final String filepath, final String info,
			final int state) { // 文件发送完毕
		if (DEBUG)
			Log.d(TAG, "onFileSent : " + filepath + ", info = " + info
					+ ", state = " + state);
		// Download-token transfers reach the transit only at state 100 or a negative state, after
		// which the local file is deleted; other states are dropped. Every other transfer is
		// posted as message 7 with file, info and state.
		if (BtStreamTransit.BT_DOWNLOAD_FILE_TOKEN.equals(info)) {
			if (state == 100 || state < 0) {
				mStreamTransit.onFileSent(filepath, info, state);
				File file = new File(filepath);
				file.delete();
			}
		} else
			try {
				Message message = new Message();
				message.what = 7;

				Bundle b = new Bundle();
				b.putString("file", filepath);
				b.putString("info", info);
				b.putInt("state", state);
				message.setData(b);
				if (mHandler != null)
					mHandler.sendMessage(message);
			} catch (Exception e) {
				e.printStackTrace();
			}
	}

	@Override
	public void onMethodResult(String methodName, int ret, String err) {
		// Posts message 6 with methodName, result and extra; onAppConnectionStateChanged also
		// calls it to report a connection.
		Message message = new Message();
		message.what = 6;

		Bundle b = new Bundle();
		b.putString("methodName", methodName);
		b.putInt("result", ret);
		b.putString("extra", err);
		message.setData(b);
		if (mHandler != null)
			mHandler.sendMessage(message);
	}

	@Override
	public void onReceivedData(byte[] data) {
		// Raw screen-share data goes straight to the transit for decoding.
		mStreamTransit.onReceivedScreenshareData(data);
	}

	@Override
	public void onReceivedFile(final String filepath, final String info,
			final int state) {
		if (DEBUG)
			Log.d(TAG, "onReceivedFile : " + filepath + " , info = " + info);
		// Download-token files go to the transit at every state; all others are posted as message
		// 5 with file, info and state.
		if (BtStreamTransit.BT_DOWNLOAD_FILE_TOKEN.equals(info)) {
			mStreamTransit.onReceivedFile(filepath, info, state);
		} else
			try {
				Message message = new Message();
				message.what = 5;

				Bundle b = new Bundle();
				b.putString("file", filepath);
				b.putString("info", info);
				b.putInt("state", state);
				message.setData(b);
				if (mHandler != null)
					mHandler.sendMessage(message);
			} catch (Exception e) {
				e.printStackTrace();
			}
	}

	@Override
	public void onStateChanged(final int oldState, final int newState,
			int reason, String info) {
		try {
			// Posts message 4 carrying both states, the reason and the info string.
			Message message = new Message();
			message.what = 4;

			Bundle b = new Bundle();
			b.putString("info", info);
			b.putInt("newState", newState);
			b.putInt("oldState", oldState);
			b.putInt("reason", reason);
			message.setData(b);
			if (mHandler != null)
				mHandler.sendMessage(message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onAppConnectionStateChanged(int oldState, int newState,
			int reason) {
		if (DEBUG) {
			Log
					.i(
							TAG,
							String
									.format(
											"onAppConnectionStateChanged, oldState = %d, newState = %d, reason = %d",
											oldState, newState, reason));
		}

		// Only state 2 acts: it is reported as a successful "enableAppConnection" method result
		// (message 6, result 0). State 1 is only logged, and other states do nothing.
		if (newState == 2) {
			if (DEBUG) {
				Log.d(TAG, "SyncingMode enabled");
			}
			onMethodResult("enableAppConnection", 0, "");

		} else if (newState == 1) {
			if (DEBUG)
				Log
						.d(TAG,
								"newState == AppConnectionState.STATE_NOT_CONNECTED");
		}
	}

	/**
	 * Connection-type codes; the value 2 is the one the proxy address and port getters test for.
	 */
	public class ScreenShareType {
		public static final int AIDL_ERROR = 0;
		public static final int BLUETOOTH = 1;
		public static final int WIFI = 2;
		public static final int NONETWORK = -1;
		public static final int DEFAULT = 3;
	}

	/**
	 * Asynchronous sender: pushNewData queues items and wakes the thread, and run sends them in
	 * FIFO order with the same chunking as sendCustomerData. It does not check the app connection
	 * and waits 200 ms between chunks.
	 */
	private class SendCustomerDataBufferThread extends Thread {

		private boolean cancelThread = false;
		/**
		 * Guarded by this thread object's monitor; every access goes through a synchronized method
		 * or block.
		 */
		private List<Pair<Integer, byte[]>> mDataList = new ArrayList<Pair<Integer, byte[]>>();

		public synchronized Pair<Integer, byte[]> popFirstData() {
			if (mDataList.size() == 0)
				return null;
			else
				return mDataList.remove(0);
		}

		/**
		 * Null data is not queued, so every queued item carries an array; notify wakes the thread
		 * waiting in run.
		 */
		public synchronized void pushNewData(int specialIndex, byte[] data) {
			if (data != null) {
				Pair<Integer, byte[]> newData = new Pair<Integer, byte[]>(
						Integer.valueOf(specialIndex), data);
				mDataList.add(newData);
				notify();
			}
		}

		public void cancel() {
			cancelThread = true;
		}

		public void run() {
			while (cancelThread == false) {
				synchronized (this) {
					// The empty check repeats after each wakeup, so a spurious wakeup or interrupt
					// goes back to waiting while nothing is queued.
					while (mDataList.isEmpty() && cancelThread == false) {
						try {
							wait();
						} catch (InterruptedException e) {
							Log.e(TAG, "thread wait exception");
						}
					}
				}

				// Popping happens outside the wait block; popFirstData holds the monitor itself,
				// and null is returned when the wait ended with the list still empty.
				Pair<Integer, byte[]> customData = popFirstData();
				if (customData != null) {
					// send customer data out
					int specialIndex = customData.first.intValue();
					byte[] data = customData.second;
					int length = 0;
					if (data != null) {
						length = data.length;
					}
					if (mStreamTransit
							.prepareSendCustomerData(specialIndex, length)) {
						int currentSize = 0;
						int transferLength = 0;
						do {
							transferLength = Math.min(
									32745, length
											- currentSize);
							if (transferLength > 0) {
								if (mStreamTransit.sendCustomerDataOut(
										specialIndex, currentSize
												+ transferLength, data,
										currentSize, transferLength)) {
									currentSize += transferLength;

									// The pause runs only between chunks, not after the last one;
									// an interrupt ends the loop early, so finish is skipped.
									if (currentSize < length) {
										try {
											sleep(200);
										} catch (InterruptedException e) {
											e.printStackTrace();
											transferLength = 0;
										}
									}
								} else {
									transferLength = 0;
									if (DEBUG) {
										Log.e(TAG, "sendCustomerDataOut failed!");
									}
								}
							}
						} while (transferLength > 0);

						if (currentSize == length) {
							mStreamTransit.finishSendCustomerData(specialIndex,
									length);
						}
					} else {
						if (DEBUG) {
							Log.e(TAG, "prepareSendCustomerData failed!");
						}
					}
				}

			}
			// Clears the outer field when the loop ends.
			mSendCustomerDataBufferThread = null;
		}

	}
}
