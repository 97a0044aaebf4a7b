/*
 * Part of the Drive stand-in (see Drive.java): hands out the pickers' IntentSenders. The pickers
 * are Drive's own screens: a run plays one by answering its intent with RESULT_OK and
 * OpenFileActivityOptions.EXTRA_RESPONSE_DRIVE_ID, or RESULT_CANCELED.
 */
package com.google.android.gms.drive;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;

public class DriveClient {

    public static final String ACTION_CREATE_FILE = "com.google.android.gms.drive.action.CREATE_FILE";
    public static final String ACTION_OPEN_FILE = "com.google.android.gms.drive.action.OPEN_FILE";
    /** On the create picker's intent: the file made for it. */
    public static final String EXTRA_CREATED_DRIVE_ID = "created_drive_id";
    /** On the open picker's intent: the files it offers. */
    public static final String EXTRA_OFFERED_DRIVE_IDS = "offered_drive_ids";

    private final Context mContext;
    private final DriveStore mStore;

    DriveClient(Context context, DriveStore store) {
        mContext = context;
        mStore = store;
    }

    /** The file is created in the store, with the initial metadata and contents, before its id is offered. */
    public Task<IntentSender> newCreateFileActivityIntentSender(CreateFileActivityOptions options) {
        try {
            // The file is created here at once, unlike the Drive API, which creates it only when
            // the user confirms in its picker.
            DriveId id = mStore.create(options.mMetadata, options.mContents.written());
            return Tasks.forResult(sender(new Intent(ACTION_CREATE_FILE).putExtra(EXTRA_CREATED_DRIVE_ID, id)));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    public Task<IntentSender> newOpenFileActivityIntentSender(OpenFileActivityOptions options) {
        try {
            return Tasks.forResult(sender(new Intent(ACTION_OPEN_FILE)
                    .putParcelableArrayListExtra(EXTRA_OFFERED_DRIVE_IDS, mStore.find(options.mMimeTypes))));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    private IntentSender sender(Intent intent) {
        return PendingIntent.getActivity(mContext, 0, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT).getIntentSender();
    }
}
