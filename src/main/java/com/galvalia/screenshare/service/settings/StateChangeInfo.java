/*
 * Parcelable record of one state change: old and new state, a reason code, an optional tip message
 * and a not-connected reason. tipMessage goes through a length-prefixed encoding, so null and
 * empty both arrive as null. notConnectedReason uses plain writeString, so an empty string stays
 * empty.
 */
package com.galvalia.screenshare.service.settings;

import android.os.Parcel;
import android.os.Parcelable;

public class StateChangeInfo implements Parcelable {
    
    public int oldState = 1;
    public int newState = 1;
    public int reason;
    public String tipMessage = null;
    public String notConnectedReason="";
    
    public StateChangeInfo() {
        
    }
    
    /**
     * The arguments come as newState, reason, oldState, which is not the field order, so callers
     * must not pass old and new swapped.
     */
    public StateChangeInfo(int newState,int reason,int oldState,String tM,String notConnectedReason) {
        this.newState = newState;
        this.reason = reason;
        this.oldState = oldState;
        this.tipMessage = tM;
        this.notConnectedReason = notConnectedReason;
    }
    /**
     * @see android.os.Parcelable#describeContents()
     */
    public int describeContents() {
        return 0;
    }

    /**
     * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
     */
    public void writeToParcel(Parcel dest, int flags) {
        // The order oldState, newState, reason, tipMessage, notConnectedReason must match createFromParcel exactly.
        dest.writeInt(oldState);
        dest.writeInt(newState);
        dest.writeInt(reason);
        // Writes an int prefix before the string, so this must be paired with readStringFromParcel
        // on the read side.
        writeStringToParcel(dest, tipMessage);
        dest.writeString(notConnectedReason);
    }

    public static final Parcelable.Creator<StateChangeInfo> CREATOR = new Parcelable.Creator<StateChangeInfo>() {
        public StateChangeInfo createFromParcel(Parcel in) {
            StateChangeInfo stateChangeInfo = new StateChangeInfo();
            stateChangeInfo.oldState = in.readInt();
            stateChangeInfo.newState = in.readInt();
            stateChangeInfo.reason = in.readInt();
            stateChangeInfo.tipMessage = readStringFromParcel(in);
            stateChangeInfo.notConnectedReason = in.readString();
            return stateChangeInfo;
        }

        public StateChangeInfo[] newArray(int size) {
            return new StateChangeInfo[size];
        }
    };

    /**
     * Null or empty writes only a 0 and no string. Otherwise the length comes first, then the
     * string; for "ok" that is the int 2 followed by "ok".
     */
    private static void writeStringToParcel(Parcel dest, String str) {
        if (null == str || str.length() <= 0) {
            dest.writeInt(0);
            return;
        }
        dest.writeInt(str.length());
        dest.writeString(str);
    }

    /**
     * On a prefix of 0 or less it reads nothing more and returns null, which keeps the reader
     * aligned with the writer's single int. It is only valid on data laid out by
     * writeStringToParcel.
     */
    public static String readStringFromParcel(Parcel src) {
        int parLen = src.readInt();
        if (parLen <= 0) {
            return null;
        }
        return src.readString();
    }
}
