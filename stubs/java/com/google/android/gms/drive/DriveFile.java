/*
 * Part of the Drive stand-in (see Drive.java): a file of the store, to open or read metadata of.
 */
package com.google.android.gms.drive;

public class DriveFile {

    public static final int MODE_READ_ONLY = 268435456;
    public static final int MODE_WRITE_ONLY = 536870912;

    private final DriveId mDriveId;

    DriveFile(DriveId driveId) {
        mDriveId = driveId;
    }

    DriveId getDriveId() {
        return mDriveId;
    }

    @Override
    public String toString() {
        return "DriveFile:" + mDriveId.getResourceId();
    }
}
