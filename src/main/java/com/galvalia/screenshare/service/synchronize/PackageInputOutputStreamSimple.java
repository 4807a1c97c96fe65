/*
 * Reads one frame per call from the receive socket and writes each frame to the send socket in
 * chunks of at most 990 bytes. Both calls stamp mReadTime or mWriteTime on entry and clear it in
 * finally, so the base class watchdog sees only the time spent inside a call. Each successful call
 * updates the base class byte totals.
 */
package com.galvalia.screenshare.service.synchronize;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PackageInputOutputStreamSimple extends PackageInputOutputStream
{
	//---------------------------------------
	private static final String TAG = "PackageInputOutputStreamSimple";
	private final InputStream mRcvIs;
	private final OutputStream mRcvOs;
	private final InputStream mSndIs;
	private final OutputStream mSndOs;
	
	//------------------------------------------
	public PackageInputOutputStreamSimple(RMSocket rcv, RMSocket snd)
	{
		super(rcv,snd);
		mRcvIs = mRcvSocket.getInputStream();
		mRcvOs = mRcvSocket.getOutputStream();
		mSndIs = mSndSocket.getInputStream();
		mSndOs = mSndSocket.getOutputStream();
	}
	//--------------------------------------------------
	@Override
	public RMPackage readPackage() throws IOException, InterruptedException, StopedException, Exception
	{
		RMPackage p = null;
		
		try
		{
			mReadTime = System.currentTimeMillis();
			
			p = new RMPackage();
			// receivePackageFromStream fills p. A false result makes this method return null
			// without counting any bytes.
			if (RMConnection.receivePackageFromStream(p, mRcvIs))
			{
				onPackageReceived(p);
			}
			else
			{
				p = null;
			}
		}
		catch(Exception e)
		{
			// Exceptions are logged and rethrown, and finally still clears mReadTime.
			e.printStackTrace(System.err);
			throw e;
		}
		finally
		{
			mReadTime = 0;
		}
		
		return p;
	}

	//--------------------------------------------------
	@Override
	public boolean writePackage(RMPackage p) throws IOException, InterruptedException, Exception
	{
		try
		{
			mWriteTime = System.currentTimeMillis();
			
			// write in chunks of at most LENGTH bytes
			final int LENGTH = 990;
			if (p.mBuffer.mSize > LENGTH)
			{
				// A 2500-byte frame gives num 2 and remain 520: it writes 990 bytes at offsets 0
				// and 990, then 520 bytes at offset 1980.
				int num = p.mBuffer.mSize / LENGTH;
				int remain = p.mBuffer.mSize % LENGTH;
				
				int start = 0;
				for (int i=0; i<num; ++i)
				{
					writeToOs(p.mBuffer.mData, i*LENGTH, LENGTH);
					start += LENGTH;
				}
				
				if (remain > 0)
				{
					writeToOs(p.mBuffer.mData, start, remain);
				}
			}
			else
			{
				// mBuffer.mSize is the whole frame, header and tail included, not only the
				// payload.
				writeToOs(p.mBuffer.mData, 0, p.mBuffer.mSize);
			}
			
			onPackageWritten(p);
		}
		catch(Exception e)
		{
			e.printStackTrace(System.err);
			throw e;
		}
		finally
		{
			mWriteTime = 0;
		}
		
		return true;
	}
	
	//------------------------------------------
	private void writeToOs(byte[] buffer, int offset, int count) throws IOException, InterruptedException
	{
		mSndOs.write(buffer, offset, count);
		// mWriteDelay pauses after each chunk. The pauses count toward the write's elapsed time,
		// so a large delay over many chunks can reach the six-second timeout.
		if (mWriteDelay > 0)
		{
			Thread.sleep(mWriteDelay);
		}
	}
	
}
