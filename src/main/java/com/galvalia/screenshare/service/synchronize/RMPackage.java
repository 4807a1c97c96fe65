/*
 * Defines the frame sent over RMSocket streams, along with the known frame IDs and their names. A
 * frame takes the payload size plus 16 bytes of mBuffer: a 4-byte head marker, then the ID and the
 * payload size as little-endian ints, then the payload, then a 4-byte tail marker. A sender calls
 * prepare, writes the payload from offset 12, then calls finish. A receiver fills mBuffer, calls
 * check to parse and validate the header and tail, then calls seekToData before reading the
 * payload.
 */
package com.galvalia.screenshare.service.synchronize;

public class RMPackage 
{
	//------------------------------------
	public static final int ID_RESULT = 1;
	
	//====================================
	public static final int ID_REGISTERINFOS = 2;
	public static final int ID_DISCONNECT = 3;
	public static final int ID_FORGET = 4;
	public static final int ID_TURNOFF = 5;
	public static final int ID_NETWORKSWITCH = 6;
	public static final int ID_INTENT = 7;
	public static final int ID_DATA = 8;

	/**
	 * No ID 9 is defined, so isValidPackageID rejects it.
	 */
	public static final int ID_TICK = 10;
	public static final int ID_TICK_RESP = 11;
	public static final int ID_ENABLE_SS = 12;
	public static final int ID_ENABLE_SS_RESP = 13;
	public static final int ID_DISABLE_SS = 14;
	public static final int ID_DISABLE_SS_RESP = 15;
	public static final int ID_AUTH_REQ = 16;
	public static final int ID_AUTH_RESP = 17;
	public static final int ID_AUTH_CONFIRM = 18;
	public static final int ID_WAITING_CONFIRM = 19;
	public static final int ID_CONFIRMCONNECTED = 20;
	public static final int ID_FILE_HEADER = 21;
	public static final int ID_FILE_BODY = 22;
	public static final int ID_FILE_TAIL = 23;
	public static final int ID_FILE_RESP = 24;
	public static final int ID_COMMAND_RESP = 25;
	public static final int ID_SHOW_NOTIFICATION = 26;
	public static final int ID_CANCEL_NOTIFICATION = 27;
	public static final int ID_FILE_CANCELED = 28;

	// ---------------------------------------
	// RESULT ID
	public static final int RESULT_ID_FILE_RECEIVE_ERROR = 100;
	public static final int RESULT_ID_REGISTER_CALLBACK = 101;
	public static final int RESULT_ID_UNREGISTER_CALLBACK = 102;
	public static final int RESULT_ID_PAIRED_INFO = 103;
	public static final int RESULT_ID_REMOTE_INFO = 104;
	
	public static final int RESULT_ID_CHECK_TICK_REQ = 125;
	public static final int RESULT_ID_CHECK_TICK_RES = 126;
	public static final int RESULT_ID_PACKAGE_RECEIVED_LENGTH = 150;
	
	//---------------------------------------
	public static final int RESULT_ID_PING_REQ = 300;
	

	//------------------------------------
	public static final int PRIORITY_HIGH = 0;
	public static final int PRIORITY_MIDDLE = 1;
	public static final int PRIORITY_LOW = 2;
	
	
	//------------------------------------
	public int mPriority = PRIORITY_HIGH;
	/**
	 * copyFrom copies these together with mPriority; they are not part of the bytes in mBuffer.
	 */
	public boolean mBufferLimited = false;
	public String mPackageName = null;
	
	//------------------------------------
	public static final byte[] TAG_HEAD_BYTES = {0x20, 0x6a, 0x78, 0x63};	// package head marker
	public static final byte[] TAG_TAIL_BYTES = {0x63, 0x78, 0x6a, 0x20};	// package tail marker
	
	//------------------------------------
	public static final int HEADER = RMBuffer.Array2Int(TAG_HEAD_BYTES, 0);
	/**
	 * HEADER and TAIL equal what readInt returns when the cursor sits on the matching marker.
	 */
	public static final int TAIL = RMBuffer.Array2Int(TAG_TAIL_BYTES, 0);
	
	
	//------------------------------------
	public int mID;
	/**
	 * Payload length only; mBuffer.mSize is this value plus 16.
	 */
	private int mSize;
	/**
	 * Scratch arrays that check fills with the received markers.
	 */
	private byte[] mHead = new byte[4];
	private byte[] mTail = new byte[4];
	public RMBuffer mBuffer = new RMBuffer();
	
	
	//------------------------------------
	public int getSize()
	{
		return mSize;
	}
	
