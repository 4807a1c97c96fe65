/*
 * Byte buffer with a logical size, a capacity and one cursor shared by reads and writes, used to
 * lay out and parse frames. Numbers are stored little-endian through the static Int2Array,
 * Long2Array, Array2Int and Array2Long helpers. Strings are stored as a 4-byte length followed by
 * the encoded bytes. resize sets the size and rewinds the cursor; the bulk read and write methods
 * stop at mSize, while single-value reads and writes are bounded only by the array itself.
 */
package com.galvalia.screenshare.service.synchronize;

import android.text.TextUtils;

import com.galvalia.screenshare.service.Log;

public class RMBuffer 
{
	//------------------------------------
	private static final String TAG = "RMBuffer";
	/**
	 * Upper bound of 1048576 bytes on any allocation through resize and on the string lengths
	 * readString accepts.
	 */
	public static final int MAX_ARRAY_SIZE = 1024*1024;
	
	//------------------------------------
	public int mCapicaty = 0;
	public int mSize  = 0;
	public int mPosition = 0;
	
	//------------------------------------
	public byte[] mData = null;
	

	//------------------------------------
	public void copyFrom(RMBuffer buf)
	{
		// Copies this buffer's own mSize bytes, so resize must already have matched the source's
		// size; a shorter source array throws.
		System.arraycopy(buf.mData, 0, this.mData, 0, mSize);
	}
	
	//------------------------------------
	public void resize(int size) throws ArraySizeTooLargeException
	{
		// The array is replaced only when it must grow, with exactly size bytes, and the old
		// contents are not carried over. Shrinking keeps the array and only lowers mSize.
		if (mCapicaty < size)
		{
			if(size > MAX_ARRAY_SIZE)
			{
				throw new ArraySizeTooLargeException("ArraySizeTooLargeException: want " + size);
			}
			mCapicaty = size;
			mData = new byte[mCapicaty];
		}
		
		mSize = size;
		// Every resize rewinds the cursor to 0, whether or not it grew.
		mPosition = 0;
	}
	
	//------------------------------------
	public void seek(int off)
	{
		mPosition = off;
	}
	
	//------------------------------------
	public void skip(int space)
	{
		mPosition += space;
	}
	
	//------------------------------------
	public int available()
	{
		return mSize - mPosition;
	}
	
	//------------------------------------
	public void writeInt(int n)
	{
		// Checks neither mSize nor capacity, so an offset past the array throws
		// ArrayIndexOutOfBoundsException.
		Int2Array(n, mData, mPosition);
		mPosition += 4;
	}
	
	//------------------------------------
	public void writeByte(byte b)
	{
		mData[mPosition] = b;
		mPosition += 1;
	}
	
	//------------------------------------
	public void writeLong(long n)
	{
		Long2Array(n, mData, mPosition);
		mPosition += 8;
	}
	
	//------------------------------------
	public void writeString(String str, String charsetName)
	{
		// Null and empty strings are written as length 0. An unsupported charset writes nothing
		// and leaves the cursor where it was.
		if (!TextUtils.isEmpty(str))
		{
			try
			{
				byte[] strBytes = str.getBytes(charsetName);
				
				writeInt(strBytes.length);
				writeData(strBytes);
			}
			catch(java.io.UnsupportedEncodingException e)
			{
				e.printStackTrace(System.err);
			}
		}
		else
		{
			writeInt(0);
		}
	}
	
	//------------------------------------
	public int writeData(byte[] d)
	{
		int count;
		
		// Copies only what fits before mSize and returns the count, so a short count means the
		// data was cut off.
		int space = mSize - mPosition;
		if (space < d.length)
		{
			count = space;
		}
		else
		{
			count = d.length;
		}
		
		System.arraycopy(d, 0, mData, mPosition, count);
		mPosition += count;
		
		return count;
	}
	
	//------------------------------------
	public int writeData(byte[] d, int off, int length)
	{
		int count;
		
		// A zero or negative length writes nothing.
		if (length < 1)
		{
			count = 0;
		}
		else
		{
			int space = mSize - mPosition;
			if (space < length)
			{
				count = space;
			}
			else
			{
				count = length;
			}
			
			System.arraycopy(d, off, mData, mPosition, count);
			mPosition += count;
		}
		
		return count;
	}
	
	//------------------------------------
	public int readInt()
	{
		int n = RMBuffer.Array2Int(mData, mPosition);
		mPosition += 4;
		return n;
	}
	
	//------------------------------------
	public byte readByte()
	{
		byte b = mData[mPosition];
		mPosition += 1;
		return b;
	}
	
