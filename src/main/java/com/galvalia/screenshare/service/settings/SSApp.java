/*
 * Parcelable holder for one app's connection settings: whether it may connect, its connection
 * state, and its local and remote package names. writeToParcel and CREATOR must read and write the
 * fields in the same order.
 */
package com.galvalia.screenshare.service.settings;

import android.os.Parcel;
import android.os.Parcelable;

public class SSApp  implements Parcelable{
            public boolean allowConnect = true;
            public int mConnectionState = 1;
            public String mPackageName = "";
            public String mRemotePackageName = "";
            
            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                // Parcel has no plain boolean write here, so the flag is sent as 1 or 0, and the
                // reader treats any nonzero value as true.
                dest.writeInt(allowConnect ? 1 : 0);
                dest.writeInt(mConnectionState);
                dest.writeString(mPackageName);
                dest.writeString(mRemotePackageName);
            }
            
            public static final Creator<SSApp> CREATOR = new Creator<SSApp>() {
                @Override
                public SSApp createFromParcel(Parcel source) {
                    SSApp ssApp = new SSApp();
                    ssApp.allowConnect = source.readInt() != 0;
                    ssApp.mConnectionState = source.readInt();
                    // If a package name was set to null before writing, readString gives back null
                    // rather than the "" default.
                    ssApp.mPackageName = source.readString();
                    ssApp.mRemotePackageName = source.readString();
                    return ssApp;
                }

                @Override
                public SSApp[] newArray(int size) {
                    return new SSApp[size];
                }
            };
        }
