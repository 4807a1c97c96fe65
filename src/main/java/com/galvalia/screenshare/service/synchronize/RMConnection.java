/*
 * Keeps one package-based link to a peer over TCP (network type 0) or Bluetooth RFCOMM (type 1),
 * and reports state changes through ScreenShareService.onEvent. AuthServerThread accepts sockets
 * and answers a JSON authentication exchange, while ConnectThread dials out and drives the other
 * half. The socket that succeeds goes to RMConnectedSocket, which handshakes and starts a sending
 * and a receiving thread. Senders fill the shared mPackageOutput under its lock, sendPackage
 * queues a copy by priority, and SendingPackageThread drains the queue; received packages go by ID
 * to three processors. On WiFi, tick packages detect silent links and a second port lets a dropped
 * link resume without authenticating again.
 */
package com.galvalia.screenshare.service.synchronize;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.text.TextUtils;

import com.galvalia.screenshare.ScreenShareService;
import com.galvalia.screenshare.service.Log;
import com.galvalia.screenshare.service.ServiceApplication;
import com.galvalia.screenshare.service.ServiceConfig;
import com.galvalia.screenshare.service.common.ServiceState;
import com.galvalia.screenshare.service.settings.DeviceInfo;
import com.galvalia.screenshare.service.settings.ScreenShareSettings;
import com.galvalia.screenshare.service.tools.IntentTools;
import com.galvalia.screenshare.service.tools.Tools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class RMConnection
{
	private static final String	TAG									= "RMConnection";
	
	/**
	 * Event codes passed to ScreenShareService.onEvent. Several are raised from more than one
	 * place. EVENT_SENDDATA_EXCEPTION, for instance, comes from the tick watchdog, from send
	 * methods called while disconnected, from a failed resume and from a stopped sending thread,
	 * so a handler cannot tell the cause from the code alone.
	 */
	public static final int		EVENT_CONNECT_SUCCESS				= 1;
	public static final int		EVENT_LISTEN_EXCEPTION				= 2;
	public static final int		EVENT_DISCOVERY_EXCEPTION			= 3;
	public static final int		EVENT_CONNECT_EXCEPTION				= 4;
	public static final int		EVENT_SENDDATA_EXCEPTION			= 5;
	public static final int		EVENT_RECEIVEDATA_EXCEPTION			= 6;
	public static final int		EVENT_SELECT_NEW					= 7;
	public static final int		EVENT_SELECT_FORGET					= 8;
	public static final int		EVENT_SELECT_DISCONNECT				= 9;
	public static final int		EVENT_NETWORK_BROKEN				= 10;
	public static final int		EVENT_SENDAUTH_EXCEPTION			= 11;
	public static final int		EVENT_ALWAYS_CONNECTED				= 12;
	public static final int		EVENT_CONNECTION_FAILED				= 13;
	public static final int		EVENT_REMOTE_SERVICE_OFF			= 14;
	public static final int		EVENT_REPAIRED						= 15;
	public static final int		EVENT_NETWORK_ENABLE				= 16;
	public static final int		EVENT_VERSION_NOT_MATCH				= 17;
	public static final int		EVENT_DISCONNECT					= 18;
	public static final int		EVENT_FORGET						= 19;
	public static final int		EVENT_TURNOFF						= 20;
	public static final int		EVENT_NETWORKSWITCH					= 21;
	public static final int		EVENT_LISTEN_FAILED					= 22;
	
	/**
	 * Values for the "startup" extra that sendRemoteIntent puts into the intent before packing it.
	 */
	public static final int		INTENT_STARTUP_ACTIVITY				= 1;
	public static final int		INTENT_STARTUP_BROADCAST			= 2;
	public static final int		INTENT_STARTUP_SERVICE				= 3;
	
	/**
	 * Queue limit that applies only to packages whose mBufferLimited is set. sendPackage refuses
	 * such a package when the queue already holds more than 100 entries of any kind. A limited
	 * package is therefore still accepted at exactly 100 entries, and the queue can reach 101.
	 * Unlimited packages are never refused on size.
	 */
	private static final int	MAX_BUFFER_COUNT					= 100;
	/**
	 * Byte limit of 2 MiB (2,097,152) on the summed mBuffer.mSize of queued limited packages. With
	 * 2,000,000 bytes queued, a 100,000-byte limited package is refused because 2,100,000 >=
	 * 2,097,152. Control packages neither count toward the limit nor are refused by it.
	 */
	private static final long	MAX_BUFFER_SIZE						= 2 * 1024 * 1024;
	
	/**
	 * Read timeout of 35 s, applied to the connected socket in initConnectedSocketInternal. It is
	 * longer than both tick periods (20 s on the client side, 25 s on the server side).
	 */
	private static final int	SOCKET_TIMEOUT						= 35 * 1000;
	
	/**
	 * Largest number of bytes requested per InputStream.read in readDataFromInputStream; longer
	 * reads take several calls.
	 */
	public static final int		PACKAGE_SPLIT_SIZE					= 990;
	
	/**
	 * Owns the established link. Because this initializer runs before the constructor body,
	 * ConnServerThread starts here, so every RMConnection listens on the second WiFi port for
	 * resume requests from the moment it exists.
	 */
	private RMConnectedSocket	mConnectedSocket					= new RMConnectedSocket();
	
	/**
	 * Serializes the reads done by receiveAuth, receiveAuthConfirm, receiveWaitingConfirm and
	 * receiveConfirmConnectedResp; receiveAuthResp does not take this lock.
	 */
	private Object				mAuthServerLock						= new Object();
	
	/**
	 * Running total of mBuffer.mSize for queued packages that have mBufferLimited set; unlimited
	 * packages are not counted. It grows in sendPackage and when SendingPackageThread puts a
	 * failed package back, shrinks when that thread dequeues one, and is zeroed by destroyEnv, all
	 * under mSendingLock.
	 */
	private long				mPackageOutputSize					= 0;
	/**
	 * Kept in priority order: all priority 0 entries, then 1, then 2. Within one priority the
	 * order is first-in, first-out, and SendingPackageThread always takes index 0.
	 */
	private List<RMPackage>		mPackageOutputList					= new ArrayList<RMPackage>();	// 缓存须要发送的
																														// mPackageOutput,
																														// 如果mPackageOutput可被覆写
																														// 则须要该缓存
	private Object				mSendingLock						= new Object();
	
	/**
	 * Non-null from startConnecting until the thread's run finishes its cleanup. isConnecting
	 * tests exactly this field, so it stays true while a started thread is still waiting for
	 * mAuthLock.
	 */
	private ConnectThread		mConnectThread						= null;											// 主动去连对端的线程
	private boolean				mStopingConnect						= false;
	
	/**
	 * Guards creation, stopping and resuming of mAuthServerThread in restartAuthServerThread and
	 * resetConnectionEnvInternal.
	 */
	private Object				mAuthServerThreadLock				= new Object();
	/**
	 * Null until the first successful startAuthServerThread, and null again after
	 * stopAuthServerThread. While it is null, startConnecting refuses to dial on a device that can
	 * listen as server.
	 */
	private AuthServerThread	mAuthServerThread					= null;
	
	/**
	 * ConnectThread.run holds this for a whole outgoing attempt, and AuthServerThread holds it
	 * while handling an accepted socket. The client half and the server half of authentication
	 * therefore never run at the same time in one process.
	 */
	private Object				mAuthLock							= new Object();
	/**
	 * Guards creation of mConnectThread in startConnecting and its stopping in stopConnecting.
	 */
	private Object				mConnectLock						= new Object();
	
	/**
	 * Single reusable builder. Every send method fills it inside synchronized (mPackageOutput),
	 * and sendPackage stores a copy, so the builder can be refilled as soon as sendPackage
	 * returns.
	 */
	private RMPackage			mPackageOutput						= new RMPackage();				// 手机发送出去的数据
	/**
	 * Scratch buffer for result texts and intents in PackageCommonProcessor. resize only grows it,
	 * up to 1 MiB, and never keeps the old contents.
	 */
	private int					mBufSize							= 0;
	private byte[]				mBuffer								= new byte[0];
	
	/**
	 * Set while resetConnectionEnvInternal runs. resetConnectionEnv skips a call that arrives
	 * during that time instead of waiting for it.
	 */
	private boolean				mResetingEnv						= false;
	private Object				mResetingLock						= new Object();
	
	/**
	 * Guards mLastActiveTime and mTickCount, which are shared between TickTask and the receiving
	 * thread.
	 */
	private Object				mTickLock							= new Object();
	/**
	 * Guards creation and cancelling of mTickTimer.
	 */
	private Object				mTickTimerLock						= new Object();
	private Timer				mTickTimer							= null;
	/**
	 * Silence allowed before a tick is sent. startConnectionCheckTimer overwrites it with 25 s on
	 * the server side and 20 s otherwise.
	 */
	private long				mTickPeriod							= 20 * 1000;
	/**
	 * Number of unanswered ticks tolerated. TickTask reports the link dead on its first run after
	 * the third tick went out with no package arriving.
	 */
	private static int			MAX_TICK_COUNT						= 3;
	/**
	 * Time of the last received package or sent tick. A reset sets it to 0, and then the next
	 * TickTask run sends a tick at once when connected, since now - 0 exceeds any period.
	 */
	private long				mLastActiveTime						= 0;
	/**
	 * Ticks sent since the last received package. Any incoming package sets it back to 0, not only
	 * a tick reply.
	 */
	private int					mTickCount							= 0;
	
	/**
	 * Incoming socket held open while the user decides whether to accept it. processAuthReq sets
	 * it, confirmAuthReqInternal takes it over on acceptance, and closeWaitingAuthSocket closes
	 * it. While it is non-null, AuthServerThread accepts nothing new.
	 */
	private RMSocket			mWaitingAuthSocket					= null;
	/**
	 * Address of the peer on mWaitingAuthSocket; closeWaitingAuthSocket resets it to empty.
	 */
	private String				mWaitingAuthRemoteAddress			= "";
	/**
	 * Held by confirmAuthReqInternal for the whole accept or reject reply.
	 */
	private Object				mWaitingAuthLock					= new Object();
	/**
	 * Serializes closeWaitingAuthSocket calls from the user's answer, from the keep-alive thread
	 * and from AuthServerThread.cancel.
	 */
	private Object				mCloseWaitingAuthLock				= new Object();
	/**
	 * Keep-alive thread for mWaitingAuthSocket. isWaitingAuthConfirm reports true while this field
	 * is non-null.
	 */
	private CheckWaitingAuthSocketThread	mCheckWaitingAuthSocketThread		= null;
	/**
	 * Guards the start and stop of mCheckWaitingAuthSocketThread.
	 */
	private Object				mCheckWaitingAuthLock				= new Object();
	
	/**
	 * mAuthServerThread is still null here, so restartAuthServerThread only tries
	 * startAuthServerThread. That call does nothing unless the application can listen as server
	 * and the settings report the service on.
	 */
	public RMConnection()
	{
		restartAuthServerThread();
	}
	
	/**
	 * @fn startConnectionCheckTimer
	 * @brief . function:Detect failed connection; . MAX_TICK_COUNT times, every
	 *        times with mTickPeriod;
	 */
	private void startConnectionCheckTimer()
	{
		// Creates the watchdog only when none exists, so repeated calls keep the running timer and
		// its period; resetConnectionEnvInternal stops the timer first so a new role takes effect.
		// The task runs every 2 s after a 2 s delay. On the client, a link with no incoming
		// traffic is therefore declared dead about 66 to 68 s after the last package: three 20 s
		// silences, each noticed within 2 s, then one more run.
		try
		{
			synchronized (mTickTimerLock)
			{
				if (mTickTimer == null)
				{
					if (ServiceConfig.isServer() == true)
					{
						mTickPeriod = 25 * 1000;
					}
					else
					{
						mTickPeriod = 20 * 1000;
					}
					mTickTimer = new Timer();
					mTickTimer.schedule(new TickTask(), 2000, 2000);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * @fn stopConnectionCheckTimer
	 * @brief . function: stop the timer(used to check the health of connection)
	 *        . called on:
	 *        1.resetConnectionEnvInternal
	 */
	private void stopConnectionCheckTimer()
	{
		// A cancelled java.util.Timer cannot schedule again, so the field is cleared to let
		// startConnectionCheckTimer build a new one.
		try
		{
			synchronized (mTickTimerLock)
			{
				if (mTickTimer != null)
				{
					mTickTimer.cancel();
					mTickTimer = null;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * @fn TickTask
	 * @brief . function: sends a Tick package when nothing was received for mTickPeriod;
	 *        after MAX_TICK_COUNT unanswered ticks the connection is treated as dead.
	 *        Not used on BT.
	 */
	class TickTask extends TimerTask
	{
		@Override
		public void run()
		{
			// Does nothing while disconnected or on network type 1, so Bluetooth links never get
			// ticks or the dead-link report.
			if (ScreenShareService.isConnected() == false
					|| (ScreenShareSettings.singleton()
							.getNetworkType() == 1))
			{
				return;
			}
			
			// mTickCount is read here without mTickLock. It only changes under that lock, in this
			// task and in resetTickVar.
			if (mTickCount < MAX_TICK_COUNT)
			{
				synchronized (mTickLock)
				{
					long currentTime = System.currentTimeMillis();
					// Worked example with a 20 s period: last package at 10,000 ms and a check at
					// 30,500 ms gives 20,500 > 20,000, so a tick goes out. At 30,000 ms the
					// difference is exactly 20,000 and nothing is sent.
					if (currentTime - mLastActiveTime > mTickPeriod)
					{
						sendTick();
						// Restarting the silence clock at the tick makes the next tick wait
						// another full period. Any package that arrives calls resetTickVar through
						// the receiving thread, which also clears mTickCount.
						mLastActiveTime = System.currentTimeMillis();
						mTickCount++;
						Log.i(TAG,
								"TickTask, sent one Tick, mTickCount = "
										+ mTickCount);
					}
				}
			}
			else
			{
				Log.e(TAG, "TickTask, RMConnection is dead");
				// Resetting first keeps the report from repeating every 2 s. The link itself is
				// not closed here; the event handler decides what follows.
				resetTickVar(0);
				ScreenShareService.onEvent(EVENT_SENDDATA_EXCEPTION, null);
			}
		}
	};//end of TickTask
	
	/**
	 * @fn resetTickVar
	 * @brief . function: set the mLastActiveTime=currentTime and reset mTickCount=0;
	 *          . called on: 1.receiving thread receives a package 2.resetConnectionEnvInternal 3.TickTask
	 */
	private void resetTickVar(long currentTime)
	{
		// The receiving thread calls this with the current time for every package.
		// resetConnectionEnvInternal and the dead-link path call it with 0, which makes the next
		// TickTask run send a tick at once if connected.
		synchronized (mTickLock)
		{
			mLastActiveTime = currentTime;//set mLastActiveTime=currenttime
			mTickCount = 0;//sending Tick that don't be responsed count; if==MAX_TICK_COUNT, means the connection is failed
		}
	}
	
	// Make the array size bigger
	private void resize(int size) throws ArraySizeTooLargeException
	{
		// Grows mBuffer to exactly size when it is too small and otherwise leaves it alone, so
		// after a 2,000-byte result a 500-byte one reuses the same array. Old contents are
		// discarded. A request above 1,048,576 bytes throws ArraySizeTooLargeException before
		// anything is allocated, and PackageCommonProcessor catches and logs it.
		if (mBufSize < size)
		{
			if (size > 1024 * 1024)
			{
				throw new ArraySizeTooLargeException(
						"ArraySizeTooLargeException: want " + size);
			}
			mBufSize = size;
			mBuffer = new byte[mBufSize];
		}
	}
	
	/**
	 * True from a completed handshake until destroyConnectedSocket, including while a dropped WiFi
	 * link is being resumed.
	 */
	public boolean isConnected()
	{
		return mConnectedSocket.isConnected();
	}
	
	/**
	 * True when the connected flag is still set but the sockets are not valid.
	 * onConnectionInterupted leaves this state while a resume is tried.
	 */
	public boolean isResumingConnection()
	{
		return mConnectedSocket.isResumingConnection();
	}
	
	// Reports the link's state after a connect starts or a disconnect is sent
	public void informServerStatus()
	{
		// Only logs both flags; it changes no state and sends nothing.
		Log.i(TAG, "informServerStatus, connected = " + isConnected() + ", connecting = " + isConnecting());
	}
	
	/********************************************************
	 ********************************************************
	 ********************************************************
	 * 功能：与AuthServerThread 相关
	 * ******************************************************
	 ********************************************************
	 *******************************************************/
	
	// GUI sends the confirm message of whether a new Device can connect to current Device
	public void confirmAuthReq(final boolean confirmPass)
	{
		// Entry point for the user's answer to the confirmation dialog. Any exception is printed
		// and swallowed; the internal method has already reported failures through onEvent.
		try
		{
			confirmAuthReqInternal(confirmPass);
		}
		catch (Exception e)
		{
			e.printStackTrace(System.err);
		}
	}
	
	/**
	 * @fn restartAuthServerThread
	 * @brief . function: (re)start the AuthServerThread, stopping it first when the network type changed or on BT
	 */
	public void restartAuthServerThread()
	{
		// A Bluetooth listener (type 1) is always replaced, and so is a listener bound to a
		// different network type; otherwise the existing thread is only woken. After an actual
		// stop, the call sleeps 500 ms before creating the new listener, still holding
		// mAuthServerThreadLock. Example: a listener on WiFi (0) while the service now reports 1
		// is cancelled, then the call sleeps, then it starts a new thread bound to 1.
		try
		{ 
			synchronized (mAuthServerThreadLock)
			{
				Log.i(TAG, "restartAuthServerThread, begin");
				
				if (mAuthServerThread != null)
				{
					int currentNetworkType = ScreenShareService.getNetworkType();
					int listenNetworkType = mAuthServerThread.getListenNetworkType();
					if (currentNetworkType == 1
							|| currentNetworkType != listenNetworkType)
					{
						//停止 AuthServerThread ，在创建新的auth线程之前需要待一定的时间
						Log.i(TAG, "restartAuthServerThread, stopAuthServerThread");
						boolean stoped = stopAuthServerThread();
						if (stoped)
						{
							SystemClock.sleep(500);
						}
					}
				}
				// Creates a thread if none exists, or resumes the existing one. It does nothing
				// when the application cannot listen as server or the service is off.
				startAuthServerThread();
				Log.i(TAG, "restartAuthServerThread, end");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace(System.err);
		}
	}
	
	/**
	 * The flag is read before mResetingLock is taken, so a call made while a reset is running
	 * returns at once instead of waiting.
	 */
	public void resetConnectionEnv(boolean changeSettings)
	{
		Log.i(TAG, "resetConnectionEnv, mResetingEnv = " + mResetingEnv);
		if (!mResetingEnv)
		{
			mStopingConnect = false;
			synchronized (mResetingLock)
			{
				mResetingEnv = true;
				try
				{
					resetConnectionEnvInternal(changeSettings);
				}
				catch (Exception e)
				{
					e.printStackTrace(System.err);
				}
				mResetingEnv = false;
			}
		}
	}
	
	/**
	 * The order matters. destroyEnv first tears down any outgoing attempt, the link and the send
	 * queue. Tick state is then zeroed, and the listener is woken only if the service is on. The
	 * watchdog is rebuilt last so that its period matches the current role.
	 */
	private void resetConnectionEnvInternal(boolean changeSettings)
	{
		//destory the socket and thread,handler,exchanges and so on relative to communication
		destroyEnv();
		resetTickVar(0);
		boolean isOn = ScreenShareSettings.singleton().isOn();
		Log.i(TAG, "resetConnectionEnvInternal, isOn = " + isOn);
		if (isOn)
		{
			synchronized (mAuthServerThreadLock)
			{
				if (mAuthServerThread != null)
				{
					// resumeNow only cuts short a wait inside the listener loop; it does not
					// recreate a stopped listener.
					mAuthServerThread.resumeNow();
				}
			}
		}
		//restart the timer that used to check the health of connection
		stopConnectionCheckTimer();
		startConnectionCheckTimer();
	}
	
	/**
	 * Queued packages are thrown away here. A dropped link handled by onConnectionInterupted is
	 * different: it keeps the queue for the resumed link.
	 */
	private void destroyEnv()
	{
		stopConnecting();
		mConnectedSocket.destroyConnectedSocket();
		synchronized (mSendingLock)
		{
			mPackageOutputList.clear();
			mPackageOutputSize = 0;
		}
	}
	
	/**
	 * The caller holds mAuthServerThreadLock. A new thread remembers the network type current at
	 * its creation and leaves its loop when that type changes. Returns true whenever the
	 * preconditions hold, whether the thread was started or only resumed.
	 */
	private boolean startAuthServerThread()
	{
		boolean result = false;
		if (ServiceApplication.instance.canListenAsServer()
				&& ScreenShareSettings.singleton().isOn())
		{
			int currentNetworkType = ScreenShareService.getNetworkType();
			if (mAuthServerThread == null)
			{
				mAuthServerThread = new AuthServerThread(currentNetworkType);
				mAuthServerThread.start();
				
				Log.i(TAG, "reset mAuthServerThread, started");
			}
			else
			{
				mAuthServerThread.resumeNow();
				Log.i(TAG, "reset mAuthServerThread, resumed");
			}
			result = true;
		}
		return result;
	}
	
	/**
	 * Returns true only if a thread existed. cancel closes the thread's sockets so a blocked
	 * accept returns; the reference is then dropped without waiting for the thread to end.
	 */
	private boolean stopAuthServerThread()
	{
		boolean result = false;
		if (mAuthServerThread != null)
		{
			mAuthServerThread.cancel();
			mAuthServerThread = null;
			result = true;
			Log.i(TAG, "reset AuthServerThread, stoped");
		}
		return result;
	}
	
	/**
	 * @fn startConnecting
	 * @brief . function: start a ConnectThread that connects to the given device
	 */
	public boolean startConnecting(int networkType, DeviceInfo deviceInfo,
			int retryCountIfFailed)
	{
		// The checks run in order, and the first that fails only logs and returns false: this
		// address awaiting confirmation, connecting disabled, no listener on a device that can
		// listen, listener busy authenticating, or an attempt already running. isConnecting is
		// tested again inside mConnectLock so two callers cannot both start a thread. True means a
		// ConnectThread was started, not that the link came up; results arrive as events.
		boolean result = false;
		String remoteAddress = deviceInfo.getAddress(networkType);
		if (ScreenShareService.isWaitingConfirm(remoteAddress))
		{
			Log.i(TAG, "startConnecting, isWaitingConfirm, stop connect");
		}
		else if (ScreenShareService.canConnect() == false)
		{
			Log.i(TAG,
					"startConnecting, mService's connect state is disabled");
		}
		else if (ServiceApplication.instance.canListenAsServer()
				&& mAuthServerThread == null)
		{
			Log.i(TAG,
					"startConnecting(), mAuthServerThread is null, refuse the connect request");
		}
		else if (ServiceApplication.instance.canListenAsServer()
				&& mAuthServerThread.isAuthing())
		{
			Log.i(TAG,
					"startConnecting(), is authing connection request, refuse the connect request");
		}
		else if (isConnecting())
		{
			Log.i(TAG,
					"startConnecting(), connecting is going on, stop this connect 1");
		}
		else
		{
			synchronized (mConnectLock)
			{
				if (isConnecting())
				{
					Log.i(TAG,
							"startConnecting(), connecting is going on, stop this connect 2");
				}
				else
				{
					mStopingConnect = false;
					mConnectThread = new ConnectThread(networkType, deviceInfo,
							retryCountIfFailed);
					mConnectThread.start();
					result = true;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * True from startConnecting until ConnectThread.run finishes its cleanup.
	 */
	public boolean isConnecting()
	{
		return mConnectThread != null;
	}
	
	/**
	 * @fn stopConnecting
	 * @brief . function: stop the running ConnectThread . called on:
	 * 1.destroyEnv
	 * 2.ConnectThread.TimeoutTask
	 */
	private boolean stopConnecting()
	{
		// Only stops a thread whose run has taken mAuthLock and set mConnecting; a thread still
		// waiting for that lock is left alone. Returns true only when an open outgoing socket was
		// closed. TimeoutTask raises EVENT_SENDAUTH_EXCEPTION when it gets false.
		boolean closed = false;
		try
		{
			synchronized (mConnectLock)
			{
				ConnectThread cThread = mConnectThread;
				if (cThread != null && cThread.isConnecting())
				{
					closed = cThread.stopCurrentConnecting();
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace(System.err);
			closed = false;
		}
		return closed;
	}

	/**
	 * Control package ID 6 with an empty body; the peer's command processor calls
	 * ScreenShareService.onNetworkSwitch. Priority 0 places it ahead of every queued priority 1 or
	 * 2 package. When not connected, nothing is queued and EVENT_SENDDATA_EXCEPTION is raised
	 * instead.
	 */
	public void sendNetworkSwitch()
	{
		if (!isConnected())//if socket is invalid, stop send and report EVENT_SENDDATA_EXCEPTION to ScreenShareService
		{
			ScreenShareService.onEvent(EVENT_SENDDATA_EXCEPTION, null);
		} 
		else
		{
			synchronized (mPackageOutput)
			{
				try
				{
					mPackageOutput.mPackageName = null;
					mPackageOutput.mPriority = 0;
					mPackageOutput.mBufferLimited = false;

					mPackageOutput.prepare(6, 0);
					mPackageOutput.finish();
					sendPackage(mPackageOutput);
				}
				catch (Exception e)
				{
					e.printStackTrace(System.err);
				}
			}
		}
	}

	
	/**
	 * Same empty control package as sendNetworkSwitch, with ID 3; the peer calls
	 * ScreenShareService.onDisconnect. The local link is not closed here.
	 */
	public void sendDisconnect()
	{
		if (!isConnected())
		{
			ScreenShareService.onEvent(EVENT_SENDDATA_EXCEPTION, null);
		}
		else
		{
			synchronized (mPackageOutput)
			{
				try
				{
					mPackageOutput.mPackageName = null;
					mPackageOutput.mPriority = 0;
					mPackageOutput.mBufferLimited = false;
					
					mPackageOutput.prepare(3, 0);
					mPackageOutput.finish();
					sendPackage(mPackageOutput);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Empty control package ID 4; the peer calls ScreenShareService.onForget.
	 */
	public void sendForget()
	{
		if (!isConnected())
		{
			ScreenShareService.onEvent(EVENT_SENDDATA_EXCEPTION, null);
		}
		else
		{
			synchronized (mPackageOutput)
			{
				try
				{
					mPackageOutput.mPackageName = null;
					mPackageOutput.mPriority = 0;
					mPackageOutput.mBufferLimited = false;
					
					mPackageOutput.prepare(4, 0);
					mPackageOutput.finish();
					sendPackage(mPackageOutput);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Empty control package ID 5; the peer calls ScreenShareService.onTurnOff.
	 */
	public void sendTurnOff()
	{
		if (!isConnected())
		{
			ScreenShareService.onEvent(EVENT_SENDDATA_EXCEPTION, null);
		}
		else
		{
			synchronized (mPackageOutput)
			{
				try
				{
					mPackageOutput.mPackageName = null;
					mPackageOutput.mPriority = 0;
					mPackageOutput.mBufferLimited = false;
					
					mPackageOutput.prepare(5, 0);
					mPackageOutput.finish();
					sendPackage(mPackageOutput);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Builds ID 8: the int length and UTF-8 bytes of remotePackageName, then the int length and
	 * the raw buff. Example: a 5-byte name and 100 data bytes give a body of 4 + 5 + 4 + 100 =
	 * 113. packageName is kept only as the local tag that SendingPackageThread checks with
	 * checkAppConnection before writing. The package is limited, so false may mean the queue is
	 * full; a null buff or an empty name returns false without an event.
	 */
	public boolean sendData(String packageName, String remotePackageName, int priority, byte[] buff)
	{
		boolean result = false;
		
		if (!isConnected())
		{
			ScreenShareService.onEvent(EVENT_SENDDATA_EXCEPTION, null);
		}
		else
		{
			if (buff != null && !TextUtils.isEmpty(remotePackageName))
			{
				synchronized (mPackageOutput)
				{
					try
					{
						byte[] packageNameBytes = remotePackageName.getBytes("UTF-8");
						
						mPackageOutput.mPackageName = packageName;
						mPackageOutput.mBufferLimited = true;// true for media data packages
						mPackageOutput.mPriority = priority;
						mPackageOutput.prepare(8, 4 + packageNameBytes.length
								+ 4 + buff.length);
						mPackageOutput.writeInteger(packageNameBytes.length);
						mPackageOutput.writeData(packageNameBytes, 0, packageNameBytes.length);
						mPackageOutput.writeInteger(buff.length);
						mPackageOutput.writeData(buff, 0, buff.length);
						
						mPackageOutput.finish();
						result = sendPackage(mPackageOutput);
					}
					catch (Exception e)
					{
						e.printStackTrace(System.err);
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Queues a package that the caller built completely, including its ID, priority and limit
	 * flag; the lock is taken only to serialize with the other senders. No connection check is
	 * made, so while disconnected the package waits in the queue.
	 */
	public void sendFilePackage(RMPackage pkg)
	{
		synchronized (mPackageOutput)
		{
			try
			{
				sendPackage(pkg);
			}
			catch (Exception e)
			{
				e.printStackTrace(System.err);
			}
		}
	}
	
	/**
	 * ID 2 with a length-prefixed UTF-8 string, which the peer reads back with readString. Unlike
	 * most senders, it does nothing at all, and raises no event, when disconnected or when infos
	 * is empty.
	 */
	public void sendRegisterInfos(String infos)
	{
		if (isConnected() && !TextUtils.isEmpty(infos))
		{
			synchronized (mPackageOutput)
			{
				try
				{
					byte[] content = infos.getBytes("UTF-8");
					mPackageOutput.mPackageName = null;
					mPackageOutput.mPriority = 0;
					mPackageOutput.mBufferLimited = false;
					
					mPackageOutput.prepare(2, 4 + content.length);
					mPackageOutput.writeInteger(content.length);
					mPackageOutput.writeData(content, 0, content.length);
					mPackageOutput.finish();
					sendPackage(mPackageOutput);
				}
				catch (Exception e)
				{
					e.printStackTrace(System.err);
				}
			}
		}
	}
	
	/**
	 * ID 12 body: five int-length-prefixed fields in this order: local package, remote package,
	 * packed intent, tip message, market URL. A null intent or empty text becomes length 0 with no
	 * bytes. The peer reads the first field as its remote package and the second as its current
	 * package, so the two names swap roles across the link. Returns false without an event when
	 * disconnected or when a package name is empty.
	 */
	public boolean sendEnableAppConnection(String localPackage, String remotePackage,
			Intent intent, String tipMessage, String marketUrl)
	{
		boolean result = false;
		if (!isConnected())//socket is invalid
		{
		}
		else if (TextUtils.isEmpty(localPackage) || TextUtils.isEmpty(remotePackage))//packagename is invalid
		{
		}
		else
		{ 
			Log.i(TAG,"send enableScreenShare request");
			byte[] buffTemp = null;
			synchronized (mPackageOutput)
			{ 
				try
				{
					if (intent != null)
					{
						String temp = IntentTools.packIntentIntoString(intent);
						buffTemp = temp.getBytes("UTF-8");
					}
					else
					{
						buffTemp = new byte[0];
					}
					
					Log.i(TAG, "sendEnableSyncingMode activityIntentBuf.length = "
							+ buffTemp.length);
					
					byte[] tipMessageBytes = new byte[0];
					if (!TextUtils.isEmpty(tipMessage))
					{
						tipMessageBytes = tipMessage.getBytes("UTF-8");
					}
					
					byte[] marketUrlBytes = new byte[0];
					if (!TextUtils.isEmpty(marketUrl))
					{
						marketUrlBytes = marketUrl.getBytes("UTF-8");
					}
					
					byte[] localPackageBytes = localPackage.getBytes("UTF-8");
					byte[] remotePackageBytes = remotePackage.getBytes("UTF-8");
					mPackageOutput.mPackageName = localPackage;
					mPackageOutput.mPriority = 0;
					mPackageOutput.mBufferLimited = false;
					
					mPackageOutput.prepare(12,
							4 + localPackageBytes.length
							+ 4 + remotePackageBytes.length
							+ 4 + buffTemp.length
							+ 4 + tipMessageBytes.length
							+ 4 + marketUrlBytes.length);
					
					mPackageOutput.writeInteger(localPackageBytes.length);
					mPackageOutput.writeData(localPackageBytes, 0,
							localPackageBytes.length);
					
					mPackageOutput.writeInteger(remotePackageBytes.length);
					mPackageOutput.writeData(remotePackageBytes, 0,
							remotePackageBytes.length);
					
					mPackageOutput.writeInteger(buffTemp.length);
					mPackageOutput.writeData(buffTemp, 0, buffTemp.length);
					
					mPackageOutput.writeInteger(tipMessageBytes.length);
					if (tipMessageBytes.length > 0)
					{
						mPackageOutput.writeData(tipMessageBytes, 0,
								tipMessageBytes.length);
					}
					
					mPackageOutput.writeInteger(marketUrlBytes.length);
					if (marketUrlBytes.length > 0)
					{
						mPackageOutput.writeData(marketUrlBytes, 0,
								marketUrlBytes.length);
					}
					
					mPackageOutput.finish();
					result = sendPackage(mPackageOutput);
				}
				catch (Exception e)
				{
					e.printStackTrace(System.err);
				}

			}
		}
		return result;
	}
	
	/**
	 * ID 14, with this side's package name first and then the remote one. The peer reads them as
	 * (remotePackageName, packageName), mirroring sendEnableAppConnection. Returns false without
	 * an event when disconnected or when either name is empty.
	 */
	public boolean sendDisableAppConnection(String packageName, String remotePackageName)
	{
		boolean result = false;
		if (!isConnected())
		{
		}
		else if (TextUtils.isEmpty(packageName) || TextUtils.isEmpty(remotePackageName))
		{
		}
		else
		{
			Log.i(TAG, "sendDisableScreenShare - Message");
			synchronized (mPackageOutput)
			{
				try
				{
					byte[] packageNameBytes = packageName.getBytes("UTF-8");
					byte[] remotePackageNameBytes = remotePackageName.getBytes("UTF-8");
					mPackageOutput.mPackageName = packageName;
					mPackageOutput.mPriority = 0;
					mPackageOutput.mBufferLimited = false;
					
					mPackageOutput.prepare(14,
							4 + packageNameBytes.length
							+ 4 + remotePackageNameBytes.length);
					
					mPackageOutput.writeInteger(packageNameBytes.length);
					mPackageOutput.writeData(packageNameBytes, 0, packageNameBytes.length);
					
					mPackageOutput.writeInteger(remotePackageNameBytes.length);
					mPackageOutput.writeData(remotePackageNameBytes, 0,
							remotePackageNameBytes.length);
					
					mPackageOutput.finish();
					result = sendPackage(mPackageOutput);
				}
				catch (Exception e)
				{
					e.printStackTrace(System.err);
				}
			}
		}
		return result;
	}
	
	/**
	 * ID 1 body: the result id, then the text length and UTF-8 text, or length 0 for an empty tip,
	 * which the peer passes to onResult as null. The id 150 is reserved: the peer treats such a
	 * package as a flow-control report and never calls onResult for it.
	 */
	public void sendResult(int id, String tip)
	{
		if (!isConnected())
		{
			ScreenShareService.onEvent(EVENT_SENDDATA_EXCEPTION, null);
		}
		else
		{
			synchronized (mPackageOutput)
			{
				try
				{
					if (!TextUtils.isEmpty(tip))
					{
						byte[] buff = tip.getBytes("UTF-8");
						
						mPackageOutput.prepare(1, 4 + 4 + buff.length);
						mPackageOutput.writeInteger(id);
						mPackageOutput.writeInteger(buff.length);
						mPackageOutput.writeData(buff, 0, buff.length);
					}
					else
					{
						mPackageOutput.prepare(1, 4 + 4);
						mPackageOutput.writeInteger(id);
						mPackageOutput.writeInteger(0);
					}
					
					mPackageOutput.mPackageName = null;
					mPackageOutput.mPriority = 0;
					mPackageOutput.mBufferLimited = false;
					mPackageOutput.finish();
					sendPackage(mPackageOutput);
				}
				catch (Exception e)
				{
					e.printStackTrace(System.err);
				}
			}
		}
	}
	
	/**
	 * Flow-control report: ID 1 with id 150 and the byte count. The peer hands the count to its
	 * stream's needWriteLimit. When that asks for a limit, the peer sets mWriteLimitFlag and its
	 * SendingPackageThread stops writing until a later report clears the flag.
	 */
	public void sendPackageReceivedLength(int length)
	{
		if (!isConnected())
		{
			ScreenShareService.onEvent(EVENT_SENDDATA_EXCEPTION, null);
		}
		else
		{
			synchronized (mPackageOutput)
			{
				try
				{
					mPackageOutput.mPackageName = null;
					
					// result id 150 carries the received length
					mPackageOutput.prepare(1, 8);
					mPackageOutput.writeInteger(150);
					mPackageOutput.writeInteger(length);
					
					mPackageOutput.mPriority = 0;
					mPackageOutput.mBufferLimited = false;
					mPackageOutput.finish();
					sendPackage(mPackageOutput);
				}
				catch (Exception e)
				{
					e.printStackTrace(System.err);
				}
			}
		}
	}
	
	/**
	 * Adds the "startup" extra to the caller's own intent object before packing it, so the caller
	 * sees the extra afterwards. The package is ID 7, priority 1 and limited: it queues behind
	 * priority 0 control packages and can be refused when the queue is full. A null intent or no
	 * link returns false without an event.
	 */
	public boolean sendRemoteIntent(Intent intent, int startType)
	{
		boolean result = false;
		if (isConnected())
		{
			synchronized (mPackageOutput)
			{
				if (intent != null)
				{
					byte[] buff = null;
					try
					{
						intent.putExtra("startup", startType);
						String temp = IntentTools.packIntentIntoString(intent);
						buff = temp.getBytes("UTF-8");
						mPackageOutput.mPackageName = null;
						mPackageOutput.mPriority = 1;
						mPackageOutput.mBufferLimited = true;
						mPackageOutput.prepare(7, 4 + buff.length);
						mPackageOutput.writeInteger(buff.length);
						mPackageOutput.writeData(buff, 0, buff.length);
						mPackageOutput.finish();
						result = sendPackage(mPackageOutput);
					}
					catch (Exception e)
					{
						e.printStackTrace(System.err);
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * ID 13: package name, int result, then a length-prefixed error message; the peer reads only
	 * the name and the result. No connection check is made, so without a link the package is
	 * simply queued.
	 */
	public void sendEnableAppConnectionResp(String packageName, int result, String errorMessage)
	{ 
		if (!TextUtils.isEmpty(packageName))
		{
			synchronized (mPackageOutput)
			{
				try
				{
					byte[] packageNameBytes = packageName.getBytes("UTF-8");
					byte[] errorMessageBytes = new byte[0];
					if (!TextUtils.isEmpty(errorMessage))
					{
						errorMessageBytes = errorMessage.getBytes("UTF-8");
					}
					mPackageOutput.mPackageName = null;
					mPackageOutput.mPriority = 0;
					mPackageOutput.mBufferLimited = false;
					mPackageOutput.prepare(13,
							4 + packageNameBytes.length
							+ 4
							+ 4 + errorMessageBytes.length);
					mPackageOutput.writeInteger(packageNameBytes.length);
					mPackageOutput.writeData(packageNameBytes, 0, packageNameBytes.length);
					mPackageOutput.writeInteger(result);
					
					mPackageOutput.writeInteger(errorMessageBytes.length);
					if (errorMessageBytes.length > 0)
					{
						mPackageOutput.writeData(errorMessageBytes, 0, errorMessageBytes.length);
					}
					
					mPackageOutput.finish();
					sendPackage(mPackageOutput);
				}
				catch (Exception e)
				{
					e.printStackTrace(System.err);
				}
			}
		}
	}
	
	/**
	 * ID 15, with the same layout and behaviour as sendEnableAppConnectionResp.
	 */
	public void sendDisableAppConnectionResp(String packageName, int result, String errorMessage)
	{
		if (!TextUtils.isEmpty(packageName))
		{
			synchronized (mPackageOutput)
			{
				try
				{
					byte[] packageNameBytes = packageName.getBytes("UTF-8");
					byte[] errorMessageBytes = new byte[0];
					if (!TextUtils.isEmpty(errorMessage))
					{
						errorMessageBytes = errorMessage.getBytes("UTF-8");
					}
					mPackageOutput.mPackageName = null;
					mPackageOutput.mPriority = 0;
					mPackageOutput.mBufferLimited = false;
					mPackageOutput.prepare(15,
							4 + packageNameBytes.length
							+ 4
							+ 4 + errorMessageBytes.length);
					mPackageOutput.writeInteger(packageNameBytes.length);
					mPackageOutput.writeData(packageNameBytes, 0, packageNameBytes.length);
					mPackageOutput.writeInteger(result);
					
					mPackageOutput.writeInteger(errorMessageBytes.length);
					if (errorMessageBytes.length > 0)
					{
						mPackageOutput.writeData(errorMessageBytes, 0, errorMessageBytes.length);
					}
					
					mPackageOutput.finish();
					sendPackage(mPackageOutput);
				}
				catch (Exception e)
				{
					e.printStackTrace(System.err);
				}
			}
		}
	}
	
	/**
	 * ID 10 with a single int 0; the peer answers with ID 11. Neither ID takes a wake lock on
	 * either side. There is no connection check here because TickTask has already made it.
	 */
	public void sendTick()
	{
		synchronized (mPackageOutput)
		{
			try
			{
				mPackageOutput.mPackageName = null;
				mPackageOutput.mPriority = 0;
				mPackageOutput.mBufferLimited = false;
				mPackageOutput.prepare(10, 4);
				
				mPackageOutput.writeInteger(0);
				mPackageOutput.finish();
				sendPackage(mPackageOutput);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * ID 11 with an empty body. Its arrival matters only because the receiving thread resets the
	 * tick counters for every package.
	 */
	private void sendTickResp()
	{
		synchronized (mPackageOutput)
		{
			try
			{
				mPackageOutput.mPackageName = null;
				mPackageOutput.mPriority = 0;
				mPackageOutput.mBufferLimited = false;
				
				mPackageOutput.prepare(11, 0);
				mPackageOutput.finish();
				sendPackage(mPackageOutput);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * ID 26 body, in order: package name, remote package name, id, PNG icon bytes, title, message,
	 * defaultFlags, pendingState, pendingRequestCode, packed pendingIntent, pendingFlags. Each
	 * variable-length part is preceded by its int length. A null icon is sent as length 0, and the
	 * peer turns it back into null. The package has priority 1 and is limited, so a full queue
	 * returns false.
	 */
	public boolean sendShowRemoteNotification(String packageName,
			String remotePackageName, int id, Bitmap largeIcon, String title, String message,
			int defaultFlags, int pendingState, int pendingRequestCode,
			Intent pendingIntent, int pendingFlags)
	{
		boolean result = false;
		if (!isConnected())
		{
			ScreenShareService.onEvent(EVENT_SENDDATA_EXCEPTION, null);
		}
		else if (TextUtils.isEmpty(packageName) || TextUtils.isEmpty(remotePackageName))
		{
		} 
		else
		{
			synchronized (mPackageOutput)
			{
				try
				{
					byte[] packageNameBytes = packageName.getBytes("UTF-8");
					byte[] remotePackageNameBytes = remotePackageName.getBytes("UTF-8");
					byte[] titleBytes = new byte[0];
					if (!TextUtils.isEmpty(title))
					{
						titleBytes = title.getBytes("UTF-8");
					}
					byte[] messageBytes = new byte[0];
					if (!TextUtils.isEmpty(message))
					{
						messageBytes = message.getBytes("UTF-8");
					}
					String intentString = IntentTools.packIntentIntoString(pendingIntent);
					byte[] intentBytes = intentString.getBytes("UTF-8");
					byte[] iconBytes = bitmap2Bytes(largeIcon);
					
					mPackageOutput.mPackageName = packageName;
					mPackageOutput.mPriority = 1;
					mPackageOutput.mBufferLimited = true;// true for media data packages
					mPackageOutput.prepare(26,
							4 + packageNameBytes.length
							+ 4 + remotePackageNameBytes.length
							+ 4
							+ 4 + iconBytes.length
							+ 4 + titleBytes.length
							+ 4 + messageBytes.length
							+ 4
							+ 4
							+ 4
							+ 4 + intentBytes.length
							+ 4);
					
					mPackageOutput.writeInteger(packageNameBytes.length);
					mPackageOutput.writeData(packageNameBytes, 0, packageNameBytes.length);
					
					mPackageOutput.writeInteger(remotePackageNameBytes.length);
					mPackageOutput.writeData(remotePackageNameBytes, 0,
							remotePackageNameBytes.length);
					
					mPackageOutput.writeInteger(id);
					
					mPackageOutput.writeInteger(iconBytes.length);
					mPackageOutput.writeData(iconBytes, 0, iconBytes.length);
					
					mPackageOutput.writeInteger(titleBytes.length);
					if (titleBytes.length > 0)
					{
						mPackageOutput.writeData(titleBytes, 0, titleBytes.length);
					}
					
					mPackageOutput.writeInteger(messageBytes.length);
					if (messageBytes.length > 0)
					{
						mPackageOutput.writeData(messageBytes, 0, messageBytes.length);
					}
					
					mPackageOutput.writeInteger(defaultFlags);
					mPackageOutput.writeInteger(pendingState);
					mPackageOutput.writeInteger(pendingRequestCode);
					
					mPackageOutput.writeInteger(intentBytes.length);
					mPackageOutput.writeData(intentBytes, 0, intentBytes.length);
					
					mPackageOutput.writeInteger(pendingFlags);
					mPackageOutput.finish();
					
					result = sendPackage(mPackageOutput);
				}
				catch (Exception e)
				{
					e.printStackTrace(System.err);
				}
			}
		}
		return result;
	}
	
	/**
	 * ID 27: package name, remote package name and notification id. It has priority 1 but is not
	 * limited, so a cancel is never refused for queue size, even when the show it cancels was.
	 */
	public boolean sendCancelRemoteNotification(String packageName, String remotePackageName, int id)
	{
		boolean result = false;
		if (!isConnected())
		{
			ScreenShareService.onEvent(EVENT_SENDDATA_EXCEPTION, null);
		}
		else if (TextUtils.isEmpty(packageName) || TextUtils.isEmpty(remotePackageName))
		{
		}
		else
		{
			synchronized (mPackageOutput)
			{
				try
				{
					byte[] packageNameBytes = packageName.getBytes("UTF-8");
					byte[] remotePackageNameBytes = remotePackageName.getBytes("UTF-8");
					
					mPackageOutput.mPackageName = packageName;
					mPackageOutput.mPriority = 1;
					mPackageOutput.mBufferLimited = false;
					mPackageOutput.prepare(27,
							4 + packageNameBytes.length
							+ 4 + remotePackageNameBytes.length
							+ 4);
					
					mPackageOutput.writeInteger(packageNameBytes.length);
					mPackageOutput.writeData(packageNameBytes, 0, packageNameBytes.length);
					
					mPackageOutput.writeInteger(remotePackageNameBytes.length);
					mPackageOutput.writeData(remotePackageNameBytes, 0,
							remotePackageNameBytes.length);
					
					mPackageOutput.writeInteger(id);
					mPackageOutput.finish();
					
					result = sendPackage(mPackageOutput);
				}
				catch (Exception e)
				{
					e.printStackTrace(System.err);
				}
			}
		}
		return result;
	}
	
	// AuthServerThread confirm to Client -->>Authentication-->> 主要是UI与 WaitingAuth等的控制
	private void confirmAuthReqInternal(final boolean confirmPass)
	{
		// Server side of the user's decision. It sends confirmAuthReqResult 1 (accept) or 2
		// (reject) on mWaitingAuthSocket. On accept it waits for the client's reply, and only a
		// reply of 3 turns the socket into the live link. Every path ends in
		// closeWaitingAuthSocket(true, true), which closes whatever socket is still held and
		// restarts or wakes the listener.
		try
		{
			synchronized (mWaitingAuthLock)
			{
				// Stopping the keep-alive thread first keeps its confirmAuthReqResult 0 messages
				// from interleaving with this reply.
				stopCheckWaitAuthThread();
				if (mWaitingAuthSocket == null)
				{
					Log.i(TAG,
							"AuthServerThread, confirmAuthReq, mWaitingAuthSocket is null");
				}
				else
				{
					JSONObject json = new JSONObject();
					json.put("confirmAuthReqResult", confirmPass ? 1 : 2);
					// 只发resp JSON key "confirmAuthReqResult" 表示 同意或不同意 对方的连接请求
					boolean connected = sendAuthResp(mWaitingAuthSocket.getOutputStream(), mWaitingAuthSocket.getInputStream(), json.toString());
					if (confirmPass)
					{
						Log.i(TAG,
								"AuthServerThread, confirmAuthReq, pass Auth");
						if (connected)
						{
							// The client answers 3 only after it has received 1 and written its
							// reply, as doConnectInternal does in its waiting loop.
							String confirmPassResp = receiveAuthResp(mWaitingAuthSocket.getOutputStream(), mWaitingAuthSocket.getInputStream());
							Log.i(TAG,
									"AuthServerThread, confirmAuthReqInternal, confirmPassResp = "
									+ confirmPassResp);
							if (!TextUtils.isEmpty(confirmPassResp))
							{
								JSONObject jsonPass = new JSONObject(confirmPassResp);
								// getInt throws JSONException when the key is missing, which ends
								// in EVENT_CONNECT_EXCEPTION.
								int confirmPassResultInt = jsonPass.getInt("confirmAuthReqResult");
								if (confirmPassResultInt == 3)
								{
									Log.i(TAG,
											"AuthServerThread, confirmAuthReq, send AuthReq success");
									String curRemoteAddress = ScreenShareService.getSelectedDeviceAddress();
									Log.i(TAG,
											"AuthServerThread, confirmSuccess, mService.getRemoteAddress = "
											+ curRemoteAddress
											+ ",remoteAddress= "
											+ mWaitingAuthRemoteAddress);
									//在这里是AUTH的PASSED 接下来的连接可以承认
									ScreenShareService.setWaitingConfirm(false,mWaitingAuthRemoteAddress);
									
									// The field is cleared before the socket is handed over, so
									// the finally block does not close the live link. On failure
									// it is put back so that block closes it.
									RMSocket theSocket = mWaitingAuthSocket;
									mWaitingAuthSocket = null;
									boolean rt = mConnectedSocket.initConnectedSocket(
											theSocket, mWaitingAuthRemoteAddress);
									if (rt)
									{
										ScreenShareService.onEvent(EVENT_CONNECT_SUCCESS, "true", mWaitingAuthRemoteAddress);
									}
									else
									{
										Log.e(TAG, "AuthServerThread, confirmAuthReq, send AuthReq success, connect failed");
										mWaitingAuthSocket = theSocket;
										ScreenShareService.onEvent(EVENT_CONNECT_EXCEPTION, null);
									}
								}
								else
								{
									ScreenShareService.onEvent(EVENT_CONNECT_EXCEPTION, null);
								}
							}
							else
							{
								ScreenShareService.onEvent(EVENT_CONNECT_EXCEPTION, null);
							}
						}
						else
						{
							Log.i(TAG,
									"AuthServerThread, confirmAuthReq, send AuthReq failed");
							ScreenShareService.onEvent(EVENT_CONNECT_EXCEPTION, null);
						}
					}
					else
					{
						Log.i(TAG,
								"AuthServerThread, confirmAuthReq, reject Auth");
						ScreenShareService.onEvent(EVENT_CONNECT_EXCEPTION, null);
					}
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace(System.err);
			ScreenShareService.onEvent(EVENT_CONNECT_EXCEPTION, null);
		}
		catch (Exception e)
		{
			e.printStackTrace(System.err);
			ScreenShareService.onEvent(EVENT_CONNECT_EXCEPTION, null);
		}
		finally
		{
			closeWaitingAuthSocket(true,true);
		}
	}
	
	/**
	 * needStopCheckThread is false when the keep-alive thread itself calls this, because that
	 * thread clears its own field. needResumeServerThread is false when called from
	 * AuthServerThread.cancel, so a stopping listener is not restarted. The address is cleared
	 * even when no socket is held.
	 */
	private void closeWaitingAuthSocket(boolean needStopCheckThread,boolean needResumeServerThread)
	{
		try
		{
			synchronized (mCloseWaitingAuthLock)
			{
				if (needStopCheckThread)
				{
					stopCheckWaitAuthThread();
				}
				mWaitingAuthRemoteAddress = "";
				if (mWaitingAuthSocket != null)
				{
					mWaitingAuthSocket.close();
					Log.i(TAG, "AuthServerThread closeWaitingAuthSocket, set mWaitingAuthSocket to null");
					mWaitingAuthSocket = null;
				}
				if (needResumeServerThread)
				{
					restartAuthServerThread();
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace(System.err);
		}
	}
	
	/**
	 * Starts the keep-alive thread only when none is recorded.
	 */
	private void startCheckWaitAuthThread()
	{
		synchronized (mCheckWaitingAuthLock)
		{ 
			if (mCheckWaitingAuthSocketThread == null)
			{
				mCheckWaitingAuthSocketThread = new CheckWaitingAuthSocketThread();
				mCheckWaitingAuthSocketThread.start();
			}
		}
	}
	
	/**
	 * Sets the thread's stop flag and interrupts it. The interrupt ends its 2 s wait with
	 * InterruptedException, so the thread exits without closing the socket.
	 */
	private void stopCheckWaitAuthThread()
	{
		synchronized (mCheckWaitingAuthLock)
		{ 
			if (mCheckWaitingAuthSocketThread != null)
			{
				Log.i(TAG,
						"AuthServerThread, interrupt CheckWaitingAuthSocketThread");
				mCheckWaitingAuthSocketThread.stopWaitAuth();
				mCheckWaitingAuthSocketThread.interrupt();
				mCheckWaitingAuthSocketThread = null;
			}
		}
	}
	
	// 功能：为AuthServerThread做等待confirm 事件
	private class CheckWaitingAuthSocketThread extends Thread
	{
		/**
		 * 65 s limit, counted from construction, on how long the peer is kept waiting for the
		 * user. It is checked only every 2 s, so the socket is closed on the first check at or
		 * after 65 s.
		 */
		private int				WAITING_AUTH_TIMEOUT	= 65 * 1000;
		/**
		 * Cleared by stopWaitAuth; the loop sees the change after its current wait.
		 */
		private boolean			running					= true;
		private long			mStartedTime;
		
		public CheckWaitingAuthSocketThread()
		{
			this.setName("RMConnection-CheckWaitingAuthSocketThread");
			
			mStartedTime = System.currentTimeMillis();
		}
		
		public void stopWaitAuth()
		{
			running = false;
		}
		
		/**
		 * Every 2 s the thread stops if the waiting socket has gone, and gives up after the
		 * timeout or once the dialog is no longer showing. Otherwise it sends confirmAuthReqResult
		 * 0, which the client's waiting loop treats as keep-alive. Giving up goes through
		 * closeMyself; an interrupt from stopCheckWaitAuthThread exits without closing anything.
		 */
		public void run()
		{
			try
			{
				Log.i(TAG,
						"AuthServerThread, CheckWaitingAuthSocketThread started");
				while (running)
				{
					synchronized (this)
					{
						wait(2000);
					}
					
					if (mWaitingAuthSocket == null)
					{
						Log.i(TAG,
								"AuthServerThread, CheckWaitingAuthSocketThread mWaitingAuthSocket is null, stop waiting");
						return;
					}
					
					// 等不了这么久，超过WAITING_AUTH_TIMEOUT则放弃
					if (System.currentTimeMillis() - mStartedTime >= WAITING_AUTH_TIMEOUT)
					{
						closeMyself();
						Log.i(TAG,
								"AuthServerThread, CheckWaitingAuthSocketThread waiting timeout");
						return;
					}
					
					// 对话框不在了，就不能等了，放弃
					if (ScreenShareService.isConfirmDialogShowing() == false)
					{
						closeMyself();
						Log.i(TAG,
								"AuthServerThread, CheckWaitingAuthSocketThread ConfirmDialog is not showing, stop wait");
						return;
					}
					
					// 给client一个保活
					JSONObject json = new JSONObject();
					json.put("confirmAuthReqResult", 0);
					boolean success = sendAuthResp(mWaitingAuthSocket.getOutputStream(),mWaitingAuthSocket.getInputStream(), json.toString());
					if (success == false)
					{
						closeMyself();
						return;
					}
				}
			}
			catch (IOException e)
			{
				e.printStackTrace(System.err);
				closeMyself();
			}
			catch (InterruptedException e)
			{
				Log.i(TAG,
						"AuthServerThread, CheckWaitingAuthSocketThread is interrupted, do nothing");
			}
			catch (Exception e)
			{
				e.printStackTrace(System.err);
				closeMyself();
			}
			finally
			{
				Log.i(TAG,
						"AuthServerThread, CheckWaitingAuthSocketThread finished");
			}
		}
		
		/**
		 * Closes the waiting socket and restarts the listener. It then clears the field so
		 * isWaitingAuthConfirm turns false, stores service state values through the settings and
		 * dismisses the dialog.
		 */
		private void closeMyself()
		{
			try
			{
				closeWaitingAuthSocket(false,true);
				synchronized (mCheckWaitingAuthLock)
				{
					mCheckWaitingAuthSocketThread = null;
				}
				
				ScreenShareSettings.singleton().setServiceState(
						ScreenShareService.getServiceState(),
						1,
						3, "");
				ScreenShareService.dismissConfirmDialog();
			}
			catch (Exception e)
			{
				e.printStackTrace(System.err);
			}
		}
	}
	
	/**
	 * True while a keep-alive thread is recorded, which tells callers that a user decision is
	 * pending.
	 */
	public boolean isWaitingAuthConfirm()
	{
		return mCheckWaitingAuthSocketThread != null;
	}

	/**
	 * Auth request body:
	 * int		preClickState
	 * int		authType
	 * int		length of version
	 * byte[]	version (UTF-8)
	 */
	private boolean sendAuth(OutputStream os, int preClickState, int authType) throws IOException, ArraySizeTooLargeException 
	{ 
		// Writes ID 16 straight to the stream, bypassing the send queue because no link exists
		// yet. Example: version "1.2" gives a body of 4 + 4 + 4 + 3 = 15 bytes. The method returns
		// true or throws; an I/O failure surfaces as IOException.
		byte[] versionBuffer = ServiceApplication.instance.getVersionName().getBytes("UTF-8");
		RMPackage p = new RMPackage();
		p.prepare(16, 4+4+4+versionBuffer.length);
		p.writeInteger(preClickState);
		p.writeInteger(authType);
		
		p.writeInteger(versionBuffer.length);
		p.writeData(versionBuffer, 0, versionBuffer.length);
		
		p.finish();
		os.write(p.mBuffer.mData, 0, p.mBuffer.mSize);
		os.flush();
		Log.i(TAG, "sendAuth message -------");
		return true;
	}
	
	/**
	 * Returns null for a malformed package and for any exception, end of stream included, so
	 * AuthServerThread treats all of these as an invalid request.
	 */
	private RMPackage receiveAuth(InputStream is)
	{
		RMPackage p = null;
		try
		{
			p = new RMPackage();
			synchronized (mAuthServerLock)
			{
				if (receivePackageFromStream(p, is) == false)
				{
					p = null;
				}
			}
		}
		catch (StopedException e)
		{
			e.printStackTrace(System.err);
			p = null;
		}
		catch (Exception e)
		{
			e.printStackTrace(System.err);
			p = null;
		}
		
		return p;
	}
	
	/**
	 * ID 17, carrying a length-prefixed UTF-8 JSON string; both sides use it for every step after
	 * the initial request. The input stream argument is not read. Returns false only for a null
	 * output stream; write failures throw.
	 */
	private boolean sendAuthResp(OutputStream os, InputStream is, String result) throws IOException, ArraySizeTooLargeException 
	{
		boolean sent = false;
		
		RMPackage p = new RMPackage();
		byte[] buff = result.getBytes("UTF-8");
		int len = buff.length;
		p.prepare(17, 4+len);
		p.writeInteger(len);//dataBytesLength
		p.writeData(buff, 0, len);//utf-8bytes
		p.finish();
		
		if (os != null)
		{
			Log.i(TAG, "sendAuthResp Begin to  write result = " + result);
			os.write(p.mBuffer.mData, 0, p.mBuffer.mSize);
			os.flush();
			Log.i(TAG, "sendAuthResp write over");
			sent = true;
		}
		return sent;
	}

	
	// reads the JSON string of an auth response
	private String receiveAuthResp(OutputStream os, InputStream is)
			throws StopedException, Exception
	{
		// Reads one package and returns its length-prefixed body as text, or null when the framing
		// is invalid. End of stream and I/O errors are printed and rethrown, so callers must
		// handle both a null result and exceptions.
		String resultString = null;
		try
		{
			
			RMPackage p = new RMPackage();
			Log.i(TAG, "receiveAuthResp Begin to  receive");
			if (receivePackageFromStream(p, is) && p != null)
			{
				p.seekToData();
				int len = p.readInteger();
				byte[] buffer = new byte[len];
				p.readData(buffer, 0, len);
				resultString = new String(buffer);
				
				Log.i(TAG, "receiveAuthResp, authResp.result = "
						+ resultString);
			}
			else
			{
				resultString = null;
				
			}
		}
		catch (StopedException e)
		{
			e.printStackTrace(System.err);
			throw e;
		}
		catch (Exception e)
		{
			e.printStackTrace(System.err);
			throw e;
		}
		
		return resultString;
	}
	
	/**
	 * ID 18 with 1 or 0; confirmSuccess on the server accepts any nonzero value.
	 */
	private boolean sendAuthConfirm(OutputStream os, boolean confirm)
			throws IOException, ArraySizeTooLargeException 
	{
		boolean result = false;
		RMPackage p = new RMPackage();
		p.prepare(18, 4);
		p.writeInteger(confirm ? 1 : 0);
		p.finish();
		if (os != null)
		{
			os.write(p.mBuffer.mData, 0, p.mBuffer.mSize);
			os.flush();
			result = true;
			
			Log.i(TAG, "sendAuthConfirm write over");
		}
		
		return result;
	}
	
	/**
	 * Same contract as receiveAuth: null for a malformed package or any exception.
	 */
	private RMPackage receiveAuthConfirm(InputStream is)
	{
		RMPackage p = null;
		try
		{
			p = new RMPackage();
			synchronized (mAuthServerLock)
			{
				if (receivePackageFromStream(p, is) == false)
				{
					p = null;
				}
			}
		}
		catch (StopedException e)
		{
			e.printStackTrace(System.err);
			p = null;
		}
		catch (Exception e)
		{
			e.printStackTrace(System.err);
			p = null;
		}
		
		return p;
	}
	
	/**
	 * ID 19 with 1 or 0. The server's confirmWaiting keeps the socket for a user decision only
	 * when the value is nonzero.
	 */
	private boolean sendWaitingConfirm(OutputStream os, boolean confirm)
			throws IOException, ArraySizeTooLargeException 
	{
		boolean result = false;
		RMPackage p = new RMPackage();
		p.prepare(19, 4);
		p.writeInteger(confirm ? 1 : 0);
		p.finish();
		if (os != null)
		{
			os.write(p.mBuffer.mData, 0, p.mBuffer.mSize);
			os.flush();
			result = true;
			
			Log.i(TAG, "sendWaitingConfirm write over");
		}

		return result;
	}
	
	/**
	 * Same contract as receiveAuth: null for a malformed package or any exception.
	 */
	private RMPackage receiveWaitingConfirm(InputStream is)
	{
		RMPackage p = null;
		try
		{
			p = new RMPackage();
			synchronized (mAuthServerLock)
			{
				if (receivePackageFromStream(p, is))
				{

				}
				else
				{
					p = null;
				}
			}
		}
		catch (StopedException e)
		{
			e.printStackTrace(System.err);
			p = null;
		}
		catch (Exception e)
		{
			e.printStackTrace(System.err);
			p = null;
		}
		
		return p;
	}
	
	/**
	 * ID 20 with the value 1, which the server's confirmConnected requires exactly.
	 */
	private boolean sendConfirmConnectedResp(OutputStream os)
			throws IOException, ArraySizeTooLargeException 
	{
		boolean result = false;
		RMPackage p = new RMPackage();
		p.prepare(20, 4);
		p.writeInteger(1);
		p.finish();
		if (os != null)
		{
			os.write(p.mBuffer.mData, 0, p.mBuffer.mSize);
			os.flush();
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Same contract as receiveAuth: null for a malformed package or any exception.
	 */
	private RMPackage receiveConfirmConnectedResp(InputStream is)
	{
		RMPackage p = null;
		try
		{
			p = new RMPackage();
			synchronized (mAuthServerLock)
			{
				if (receivePackageFromStream(p, is))
				{
				}
				else
				{
					p = null;
				}
			}
		}
		catch (StopedException e)
		{
			e.printStackTrace(System.err);
			p = null;
		}
		catch (Exception e)
		{
			e.printStackTrace(System.err);
			p = null;
		}
		
		return p;
	}
	
	/**
	 * @fn receivePackageFromStream
	 * @brief . function: read header, id, body length, body and tail from the stream into p
	 *        .return false if the package is invalid
	 */
	public static boolean receivePackageFromStream(RMPackage p, InputStream is)
			throws IOException, StopedException, Exception
	{
		// Frame layout: the TAG_HEAD_BYTES marker, 8 header bytes holding the package ID and the
		// body length, the body, then a 4-byte tail that must equal RMPackage.TAIL. Any framing
		// error returns false and leaves the stream wherever reading stopped. I/O errors and end
		// of stream propagate to the caller.
		try
		{
			boolean result = false;
			// 接收并检查开始标志
			byte[] mByte = new byte[1];
			for (int i = 0; i < RMPackage.TAG_HEAD_BYTES.length; i++)
			{
				if (readDataFromInputStream(is, mByte, 0, 1) == false)
				{
					Log.e(TAG,
							"receivePackageFromStream Receive Package header failed");
					return result;
				}//if
				else if (mByte[0] != RMPackage.TAG_HEAD_BYTES[i])
				{
					Log.e(TAG,
							"receivePackageFromStream Received Error Package, invalid header, mByte[0] = "
									+ mByte[0] + ", i = " + i);
					// Resync rule: if the byte that failed to match is itself the first marker
					// byte, i is set to 0 and the loop's i++ moves it to 1. That byte then counts
					// as a new start, and the next byte is compared with TAG_HEAD_BYTES[1]. A
					// mismatch on the first marker byte, or a later mismatch with any other value,
					// abandons the package.
					if (i > 0 && mByte[0] == RMPackage.TAG_HEAD_BYTES[0])
					{
						// 再收到一个TAG_HEAD_BYTES[0]，那么认为header是跳了一个字节，后面是可能恢复同步的
						Log.i(TAG,
								"receivePackageFromStream Received Error Package, re-cmopare HEADER first byte");
						i = 0;
					}
					else
					{
						// 如果对方发来的TAG_HEAD_BYTES[0]都不是下一个字符，那么放弃解析
						return result;
					}
				}
			}
			
			byte[] headBytes = new byte[8];
			if (readDataFromInputStream(is, headBytes, 0, 8) == false)
			{
				Log.e(TAG,
						"receivePackageFromStream Receive Package header failed");
				return result;
			}
			
			int packageId = RMBuffer.Array2Int(headBytes, 0);
			if (RMPackage.isValidPackageID(packageId) == false)
			{
				Log.e(TAG,
						"receivePackageFromStream Received Error Package, package ID is invalid = "
								+ packageId);
				return result;
			}
			
			int bodyLength = RMBuffer.Array2Int(headBytes, 4);
			// A zero-length body is allowed and skips the body read, since readDataFromInputStream
			// rejects a length below 1.
			if (bodyLength < 0)
			{
				Log.e(TAG,
						"receivePackageFromStream Received Error Package, package bodyLength = "
								+ bodyLength);
				return result;
			}
			
			// start to receive package body
			p.prepare(packageId, bodyLength);
			// prepare sizes the buffer and seekToData places the position at the body start. The
			// body is then read straight into mData, so the position is advanced by hand before
			// finish.
			p.seekToData();
			if (bodyLength > 0)
			{
				if (readDataFromInputStream(is, p.mBuffer.mData, p.mBuffer.mPosition, bodyLength) == false)
				{
					Log.e(TAG,
							"receivePackageFromStream Receive Package body failed");
					return result;
				}
				p.mBuffer.mPosition += bodyLength;
			}
			
			byte[] tailBytes = new byte[4];
			if (readDataFromInputStream(is, tailBytes, 0, 4) == false)
			{
				Log.e(TAG,
						"receivePackageFromStream Receive Package tail failed");
				return result;
			}
			int tail = RMBuffer.Array2Int(tailBytes, 0);
			if (RMPackage.TAIL != tail)
			{
				Log.e(TAG,
						"receivePackageFromStream Received Error Package, invalid tail, tail = "
								+ tail + ", bodyLength = " + bodyLength);
				return result;
			}//end if
			p.finish();
			result = true;
			
			return result;
		}//end try to read Data
		catch (StopedException e)
		{
			throw e;
		}
		catch (IOException ex)
		{ 
			throw ex;
		}
		catch (Exception ex)
		{
			ex.printStackTrace(System.err);
			throw ex;
		}
	}
	
	// reads exactly length bytes, in chunks of at most PACKAGE_SPLIT_SIZE
	public static boolean readDataFromInputStream(InputStream is, byte[] buffer, int offset, int length) throws IOException, StopedException, Exception
	{
		// A null stream or buffer, a negative offset, a length below 1, or a range past the buffer
		// end throws a plain Exception. Short reads simply loop, and end of stream throws
		// StopedException. The method only ever returns true, so failures always arrive as
		// exceptions. Example: length 2,000 with full reads takes 990, 990 and 20 bytes.
		if (is == null || buffer == null || offset < 0 || length < 1 || buffer.length < offset + length)
		{
			Log.i(TAG, "readDataFromInputStream invalid parameters");
			throw new Exception("Invalid param Exception (readDataFromInputStream)");
		}//end if
		
		int receiveDataSize = 0;
		while (receiveDataSize < length)
		{
			int willReadLen = PACKAGE_SPLIT_SIZE;
			int unreadLen = length - receiveDataSize;
			if (unreadLen < PACKAGE_SPLIT_SIZE)
			{ 
				willReadLen = unreadLen;
			}//end if
			int i = offset + receiveDataSize;
			int readLen = 0;
			try
			{
				readLen = is.read(buffer, i, willReadLen);
				if (readLen == -1)
				{
					Log.i(TAG, "readDataFromInputStream invalid readLen, throw a StopedException");
					throw new StopedException("the end of the stream has been reached");
				}
			}
			catch (StopedException e)
			{
				Log.i(TAG, "readDataFromInputStream StopedException, throw to caller");
				throw e;
			}
			catch (IOException e)
			{
				Log.i(TAG, "readDataFromInputStream IOException, throw to caller");
				throw e;
			}
			catch (Exception e)
			{
				Log.i(TAG, "readDataFromInputStream Exception, throw to caller");
				e.printStackTrace(System.err);
				throw e;
			}//end catch
			receiveDataSize += readLen;
		}//end while
		return true;
	}//end readDataFromInputStream
	
	
	/**
	 * Result of createConnectSocket. A null socket with mNeedReconnect true asks doConnect to
	 * retry. The flag becomes false only when a Bluetooth bond is gone, and that stops retries.
	 */
	class ConnectSocketResult
	{
		public boolean	mNeedReconnect	= true;
		public RMSocket	mConnectedSocket	= null;
	}
	
	
	/**
	 * @class ConnectThread
	 * @brief . use: 1.mConnectThread
	 *        . functions: . To open a socket and connect to the remote device
	 *        that the user clicks
	 */
	// 主要是主动向对端发起连接，然后发送AUTH REQUEST
	// ->>>>->>Authentication-->>
	class ConnectThread extends Thread
	{
		/**
		 * Dials one device, authenticates as client and, on success, hands the socket to
		 * mConnectedSocket. The whole run, retries included, holds mAuthLock and is bounded by
		 * CONNECT_TIMEOUT. mConnecting turns true only after mAuthLock is acquired, and it is the
		 * flag that stopConnecting tests.
		 */
		private boolean	mConnecting			= false;		// 该Thread多运行连接结束的情形有：
		// 1)连接建立（包括用户主动取消连接或对方拒绝连接）
		// 2)此外，连接过程中有异常产生，也认为失败
		// 该变量在重连的时候可以检测前面的是否已经结束
		private boolean mForceStopped   = false;
		private int		mNetworkType		= -1;
		private DeviceInfo	mDeviceInfo			= null;
		/**
		 * Counted as total attempts. With 3, doConnect tries up to three times with 5 s pauses
		 * between them; 0 or 1 gives a single attempt.
		 */
		private int		mRetryCountIfFailed	= 0;			// 连接失败时的重试次数
		/**
		 * Socket of the current attempt. It is set to null once handed to mConnectedSocket, so the
		 * cleanup in run does not close the live link.
		 */
		private RMSocket	mConnectSocket		= null;
		private Timer	mTimeoutTimer		= null;			// 连接超时定时器
		/**
		 * 60 s budget for the whole run, including retries and the wait for the remote user's
		 * decision. When it expires, TimeoutTask closes the socket to end the attempt.
		 */
		private int		CONNECT_TIMEOUT		= 60 * 1000;	// 连接超时时间
		
		public ConnectThread(int networkType, DeviceInfo deviceInfo,
				int retryCountIfFailed)
		{
			this.setName("RMConnection-ConnectThread");
			mNetworkType  = networkType;
			mDeviceInfo = deviceInfo;
			mRetryCountIfFailed = retryCountIfFailed;
		}

		public boolean isConnecting()
		{
			return mConnecting;
		}
		
		/**
		 * Closing the socket makes a blocked connect or read throw, and the interrupt ends a 5 s
		 * retry sleep, so the thread reaches its cleanup quickly. Returns whether a socket was
		 * actually closed.
		 */
		public boolean stopCurrentConnecting()
		{
			mForceStopped = true;
			mStopingConnect = true;
			
			// closeConnectSocket会使当前线程的Connect抛出异常，有利于线程尽快退出
			boolean closed = closeConnectSocket();
			if (isInterrupted() == false)
			{
				interrupt();
			}
			
			return closed;
		}//end stopCurrentConnecting
		
		/**
		 * Synchronized on the thread object so the timer thread and the connecting thread cannot
		 * both close and clear the socket at once.
		 */
		private synchronized boolean closeConnectSocket()
		{
			Log.i(TAG, "ConnectThread, closeConnectSocket(), mConnectSocket = "
					+ mConnectSocket);
			try
			{
				if (mConnectSocket != null)
				{
					mConnectSocket.close();
					mConnectSocket = null;
					return true;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace(System.err);
			}
			return false;
		}
		
		class TimeoutTask extends TimerTask
		{
			/**
			 * If no socket was closed, for example because the thread is between sockets or not
			 * yet connecting, EVENT_SENDAUTH_EXCEPTION is raised so the timeout is still reported.
			 */
			public void run()
			{
				// 连接超时，取消连接
				Log.i(TAG, "ConnectThread, connect timeout, cancel it");

				boolean closed = stopConnecting();
				if (!closed)
				{
					ScreenShareService.onEvent(EVENT_SENDAUTH_EXCEPTION, null);
					
					Log.i(TAG, "closeConnectSocket, sendAuth failed");
				}
			}
		}//end timetaskhandler
		
		/**
		 * While this thread holds mAuthLock, AuthServerThread cannot process an accepted socket.
		 * Cleanup always runs: the attempt socket is closed unless it was handed over,
		 * mConnectThread is cleared, and the timer is cancelled. Clearing mConnectThread makes
		 * isConnecting false, so startConnecting can start another attempt.
		 */
		public void run()
		{
			Log.i(TAG, "ConnectThread, in Thread, start");
			synchronized (mAuthLock)
			{
				mConnecting = true;
				// 开始连接
				mTimeoutTimer = new Timer("RMConnection-ConnectThread-TimeoutTimer");
				mTimeoutTimer.schedule(new TimeoutTask(), CONNECT_TIMEOUT);
				try
				{
					// 连接对端
					Log.i(TAG, "ConnectThread, in Thread, before doConnect");
					doConnect(mNetworkType, mDeviceInfo);
					Log.i(TAG, "ConnectThread, in Thread, after doConnect");
				}
				catch (Exception e)
				{
					// Any exception escaping doConnect, including StopedException from a closed
					// socket, is reported as EVENT_SENDAUTH_EXCEPTION.
					ScreenShareService.onEvent(EVENT_SENDAUTH_EXCEPTION, null);
					e.printStackTrace(System.err);
				}
				finally
				{
					closeConnectSocket();
				}
				
				mStopingConnect = true;
				mConnectThread = null;
				mTimeoutTimer.cancel();
				mTimeoutTimer = null;
				
				mConnecting = false;
			}
			Log.i(TAG, "ConnectThread, in Thread, end");
		}//end run
		
		/**
		 * Loops while doConnectInternal asks for a retry. It stops with EVENT_CONNECTION_FAILED
		 * when the attempt count reaches mRetryCountIfFailed or a stop was requested. An
		 * interrupted sleep, or a stop noticed after the sleep, sets connectFailed, and the same
		 * event is raised after the loop.
		 */
		private void doConnect(int networkType, DeviceInfo deviceInfo)
				throws StopedException, Exception
		{
			boolean connectFailed = false;
			
			int connectCount = 1;
			while (doConnectInternal(networkType, deviceInfo))
			{
				if (connectCount >= mRetryCountIfFailed) //if failed count>=retry count -> return fail
				{
					ScreenShareService.onEvent(EVENT_CONNECTION_FAILED, null);
					break;
				}
				else if (mForceStopped) //if mForceStopped ==true return fail
				{
					ScreenShareService.onEvent(EVENT_CONNECTION_FAILED, null);
					break;
				}
				else
				{
					try
					{
						Thread.sleep(5000);
					}
					catch (InterruptedException e)
					{
						connectFailed = true;
						break;
					}
				}
				
				if (mForceStopped)
				{
					connectFailed = true;
					break;
				}
				
				connectCount++;
			}
			
			if (connectFailed)
			{
				ScreenShareService.onEvent(EVENT_CONNECTION_FAILED, null);
			}
		}//end doConnect
		
		/**
		 * @fn doConnectInternal
		 * @brief . function:create connectedsocket with remote device
		 *          .return true if a retry is needed
		 */
		
		// 做实际的连接，以及AUTH REQUEST的发送，AUTH的的结果处理
		private boolean doConnectInternal(int networkType, DeviceInfo deviceInfo)
				throws StopedException, Exception
		{
			// Returns true only to request a retry: when no socket could be opened and
			// createConnectSocket allows retrying, or when the first auth response is unreadable.
			// Every other outcome, success or failure, is reported through events and returns
			// false. The first two checks repeat those of startConnecting at the moment of each
			// attempt, retries included.
			Log.i(TAG, "doConnect, enter");
			boolean result = false;
			
			String remoteAddress = deviceInfo.getAddress(networkType);
			if (ScreenShareService.isWaitingConfirm(remoteAddress))
			{
				Log.i(TAG, "doConnect, isWaitingConfirm, stop connect");
			}
			else if (ScreenShareService.canConnect() == false)
			{
				Log.i(TAG,
						"doConnect, mService not allow connect to other device");
			}
			else
			{
				// 先释放之前建立的连接
				mConnectedSocket.destroyConnectedSocket();
				// The existing link has just been destroyed, so starting an attempt ends the
				// current connection even if the new one fails. Any earlier attempt socket is
				// closed as well.
				closeConnectSocket();
				// 连接新的远端设备
				String address = deviceInfo.getAddress(networkType);
				ConnectSocketResult csr = createConnectSocket(networkType,
						address);
				mConnectSocket = csr.mConnectedSocket;
				if (mConnectSocket == null)
				{
					return csr.mNeedReconnect;//if set true,continue to connect
				}
				else
				{
					Log.i(TAG, "doConnect, before Connecting mSocket = "
							+ mConnectSocket);
					if (mConnectSocket != null && mConnectSocket.isConnected())
					{
						// Connecting
						Log.i(TAG, "doConnect, Connecting, serviceId = "
								+ ScreenShareService.getServiceID()
								+ ", mService.getRemoteAddress ="
								+ remoteAddress);
						try
						{
							Log.i(TAG, "doConnect, Send Auth Request");
							// The device's previous state goes to the server as preClickState. On
							// the server, 5 leads to asking the user, and 3 or 4 leads to
							// reconnecting or accepting directly.
							int preClickState = deviceInfo.getOldState();
							if (sendAuth(mConnectSocket.getOutputStream(), preClickState, deviceInfo.mAuthType) == false)
							{
								closeConnectSocket();
								ScreenShareService
										.onEvent(EVENT_SENDAUTH_EXCEPTION, null);
								Log.i(TAG, "doConnect, sendAuth failed");
								return false;
							}
						}// end try
						catch (Exception e)
						{
							closeConnectSocket();
							ScreenShareService.onEvent(EVENT_SENDAUTH_EXCEPTION,
									null);
							Log.i(TAG,
									"doConnect, Connect failed during sendAuth");
							e.printStackTrace(System.err);
							return false;
						}//end catch
						
						Log.i(TAG, "doConnect, Receive Auth Response Begin");
						String authResultString = null;
						try
						{
							authResultString = receiveAuthResp(
									mConnectSocket.getOutputStream(),
									mConnectSocket.getInputStream());
						}
						catch (Exception e)
						{
							e.printStackTrace(System.err);
						}//end catch
						Log.i(TAG,
								"doConnect, Receive Auth Response End, authResp.result = "
										+ authResultString);
						// A null response means the package framing was bad or the read threw.
						// Returning true makes doConnect retry after 5 s, within the attempt
						// count.
						if (authResultString == null)
						{
							result = true;
							return result;
						}
						
						// 分支处理1-4
						try
						{
							// The server replies with JSON whose result is 1 (accept), 2 (wait for
							// the user), 3 (refused, with a reason) or 4 (already connected to
							// this device). These match confirmSuccess, confirmWaiting,
							// confirmFailed and confirmConnected on the server. A missing key
							// throws JSONException, which is reported as EVENT_SENDAUTH_EXCEPTION.
							JSONObject authResultJson = new JSONObject(authResultString);
							int authResultInt = authResultJson.getInt("result");
							int failedReason = authResultJson.getInt("reason");
							switch (authResultInt)
							{
							// server accepted the request
							case 1:
								// Accepted: this side confirms with ID 18 value 1, and then both
								// sides run initConnectedSocket on the same socket.
								ScreenShareService.setWaitingConfirm(false, remoteAddress);
								
								Log.i(TAG, "doConnect, Connected To Server");
								try
								{
									Log.i(TAG, "doConnect, sendAuthConfirm begin");
									if (sendAuthConfirm(mConnectSocket.getOutputStream(), true))
									{
										Log.i(TAG, "doConnect, sendAuthConfirm success");
										connected(deviceInfo, networkType);
									}
									else
									{
										Log.i(TAG, "doConnect, sendAuthConfirm failed");
										ScreenShareService.onEvent(EVENT_SENDAUTH_EXCEPTION, null);
									}
								}
								catch (IOException e)
								{ 
									ScreenShareService.onEvent(EVENT_SENDAUTH_EXCEPTION, null);
									mConnectedSocket.destroyConnectedSocket();
									e.printStackTrace(System.err);
								}
								
								break;
							// server waits for the user to confirm the request
							case 2:
								try
								{
									Log.i(TAG, "doConnect, sendWaitingConfirm Begin");
									// Waiting for the remote user: the pending state is published
									// first, and EVENT_CONNECT_SUCCESS is raised with "false"
									// before the client confirms with ID 19 that it will wait.
									ScreenShareService.setWaitingConfirm(true, remoteAddress);
									ScreenShareService.onEvent(EVENT_CONNECT_SUCCESS, "false", deviceInfo.mAuthType);
									boolean waitingConfirmPass = false;
									if (sendWaitingConfirm(mConnectSocket.getOutputStream(), true))
									{// 等待对端发送确认请求
										Log.i(TAG,
												"doConnect, sendWaitingConfirm success, and waiting for Auth success resp");
										// Reads server messages until a decision arrives. 0 is the
										// 2 s keep-alive; 1 means accepted and is answered with 3
										// before the link is set up; any other value means
										// rejected. The loop also ends when the attempt socket is
										// cleared or the settings service state is no longer 2,
										// checked before and after each blocking read.
										while (true)
										{
											if (mConnectSocket == null)
											{
												Log.i(TAG,
														"doConnect, mConnectSocket is null, stop waiting");
												break;
											}
											int serviceState2 = ScreenShareSettings.singleton().getServiceState();
											if (serviceState2 != 2)
											{
												Log.i(TAG,
														"doConnect, Service is not in Connecting state, stop waiting, 111");
												break;
											}
											String authResponse021 = receiveAuthResp(mConnectSocket.getOutputStream(),
													mConnectSocket.getInputStream());
											Log.i(TAG,
													"doConnect, sendWaitingConfirm receiveAuthResp = "
															+ authResponse021);
											serviceState2 = ScreenShareSettings.singleton().getServiceState();
											if (serviceState2 != 2)
											{// 复查
												Log.i(TAG,
														"doConnect, Service is not in Connecting state, stop waiting, 222");
												break;
											} 
											else if (authResponse021 == null)
											{
												// An unreadable package does not end the wait; the
												// next read is tried.
												continue;
											}
											else
											{
												JSONObject jsonObj021 = new JSONObject(authResponse021);
												int result02 = jsonObj021
														.getInt("confirmAuthReqResult");
												if (result02 == 1)
												{// 对端确认通过, 回复3
													JSONObject json = new JSONObject();
													json.put(
															"confirmAuthReqResult",
															3);
													if (sendAuthResp(
															mConnectSocket
																	.getOutputStream(),
															mConnectSocket
																	.getInputStream(),
															json.toString()))
													{
														ScreenShareService
																.setWaitingConfirm(
																		false,
																		remoteAddress);
														connected(deviceInfo,
																networkType);
														waitingConfirmPass = true;
													}
													break;
												}//if
												else if (result02 == 0)
												{// 保活，继续等待
												}//if
												else
												{// 对端拒绝
													break;
												}
											}//end String
										}// end while
									}// end if mConnectedSocket.getOutputStream
									// Every exit that did not reach connected clears the pending
									// state and raises EVENT_SENDAUTH_EXCEPTION.
									if (!waitingConfirmPass)
									{
										Log.i(TAG, "doConnect, sendWaitingConfirm failed");
										ScreenShareService.setWaitingConfirm(false,remoteAddress);
										ScreenShareService.onEvent(EVENT_SENDAUTH_EXCEPTION,null);
									}
								}// end try
								catch (Exception e)
								{
									e.printStackTrace(System.err);
									ScreenShareService.setWaitingConfirm(false,remoteAddress);
									ScreenShareService.onEvent(EVENT_SENDAUTH_EXCEPTION,null);
								}//end catch
								break;
							
							// server refused the request
							case 3:
								// Refusal reasons as sent by the server's confirmFailed: 1 means
								// the server is already connected, 2 and 6 mean a version mismatch
								// (2 when the server's compatibility check is positive, 6 when it
								// is negative), 3 means the service is off, and 5 means an
								// unexpected preClickState. Any other value becomes
								// EVENT_SENDAUTH_EXCEPTION.
								switch (failedReason)
								{
								case 1:
									ScreenShareService.onEvent(EVENT_ALWAYS_CONNECTED, null);
									break;
								case 2:
									Log.i(TAG,	"doConnect, Version not match, low");
									ScreenShareService.onEvent(EVENT_VERSION_NOT_MATCH, 2);
									break;
								case 3:
									ScreenShareService.onEvent(EVENT_REMOTE_SERVICE_OFF, null);
									break;
								case 4:
									ScreenShareService.onEvent(EVENT_SENDAUTH_EXCEPTION, null);
									break;
								case 5:
									ScreenShareService.onEvent(EVENT_SENDAUTH_EXCEPTION, null);
									break;
								case 6:
									Log.i(TAG, "doConnect, Version not match, high");
									ScreenShareService.onEvent(EVENT_VERSION_NOT_MATCH, 6);
									break;
								default:
									ScreenShareService.onEvent(EVENT_SENDAUTH_EXCEPTION, null);
								}
								break;
							
							// server is already connected with this device
							case 4:
								Log.i(TAG,
										"doConnect, connected_to_self, next Time Connected To Server self");
								try
								{
									Log.i(TAG,
											"doConnect, sendConfirmConnectedResp Begin");
									// The server says it is already linked with this device. This
									// side confirms with ID 20 value 1, drops any local link and
									// reuses this socket as the new link.
									if (sendConfirmConnectedResp(mConnectSocket.getOutputStream()))
									{
										Log.i(TAG,
												"doConnect, sendConfirmConnectedResp success");
										mConnectedSocket
												.destroyConnectedSocket();
										// Clearing mConnectSocket before init keeps the final
										// closeConnectSocket from closing the handed-over socket.
										// On failure the socket is restored so that call closes
										// it.
										RMSocket theSocket = mConnectSocket;
										mConnectSocket = null;
										boolean rt = mConnectedSocket
												.initConnectedSocket(theSocket,
														remoteAddress);
										if (rt)
										{
											ScreenShareService
													.onEvent(
															EVENT_CONNECT_SUCCESS,
															"true",
															deviceInfo.getAddress(networkType));
										}
										else
										{
											Log.e(TAG,
													"doConnect, sendConfirmConnectedResp success, connect failed");
											// 出现无法连接的情况，暂时不做复杂的处理
											mConnectSocket = theSocket;
											ScreenShareService
													.onEvent(
															EVENT_CONNECTION_FAILED,
															null);
										}
									}
									else
									{
										Log.i(TAG,
												"doConnect, sendConfirmConnectedResp failed");
										ScreenShareService
												.onEvent(
														EVENT_SENDAUTH_EXCEPTION,
														null);
									}
								}// end try
								catch (Exception e)
								{
									ScreenShareService.onEvent(
											EVENT_SENDAUTH_EXCEPTION, null);
									mConnectedSocket.destroyConnectedSocket();
									e.printStackTrace(System.err);
								}
								break;
							}// end switch
						}// end try 分支处理1-4
						catch (JSONException e)
						{
							ScreenShareService.onEvent(EVENT_SENDAUTH_EXCEPTION, null);
							e.printStackTrace(System.err);
						}
						catch (Exception e)
						{
							ScreenShareService.onEvent(EVENT_SENDAUTH_EXCEPTION, null);
							e.printStackTrace(System.err);
						}//end catch
					}
					else
					{
						Log.i(TAG, "doConnect, enter connect failed");
						// A socket that exists but is not connected is not retried. It is reported
						// as EVENT_NETWORK_BROKEN when networking is off in the app settings, and
						// as EVENT_CONNECTION_FAILED otherwise.
						if (ServiceApplication.instance.mAppSettings.isNetWorkEnable() == false)
						{
							Log.i(TAG, "doConnect, netWork is disable");
							ScreenShareService.onEvent(EVENT_NETWORK_BROKEN, null);
						}
						else
						{
							Log.i(TAG, "doConnect, connect failed");
							ScreenShareService.onEvent(EVENT_CONNECTION_FAILED, null);
						}
					}//end if mConnectSocket.isConnected()
					
					// Closes the attempt socket unless a branch handed it to mConnectedSocket and
					// cleared the field.
					closeConnectSocket();
					Log.i(TAG, "doConnect, leave");
				}// end if
			}// end else isWaitingConfirm
			
			return result;
		}//end doConnectInternal
		
		/**
		 * Moves the attempt socket into mConnectedSocket, which handshakes and starts the I/O
		 * threads; initConnectedSocket destroys any existing link first. On false, the socket goes
		 * back into mConnectSocket so doConnectInternal closes it. If init throws an IOException,
		 * it has already closed the socket.
		 */
		private void connected(DeviceInfo deviceInfo, int networkType) 
				throws IOException
		{
			RMSocket theSocket = mConnectSocket;
			mConnectSocket = null;
			
			boolean rt = mConnectedSocket.initConnectedSocket(theSocket, deviceInfo.getAddress(networkType));
			Log.i(TAG, "doConnect, connected, rt = " + rt);
			
			if (rt)
			{
				ScreenShareService.onEvent(EVENT_CONNECT_SUCCESS,"true", deviceInfo.getAddress(networkType));
			}
			else
			{
				Log.e(TAG,	"doConnect, connected, mConnectedSocket is invalid, connect failed");
				// 出现无法连接的情况，暂时不做复杂的处理
				mConnectSocket = theSocket;
				ScreenShareService.onEvent(EVENT_CONNECTION_FAILED, null);
			}
		}
	};//end ConnectThread
	
	/**
	 * @fn createConnectSocket
	 * @brief . function: open a socket to the remote device (WiFi or BT)
	 * . called on:
	 * 1.doConnectInternal
	 */
	private ConnectSocketResult createConnectSocket(int networkType, String remoteAddress)
	{
		// Type 0 opens TCP to the first WiFi port with a 3 s connect timeout. Type 1 opens an
		// RFCOMM socket to the first UUID, with discovery cancelled before connecting. Any other
		// type, an empty address or a failure leaves the socket null with mNeedReconnect still
		// true, so doConnect retries. Only a Bluetooth connect failure on a device that is no
		// longer bonded sets it false and raises EVENT_CONNECT_EXCEPTION.
		ConnectSocketResult csr = new ConnectSocketResult();
		Log.i(TAG, "createConnectSocket, enter");
		if (TextUtils.isEmpty(remoteAddress))
		{
			Log.i(TAG, "createConnectSocket, dest address is empty");
		}
		else
		{
			if (networkType == 0) 
			{
				try
				{
					Log.i(TAG, "createConnectSocket, wifi:" + remoteAddress);
					Socket tcpSocket = new Socket();
					tcpSocket.connect(new InetSocketAddress(InetAddress.getByName(remoteAddress), ServiceConfig.getFirstWifiPort()), 3000);
					csr.mConnectedSocket = new RMSocket(tcpSocket);
				}
				catch (Exception e)
				{
					// A failed dial also destroys the current link.
					mConnectedSocket.destroyConnectedSocket();
					e.printStackTrace();
				}// end connect
			}
			else if (networkType == 1)
			{
				try
				{
					Log.i(TAG, "createConnectSocket, BT Connecting");
					BluetoothAdapter mAdapter = ServiceApplication.instance.getAdapter();
					// If the adapter is null, then Bluetooth is not supported
					if (mAdapter == null || !mAdapter.isEnabled())//Bluetooth does not exist or not enabled
					{
						Log.i(TAG, "createConnectSocket, Bluetooth does not exist or is disabled");
						return csr;
					}//end if
					// getRemoteDevice throws IllegalArgumentException for a malformed address,
					// which the outer catch turns into a null socket.
					BluetoothDevice device = mAdapter.getRemoteDevice(remoteAddress);
					if (device == null)
					{
						Log.i(TAG, "createConnectSocket, stop, device is invalid or device's state is not BOND_BONDED");
						return csr;
					}
					csr.mConnectedSocket = null;
					csr.mConnectedSocket = new RMSocket(device.createRfcommSocketToServiceRecord(ServiceConfig.getFirstUuid()));
					mAdapter.cancelDiscovery();
					Log.i(TAG, "createConnectSocket, BT Connecting, begin");
					try
					{
						csr.mConnectedSocket.connect();
					}
					catch (IOException e)
					{
						// 套接字创建成功，却连接失败
						if (BluetoothDevice.BOND_BONDED != device.getBondState())//device unbind
						{
							csr.mNeedReconnect = false;
							ScreenShareService.onEvent(EVENT_CONNECT_EXCEPTION, null);
						}

						mConnectedSocket.destroyConnectedSocket();
						if (csr.mConnectedSocket != null)//close the socket caused by whatever reason that exception occur
						{
							csr.mConnectedSocket.close();
							csr.mConnectedSocket = null;
						}
						Log.e(TAG,	"createConnectSocket, BT Connecting, connect IOException");
					}
					Log.i(TAG, "createConnectSocket, BT Connecting, end");
				}
				catch (Exception e)
				{
					e.printStackTrace(System.err);
					mConnectedSocket.destroyConnectedSocket();
					if (csr.mConnectedSocket != null)
					{
						csr.mConnectedSocket.close();
						csr.mConnectedSocket = null;
					}
				}
			}//end networktype flag
			
			Log.i(TAG, "createConnectSocket, leave");
		}//end dest address is not empty
		return csr;
	}//end createConnectSocket(int networkType, String remoteAddress)
	
	/**
	 * @fn sendPackage
	 * @brief . function: queue a copy of the package by priority and wake up the sending thread
	 */
	private boolean sendPackage(RMPackage p)
	{
		// Queues a copy of p by priority and wakes the sender. It refuses an invalid ID, a limited
		// package when the queue is over MAX_BUFFER_COUNT or the total would reach
		// MAX_BUFFER_SIZE, and any priority other than 0, 1 or 2. It does not check the link:
		// without a sending thread, the package waits in the queue. The result says whether the
		// package was queued, never whether it was written.
		try
		{
			boolean added;
			if (!RMPackage.isValidPackageID(p.mID))
			{
				Log.i(TAG, "sendPackage, refuse invalid Package, PackageID = " + p.mID);
				added = false;
			}
			else
			{
				added = true;
				synchronized (mSendingLock)
				{
					if (p.mBufferLimited
							&& (mPackageOutputList.size() > MAX_BUFFER_COUNT
									|| mPackageOutputSize + p.mBuffer.mSize >= MAX_BUFFER_SIZE))
					{
						Log.i(TAG, "sendPackage, Refuse, Buffer FULL, mPackageOutputList.size() = "
								+ mPackageOutputList.size() + ", mPackageOutputSize = " + mPackageOutputSize);
						return false;
					}
					
					// Copying lets callers reuse mPackageOutput at once and keeps later changes to
					// it out of the queue.
					RMPackage pkg = new RMPackage();
					pkg.copyFrom(p);
					// Example: queue priorities [0, 0, 1, 2, 2]. A new priority 0 stops at the
					// first 1 and is inserted at index 2, giving [0, 0, 0, 1, 2, 2]. A new
					// priority 1 goes in front of the first 2, at index 3. Priority 2 is appended.
					// Each level therefore stays first-in, first-out.
					if (pkg.mPriority == 0)
					{
						// insert before the first package of priority 1 or 2
						int i = 0;
						while (i < mPackageOutputList.size()
								&& mPackageOutputList.get(i).mPriority != 1
								&& mPackageOutputList.get(i).mPriority != 2)
						{
							i++;
						}
						mPackageOutputList.add(i, pkg);
					}
					else if (pkg.mPriority == 1)
					{
						// insert before the first package of priority 2
						int i = 0;
						while (i < mPackageOutputList.size()
								&& mPackageOutputList.get(i).mPriority != 2)
						{
							i++;
						}
						mPackageOutputList.add(i, pkg);
					}
					else if (pkg.mPriority == 2)
					{
						mPackageOutputList.add(pkg);
					}
					else
					{
						added = false;
						Log.e(TAG, "sendPackage, Error Priority = " + pkg.mPriority);
					}
					
					if (added && pkg.mBufferLimited)
					{
						mPackageOutputSize += pkg.mBuffer.mSize;
					}
				}
				
				if (added)
				{
					// The sending thread is woken outside mSendingLock; if no link exists, the
					// call does nothing.
					mConnectedSocket.wakeUpSendingPackageThread();
				}
			}
			return added;
		}
		catch (Exception e)
		{
			e.printStackTrace(System.err);
			return false;
		}
	}
	
	/**
	 * @class AuthServerThread 
	 * @brief . use: 1.mAuthServerThread of RMConnection . functions: .
	 *        listening to remote device to connect and authrequestreceive creating
	 *        a new ConnectedSocket
	 * 
	 */
	private class AuthServerThread extends Thread
	{
		/**
		 * Listens on one network type and runs the server half of authentication for each accepted
		 * socket, one at a time. Each loop pass either waits on a blocking condition, or accepts
		 * one socket, validates its request and answers with result 1 to 4. The loop ends when the
		 * thread is cancelled, when the network type changes or when listening fails. mCloseLock
		 * serializes the closing of the two sockets.
		 */
		private Object			mCloseLock		= new Object();
		/**
		 * Created lazily by createServerSocket and reused across passes; after an accept error it
		 * is closed and recreated.
		 */
		private RMServerSocket	mServerSocket	= null;
		/**
		 * Handed onward by nulling this field: to mWaitingAuthSocket in processAuthReq, or to
		 * mConnectedSocket on success. Whatever is left is closed at the end of each pass.
		 */
		private RMSocket		mAuthSocket		= null; // mServerSocket.accept() 得到的socket
		/**
		 * Set while an accepted request is processed. setAuthingFalse keeps it true while a
		 * waiting socket exists, so startConnecting refuses to dial during a pending user
		 * decision.
		 */
		private boolean			mAuthing		= false;
		/**
		 * Cleared by cancel; once it is false, each wait in the loop is skipped.
		 */
		private boolean			mRunning		= true;
		/**
		 * Lock for the loop's timed waits; resumeNow notifies it so the waits end early.
		 */
		private Object			mWaitLock		= new Object();
		/**
		 * Network type at creation. The loop returns as soon as ScreenShareService reports another
		 * type, and restartAuthServerThread then starts a new thread.
		 */
		private final int		theNetworkType;
		
		private Timer			mAuthTimeoutTimer	= null;			// Auth连接超时定时器
		private Object			mAuthTimeoutTaskLock = new Object();
		
		public AuthServerThread(int networkType)
		{
			Log.i(TAG, "AuthServerThread new Thread, networkType = "
					+ networkType);
			this.setName("RMConnection-AuthServerThread");
			theNetworkType = networkType;
		}
		
		public int getListenNetworkType()
		{
			return theNetworkType;
		}
		
		/**
		 * Fires 60 s after a request started processing. Closing mAuthSocket makes whatever read
		 * or write the loop is blocked on fail, which ends that pass. It also destroys the current
		 * connected link.
		 */
		class AuthTimeoutTask extends TimerTask
		{
			public void run()
			{
				Log.i(TAG, "AuthServerThread, AuthTimeoutTask, run");
				mConnectedSocket.destroyConnectedSocket();
				closeAuthSocket();
				mAuthTimeoutTimer = null;
			}
		}
		
		/**
		 * Schedules only when no timer is pending. The loop calls stopAuthTimeoutTask first, so
		 * each request gets a fresh 60 s.
		 */
		private void startAuthTimeoutTask()
		{
			try
			{
				Log.i(TAG, "AuthServerThread, startAuthTimeoutTask");
				synchronized (mAuthTimeoutTaskLock)
				{
					if (mAuthTimeoutTimer == null)
					{
						Log.i(TAG, "AuthServerThread, startAuthTimeoutTask, do");
						mAuthTimeoutTimer = new Timer("AuthTimeoutTask");
						mAuthTimeoutTimer
								.schedule(new AuthTimeoutTask(), 60 * 1000);
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace(System.err);
			}
		}
		
		private void stopAuthTimeoutTask()
		{
			try
			{ 
				synchronized (mAuthTimeoutTaskLock)
				{
					if (mAuthTimeoutTimer != null)
					{
						Log.i(TAG, "AuthServerThread, stopAuthTimeoutTask, do");
						
						mAuthTimeoutTimer.cancel();
						mAuthTimeoutTimer = null;
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace(System.err);
			}
		}
		
		/**
		 * Closing this socket makes a pending accept throw.
		 */
		public void closeServerSocket()
		{
			synchronized (mCloseLock)
			{
				if (mServerSocket != null)
				{
					try
					{
						mServerSocket.close();
					}
					catch (Exception e)
					{
						e.printStackTrace(System.err);
					}
					mServerSocket = null;
					System.gc();
					System.gc();
					System.gc();
				}
			}
		}
		
		/**
		 * Used both to reject a request and, from cancel and the timeout task, to break a blocked
		 * read.
		 */
		public void closeAuthSocket()
		{
			synchronized (mCloseLock)
			{
				if (mAuthSocket != null)
				{
					try
					{
						mAuthSocket.close();
					}
					catch (Exception e)
					{
						e.printStackTrace(System.err);
					}
					mAuthSocket = null;
					System.gc();
					System.gc();
					System.gc();
				}
			}
		}
		
		public boolean isAuthing()
		{
			return mAuthing;
		}
		
		/**
		 * Order: clear mRunning so no new wait starts, close the waiting socket without restarting
		 * the listener, close the server socket so accept throws, close the current request
		 * socket, then wake any wait. The thread then ends on its own; nothing waits for it.
		 */
		public void cancel()
		{
			try
			{
				Log.i(TAG, "Stop AuthServer Thread");
				mRunning = false;
				closeWaitingAuthSocket(true,false);
				closeServerSocket();
				closeAuthSocket();// 终止accept()
				resumeNow();
			}
			catch (Exception e)
			{
				e.printStackTrace(System.err);
			}
		}
		
		public void resumeNow()
		{
			synchronized (mWaitLock)
			{
				mWaitLock.notifyAll();
			}
		}
		
		private void setAuthingFalse()
		{
			// 等待用户确认期间保持mAuthing
			if (mWaitingAuthSocket == null)
			{
				mAuthing = false;
			}
		}
		
		/**
		 * closeServerSocket after the loop releases the port however the loop ended.
		 */
		public void run()
		{
			startAuthServer();
			closeServerSocket();
		}
		
		private void startAuthServer()
		{
			// Each pass checks, in order: network type changed (exit), service off (wait 10 s), a
			// Bluetooth listener while connected (wait 10 s, so there is one Bluetooth link at a
			// time), a pending user decision or a link being initialized (poll every 100 ms). Only
			// then does it create the server socket and block in accept.
			while (mRunning)
			{
				try
				{
					setAuthingFalse();
					
					// Server
					String networkDesc;
					if (theNetworkType == 1)
					{
						networkDesc = "BT";
					}
					else
					{
						networkDesc = "WiFi";
					}
					//如果网络类型改变，停止该thread
					int currentNetworkType = ScreenShareService.getNetworkType();
					if (theNetworkType != currentNetworkType)
					{
						Log.e(TAG,"AuthServerThread, theNetworkType does not math with currentNetworkType, theNetworkType = "
										+ networkDesc);
						return;
					}
					else if (ScreenShareService.isOn() == false)
					
					{//如果服务未开启就等待10S
						Log.i(TAG, "AuthServerThread, Service is off now");
						if (mRunning)
						{
							synchronized (mWaitLock)
							{
								mWaitLock.wait(10000);
							}
						}
						continue;
					}
					else if (theNetworkType == 1 
							&& ScreenShareService.isConnected() == true)
					{
						// 如果network type 为BT当state 为connected时，不能提供该服务
						if (mRunning)
						{
							synchronized (mWaitLock)
							{
								mWaitLock.wait(10000);
							}
						}
						continue;
					}
					else if (mWaitingAuthSocket != null)
					{
						Log.i(TAG, "AuthServerThread, is waiting auth");
						if (mRunning)
						{
							synchronized (mWaitLock)
							{
								mWaitLock.wait(100);
							}
						}
						continue;
					}
					else if (mConnectedSocket.isInitingConnectedSocket())
					{
						Log.i(TAG,
								"AuthServerThread, isInitingConnectedSocket");
						if (mRunning)
						{
							synchronized (mWaitLock)
							{
								mWaitLock.wait(100);
							}
						}
						continue;
					}
					
					// mAuthing can still be true here only if the waiting socket was cleared
					// between the two checks; the next pass clears it and goes on.
					if (mAuthing)
					{
						continue;
					}
					
					Log.i(TAG, "AuthServerThread create mSocket, networkDesc = "
							+ networkDesc);
					createServerSocket();//ServerSocket used to accept the auth request
					
					Log.i(TAG, "AuthServerThread created, networkDesc = "
							+ networkDesc + ", mSocket = " + mServerSocket);
					// Creating the server socket failed, so the pass retries after 10 s.
					if (mServerSocket == null)
					{
						// 创建连接被拒
						Log
								.e(TAG,
										"AuthServerThread, networkDesc = "
												+ networkDesc
												+ ",: created mSocket failed, sleep 10 seconds then retry");
						
						if (mRunning)
						{
							synchronized (mWaitLock)
							{
								mWaitLock.wait(10000);
							}
						}
						continue;
					}
					
					try
					{
						Log.i(TAG,
								"AuthServerThread waiting for connection, networkDesc = "
										+ networkDesc);
						// The Bluetooth failure flags are reset before every accept;
						// ListenFailedException sets the listen-failed flag again.
						closeAuthSocket();
						Tools.saveBluetoothListenFailed(
								ServiceApplication.instance.mApp, false);
						Tools.saveBluetoothRebootAction(
								ServiceApplication.instance.mApp, false);
						
						mAuthSocket = mServerSocket.accept();
					}
					catch (IOException e)
					{
						// An accept error drops the server socket so the next pass recreates it.
						// The pass waits 5 s first unless the thread was cancelled.
						e.printStackTrace(System.err);
						
						closeServerSocket();
						if (mRunning)
						{
							synchronized (mWaitLock)
							{
								mWaitLock.wait(5000);
							}
							Log.e(TAG,
									"AuthServerThread accept failed, networkDesc = "
											+ networkDesc);
							continue;
						}
						else
						{
							Log.i(TAG, "AuthServerThread, is stopped");
							continue;
						}
					}
					catch (ListenFailedException e)
					{
						// Listening itself failed: the failure is recorded, EVENT_LISTEN_FAILED is
						// raised and the thread ends for good.
						Tools.saveBluetoothListenFailed(
								ServiceApplication.instance.mApp, true);
						ScreenShareService.onEvent(EVENT_LISTEN_FAILED, null);
						Log
								.e(TAG,
										"AuthServerThread accept failed, Listen Faild, Stop AuthServer");
						return;
					}
					
					// Checked again because accept may have blocked across a network change. In
					// that case the accepted socket is closed by the finally block.
					int networkType3 = ScreenShareService.getNetworkType();
					if (theNetworkType != networkType3)
					{
						//停掉当前的AuthServerThread
						Log.e(TAG,"AuthServerThread theNetworkType changed, stop AuthServer, networkDesc = "
										+ networkDesc);
						return;
					}
					
					// A null socket, or one without a peer address, is closed and the loop waits
					// 10 s.
					if (mAuthSocket == null
							|| TextUtils.isEmpty(mAuthSocket.getAddress()))//if socket is failed, accept through loop
					{
						closeAuthSocket();
						if (mRunning)
						{
							synchronized (mWaitLock)
							{
								mWaitLock.wait(10000);
							}
						}
						Log.i(TAG, "AuthServerThread AuthServer, networkDesc = " + networkDesc
										+ ", accepted socket is invalid, continue");
						continue;
					}
					else if (isConnecting())//this device is connecting to another device
					{
						// An outgoing attempt is running, so the incoming request is closed
						// without an answer. The other device then reads no auth response and
						// retries.
						Log.i(TAG,"AuthServerThread is connecting to other device, refuse other device's connection request, networkDesc = "
										+ networkDesc);
						closeAuthSocket();// Resume Listening
						continue;
					}
					
					// The following block waits on mAuthLock, so an outgoing attempt that started
					// after accept finishes before this request is handled.
					Log.i(TAG, "AuthServerThread, networkDesc = " + networkDesc
							+ ", Received connect request from : "
							+ mAuthSocket.getAddress());
					
					// 做Auth校验，建立连接
					synchronized (mAuthLock)
					{
						// Already linked: with a valid link, the new request is closed without an
						// answer; with an invalid one, the link is destroyed so later passes can
						// accept fresh requests.
						if (ScreenShareService.isConnected())
						{
							if (mConnectedSocket.isValid())
							{
								Log.i(TAG, "AuthServerThread, networkDesc = "
										+ networkDesc 
										+ ", RMConnection is already connected, stop Auth Server");
								
								closeAuthSocket();// Resume Listening
							}
							else
							{ 
								Log.i(TAG, "AuthServerThread, networkDesc = "
										+ networkDesc	+ ", mConnectedSocket is invalid, reset Service state");
								mConnectedSocket.destroyConnectedSocket();
							}
							continue;
						}
						else
						{
							mAuthing = true;
							
							Log.i(TAG,"AuthServerThread, networkDesc = "
											+ networkDesc+ ", Receive Auth Request begin");
							//开启计时，Auth超时将关闭mAuthSocket
							stopAuthTimeoutTask();// 先停，以免沿用原先设的计时
							startAuthTimeoutTask();
							
							RMPackage authRequest = receiveAuth(mAuthSocket.getInputStream());
							Log.i(TAG,	"AuthServerThread, networkDesc = " + networkDesc
									+ ", Receive Auth Request end");
							int preClickState = -1, remoteState = -1;
							String remoteVersion = null;
							String remoteAddress = mAuthSocket.getAddress();
							DeviceInfo remoteDevice = null;
							int authType=0;
							
							boolean validRequest = false;
							
							// Fields are read in sendAuth order: preClickState, authType, then the
							// length-prefixed version string.
							if (authRequest != null)
							{
								authRequest.seekToData();
								preClickState = authRequest.readInteger();
								Log.i(TAG, "AuthServerThread, networkDesc = "
												+ networkDesc + ", preClickState = "
												+ preClickState);
								
								authType = authRequest.readInteger();
								int size = authRequest.readInteger();
								if (size > 0)
								{
									// A version length above 1 MiB throws, which ends the pass
									// through the outer catch with the socket closed.
									if (size > 1024 * 1024)
									{
										throw new ArraySizeTooLargeException(
												"ArraySizeTooLargeException: want "
														+ size);
									}
									
									byte[] buffer = new byte[size];
									authRequest.readData(buffer, 0, size);
									remoteVersion = new String(buffer);
									
									Log.i(TAG,
											"AuthServerThread, networkDesc = "
													+ networkDesc + ", remoteVersion = "
													+ remoteVersion + ", localVersion = "
													+ ServiceApplication.instance
															.getVersionName());
								}
								
								// A request is valid only if its address is found in the local
								// device list with a state other than -1. Any other request is
								// closed without a reply.
								if (TextUtils.isEmpty(remoteAddress) == false)
								{
									remoteDevice = ScreenShareService
											.getDeviceInfoByAddress(networkType3,
													remoteAddress);//find that in devicelist
									if (remoteDevice != null)
									{
										remoteState = remoteDevice.getState();
										Log.i(TAG,
												"AuthServerThread, networkDesc = "
														+ networkDesc + ", remoteState = "
														+ remoteState + ", remoteName = "
														+ remoteDevice.mDeviceName);
										if(remoteState != -1)
										{
											validRequest = true;
										}
									}
									else
									{
										Log.i(TAG,
												"AuthServerThread, networkDesc = "
														+ networkDesc
														+ ", cannot find remoteDevice on local device list, remoteAddress = "
														+ remoteAddress);
									}
								}
							} //end if authRequest != null
							
							if (validRequest == false)
							{
								// 无效的请求，不做响应
								Log.i(TAG, "AuthServerThread, networkDesc = "
												+ networkDesc + ", received invalid auth request");
								closeAuthSocket();
							}
							else
							{
								Log.i(TAG, "AuthServerThread, networkDesc = "
												+ networkDesc + ", AuthReq is valid, go ahead");
								try
								{
									if (ScreenShareService.isOn())//on
									{
										//if searching,stop it
										if (ScreenShareService.mSettings != null
												&& ScreenShareService.mSettings.isSearching())
										{
											ScreenShareService.mSettings.setStopSearch(true);
										}
										Log.i(TAG,
												"AuthServerThread, networkDesc = "
														+ networkDesc + ", remoteVersion = "
														+ remoteVersion
														+ ", getVersionName = "
														+ ServiceApplication.instance
																.getVersionName());
										// 0 means compatible. Otherwise the reason sent to the
										// client and the local event value are opposite: a
										// positive result sends reason 2 and raises
										// EVENT_VERSION_NOT_MATCH with 6, and a negative result
										// sends 6 and raises it with 2. An empty remote version
										// with a 0 result also takes the mismatch branch and sends
										// 6.
										int matchResult = ServiceApplication.instance.isVersionCompatible(remoteVersion); 
										Log.i(TAG, "AuthServerThread, matchResult = "
														+ matchResult);
										
										if (!TextUtils.isEmpty(remoteVersion)
												&& matchResult == 0)//match
										{
											Log.i(TAG,
													"AuthServerThread, networkDesc = "
															+ networkDesc + ", Server'state on Client = "
															+ preClickState);
											// preClickState 5 from the client. If this side is
											// linked elsewhere, it refuses with reason 1 and still
											// shows the dialog. If it was itself waiting on this
											// address, it accepts directly; otherwise it asks the
											// user.
											if (preClickState == 5)
											{
												Log
														.i(TAG,
																"AuthServerThread, networkDesc = "
																		+ networkDesc + ", isWaitingConfirm Start");
												if (ScreenShareService.isConnected())
												{
													// 有其他设备已连接
													confirmFailed(1);
													ScreenShareService
															.showConfirmDialog(
																	remoteDevice, authType,
																	true);
												}// end if if
												else
												{
													Log
															.i(TAG,
																	"AuthServerThread, networkDesc = "
																			+ networkDesc
																			+ ", remoteAddress = "
																			+ remoteAddress);
													boolean isWaitingConfirm = ScreenShareService
															.isWaitingConfirm(remoteAddress);
													Log
															.i(TAG,
																	"AuthServerThread, networkDesc = "
																			+ networkDesc
																			+ ", mService.isWaitingConfirm = "
																			+ isWaitingConfirm);
													if (isWaitingConfirm)
													{
														confirmSuccess(remoteAddress);
													}//end if
													else
													{
														processAuthReq(remoteDevice,networkDesc,remoteAddress,authType);
													}
												}
											}
											else if (preClickState == 3
													|| preClickState == 4)
											{
												// preClickState 3 or 4. When linked to this same
												// address, the link is rebuilt on the new socket
												// through result 4. When linked to another device,
												// the request is refused and the dialog shown. When
												// the local record's state is 5, the user is asked;
												// otherwise the request is accepted directly.
												Log.i(TAG,
														"AuthServerThread, networkDesc = "
																+ networkDesc
																+ ", B's state is connected");
												if (ScreenShareService
														.isConnected())
												{
													// 有其他设备已连接
													if (ScreenShareService
															.getConnectedRemoteAddress()
															.equalsIgnoreCase(
																	remoteAddress))
													{
														// 同一设备连过来了，重新建立连接，
														// 旧的就不管了
														mConnectedSocket
																.destroyConnectedSocket();
														if (confirmConnected())
														{
															synchronized (this)
															{
																// Same handover rule as elsewhere: the field is
																// cleared before init so the finally block leaves
																// the live socket open, and restored on failure so
																// the socket is closed.
																RMSocket theSocket = mAuthSocket;
																mAuthSocket = null;
																boolean rt = mConnectedSocket
																		.initConnectedSocket(
																				theSocket,
																				remoteAddress);
																if (rt == false)
																{
																	Log
																			.i(TAG,
																					"AuthServerThread, networkDesc = "
																							+ networkDesc
																							+ ", B's state is connected, connect failed");
																	
																	// 出现无法连接的情况，暂时不做复杂的处理
																	mAuthSocket = theSocket;
																	ScreenShareService
																			.onEvent(
																					EVENT_CONNECT_EXCEPTION,
																					null);
																}
															}
														}
														else
														{
															try
															{
																closeAuthSocket();
																ScreenShareService
																		.onEvent(
																				EVENT_CONNECT_EXCEPTION,
																				null);
															}
															catch (Exception e)
															{
																e
																		.printStackTrace(System.err);
															}
														}//end if confirmConnected
													}
													else
													{
														// 不同的设备，提示用户是否确认
														confirmFailed(1);
														ScreenShareService
																.showConfirmDialog(
																		remoteDevice,authType,
																		true);
													}
												}
												else if (remoteState == 5)
												{
													Log.i(TAG,
															"AuthServerThread, networkDesc = "
																	+ networkDesc + ", auth failed");
													if (remoteDevice != null)
													{
														processAuthReq(remoteDevice,networkDesc,remoteAddress,authType);
													}
												}
												else
												{
													confirmSuccess(remoteAddress);
												}// end if else remoteState
											}
											else
											{
												Log
														.i(TAG,
																"AuthServerThread, networkDesc = "
																		+ networkDesc
																		+ ", ERROR, should never go here!!");
												
												// Any other preClickState is refused with reason 5.
												confirmFailed(5);
											}
										}
										else
										{
											confirmFailed(matchResult > 0 ? 2 : 6);
											ScreenShareService.onEvent(
													EVENT_VERSION_NOT_MATCH,
													matchResult > 0 ? 6 : 2);
										}
									} // end if Service is On
									else
									{
										// Service off: reason 3, which the client reports as
										// EVENT_REMOTE_SERVICE_OFF.
										confirmFailed(3);
									}
									
									if (mRunning)
									{
										Thread.sleep(20);
									}
								}
								catch (Exception e)
								{
									e.printStackTrace(System.err);
								}
							}// else
						}// end if else
					}// end synchronized(mAuthLock)
				}
				catch (Exception e)
				{
					e.printStackTrace(System.err);
				}
				finally
				{
					// Every pass ends here. mAuthing is cleared unless a decision is pending, the
					// request socket is closed unless it was handed on, and the 60 s timer is
					// stopped.
					setAuthingFalse();
					closeAuthSocket();
					stopAuthTimeoutTask();
				}//end final tryclause
			}//while run
		}//end 
		
		/**
		 * Sends result 2 and reads the client's ID 19 answer. A nonzero answer moves the socket to
		 * mWaitingAuthSocket, which stops the loop from accepting; it also starts the 2 s
		 * keep-alive and shows the dialog. The user's answer later arrives through confirmAuthReq.
		 * A zero or unreadable answer closes the socket.
		 */
		private synchronized void processAuthReq(DeviceInfo remoteDevice, String networkDesc, String remoteAddress, int authType)
		{
			boolean isWaiting = confirmWaiting();
			Log.i(TAG, "AuthServerThread, processAuthReq, networkDesc = "
					+ networkDesc + ", isWaiting = " + isWaiting);
			if (isWaiting)
			{
				// 需要用户确认是否要连接
				mWaitingAuthSocket = mAuthSocket;
				mAuthSocket = null;
				mWaitingAuthRemoteAddress = remoteAddress;
				Log.i(TAG, "AuthServerThread, processAuthReq, networkDesc = "
						+ networkDesc + ", mWaitingAuthSocket = "
						+ mWaitingAuthSocket + ", mWaitingAuthRemoteAddress = "
						+ mWaitingAuthRemoteAddress);

				startCheckWaitAuthThread();//keeps the client alive every 2 seconds while the user decides
				ScreenShareService.showConfirmDialog(remoteDevice, authType, false);
			}
			else
			{
				closeAuthSocket();// Resume Listening
			}
		}
		
		/**
		 * Sends result 1, then reads the client's ID 18. A nonzero value hands the socket to
		 * mConnectedSocket and, after a 200 ms pause, raises EVENT_CONNECT_SUCCESS with "true".
		 * Zero raises the same event with "false", and an unreadable reply raises
		 * EVENT_CONNECT_EXCEPTION. A send failure closes the socket and destroys the link.
		 */
		private void confirmSuccess(String remoteAddress) throws IOException, ArraySizeTooLargeException
		{
			// 接受Client端连接，收到AuthConfirm之后建立连接
			if (mAuthSocket != null)
			{
				try
				{
					JSONObject json = new JSONObject();
					json.put("result", 1);
					json.put("reason", 0);
					sendAuthResp(mAuthSocket.getOutputStream(), mAuthSocket.getInputStream(),json.toString());
					Log.i(TAG, "send Auth Resp");
				}
				catch (IOException e)
				{
					e.printStackTrace(System.err);
					
					closeAuthSocket();
					ScreenShareService.onEvent(EVENT_CONNECT_EXCEPTION, null);
					mConnectedSocket.destroyConnectedSocket();
					return;
				}
				catch (JSONException e)
				{
					e.printStackTrace(System.err);
					
					closeAuthSocket();
					ScreenShareService.onEvent(EVENT_CONNECT_EXCEPTION, null);
					mConnectedSocket.destroyConnectedSocket();
					return;
				}
				
				RMPackage authConfirm = receiveAuthConfirm(mAuthSocket.getInputStream());
				Log.i(TAG, "Receive AuthConfirm Resp"	+ " authConfirm != null -->" + (authConfirm != null));
				if (authConfirm != null)
				{
					authConfirm.seekToData();
					
					boolean confirm = authConfirm.readInteger() != 0;
					
					if (confirm)
					{
						String curRemoteAddress = ScreenShareService.getSelectedDeviceAddress();
						Log.i(TAG, "confirmSuccess, mService.getRemoteAddress = "
										+ curRemoteAddress
										+ ",remoteAddress= "
										+ remoteAddress);
						ScreenShareService.setWaitingConfirm(false, remoteAddress);
						boolean rt = false; 
						synchronized (this)
						{
							RMSocket theSocket = mAuthSocket;
							mAuthSocket = null;
							rt = mConnectedSocket.initConnectedSocket(theSocket, remoteAddress);
							if (rt == false)
							{
								Log.e(TAG, "confirmSuccess, Connect failed with Client");
								// 出现无法连接的情况，暂时不做复杂的处理
								mAuthSocket = theSocket;
								ScreenShareService.onEvent(EVENT_CONNECT_EXCEPTION, null);
							}
						}
						
						if (rt)
						{
							try
							{
								Thread.sleep(200);
							}
							catch (InterruptedException e)
							{
								e.printStackTrace();
							}
							
							Log.i(TAG, "confirmSuccess, Connected with Client");
							ScreenShareService.onEvent(
									EVENT_CONNECT_SUCCESS, "true", remoteAddress);
						}
					} //end if confirmsuccess
					else
					{
						Log
								.i(TAG, "confirmSuccess, failed, show tip message");
						closeAuthSocket();
						ScreenShareService.onEvent(EVENT_CONNECT_SUCCESS, "false");
						mConnectedSocket.destroyConnectedSocket();
					}//confirmsuccess
				}//authcinfirm != null
				else
				{
					Log
							.i(TAG, "confirmSuccess, failed, receiveAuthConfirm failed");
					closeAuthSocket();
					ScreenShareService.onEvent(EVENT_CONNECT_EXCEPTION, null);
					mConnectedSocket.destroyConnectedSocket();
				}//end if
			}// end if
		}
		
		/**
		 * Returns true only when the client's ID 19 reply carries a nonzero value; any failure
		 * returns false.
		 */
		private boolean confirmWaiting()
		{
			// 告诉Client需要等待用户确认
			Log.i(TAG, "confirmWaiting");
			if (mAuthSocket != null)
			{
				try
				{
					JSONObject json = new JSONObject();
					json.put("result", 2);
					json.put("reason", 0);
					sendAuthResp(mAuthSocket.getOutputStream(), mAuthSocket.getInputStream(),json.toString());
					Log.i(TAG, "--->confirmWaiting sendAuthResp <----");
					
					RMPackage waitingConfirm = receiveWaitingConfirm(mAuthSocket.getInputStream());
					Log.i(TAG, "waitingConfirm = " + waitingConfirm);
					if (waitingConfirm != null)
					{
						waitingConfirm.seekToData();
						
						boolean isWaitingConfirm = waitingConfirm.readInteger() != 0;
						Log.i(TAG, "isWaitingConfirm = " + isWaitingConfirm);
						
						return isWaitingConfirm;
					}
				}
				catch (Exception e)
				{
					e.printStackTrace(System.err);
				}
			}
			return false;
		}
		
		/**
		 * Sends result 3 with the reason, then pauses 200 ms before returning to the loop, whose
		 * finally block closes the socket. Returns false only when there is no socket or the send
		 * throws.
		 */
		private boolean confirmFailed(int reason)
		{
			Log.i(TAG, "Connect failed with Client  reason = " + reason);
			if (mAuthSocket != null)
			{
				try
				{
					JSONObject json = new JSONObject();
					json.put("result", 3);
					json.put("reason", reason);
					sendAuthResp(mAuthSocket.getOutputStream(), mAuthSocket.getInputStream(),json.toString());
					Log.i(TAG, "--->confirmFailed sendAuthResp <----");
					
					Thread.sleep(200);
					
					return true;
				}
				catch (Exception e)
				{
					e.printStackTrace(System.err);
				}
			}
			return false;
		}
		
		/**
		 * Sends result 4, pauses 200 ms, then requires the client's ID 20 reply to carry exactly
		 * 1.
		 */
		private boolean confirmConnected()
		{
			// 告诉Client本机已与其连接，等待Client的确认
			Log.i(TAG, "confirmConnected");
			if (mAuthSocket != null)
			{
				try
				{
					JSONObject json = new JSONObject();
					json.put("result", 4);
					json.put("reason", 0);
					sendAuthResp(mAuthSocket.getOutputStream(), mAuthSocket.getInputStream(),json.toString());
					Log.i(TAG, "--->confirmConnected sendAuthResp <----");
					
					Thread.sleep(200);
					
					RMPackage confirmConnectedResp = receiveConfirmConnectedResp(mAuthSocket.getInputStream());
					if (confirmConnectedResp != null)
					{
						confirmConnectedResp.seekToData();
						
						boolean confirm = confirmConnectedResp.readInteger() == 1 ? true
								: false;
						
						return confirm;
					}//end if
				}//end try
				catch (Exception e)
				{
					e.printStackTrace(System.err);
				}//end catch
			}//end if
			return false;
		}//end method
		
		/**
		 * Type 0 binds a TCP ServerSocket on the first WiFi port, and type 1 opens a Bluetooth
		 * listener with the first UUID and its name. Any other type, or an exception, leaves
		 * mServerSocket null, and the loop then waits 10 s.
		 */
		private void createServerSocket()
		{
			// 创建mServerSocket
			if (mServerSocket == null)
			{
				try
				{
					if (theNetworkType == 0)
					{
						
						mServerSocket = new RMServerSocket(new ServerSocket(
								ServiceConfig.getFirstWifiPort()));
					}
					else if (theNetworkType == 1)
					{
						mServerSocket = new RMServerSocket(
								new BTServerSocket(
										ServiceConfig.getFirstUuid(),
										ServiceConfig.getFirstUuidName()));
					}
					else
					{
						Log
								.i(TAG,
										"NetworkType error : "
												+ ScreenShareService
														.getNetworkType());
					}
				}
				catch (Exception e)
				{
					mServerSocket = null;
					e.printStackTrace(System.err);
				}
			}
		}
	}// end AuthServerThread
	
	/**********************************************************************
	 * 功能：connectedSocket相关
	 **********************************************************************/
	public class RMConnectedSocket
	{
		/**
		 * Holds the live link: the socket pair, its stream wrapper, the sending and receiving
		 * threads, and the resume machinery for WiFi. RESUME_* codes are single bytes exchanged on
		 * the second WiFi port. OutputStream.write(int) sends only the low 8 bits, so these codes
		 * must stay below 256.
		 */
		private static final int			RESUME_CONN_REQ						= 101;
		private static final int			RESUME_CONN_RES_SUC					= 102;
		private static final int			RESUME_CONN_RES_FAIL_INVALID_CLIENT	= 103;
		private static final int			RESUME_CONN_RES_FAIL				= 104;
		/**
		 * Number of dial attempts ConnClientThread makes; at 1 it tries once and never reaches the
		 * 5 s pause.
		 */
		private static final int			RESUME_CONN_RETRY_COUNT				= 1;
		
		/**
		 * Peer address of the current link. It is kept through destroyConnectedSocketInternal so a
		 * resume can target and verify it, and only destroyConnectedSocket clears it.
		 */
		private String						mRemoteAddress				= null;
		private Object						mSetSocketLock				= new Object();
		/**
		 * Every path in this class sets both fields to one socket; teardown then closes that
		 * socket only once.
		 */
		private RMSocket						mRcvSocket					= null;
		private RMSocket						mSndSocket					= null;
		private PackageInputOutputStream	mIOS						= null;
		/**
		 * Set after a successful handshake and cleared only by destroyConnectedSocket, so it stays
		 * true while a dropped WiFi link is being resumed. isValid tells whether the sockets
		 * actually work.
		 */
		private boolean						isConnected					= false;
		/**
		 * True while initConnectedSocket runs; meanwhile AuthServerThread polls every 100 ms
		 * instead of accepting.
		 */
		private boolean						mIniting					= false;
		private Object						mInitingLock				= new Object();
		/**
		 * Serializes installing sockets between initConnectedSocketInternal and the two resume
		 * threads; each of them checks isValid again inside this lock.
		 */
		private Object						mInitLock					= new Object();
		/**
		 * Serializes full teardown and the internal teardown.
		 */
		private Object						mDestroyLock				= new Object();
		private SendingPackageThread		mSendingPackageThread		= null;
		private ReceivingPackageThread		mReceivingPackageThread		= null;
		
		private Object						mConnServerThreadLock		= new Object();
		/**
		 * Started once by the constructor; listens for resume requests.
		 */
		private ConnServerThread			mConnServerThread			= null;
		
		private Object						mConnClientThreadLock		= new Object();
		private ConnClientThread			mConnClientThread			= null;
		
		// 表明发送端送的太快，需要降速后再传送
		private boolean						mWriteLimitFlag				= false;
		private Timer						mSendPackageReceivedLengthTaskTimer = null;
		
		/********************************************************
		 * 功能：ConnectedSocket 创建与销毁
		 *******************************************************/
		
		public boolean isConnected()
		{
			return isConnected;
		}
		
		public boolean isResumingConnection()
		{
			return isConnected && (isValid() == false);
		}
		
		/**
		 * Requires both sockets connected and the stream wrapper present. As soon as this turns
		 * false, the receiving thread stops and the sender refuses to write.
		 */
		public boolean isValid()
		{
			return mRcvSocket != null && mRcvSocket.isConnected()
					&& mSndSocket != null && mSndSocket.isConnected()
					&& mIOS != null;
		}
		
		public boolean isInitingConnectedSocket()
		{
			return mIniting;
		}
		
		/**
		 * Starting the resume listener here means it runs for the life of the object, whether or
		 * not a link exists.
		 */
		public RMConnectedSocket()
		{
			super();
			// 开启socket以便接收重连
			startConnServerThread();
		}
		
		private void startConnServerThread()
		{
			synchronized (mConnServerThreadLock)
			{
				Log.i(TAG, "startConnServerThread");
				if (mConnServerThread == null)
				{
					Log.i(TAG, "startConnServerThread, do");
					mConnServerThread = new ConnServerThread();
					mConnServerThread.start();
				}
			}
		}//end startConnServerThread()
		
		/**
		 * A new client thread is created only when none exists or the previous one has finished,
		 * so overlapping interruptions start at most one resume.
		 */
		private void startConnClientThread(String remoteAddress)
		{
			synchronized (mConnClientThreadLock)
			{
				Log.i(TAG, "startConnServerThread");
				if (mConnClientThread == null || mConnClientThread.isAlive() == false)
				{
					Log.i(TAG, "startConnServerThread, do");
					mConnClientThread = new ConnClientThread(remoteAddress);
					mConnClientThread.start();
				}
			}
		}//end startConnClientThread()
		 
		private void stopConnClientThread()
		{
			synchronized (mConnClientThreadLock)
			{
				Log.i(TAG, "stopConnClientThread");
				if (mConnClientThread != null)
				{
					Log.i(TAG, "stopConnClientThread, do");
					mConnClientThread.stopConnClientThread();
					mConnClientThread = null;
				}
			}//end synchronized
		}//end stopConnClientThread()
		
		/**
		 * mIniting is true for the whole call and is cleared even on exceptions. An IOException
		 * means init failed and the socket is already closed; false means init failed and the
		 * caller still owns the socket.
		 */
		public boolean initConnectedSocket(RMSocket socket, String remoteAddress) throws IOException
		{
			synchronized (mInitingLock)
			{
				try
				{
					mIniting = true;
					return initConnectedSocketInternal(socket, remoteAddress);
				}
				catch (IOException e)
				{
					throw e;
				}
				finally
				{
					mIniting = false;
				}
			}//end lock mInitingLock
		}//end initail connected socket
		
		//1.destoryConnectedSocket
		//2.set mRemoteAddress, mRcvSocket,mSndSocket=socket
		//3.initConnectedSocketInternal
		//4.catch exception close the socket   throw ioexception
		public boolean initConnectedSocketInternal(RMSocket socket, String remoteAddress) throws IOException
		{
			// An empty address returns false before the socket is stored. Any exception tears the
			// link down again, closes the given socket and is rethrown as IOException.
			boolean result = false;
			try
			{
				// 先释放可能存在的socket
				destroyConnectedSocket();
				if (TextUtils.isEmpty(remoteAddress))
				{
					Log
							.e(TAG,
									"initConnectedSocket, failed, invalid remoteAddress");
					return false;
				}//end if
				
				synchronized (mInitLock)
				{
					mRemoteAddress = remoteAddress;
					synchronized (mSetSocketLock)
					{
						mRcvSocket = socket;
						mSndSocket = socket;
					}//lock set socket						
					result = initConnectedSocketInternal();
				}//end lock mInitLock
			}//end try
			catch (Exception e)
			{
				e.printStackTrace(System.err);
				destroyConnectedSocket();
				if (socket != null)
				{
					socket.close();
				}
				throw new IOException("IOException, RMConnectedSocket init failed");
			}//end catch
			return result;
		}//end initail connected socket internal
		
		//handshake, set ios, start sending package thread | receiving package thread, set isConnected=true
		private static final int CONN_CMD_VERFY = 1;
		/**
		 * One-byte handshake after authentication: the client role writes 1 and the server role
		 * must answer 2. Roles come from ServiceConfig.isServer, not from which side dialed. Any
		 * other byte, or an I/O error, makes init return false.
		 */
		private static final int CONN_CMD_VERFY_PASS = 2;
		/**
		 * Used both for the first connection and for a resume. Threads are created only when
		 * absent, which holds after any teardown because destroyConnectedSocketInternal clears
		 * both. isConnected is set last, after the threads have started.
		 */
		private boolean initConnectedSocketInternal()
		{
			boolean result = false;
			try
			{
				InputStream is = mRcvSocket.getInputStream();
				OutputStream os = mSndSocket.getOutputStream();
				int rec, res;
				if (ServiceConfig.isServer())
				{
					rec = is.read();// 收
					if (rec == CONN_CMD_VERFY)
					{
						// 发
						os.write(CONN_CMD_VERFY_PASS);
					}
					else
					{
						return false;
					}
				}
				else
				{
					// 发
					os.write(CONN_CMD_VERFY);
					// 收
					res = is.read();
					if (res != CONN_CMD_VERFY_PASS)
					{
						return false;
					}
				}
			}
			catch (IOException e)
			{
				e.printStackTrace(System.err);
				return false;
			}

			// setTimeout for read block
			try
			{
				mRcvSocket.setSoTimeout(SOCKET_TIMEOUT);
				if (mRcvSocket != mSndSocket)
				{
					mSndSocket.setSoTimeout(SOCKET_TIMEOUT);
				}
			}
			catch (SocketException e)
			{
				e.printStackTrace(System.err);
			}
			
			mIOS = new PackageInputOutputStreamSimple(mRcvSocket, mSndSocket);
			
			if (isValid() == true)
			{
				if (mSendingPackageThread == null)
				{
					mSendingPackageThread = new SendingPackageThread();
					mSendingPackageThread.start();
				}
				if (mReceivingPackageThread == null)
				{
					mReceivingPackageThread = new ReceivingPackageThread();
					mReceivingPackageThread.start();
				}
				
				Log.i(TAG, "initConnectedSocketInternal, connected");
				
				isConnected = true;
				result = true;
			}
			else
			{
				Log
						.e(TAG,
								"initConnectedSocketInternal, failed, invalid Connected Socket");
			}//
			return result;
		}//end initail connected socket internal
		
		/**
		 * @fn destroyConnectedSocket
		 * @brief . function:destroy connectedsocket and the relative thread ,socket
		 *          .set the state of connectedsocket
		 */
		public void destroyConnectedSocket()
		{
			// Full teardown: clears flow control and the peer address, stops any resume attempt,
			// then closes the threads and sockets. isConnected is cleared even if a step throws.
			// Queued outgoing packages are left alone; destroyEnv is what clears them.
			try
			{
				synchronized (mDestroyLock)
				{
					mWriteLimitFlag = false;
					if (mSendPackageReceivedLengthTaskTimer != null)
					{
						mSendPackageReceivedLengthTaskTimer.cancel();
						mSendPackageReceivedLengthTaskTimer = null;
					}
					
					mRemoteAddress = null;
					
					// 在重连过程中，先关闭重连尝试
					stopConnClientThread();
					
					destroyConnectedSocketInternal();
				}
				System.gc();
				System.gc();
				System.gc();
			}
			catch (Exception e)
			{ 
				e.printStackTrace(System.err);
			}
			isConnected = false;
		}
		
		/**
		 * @fn destroyConnectedSocketInternal
		 * @brief . function:stop the sending and receiving threads and close mRcvSocket
		 *        and mSndSocket .called on: 1.destroyConnectedSocket 2.onConnectionInterupted
		 */
		private void destroyConnectedSocketInternal()
		{
			// Stops both threads and closes the stream wrapper and sockets, but keeps isConnected
			// and mRemoteAddress. onConnectionInterupted relies on those two to attempt a resume.
			try
			{
				if (mSendingPackageThread != null)
				{
					mSendingPackageThread.stopSendingPackageThread();
					mSendingPackageThread = null;
				}
				if (mReceivingPackageThread != null)
				{
					mReceivingPackageThread.stopReceivingPackage();
					mReceivingPackageThread = null;
				}
				
				if (mIOS != null)
				{
					mIOS.close();
					mIOS = null;
				}
				
				// Compared before any field is cleared, so a socket used for both directions is
				// closed only once.
				boolean isSameSocket = mRcvSocket == mSndSocket;
				Log.i(TAG,
						"destroyConnectedSocketInternal, isSameSocket = "
								+ isSameSocket);
				synchronized (mSetSocketLock)
				{
					if (mRcvSocket != null)
					{
						mRcvSocket.close();
						mRcvSocket = null;
					}
					if (isSameSocket == false && mSndSocket != null)
					{
						mSndSocket.close();
						mSndSocket = null;
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace(System.err);
			}
		}
		
		/********************************************************
		 * 功能：package的发送，接收与解析
		 *******************************************************/
		
		public void wakeUpSendingPackageThread()
		{
			// Read into a local first because teardown may null the field at any moment.
			SendingPackageThread sendingPackageThread = mSendingPackageThread;
			if (sendingPackageThread != null)
			{
				sendingPackageThread.wakeUp();
			}
		}
		
		private void onReceivingThreadStopped()
		{
			// 避免该事件在receiving线程内被处理，否则receving线程的任务就无法正常结束
			new Thread()
			{
				public void run()
				{
					onConnectionInterupted(EVENT_RECEIVEDATA_EXCEPTION);
				}
			}.start();
		}
		
		private void onSendingThreadStopped()
		{
			// 避免该事件在sending线程内被处理，否则sending线程的任务就无法正常结束
			new Thread()
			{
				public void run()
				{
					onConnectionInterupted(EVENT_SENDDATA_EXCEPTION);
				}
			}.start();
		}
		
		/**
		 * With settings service state 3, WiFi and a known peer, a resume is started and no event
		 * is raised; ConnClientThread raises one later if the resume fails. State 1 ends silently.
		 * Every other case, Bluetooth included, passes the event on.
		 */
		private void onConnectionInterupted(int event)
		{
			Log.i(TAG,
					"onConnectionInterupted, event = "
							+ ScreenShareService.getEventDesc(event));
			
			synchronized (mDestroyLock)
			{
				destroyConnectedSocketInternal();
			}
			
			int serviceState = ScreenShareSettings.singleton().getServiceState();
			Log.i(TAG, "onConnectionInterupted, service state = "
					+ ServiceState.stringDesc(serviceState));
			if (serviceState == 3)
			{
				int networkType = ScreenShareSettings.singleton()
						.getNetworkType();
				Log.i(TAG, "onConnectionInterupted, mRemoteAddress = "
						+ mRemoteAddress);
				if (networkType == 0 && !TextUtils.isEmpty(mRemoteAddress))
				{
					// 先执行retry，不发送onEvent
					startConnClientThread(mRemoteAddress);
					Log
							.i(TAG,
									"onConnectionInterupted, try to resume connection");
					return;
				}
			}
			else if (serviceState == 1)
			{
				return;
			}
			ScreenShareService.onEvent(event, null);
		}
		
		/**
		 * Dials the peer's second WiFi port to resume a dropped link. In the server role it only
		 * sends the request byte and closes. In the client role it expects 102, echoes it and
		 * installs the socket, while the peer's ConnServerThread does the same on its side. It
		 * waits while the local ConnServerThread is handling a resume, and stops as soon as the
		 * link is valid again.
		 */
		private class ConnClientThread extends Thread
		{
			private String	mRemoteAddress	= null;
			private boolean	mStoped			= false;
			
			public ConnClientThread(String remoteAddress)
			{
				mRemoteAddress = remoteAddress;
			}
			
			public void stopConnClientThread()
			{
				if (mStoped == false)
				{
					mStoped = true;
					interrupt();
				}
			}
			
			public void run()
			{
				try
				{
					// 只有WIFI 才需要重连
					int theNetworkType = ScreenShareSettings.singleton()
							.getNetworkType();
					if (theNetworkType != 0)
					{
						Log.e(TAG, "ConnClientThread, current network is BT");
						return;
					}
					
					int tryCount = 0;
					RMSocket sock = null;
					boolean needResetCurrentSocket = false;
					while (true)
					{
						if (mStoped)
						{
							Log.i(TAG, "ConnClientThread, stopped");
							return;
						}
						else if (isValid())
						{
							Log.i(TAG, "ConnClientThread, connection resumed");
							return;
						}
						else if (mConnServerThread.isResumingConnection())
						{
							Thread.sleep(100);
							continue;
						}
						
						Log.i(TAG, "ConnClientThread, start connect, tryCount = "	+ tryCount);
						sock = connectToServer(mRemoteAddress);
						
						Log.i(TAG,
								"ConnClientThread, start connect, mStoped = "
										+ mStoped + ", sock = " + sock);
						// needResetCurrentSocket is true when the dial failed or the thread was
						// stopped. Together with sock being null, it decides the final event.
						needResetCurrentSocket = sock == null;
						if (mStoped)
						{
							if (sock != null)
							{
								sock.close();
								sock = null;
							}
							needResetCurrentSocket = true;
							break;
						}//END IF STOPPED
						else if (sock != null)
						{
							if (sock.isConnected())
							{
								Log.i(TAG, "ConnClientThread, connection is ok");
								InputStream is = sock.getInputStream();
								OutputStream os = sock.getOutputStream();
								os.write(RESUME_CONN_REQ);
								if (ServiceConfig.isServer() == false)
								{
									int res = is.read();
									Log.i(TAG, "ConnClientThread, res = " + res);
									if (res == RESUME_CONN_RES_SUC)
									{
										// Under mInitLock the socket is installed only if the link
										// is still invalid, since ConnServerThread may have
										// restored it in the meantime.
										synchronized (mInitLock)
										{
											os.write(RESUME_CONN_RES_SUC);
											if (isValid() == false)
											{
												Log.i(TAG, "ConnClientThread, connected");
												synchronized (mSetSocketLock)
												{
													mRcvSocket = sock;
													mSndSocket = sock;
												}
												// On handshake failure the fields are cleared and
												// the socket closed, so sock ends null and the
												// failure event follows.
												if (initConnectedSocketInternal() == false)
												{
													Log.e(TAG,	"ConnClientThread, initConnectedSocketInternal failed");
													// 接收失败
													synchronized (mSetSocketLock)
													{
														mRcvSocket = null;
														mSndSocket = null;
														mIOS = null;
													}
													if (sock != null)
													{
														sock.close();
														sock = null;
													}
												}
											}//if is valid
										}//end lock mInitLock
									}//res == RESUME_CONN_RES_SUC
									else
									{
										if (sock != null)
										{
											sock.close();
											sock = null;
										}
									}
								}//isserver
								else
								{
									sock.close();
									sock = null;
								}
								break;
							}//end connected
							else
							{
								if (sock != null)
								{
									sock.close();
									sock = null;
								}
							}//connected
						}//socket!=null
						
						tryCount = tryCount + 1;
						if (tryCount >= RESUME_CONN_RETRY_COUNT)
						{
							break;
						}//end if
						// 间隔5s再次检测
						Thread.sleep(1000 * 5);
					}//end while true
					
					// 连接失败后通知Service
					if (sock == null)
					{
						// Event rule: the client role reports EVENT_SENDDATA_EXCEPTION whenever
						// sock ended null. The server role reports only when the dial failed or
						// the thread was stopped, because its normal path closes the socket
						// itself.
						if (ServiceConfig.isServer() == false || needResetCurrentSocket)
						{
							Log.e(TAG, "ConnClientThread, connect failed");
							ScreenShareService.onEvent(EVENT_SENDDATA_EXCEPTION, null);
						}//if not server
					}//if socketnull
				}//end try
				catch (Exception e)
				{
					e.printStackTrace();
				}//catch
				mStoped = true;
			}//end run
			
			/**
			 * Dials the second WiFi port with a 3 s connect timeout; returns null on Bluetooth or
			 * on any failure.
			 */
			private RMSocket connectToServer(String remoteAddress)
			{
				RMSocket sock = null;
				try
				{
					// 只有WIFI 才需要重连
					int theNetworkType = ScreenShareSettings.singleton().getNetworkType();
					if (theNetworkType == 0)
					{
						Socket tcpSocket = new Socket();
						tcpSocket.connect(new InetSocketAddress(InetAddress.getByName(remoteAddress), ServiceConfig.getSecondWifiPort()), 3*1000);
						sock = new RMSocket(tcpSocket);
					}//end if
					else if (theNetworkType == 1)
					{
						Log.e(TAG, "connectToServer, current network is BT, refuse connect");
					}//end else
				}//end try
				catch (Exception e)
				{
					e.printStackTrace();
					if (sock != null)
					{
						sock.close();
						sock = null;
					}//end if
				}//end catch
				return sock;
			}//end method
		}//end class
		
		/**
		 * Accepts resume connections on the second WiFi port, one at a time, in an endless loop.
		 * The first byte must be 101, the peer address must equal mRemoteAddress and the link must
		 * be invalid. Only the server role then accepts: it answers 102 and waits for 102 back
		 * before installing the socket.
		 */
		private class ConnServerThread extends Thread
		{
			private RMServerSocket	mServerSocket	= null;
			/**
			 * True while a resume request is being processed; ConnClientThread polls it so it does
			 * not dial at the same time.
			 */
			private boolean			isResuming		= false;
			
			public ConnServerThread()
			{
			}
			
			public boolean isResumingConnection()
			{
				return isResuming;
			}
			
			public void run()
			{
				try
				{
					RMSocket sock = null;
					mServerSocket = new RMServerSocket(new ServerSocket(ServiceConfig.getSecondWifiPort()));
					if (mServerSocket != null)
					{
						while (true)
						{
							Log.i(TAG, "ConnServerThread, start accept");
							sock = mServerSocket.accept();
							try
							{
								boolean rt = false;
								if (sock != null)
								{
									if (sock.isConnected())
									{
										InputStream is = sock.getInputStream();
										OutputStream os = sock.getOutputStream();
										
										String remoteAddress = sock.getAddress();
										if (remoteAddress == null)
										{
											remoteAddress = "";
										}
										int res = is.read();
										Log.i(TAG,
												"ConnServerThread, resume connect 0, req = "
														+ res);
										if (RESUME_CONN_REQ == res)
										{
											// The request is classified next. No remembered peer,
											// or another address, gets 103 and a 300 ms pause so
											// the client can read it. A still-valid link gets 104
											// and the socket is dropped. Otherwise only the server
											// role answers 102 and installs the socket after the
											// client echoes 102.
											isResuming = true;
											// 收到重连请求了
											if (TextUtils.isEmpty(mRemoteAddress)
													|| remoteAddress.equals(mRemoteAddress) == false)
											{
												// 不是同一客户端
												os.write(RESUME_CONN_RES_FAIL_INVALID_CLIENT);
												Log
														.e(TAG,
																"ConnServerThread, resume connect failed");
												// 如果不等待，客户端有可能直接就关闭了
												SystemClock.sleep(300);
											}
											else if (isValid())
											{
												os.write(RESUME_CONN_RES_FAIL);
												Log
														.e(TAG,
																"ConnServerThread, resume connect failed, connection is valid");
												// 如果不等待，客户端有可能直接就关闭了
												SystemClock.sleep(300);
												if (sock != null)
												{
													sock.close();
												}
												continue;
											}//end if
											else if (ServiceConfig.isServer())
											{
												os
														.write(RESUME_CONN_RES_SUC);
												Log
														.i(TAG,
																"ConnServerThread, resume connect 1");
												
												res = is.read();	
												Log
														.i(TAG,
																"ConnServerThread, resume connect 2, req = "
																		+ res);
												if (res == RESUME_CONN_RES_SUC)
												{
													stopConnClientThread();
													
													synchronized (mInitLock)
													{												
														if (isValid() == false)
														{
															synchronized (mSetSocketLock)
															{
																mRcvSocket = sock;
																mSndSocket = sock;
															}
															
															if (initConnectedSocketInternal())
															{
																rt = true;
															}
															else
															{
																Log
																		.e(TAG,
																				"ConnServerThread, resume connect failed, cannot initConnectedSocketInternal");
																// 接收失败
																synchronized (mSetSocketLock)
																{
																	mRcvSocket = null;
																	mSndSocket = null;
																	mIOS = null;
																}
															}
														}
													}//end lock mInitLock
												}//end if res == RESUME_CONN_RES_SUC
												else
												{
													Log
															.e(TAG,
																	"ConnServerThread, resume connect failed, remote refused");
												}//end if res == RESUME_CONN_RES_SUC
											}//endif server
										}//end server receive RESUME_CONN_REQ
									}
									else
									{
										Log
												.e(TAG,
														"ConnServerThread, resume connect failed, connSocket invalid");
									}//end if
									
									// Any socket that was not installed is closed here.
									if (rt == false)
									{
										if (sock != null)
										{
											sock.close();
											sock = null;
										}
									}//end rt == false
								}//EN SOCKET != NULL
								
								// In the server role, every accepted connection that is not
								// installed raises EVENT_RECEIVEDATA_EXCEPTION, including one
								// whose first byte was not 101.
								if (sock == null)
								{
									if (ServiceConfig.isServer())
									{
										Log.e(TAG,
												"ConnServerThread, resume connection failed");
										
										// 恢复连接失败，就断开吧
										ScreenShareService.onEvent(EVENT_RECEIVEDATA_EXCEPTION, null);
									}//end if
								}//end if sock==null
							}//try
							catch (Exception e)
							{
								e.printStackTrace(System.err);
							}
							finally
							{
								isResuming = false;
							}
						}//end while true
					}//end if mServerSocket != null
					Log.e(TAG, "ConnServerThread, Listen failed");
				}
				catch (Exception e)
				{
					e.printStackTrace(System.err);
				}
			}//end run
		}//end class ConnServerThread
		
		//Package received processing thread
		class ReceivingPackageThread extends Thread
		{
			/**
			 * Routes each package by ID: 8 to the data processor, 21 to 24 and 28 to the file
			 * processor, everything else to the command processor. The three processors are
			 * started here and stopped together in stopReceivingPackage.
			 */
			private boolean								mRunning					= false;
			private ElementProcessor<RMPackage>			mPackageCommandProcessor	= null;
			private ElementProcessor<RMPackage>			mPackageDataProcessor		= null;
			private ElementProcessor<RMPackage>			mPackageFileProcessor		= null;
			
			public ReceivingPackageThread()
			{
				this.setName("RMConnection-ReceivingPackageThread");
				
				mRunning = true;
				mPackageCommandProcessor = new PackageCommonProcessor();
				mPackageDataProcessor = new PackageDataProcessor();
				mPackageFileProcessor = new PackageFileProcessor();
				mPackageCommandProcessor.startProcessor();
				mPackageDataProcessor.startProcessor();
				mPackageFileProcessor.startProcessor();
			}
			
			public void stopReceivingPackage()
			{
				mRunning = false;
				
				mPackageCommandProcessor.stopProcessor();
				mPackageDataProcessor.stopProcessor();
				mPackageFileProcessor.stopProcessor();
				
				if (isInterrupted() == false)
				{
					interrupt();
				}
			}
			
			/**
			 * Every received package resets the tick watchdog, and all except IDs 10 and 11 take a
			 * wake lock. A null package is logged and reading continues. An invalid link or any
			 * exception ends the loop through onReceivingThreadStopped, which handles the
			 * interruption on a new thread.
			 */
			public void run()
			{
				while (mRunning)
				{
					try
					{
						if (isValid())
						{
							RMPackage pkg = mIOS.readPackage();
							
							if (pkg != null)
							{
								resetTickVar(System.currentTimeMillis());//get the time of receiving package and set mLastActiveTime
								
								if (pkg.mID != 10 && pkg.mID != 11)
								{
									ScreenShareService.createWakeLock();
								}
								//just add element to the tail of thread queue respectively
								switch (pkg.mID)
								{
								case 8:
									mPackageDataProcessor.push(pkg);
									break;
								case 21:
								case 22:
								case 23:
								case 24:
								case 28:
									mPackageFileProcessor.push(pkg);
									break;
								default:
									mPackageCommandProcessor.push(pkg);
								}//end switch
							}//END IF PKG != null
							else
							{
								Log.i(TAG, "ReceivingPackageThread, received Package is invalid");
							}//end else 
						}//end if is valid
						else
						{
							Log.i(TAG, "ReceivingPackageThread, ConnectedSocket is invalid, stop receiving");
							
							onReceivingThreadStopped();
							break;
						}//end else 
					}//END TRY
					catch (Exception e)
					{
						e.printStackTrace(System.err);
						
						onReceivingThreadStopped();
						break;
					}//end catch
				}//end while mrunning
			}
			
			class PackageCommonProcessor extends ElementProcessor<RMPackage>
			{
				public PackageCommonProcessor()
				{
					super("PackageCommonProcessor");
				}
				
				public void process(RMPackage mPackageInput)
				{
					try
					{
						switch (mPackageInput.mID)
						{
						// Result package. id 150 is the peer's received-length report: it either
						// sets mWriteLimitFlag to pause local sending, or clears the flag and
						// wakes the sender. Other ids carry optional text for
						// ScreenShareService.onResult.
						case 1:// RESULT 
						{
							mPackageInput.seekToData();
							int id = mPackageInput.readInteger();
							if (id == 150)
							{
								int remoteReceivedLength = mPackageInput.readInteger();
								
								if ((mIOS != null) && (mIOS.needWriteLimit(remoteReceivedLength)))
								{// 发送端的速度超过了接收端的速度，需要降速
									Log.i("ElementProcessor", "processPackage, need write limit");
									mWriteLimitFlag = true;
								}
								else
								{
									Log.i("ElementProcessor", "processPackage, no need write limit");
									mWriteLimitFlag = false;
									wakeUpSendingPackageThread();// 通知发送端可以发送包了
								}//end if
								break;
							}//end if length
							
							int size = mPackageInput.readInteger();
							if (size > 0)
							{
								synchronized (mBuffer)
								{
									resize(size);
									mPackageInput.readData(mBuffer, 0, size);
									ScreenShareService.onResult(id,	new String(mBuffer, 0, size));
								}
							}//end if size
							else
							{
								ScreenShareService.onResult(id, null);
							}//if else size
						}
							break;
						// Register info string, length-prefixed as sendRegisterInfos writes it.
						case 2:
							mPackageInput.seekToData();
							String s = mPackageInput.readString("UTF-8");
							ScreenShareService.onSendRegisterInfos(s);
							break;
						case 3:
							Log.i("ok", "receive Disconnect package");
							ScreenShareService.onDisconnect();
							break;
						case 4:
							Log.i("ok", "receive forget package");
							ScreenShareService.onForget();
							break;
						case 5:
							Log.i("ok", "receive turn off package");
							ScreenShareService.onTurnOff();
							break;
						case 6:
							Log.i("ok", "receive turn off package");
							ScreenShareService.onNetworkSwitch();
							break;
						// Remote intent: length-prefixed UTF-8 text decoded with IntentTools; a
						// zero length does nothing.
						case 7:
							mPackageInput.seekToData();
							
							int size1 = mPackageInput.readInteger();
							if (size1 > 0)
							{
								synchronized (mBuffer)
								{
									resize(size1);
									mPackageInput.readData(mBuffer, 0, size1);
								}
								
								Intent intent = IntentTools.createIntentFromString(new String(mBuffer, 0, size1, "UTF-8"));
								ScreenShareService.onSendRemoteIntent(intent);
							}//end if size1 > 0
							break;
						// Tick from the peer, answered with ID 11. ID 11 itself needs no case
						// because the read loop has already reset the watchdog.
						case 10:
							sendTickResp();
							break;
						// Fields are read in sendEnableAppConnection order; the sender's local
						// package arrives first and is read as remotePackage.
						case 12:
						{
							mPackageInput.seekToData();
							
							String remotePackage = mPackageInput
									.readString("UTF-8");
							String curPackage = mPackageInput.readString("UTF-8");
							
							Intent intent = null;
							int size2 = mPackageInput.readInteger();
							Log.i("ElementProcessor",
									"RMConnection Received Message ID_ENABLE_SS, activityIntent size = "
											+ size2);
							if (size2 > 0)
							{
								byte[] buffTemp = new byte[size2];
								mPackageInput.readData(buffTemp, 0,buffTemp.length);
								String temp = new String(buffTemp, "UTF-8");
								intent = IntentTools.createIntentFromString(temp);
							} // if
							
							String tipMessage = mPackageInput.readString("UTF-8");
							String marketUrl = mPackageInput.readString("UTF-8");
							
							Log.i("ElementProcessor","Receive EnableScreenShare Request From Package :" + remotePackage);
							ScreenShareService.onEnableAppConnection(remotePackage,
									curPackage, intent, tipMessage, marketUrl);
						}
							break;
							
						// The error message that follows the result is not read.
						case 13:
						{
							Log.i("ElementProcessor", "Receive EnableScreenShare Responsce!");
							mPackageInput.seekToData();
							String packageName = mPackageInput.readString("UTF-8");
							int result = mPackageInput.readInteger();
							
							ScreenShareService.onEnableAppConnectionResp(
									packageName, result);
						}
							break;
						case 14:
						{
							Log.i("ElementProcessor", "Receive DisableScreenShare!");
							mPackageInput.seekToData();
							
							String remotePackageName = mPackageInput.readString("UTF-8");
							String packageName = mPackageInput.readString("UTF-8");
							
							Log.i("test", "onReceiveDisableSS  " + remotePackageName + "  ***** " + packageName);
							ScreenShareService.onDisableAppConnection(remotePackageName, packageName);
						}
							break;
						case 15:
						{
							Log.i("ElementProcessor", "Receive DisableScreenShare Responsce!");
							mPackageInput.seekToData();
							String packageName = mPackageInput.readString("UTF-8");
							int result = mPackageInput.readInteger();
							ScreenShareService.onDisableAppConnectionResp(
									packageName, result);
						}
							break;
						// Fields are read in sendShowRemoteNotification order. The icon and intent
						// lengths are capped at 1 MiB, and a larger one abandons the package
						// through the catch. A zero-length icon becomes a null Bitmap.
						case 26:
						{
							
							mPackageInput.seekToData();
							String packageName = mPackageInput.readString("UTF-8");
							String curPackage = mPackageInput.readString("UTF-8");
							int id = mPackageInput.readInteger();
							
							int iconSize = mPackageInput.readInteger();
							if (iconSize > 1024 * 1024)
							{
								throw new ArraySizeTooLargeException("ArraySizeTooLargeException: want "	+ iconSize);
							}
							
							byte[] iconBuff = new byte[iconSize];
							mPackageInput.readData(iconBuff);
							
							String title = mPackageInput.readString("UTF-8");
							String message = mPackageInput.readString("UTF-8");
							
							int defaultFlags = mPackageInput.readInteger();
							int pendingState = mPackageInput.readInteger();
							int pendingRequestCode = mPackageInput.readInteger();
							
							int intentSize = mPackageInput.readInteger();
							if (intentSize > 1024 * 1024)
							{
								throw new ArraySizeTooLargeException("ArraySizeTooLargeException: want "	+ intentSize);
							}
							
							byte[] intentBuff = new byte[intentSize];
							mPackageInput.readData(intentBuff);
							
							int pendingFlags = mPackageInput.readInteger();
							
							Bitmap largeIcon = bytes2Bimap(iconBuff);
							Intent pendingIntent = IntentTools.createIntentFromString(new String(intentBuff));
							
							ScreenShareService.onShowRemoteNotification(packageName,
									curPackage, id, largeIcon, title, message,
									defaultFlags, pendingState, pendingRequestCode,
									pendingIntent, pendingFlags);
						}
							break;
						case 27:
						{
							mPackageInput.seekToData();
							
							String packageName = mPackageInput.readString("UTF-8");
							String curPackage = mPackageInput.readString("UTF-8");
							int id = mPackageInput.readInteger();
							
							ScreenShareService.onCancelRemoteNotification(packageName, curPackage, id);
						}
							break;
						}//end switch
					}// endtry
					catch (Exception e)
					{
						Log.e("ElementProcessor", "Exception during Receiving data");
						e.printStackTrace(System.err);
					}//endcatch
				}//end method
			}//end class PackageCommonProcessor extends ElementProcessor<RMPackage>
			
			/**
			 * Handles ID 8 media data; onElementSize reports each package's byte size to
			 * ElementProcessor.
			 */
			class PackageDataProcessor extends ElementProcessor<RMPackage>
			{
				public PackageDataProcessor()
				{
					super("PackageDataProcessor");
				}
				
				protected int onElementSize(RMPackage element)
				{
					return element == null ? 0 : element.mBuffer.mSize;
				}
				
				/**
				 * Body as written by sendData: the package name, then a length-prefixed payload
				 * capped at 1 MiB. An empty name or a non-positive size is only logged.
				 */
				public void process(RMPackage mPackageInput)
				{
					try
					{
						switch (mPackageInput.mID)
						{
						case 8:
							mPackageInput.seekToData();
							
							String packageName = mPackageInput.readString("UTF-8");
							
							int size3 = mPackageInput.readInteger();
							
							if (!TextUtils.isEmpty(packageName) && size3 > 0)
							{
								if (size3 > 1024 * 1024)
								{
									throw new ArraySizeTooLargeException("ArraySizeTooLargeException: want " + size3);
								}
								
								byte[] buff = new byte[size3];
								mPackageInput.readData(buff, 0, size3);
								ScreenShareService.informReceivedData(packageName, buff);
							}//end if packagename & size3>0
							else
							{
								Log.e("ElementProcessor", "Received invalid Data");
							}//end if else 
							break;
						}//end switch
					}//end try
					catch (Exception e)
					{
						Log.e("ElementProcessor", "Exception during Receiving data");
						e.printStackTrace(System.err);
					}//end catch
				}//end method
			}//end PackageDataProcessor
			
			/**
			 * Passes file packages unchanged to ScreenShareService.onFilePackage; other IDs are
			 * ignored.
			 */
			class PackageFileProcessor extends ElementProcessor<RMPackage>
			{
				public PackageFileProcessor()
				{
					super("PackageFileProcessor");
				}
				
				public void process(RMPackage mPackageInput)
				{
					try
					{
						switch (mPackageInput.mID)
						{
						case 21:
						case 22:
						case 23:
						case 24:
						case 28:
							ScreenShareService.onFilePackage(mPackageInput);
							break;
						}
					}
					catch (Exception e)
					{
						Log.e("ElementProcessor", "Exception during Receiving data");
						e.printStackTrace(System.err);
					}
				}//ednmethed process
			}//end class PackageFileProcessor
		}//end class ReceivingPackageThread
		
		//send thread
		private class SendingPackageThread extends Thread
		{
			/**
			 * Drains mPackageOutputList from the head and writes each package through mIOS. It
			 * waits while the queue is empty or flow control is active, and sendPackage or a
			 * cleared limit wakes it. A failed write puts the package back at the head, restores
			 * the size total and reports through onSendingThreadStopped. The queue survives a
			 * resume, so that package is written first on the new link.
			 */
			private boolean	mRunning	= true;
			private Object	mWriteLock	= new Object();
			
			public SendingPackageThread()
			{
				this.setName("RMConnection-SendingPackageThread");
			}
			
			public void stopSendingPackageThread()
			{
				mRunning = false;
				if (isInterrupted() == false)
				{
					interrupt();
				}
			}
			
			public void wakeUp()
			{
				synchronized (mWriteLock)
				{
					mWriteLock.notifyAll();
				}
			}
			
			public void run()
			{
				Log.i(TAG, "SendingPackageThread, run, started");
				while (mRunning)
				{
					RMPackage pkg = null;
					
					if (mPackageOutputList.size() == 0
							|| mWriteLimitFlag == true)
					{
						try
						{
							synchronized (mWriteLock)
							{
								// Both conditions are checked again under mWriteLock just before
								// waiting.
								if (mPackageOutputList.size() == 0
										|| mWriteLimitFlag == true)
								{
									mWriteLock.wait();
								}
							}
						}
						catch (InterruptedException e)
						{
							e.printStackTrace(System.err);
							break;
						}
					}
					else
					{
						synchronized (mSendingLock)
						{

							if (mPackageOutputList.size() > 0)
							{
								pkg = mPackageOutputList.remove(0);
								// The guard keeps the size total from going negative.
								if (pkg.mBufferLimited
										&& mPackageOutputSize >= pkg.mBuffer.mSize)
								{
									mPackageOutputSize -= pkg.mBuffer.mSize;
								}
							}
						}
						
						// Empty packages are dropped without any report.
						if (pkg != null && pkg.mBuffer.mSize > 0)
						{
							// 发送的是媒体数据包，需要做app连接检查
							if (pkg.mID == 8
									&& ScreenShareSettings.singleton()
											.checkAppConnection(pkg.mPackageName) == false)
							{
								// Media data for an app that fails checkAppConnection is dropped,
								// not put back in the queue.
								Log.e(TAG,
										"SendingPackageThread, checkAppConnection failed, donot send DATA, mPackageName = "
												+ pkg.mPackageName);
								continue;
							}
							else if (pkg.check() == false)
							{
								Log.e(TAG,
										"SendingPackageThread, invalid RMPackage, check failed");
								continue;
							}
							else
							{
								if (pkg.mID != 10 && pkg.mID != 11)
								{
									ScreenShareService.createWakeLock();
								}
								
								boolean sent = sendPackage(pkg);
								if (sent == false)
								{
									synchronized (mSendingLock)
									{
										mPackageOutputList.add(0, pkg);
										if (pkg.mBufferLimited)
										{
											mPackageOutputSize += pkg.mBuffer.mSize;
										}
									}
									Log.e(TAG,
											"SendingPackageThread, send package failed, mConnectedSocket is invalid or write failed, throw exception");
									onSendingThreadStopped();
									break;
								}//是否发送
							}//check
						}//end if pkg != null && pkg.mBuffer.mSize > 0
					}//end else
				}//END WHILE MRUNNING
			}//end method
			
			/**
			 * This thread's own sendPackage writes to the socket; it is not
			 * RMConnection.sendPackage, which only queues. Returns false when the link is invalid
			 * or the write fails.
			 */
			private boolean sendPackage(RMPackage p)
			{
				boolean result = false;
				
				try
				{
					if (isValid() == false)
					{
						Log.e(TAG,
								"sendPackage, ConnectedSocket is invalid");
					}
					else
					{
						result = mIOS.writePackage(p);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace(System.err);
				}
				
				return result;
			}
		}//end class SendingPackageThread extends Thread
	}//end class RMConnectedSocket

	/**
	 * PNG is lossless, so the quality argument has no effect. A null bitmap becomes an empty
	 * array, which bytes2Bimap turns back into null.
	 */
	private byte[] bitmap2Bytes(Bitmap bitmap)
	{
		byte[] result = null;
		if (bitmap == null)
		{
			result = new byte[0];
		}
		else
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
			result = baos.toByteArray();
		}
		return result;
	}
	
	/**
	 * BitmapFactory.decodeByteArray returns null for data it cannot decode, so callers get null
	 * for both empty and unreadable input.
	 */
	private Bitmap bytes2Bimap(byte[] b)
	{
		if (b.length != 0)
		{
			return BitmapFactory.decodeByteArray(b, 0, b.length);
		}
		else
		{
			return null;
		}
	}
}