	//------------------------------------
	public long readLong()
	{
		long n = RMBuffer.Array2Long(mData, mPosition);
		mPosition += 8;
		return n;
	}
	
	//------------------------------------
	public int readData(byte[] d)
	{
		int count;
		int space = mSize - mPosition;
		if (space < d.length)
		{
			count = space;
		}
		else
		{
			count = d.length;
		}
		System.arraycopy(mData, mPosition, d, 0, count);
		mPosition += count;
		return count;
	}
	
	//------------------------------------
	public int readData(byte[] d, int off, int length)
	{
		int count;
		int space = mSize - mPosition;
		if (space < length)
		{
			count = space;
		}
		else
		{
			count = length;
		}
		System.arraycopy(mData, mPosition, d, off, count);
		mPosition += count;
		return count;
	}
	
	//------------------------------------
	public String readString(String charsetName)
	{
		int count = readInt();
		String str = "";
		// A length of 0, a negative length, or one of at least MAX_ARRAY_SIZE gives an empty
		// string, with the cursor left just after the length field.
		if (count > 0 && count < MAX_ARRAY_SIZE) 
		{
			byte[] buffer = new byte[count];
			// If fewer bytes remain than count, the end of buffer stays zero before decoding.
			readData(buffer);
			
			try
			{
				str = new String(buffer, charsetName);
			}
			catch(java.io.UnsupportedEncodingException e)
			{
				str = "";
				e.printStackTrace(System.err);
			}
		}
		else 
		{
			Log.i(TAG, "readString, length is invalid, length = " + count);
		}
		return str;
	}
	
	//------------------------------------
	@Override
	public String toString()
	{	
		String str = new String();
		int count;
		// Dumps at most the first 32 bytes in hex, and longer buffers end with "...". For example,
		// bytes 1, 2 and -1 give "01 02 ff ".
		if (mSize <= 32)
		{
			count = mSize;
		}
		else
		{
			count = 32;
		}
		for (int i=0; i<count; ++i)
		{
			str += String.format("%02x ", mData[i]);
		}
		if (mSize > 32)
		{
			str += "...";
		}
		
		return str;
	}
	
	//--------------------------------------------------
	public static void Int2Array(int n, byte[] byteArray, int offset)
	{
		// Little-endian: 0x01020304 is stored as 04 03 02 01.
		byteArray[offset] = (byte) n;
		byteArray[offset + 1] = (byte) (n >> 8);
		byteArray[offset + 2] = (byte) (n >> 16);
		byteArray[offset + 3] = (byte) (n >> 24);
	}
	
	//--------------------------------------------------
	public static void Long2Array(long n, byte[] byteArray, int offset)
	{
		byteArray[offset] = (byte)n;
		byteArray[offset + 1] = (byte)(n >> 8);
		byteArray[offset + 2] = (byte)(n >> 16);
		byteArray[offset + 3] = (byte)(n >> 24);
		byteArray[offset + 4] = (byte)(n >> 32);
		byteArray[offset + 5] = (byte)(n >> 40);
		byteArray[offset + 6] = (byte)(n >> 48);
		byteArray[offset + 7] = (byte)(n >> 56);

	}
	
	//--------------------------------------------------
	public static int Array2Int(byte[] bs, int offset)
	{
		int n = 0;
		// Masking with 0xff drops the sign a Java byte carries, so a byte of -1 reads as 255.
		n |= (bs[0+offset] & 0xff);
		n |= ((bs[1+offset] & 0xff) << 8);
		n |= ((bs[2+offset] & 0xff) << 16);
		n |= ((bs[3+offset] & 0xff) << 24);
		return n;
	}
	
	//--------------------------------------------------
	public static Long Array2Long(byte[] bs, int offset)
	{
	    long n = 0;
	    n |= (bs[0+offset] & 0xff);
		n |= ((bs[1+offset] & 0xff) << 8);
		n |= ((bs[2+offset] & 0xff) << 16);
		// From the fourth byte on, values are widened to long before shifting. An int shifted left
		// by 24 with a top byte above 0x7f turns negative and would sign-extend into the upper 32
		// bits when ORed into n.
		n |= ((long)(bs[3+offset] & 0xff) << 24);
		n |= ((long)(bs[4+offset] & 0xff) << 32);
		n |= ((long)(bs[5+offset] & 0xff) << 40);
		n |= ((long)(bs[6+offset] & 0xff) << 48);
		n |= ((long)(bs[7+offset] & 0xff) << 56);
	    return n;
	}
	
}
