/*
 * Part of the Drive stand-in (see Drive.java): the contents of a file opened for reading or
 * writing, or of a new file not yet created. What is written stays in memory until committed.
 */
package com.google.android.gms.drive;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DriveContents {

    private final DriveStore mStore;
    private final DriveId mDriveId;
    private final ByteArrayOutputStream mWritten = new ByteArrayOutputStream();
    private InputStream mInput;

    DriveContents(DriveStore store, DriveId driveId) {
        mStore = store;
        mDriveId = driveId;
    }

    /** Null for contents made by createContents. */
    public DriveId getDriveId() {
        return mDriveId;
    }

    public InputStream getInputStream() throws FileNotFoundException {
        mInput = new FileInputStream(mStore.dataFile(mDriveId));
        return mInput;
    }

    public OutputStream getOutputStream() {
        return mWritten;
    }

    byte[] written() {
        return mWritten.toByteArray();
    }

    /** Closes the file opened for reading and drops what was written. */
    void discard() throws IOException {
        if (mInput != null)
            mInput.close();
        mWritten.reset();
    }
}
