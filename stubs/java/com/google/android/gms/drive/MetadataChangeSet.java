/*
 * Part of the Drive stand-in (see Drive.java): the title and mime type of a file to create.
 */
package com.google.android.gms.drive;

public class MetadataChangeSet {

    private final String mTitle;
    private final String mMimeType;

    private MetadataChangeSet(String title, String mimeType) {
        mTitle = title;
        mMimeType = mimeType;
    }

    String getTitle() {
        return mTitle;
    }

    String getMimeType() {
        return mMimeType;
    }

    public static class Builder {
        private String mTitle;
        private String mMimeType;

        public Builder setTitle(String title) {
            mTitle = title;
            return this;
        }

        public Builder setMimeType(String mimeType) {
            mMimeType = mimeType;
            return this;
        }

        public MetadataChangeSet build() {
            return new MetadataChangeSet(mTitle, mMimeType);
        }
    }
}
