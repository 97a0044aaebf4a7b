/*
 * Part of the Drive stand-in (see Drive.java): opens, commits, discards and reads metadata of the
 * store's files. A DriveId the store does not hold fails the Task with an ApiException.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;

public class DriveResourceClient {

    /** Drive's status code for a resource that is not there. */
    private static final int RESOURCE_NOT_AVAILABLE = 1502;

    private final DriveStore mStore;

    DriveResourceClient(DriveStore store) {
        mStore = store;
    }

    public Task<DriveContents> createContents() {
        return Tasks.forResult(new DriveContents(mStore, null));
    }

    public Task<DriveContents> openFile(DriveFile file, int openMode) {
        if (!mStore.holds(file.getDriveId()))
            return Tasks.forException(notAvailable(file.getDriveId()));
        // The openMode argument is ignored, so these contents can be both read and written, unlike
        // the Drive API, which allows only the mode the file was opened in.
        return Tasks.forResult(new DriveContents(mStore, file.getDriveId()));
    }

    public Task<Void> commitContents(DriveContents contents, MetadataChangeSet changeSet) {
        if (!mStore.holds(contents.getDriveId()))
            return Tasks.forException(notAvailable(contents.getDriveId()));
        try {
            // The changeSet argument is ignored here, while the Drive API applies it to the file's
            // metadata.
            mStore.write(contents.getDriveId(), contents.written());
            return Tasks.forResult(null);
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    public Task<Void> discardContents(DriveContents contents) {
        try {
            contents.discard();
            return Tasks.forResult(null);
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    public Task<Metadata> getMetadata(DriveFile file) {
        if (!mStore.holds(file.getDriveId()))
            return Tasks.forException(notAvailable(file.getDriveId()));
        return Tasks.forResult(new Metadata());
    }

    private static ApiException notAvailable(DriveId id) {
        return new ApiException(new Status(RESOURCE_NOT_AVAILABLE, "No such file: " + id));
    }
}
