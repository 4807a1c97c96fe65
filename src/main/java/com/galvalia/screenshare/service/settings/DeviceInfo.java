/*
 * Holds one peer device's identity, addresses, connection state and scan bookkeeping. It can be
 * compared by identity fields, copied from another instance, and sent across processes as a
 * Parcelable. The parcel carries only name, ID, both addresses, state and the existence flag, each
 * string written as a length followed by the text. Every other field comes back at its default on
 * the receiving side.
 */
package com.galvalia.screenshare.service.settings;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.galvalia.screenshare.service.common.DeviceState;

public class DeviceInfo implements Parcelable {

    private static final String TAG = "DeviceInfo";

    public String mDeviceName = "";
    public String mDeviceID = "";
    public String mAddressWifi = "";
    public String mAddressBT = "";
    public String mRemoteOsVersion = "";
    public String mRemoteWiFiMac = "";
    public int mAuthType = 0;
    public long mLastConnectedTime = 0;

    /**
     * Starts at 5, the same value mOldState starts at.
     */
    private int mState = 5;

    private int mOldState = 5;

    public long mLastDisconnectTime = 0;
    public long mUpdateTimeStamp = 0;
    public boolean mAllowAutoReconnect = true;

    public boolean mExists = false;

    public int mScanFailedCount = 0;// 扫描成功一次则置为0，失败一次则加1

    public int getState() {
        return mState;
    }

    /**
     * Synchronized so concurrent callers see ordered changes. Setting the current value is a no-op
     * and writes no log line.
     */
    public synchronized void setState(int newState) {
        if (mState != newState) {
            Log.i(TAG, "setState, mDeviceName = " + mDeviceName + ", state changed: " + DeviceState.stringDesc(mState) + " -> "
                    + DeviceState.stringDesc(newState));
            mState = newState;
        }
    }

    public int getOldState() {
        return mOldState;
    }

    public String getAddress(int adapterType) {
        // 1: BT, otherwise WiFi
        String addr = (adapterType == 1) ? mAddressBT : mAddressWifi;
        // A null address becomes "", so callers never get null. Example: getAddress(1) with
        // mAddressBT null returns "".
        return TextUtils.isEmpty(addr) ? "" : addr;
    }

    public void setOldState(int state) {
        // States 1 and 2 are never recorded here, so the previous value survives. Example: with
        // mOldState 3, setOldState(2) leaves 3 and setOldState(4) stores 4.
        if ((state == 2) || (state == 1)) {
            return;
        }

        mOldState = state;
    }

    /**
     * Equal when ID, name, WiFi address and BT address all match case-insensitively. State, times
     * and flags are ignored. A null field matches only null, so "" and null differ. For example, a
     * name of "" compared with the same device read back from a parcel, where it is null, is not
     * equal.
     */
    public boolean isEqual(DeviceInfo pinfo) {
        boolean result = false;

        if (pinfo == null) {
            result = false;
        } else {
            if (this == pinfo) {
                result = true;
            } else {
                try {
                    if (isStringEqual(mDeviceID, pinfo.mDeviceID) && isStringEqual(mDeviceName, pinfo.mDeviceName)
                            && isStringEqual(mAddressWifi, pinfo.mAddressWifi) && isStringEqual(mAddressBT, pinfo.mAddressBT))
                        result = true;
                    else
                        result = false;
                } catch (Exception e) {
                    e.printStackTrace();
                    result = false;
                }
            }
        }
        return result;
    }

    private boolean isStringEqual(String src, String dst) {
        if ((null == src) && (null == dst)) {
            return true;
        } else {
            if ((null == src) || (null == dst)) {
                return false;
            } else {
                return src.equalsIgnoreCase(dst);
            }
        }
    }

    /**
     * Copies identity, both addresses, state, auth type, the existence flag and the last-connected
     * time. Old state, OS version, WiFi MAC, disconnect and update times, auto-reconnect and the
     * scan-failure count keep this object's values.
     */
    public void copyFrom(DeviceInfo pinfo) {
        this.mDeviceName = pinfo.mDeviceName;
        this.mDeviceID = pinfo.mDeviceID;
        this.mAddressWifi = pinfo.mAddressWifi;
        this.mAddressBT = pinfo.mAddressBT;
        this.mState = pinfo.mState;
        this.mAuthType = pinfo.mAuthType;
        this.mExists = pinfo.mExists;
        this.mLastConnectedTime = pinfo.mLastConnectedTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        writeStringToParcel(dest, this.mDeviceName);
        writeStringToParcel(dest, this.mDeviceID);
        writeStringToParcel(dest, this.mAddressWifi);
        writeStringToParcel(dest, this.mAddressBT);
        dest.writeInt(mState);
        // The boolean is stored as 1 or 0, and createFromParcel treats any nonzero int as true.
        dest.writeInt(this.mExists ? 1 : 0);
    }

    public static void writeStringToParcel(Parcel dest, String str) {
        // Null and empty strings are both written as a bare length of 0 with no text after it.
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
        // A length of 0 means no string follows, so this reads nothing more and returns null. An
        // empty name written by writeStringToParcel therefore comes back as null.
        if (length > 0) {
            result = src.readString();
        }
        return result;
    }

    public static final Parcelable.Creator<DeviceInfo> CREATOR = new Parcelable.Creator<DeviceInfo>() {
        @Override
        public DeviceInfo createFromParcel(Parcel in) {
            DeviceInfo pi = new DeviceInfo();

            // Fields are read in exactly the order writeToParcel wrote them. Adding or reordering
            // a field means changing both methods together.
            pi.mDeviceName = readStringFromParcel(in);
            pi.mDeviceID = readStringFromParcel(in);
            pi.mAddressWifi = readStringFromParcel(in);
            pi.mAddressBT = readStringFromParcel(in);
            pi.mState = in.readInt();
            pi.mExists = (in.readInt() == 0) ? false : true;

            return pi;
        }

        @Override
        public DeviceInfo[] newArray(int size) {
            return new DeviceInfo[size];
        }
    };
}
