/*
 * Part of the Drive stand-in (see Drive.java): names one file of the store.
 */
package com.google.android.gms.drive;

import android.os.Parcel;
import android.os.Parcelable;

public class DriveId implements Parcelable {

    private static final String PREFIX = "DriveId:";

    private final String mResourceId;

    DriveId(String resourceId) {
        mResourceId = resourceId;
    }

    String getResourceId() {
        return mResourceId;
    }

    public String encodeToString() {
        // The real class follows the prefix with base64 data; this stub uses the bare resource id.
        return PREFIX + mResourceId;
    }

    public static DriveId decodeFromString(String s) {
        if (!s.startsWith(PREFIX))
            throw new IllegalArgumentException("Invalid DriveId: " + s);
        return new DriveId(s.substring(PREFIX.length()));
    }

    public DriveFile asDriveFile() {
        // The real one throws for folders; this never checks.
        return new DriveFile(this);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DriveId && ((DriveId) o).mResourceId.equals(mResourceId);
    }

    @Override
    public int hashCode() {
        return mResourceId.hashCode();
    }

    @Override
    public String toString() {
        return encodeToString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mResourceId);
    }

    public static final Creator<DriveId> CREATOR = new Creator<DriveId>() {
        @Override
        public DriveId createFromParcel(Parcel in) {
            return new DriveId(in.readString());
        }

        @Override
        public DriveId[] newArray(int size) {
            return new DriveId[size];
        }
    };
}
