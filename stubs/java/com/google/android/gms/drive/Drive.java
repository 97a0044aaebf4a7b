/*
 * Stand-in for Google Drive's Android API (com.google.android.gms.drive), which no registry serves.
 * Only the members that DriveActivity and ExportPreference call. Files are kept for real in a folder
 * of the app (DriveStore); the pickers are Drive's own screens and are not rebuilt.
 */
package com.google.android.gms.drive;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;

public final class Drive {

    public static final Scope SCOPE_FILE = new Scope("https://www.googleapis.com/auth/drive.file");

    private Drive() {}

    /** The account may be null: sign-in is played by the run, and no account is kept. */
    public static DriveClient getDriveClient(Context context, GoogleSignInAccount account) {
        // Both accounts passed to this class are ignored, unlike the Drive API, which acts for the
        // signed-in account given.
        return new DriveClient(context, new DriveStore(context));
    }

    public static DriveResourceClient getDriveResourceClient(Context context, GoogleSignInAccount account) {
        return new DriveResourceClient(new DriveStore(context));
    }
}