	//------------------------------------
	public void copyFrom(RMPackage p) throws ArraySizeTooLargeException
	{
		// prepare sizes this buffer to the source frame and writes the header. The copy then
		// overwrites the whole frame with the source bytes, and finish rewrites the tail in the
		// same place.
		this.prepare(p.mID, p.mSize);
		mPackageName =p.mPackageName;
		mPriority =p.mPriority;
		mBufferLimited =p.mBufferLimited;
		this.mBuffer.copyFrom(p.mBuffer);
		this.finish();
	}
	
	//------------------------------------
	@Override
	public String toString()
	{
		return mBuffer.toString();
	}
	
	//------------------------------------
	private void resize(int size) throws ArraySizeTooLargeException
	{
		// The 16 framing bytes are the head marker, ID, size and tail marker, 4 bytes each.
		mBuffer.resize(size + 16);
	}
	
	//------------------------------------
	public void prepare(int id, int size) throws ArraySizeTooLargeException
	{
		mID = id;
		mSize = size;

		// Throws ArraySizeTooLargeException when size plus 16 exceeds RMBuffer.MAX_ARRAY_SIZE.
		resize(size);
		mBuffer.seek(0);
		mBuffer.writeData(TAG_HEAD_BYTES);
		mBuffer.writeInt(mID);
		// Leaves the cursor at 12, the start of the payload, ready for the caller's writes.
		mBuffer.writeInt(mSize);
	}
	
	//------------------------------------
	public void finish()
	{
		// Offset 12 + mSize comes right after the payload. A 10-byte payload puts the tail at
		// bytes 22 to 25 of a 26-byte frame.
		mBuffer.seek(mSize + 8 + 4);
		mBuffer.writeData(TAG_TAIL_BYTES);
	}
	
	//------------------------------------
	public boolean check()
	{
		mBuffer.seek(0);
		mBuffer.readData(mHead);
		mID = mBuffer.readInt();
		mSize = mBuffer.readInt();
		// Rejects a size that is negative or leaves no room for header and tail; a 26-byte buffer
		// allows sizes 0 to 10. This also keeps the tail read inside mSize.
		if (mSize < 0 || mSize > mBuffer.mSize - 16)
		{
			return false;
		}
		mBuffer.seek(mSize + 8 + 4);
		mBuffer.readData(mTail);
		// The parse overwrites mID and mSize even when the result is false.
		return isDataEqual(mHead, TAG_HEAD_BYTES) && isDataEqual(mTail, TAG_TAIL_BYTES);
	}

	//------------------------------------
	private boolean isDataEqual(byte[] src, byte[] dst)
	{
		boolean bEqual = true;
		// Compares src.length bytes, so dst must be at least that long; both markers here are 4
		// bytes.
		for (int i=0; i<src.length; ++i)
		{
			if (src[i] != dst[i])
			{
				bEqual = false;
				break;
			}
		}
		return bEqual;
	}
	
	//------------------------------------
	public void seek(int off)
	{
		mBuffer.seek(off);
	}
	
	//------------------------------------
	public void seekToData()
	{
		// Skips the head marker, ID and size.
		mBuffer.seek(8 + 4);
	}
	
	//------------------------------------
	public int readInteger()
	{
		return mBuffer.readInt();
	}
	//------------------------------------
	public long readLong()
	{
		return mBuffer.readLong();
	}
	//------------------------------------
	public String readString(String charsetName)
	{
		return mBuffer.readString(charsetName);
	}
	//------------------------------------
	public int readData(byte[] d)
	{
		return mBuffer.readData(d);
	}
	//------------------------------------
	public int readData(byte[] d, int off, int length)
	{
		return mBuffer.readData(d, off, length);
	}
	
	//------------------------------------	
	public void writeInteger(int n)
	{
		mBuffer.writeInt(n);
	}
	
	//------------------------------------
	public void writeLong(long n)
	{
		mBuffer.writeLong(n);
	}
	//------------------------------------
	public int writeData(byte[] d, int off, int length)
	{
		return mBuffer.writeData(d, off, length);
	}



