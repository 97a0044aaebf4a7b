/*
 * Part of the Drive stand-in (see Drive.java): what the create-file picker starts from.
 */
package com.google.android.gms.drive;

public class CreateFileActivityOptions {

    final MetadataChangeSet mMetadata;
    final DriveContents mContents;

    private CreateFileActivityOptions(MetadataChangeSet metadata, DriveContents contents) {
        mMetadata = metadata;
        mContents = contents;
    }

    public static class Builder {
        private MetadataChangeSet mMetadata;
        private DriveContents mContents;

        public Builder setInitialMetadata(MetadataChangeSet metadata) {
            mMetadata = metadata;
            return this;
        }

        public Builder setInitialDriveContents(DriveContents contents) {
            mContents = contents;
            return this;
        }

        public CreateFileActivityOptions build() {
            return new CreateFileActivityOptions(mMetadata, mContents);
        }
    }
}
