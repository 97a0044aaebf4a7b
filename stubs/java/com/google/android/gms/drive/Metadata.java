/*
 * Part of the Drive stand-in (see Drive.java): a file's metadata, of which the app reads nothing.
 */
package com.google.android.gms.drive;

/**
 * Holds nothing, unlike the Drive API's Metadata, which gives the title and mime type.
 */
public class Metadata {
    Metadata() {}
}