	public static boolean isValidPackageID(int id)
	{
		// Accepts IDs 1 to 8 and 10 to 28. ID 9 and every RESULT_ID value give false.
		boolean isValid = false;
		
		switch (id)
		{
		case ID_RESULT:
		case ID_REGISTERINFOS:
		case ID_DISCONNECT:
		case ID_FORGET:
		case ID_TURNOFF:
		case ID_NETWORKSWITCH:
		case ID_INTENT:
		case ID_DATA:
		case ID_TICK:
		case ID_TICK_RESP:
		case ID_ENABLE_SS:
		case ID_ENABLE_SS_RESP:
		case ID_DISABLE_SS:
		case ID_DISABLE_SS_RESP:
		case ID_AUTH_REQ:
		case ID_AUTH_RESP:
		case ID_AUTH_CONFIRM:
		case ID_WAITING_CONFIRM:
		case ID_CONFIRMCONNECTED:
		case ID_FILE_HEADER:
		case ID_FILE_BODY:
		case ID_FILE_TAIL:
		case ID_FILE_RESP:
		case ID_COMMAND_RESP:
		case ID_SHOW_NOTIFICATION:
		case ID_CANCEL_NOTIFICATION:
		case ID_FILE_CANCELED:
			
			isValid = true;
			break;
		}
		
		return isValid;
	}
	
	//--------------------------------------------------
	public static String packageIDDesc(int id)
	{
		// The IDs isValidPackageID accepts get their constant's name; anything else, RESULT_ID
		// values included, gives "UNKNOWN".
		String desc = "UNKNOWN";
		
		switch (id)
		{
		case ID_RESULT:
			desc = "ID_RESULT";
			break;
		case ID_REGISTERINFOS:
			desc = "ID_REGISTERINFOS";
			break;
		case ID_DISCONNECT:
			desc = "ID_DISCONNECT";
			break;
		case ID_FORGET:
			desc = "ID_FORGET";
			break;
		case ID_TURNOFF:
			desc = "ID_TURNOFF";
			break;
		case ID_NETWORKSWITCH:
			desc = "ID_NETWORKSWITCH";
			break;
		case ID_INTENT:
			desc = "ID_INTENT";
			break;
		case ID_DATA:
			desc = "ID_DATA";
			break;
		case ID_TICK:
			desc = "ID_TICK";
			break;
		case ID_TICK_RESP:
			desc = "ID_TICK_RESP";
			break;
		case ID_ENABLE_SS:
			desc = "ID_ENABLE_SS";
			break;
		case ID_ENABLE_SS_RESP:
			desc = "ID_ENABLE_SS_RESP";
			break;
		case ID_DISABLE_SS:
			desc = "ID_DISABLE_SS";
			break;
		case ID_DISABLE_SS_RESP:
			desc = "ID_DISABLE_SS_RESP";
			break;
		case ID_AUTH_REQ:
			desc = "ID_AUTH_REQ";
			break;
		case ID_AUTH_RESP:
			desc = "ID_AUTH_RESP";
			break;
		case ID_AUTH_CONFIRM:
			desc = "ID_AUTH_CONFIRM";
			break;
		case ID_WAITING_CONFIRM:
			desc = "ID_WAITING_CONFIRM";
			break;
		case ID_CONFIRMCONNECTED:
			desc = "ID_CONFIRMCONNECTED";
			break;
		case ID_FILE_HEADER:
			desc = "ID_FILE_HEADER";
			break;
		case ID_FILE_BODY:
			desc = "ID_FILE_BODY";
			break;
		case ID_FILE_TAIL:
			desc = "ID_FILE_TAIL";
			break;
		case ID_FILE_RESP:
			desc = "ID_FILE_RESP";
			break;
		case ID_COMMAND_RESP:
			desc = "ID_COMMAND_RESP";
			break;
		case ID_SHOW_NOTIFICATION:
			desc = "ID_SHOW_NOTIFICATION";
			break;
		case ID_CANCEL_NOTIFICATION:
			desc = "ID_CANCEL_NOTIFICATION";
			break;
		case ID_FILE_CANCELED:
			desc = "ID_FILE_CANCELED";
			break;
			
		}
		
		return desc;
	}

}
