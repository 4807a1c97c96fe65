/*
 * Records a paired device's name, ID and state, and sends them across processes as a Parcelable.
 * It uses the same length-prefixed string format as DeviceInfo, so null and empty strings are both
 * written as length 0 and read back as null. mOldState is neither copied nor parceled, so it keeps
 * its default of 5 after copyFrom or a parcel round trip.
 */
package com.galvalia.screenshare.service.settings;

import android.os.Parcel;
import android.os.Parcelable;

public class PairedHistory implements Parcelable {
    public String mDeviceName = null;
    public String mDeviceID = null;
    public int mState = 5;
    public int mOldState = 5;

    public PairedHistory() {
    }

    public PairedHistory(String deviceName, String deviceID) {
        mDeviceName = deviceName;
        mDeviceID = deviceID;
    }

    /**
     * Copies name, ID and state only. This object's mOldState is left unchanged.
     */
    public void copyFrom(PairedHistory history) {
        this.mDeviceName = history.mDeviceName;
        this.mDeviceID = history.mDeviceID;
        this.mState = history.mState;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        writeStringToParcel(dest, this.mDeviceName);
        writeStringToParcel(dest, this.mDeviceID);
        dest.writeInt(mState);
    }

    public static void writeStringToParcel(Parcel dest, String str) {
        if ((null == str) || (str.length() <= 0)) {
            dest.writeInt(0);
        } else {
            dest.writeInt(str.length());
            dest.writeString(str);
        }
    }

    public static String readStringFromParcel(Parcel src) {
        String result = null;
        int length = src.readInt();
        if (length > 0) {
            result = src.readString();
        }
        return result;
    }

    public static final Parcelable.Creator<PairedHistory> CREATOR = new Parcelable.Creator<PairedHistory>() {
        @Override
        public PairedHistory createFromParcel(Parcel in) {
            // Reads name, ID and state in the same order writeToParcel writes them.
            PairedHistory recird = new PairedHistory();

            recird.mDeviceName = readStringFromParcel(in);
            recird.mDeviceID = readStringFromParcel(in);
            recird.mState = in.readInt();

            return recird;
        }

        @Override
        public PairedHistory[] newArray(int size) {
            return new PairedHistory[size];
        }
    };

}
