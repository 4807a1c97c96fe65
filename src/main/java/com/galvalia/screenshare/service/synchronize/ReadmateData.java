/*
 * Carries a byte buffer plus the count of its bytes that are meaningful, and lets it cross process
 * boundaries as a Parcelable.
 */
package com.galvalia.screenshare.service.synchronize;

import android.os.Parcel;
import android.os.Parcelable;

public class ReadmateData implements Parcelable {
	public static final Parcelable.Creator<ReadmateData> CREATOR
    = new Parcelable.Creator<ReadmateData>() {
        @Override
		public ReadmateData createFromParcel(Parcel pl) {
            return new ReadmateData(pl);
        }
        @Override
		public ReadmateData[] newArray(int size) {
            return new ReadmateData[size];
        }
    };
	public byte[] mData = null;
	public int mSize = 0;
	
	public ReadmateData() {
	}
	/**
	 * Reads the layout writeToParcel produces: the count first, then the bytes into an array of
	 * exactly that size.
	 */
	public ReadmateData(Parcel pl) {
		mSize = pl.readInt();
		mData = new byte[mSize];
		
		pl.readByteArray(mData);
	}
	
	public ReadmateData(byte[] data, int size) {
		this.mSize = size;
		this.mData = data;
	}
    @Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Only the first mSize bytes are written. For example, a 1024-byte buffer with mSize 100 is
	 * sent as 100 bytes and read back as a 100-byte array.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mSize);
		dest.writeByteArray(mData, 0, mSize);
	}
}
