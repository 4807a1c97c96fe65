/*
 * Tracks timing, a write watchdog and running byte counts for a pair of RMSocket connections that
 * carry RMPackage frames, while subclasses supply readPackage and writePackage. A subclass stamps
 * mWriteTime when a write starts and clears it when the write ends. Once startWriteTimeoutTimer
 * has run, a Timer checks that stamp every second and closes both sockets' streams when one write
 * has lasted six seconds. onPackageWritten and onPackageReceived keep byte totals that wrap, and
 * needWriteLimit compares this side's written total with the peer's received total to decide
 * whether writing should hold off.
 */
package com.galvalia.screenshare.service.synchronize;

import com.galvalia.screenshare.service.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

public class PackageInputOutputStream 
{
	//--------------------------------------------------
	private static final String TAG = "PackageInputOutputStream";
	/**
	 * Largest gap, 204800 bytes, allowed between what this side has written and what the peer
	 * reports received before needWriteLimit returns true.
	 */
	private static final int MAX_WRITE_BUFFER_SIZE = 200*1024;		// 200k
	/**
	 * Milliseconds one write may stay in progress before WriteTimeoutTask closes the streams.
	 */
	private static final int WRITE_TIMEOUT = 6*1000;		
	
	//--------------------------------------------------
	protected final RMSocket mRcvSocket;
	/**
	 * May be the same object as mRcvSocket, in which case close closes it only once.
	 */
	protected final RMSocket mSndSocket;
	
	//--------------------------------------------------
	protected int mWriteDelay = 0;
	
	//--------------------------------------------------
	protected long mWriteTime = 0;
	/**
	 * mWriteTime and mReadTime hold the wall-clock start of the write or read in progress, or 0
	 * when none is running; the subclass sets and clears them.
	 */
	protected long mReadTime = 0;

	
	//------------------------------------------
	private Object mWriteTimeoutTimerLock = new Object();
	/**
	 * Guarded by mWriteTimeoutTimerLock and null while no watchdog runs.
	 */
	private Timer mWriteTimeoutTimer = null;
	
	//--------------------------------------------------
	private Object mCloseLock = new Object();
	
	//--------------------------------------------------
	private int mPackageReceivedLength = 0;
	/**
	 * Totals of whole frame bytes that wrap back past Integer.MAX_VALUE instead of going negative.
	 */
	private int mPackageWrittenLength = 0;
	
	//------------------------------------------
	public PackageInputOutputStream(RMSocket rcv, RMSocket snd)
	{
		mRcvSocket = rcv;
		mSndSocket = snd;
	}
	
	//------------------------------------------
	public final long getWriteTime()
	{
		long time = 0;
		if (mWriteTime != 0) 
		{
			time = System.currentTimeMillis() - mWriteTime;
		}
		return time;
	}
	
	//------------------------------------------
	public final long getReadTime()
	{
		long time = 0;
		if (mReadTime != 0) 
		{
			time = System.currentTimeMillis() - mReadTime;
		}
		return time;
	}
	
