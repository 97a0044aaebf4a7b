/*
 * Part of the Drive stand-in (see Drive.java): what the open-file picker offers, and the extra
 * in which both pickers answer with the chosen file's DriveId.
 */
package com.google.android.gms.drive;

import java.util.List;

public class OpenFileActivityOptions {

    public static final String EXTRA_RESPONSE_DRIVE_ID = "response_drive_id";

    final List<String> mMimeTypes;

    private OpenFileActivityOptions(List<String> mimeTypes) {
        mMimeTypes = mimeTypes;
    }

    public static class Builder {
        private List<String> mMimeTypes;

        public Builder setMimeType(List<String> mimeTypes) {
            mMimeTypes = mimeTypes;
            return this;
        }

        public OpenFileActivityOptions build() {
            return new OpenFileActivityOptions(mMimeTypes);
        }
    }
}