	//------------------------------------------
	protected final void startWriteTimeoutTimer()
	{
		try
		{
			synchronized (mWriteTimeoutTimerLock) 
			{
				// A second start keeps the first timer. After stopWriteTimeoutTimer the field is
				// null again, so a fresh Timer is built, because a cancelled Timer cannot take new
				// tasks.
				if (mWriteTimeoutTimer == null) 
				{
					mWriteTimeoutTimer = new Timer();
					// The first check comes after one second, then one each second.
					mWriteTimeoutTimer.schedule(new WriteTimeoutTask(), 1000, 1000);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace(System.err);
		}
	}
	
	//------------------------------------------
	protected final void stopWriteTimeoutTimer()
	{
		try
		{
			synchronized (mWriteTimeoutTimerLock) 
			{
				if (mWriteTimeoutTimer != null) 
				{
					mWriteTimeoutTimer.cancel();
					mWriteTimeoutTimer = null;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace(System.err);
		}
	}
	
	class WriteTimeoutTask extends TimerTask
	{
		@Override
		public void run() 
		{
			try
			{
				// A stamp of 0 means no write is running, so an idle stream never times out.
				if (mWriteTime > 0 && System.currentTimeMillis() - mWriteTime >= WRITE_TIMEOUT)
				{
					Log.i(TAG, "WriteTimeoutTask, WRITE_TIMEOUT, close PackageInputOutputStream");
					onWriteTimeout();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace(System.err);
			}
		}
		
	}
	
	//------------------------------------------
	/**
	 * 当输出数据超过时间
	 * 进行的处理
	 */
	protected void onWriteTimeout()
	{
		// Runs on the Timer thread. The task stays scheduled, so it repeats each second until
		// mWriteTime is cleared or the timer is stopped.
		try
		{
			close();
		}
		catch(Exception e)
		{
			e.printStackTrace(System.err);
		}
	}
	
	
	//--------------------------------------------------
	public RMPackage readPackage() throws IOException, InterruptedException, StopedException, Exception
	{
		// The base version returns null, and PackageInputOutputStreamSimple overrides both reading
		// and writing.
		return null;
	}

	
	//--------------------------------------------------
	public boolean writePackage(RMPackage p) throws IOException, InterruptedException, Exception
	{
		return false;
	}
	
	
	//--------------------------------------------------
	public final void close() throws Exception
	{
		// mCloseLock keeps a close from the timeout and a close from a caller from running at the
		// same time.
		synchronized (mCloseLock) 
		{
			closeStream(mRcvSocket);
			if(mRcvSocket!=mSndSocket)
			{
				closeStream(mSndSocket);				
			}
		}
	}
	//------------------------------------------
	private void closeStream(RMSocket socket)
	{
		try
		{
			InputStream is = socket.getInputStream();
			OutputStream os = socket.getOutputStream();
			if (is != null) 
			{
				is.close();
			}
			if (os != null) 
			{
				os.close();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace(System.err);
		}
	}
	
	
	//--------------------------------------------------
	protected final void onPackageWritten(RMPackage p)
	{
		// max is the room left below Integer.MAX_VALUE. When the frame does not fit, the total
		// wraps to the overflow part: a total of MAX_VALUE-10 plus a 30-byte frame gives 20.
		int max = Integer.MAX_VALUE - mPackageWrittenLength;
		if (max >= p.mBuffer.mSize)
		{
			mPackageWrittenLength += p.mBuffer.mSize;
		}
		else
		{
			mPackageWrittenLength = p.mBuffer.mSize - max;
		}
	}
	
	//--------------------------------------------------
	protected final void onPackageReceived(RMPackage p)
	{
		// Applies the same wrapping as onPackageWritten to received frames.
		int max = Integer.MAX_VALUE - mPackageReceivedLength;
		if (max >= p.mBuffer.mSize)
		{
			mPackageReceivedLength += p.mBuffer.mSize;
		}
		else
		{
			mPackageReceivedLength = p.mBuffer.mSize - max;
		}
	}
	
	//--------------------------------------------------
	public final int getPackageReceivedLength()
	{
		return mPackageReceivedLength;
	}
	
	//--------------------------------------------------
	public final boolean needWriteLimit(int theirPackageReceivedLength)
	{
		boolean needLimit = false;
		
		// Equal totals mean nothing is outstanding, so the result is false.
		if (mPackageWrittenLength > theirPackageReceivedLength)
		{
			int minus = mPackageWrittenLength - theirPackageReceivedLength;
			Log.i(TAG, "needWriteLimit, 1, minus - MAX_WRITE_BUFFER_SIZE = " + (minus-MAX_WRITE_BUFFER_SIZE));
			if (minus >= MAX_WRITE_BUFFER_SIZE)
			{
				needLimit = true;
			}
		}
		else if (mPackageWrittenLength < theirPackageReceivedLength)
		{
			// A written total below the peer's is taken to mean this side has wrapped. With the
			// peer at MAX_VALUE-100 and 300000 written, the gap is 300100, which is at least
			// 204800, so writes are limited.
			int minus = (Integer.MAX_VALUE - theirPackageReceivedLength) + mPackageWrittenLength;
			Log.i(TAG, "needWriteLimit, 2, minus - MAX_WRITE_BUFFER_SIZE = " + (minus-MAX_WRITE_BUFFER_SIZE));
			if (minus >= MAX_WRITE_BUFFER_SIZE)
			{
				needLimit = true;
			}
		}
		
		return needLimit;
	}
}
