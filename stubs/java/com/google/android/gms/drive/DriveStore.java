/*
 * Part of the Drive stand-in (see Drive.java): the files, kept in the app's files folder under
 * "drive", each as <id>.meta (title, then mime type, one a line) and <id>.data (the contents).
 */
package com.google.android.gms.drive;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

final class DriveStore {

    private final File mDir;

    DriveStore(Context context) {
        mDir = new File(context.getFilesDir(), "drive");
        mDir.mkdirs();
    }

    DriveId create(MetadataChangeSet metadata, byte[] contents) throws IOException {
        DriveId id = new DriveId(UUID.randomUUID().toString());
        String meta = metadata.getTitle() + "\n" + metadata.getMimeType() + "\n";
        Files.write(metaFile(id).toPath(), meta.getBytes(StandardCharsets.UTF_8));
        write(id, contents);
        return id;
    }

    boolean holds(DriveId id) {
        return metaFile(id).isFile();
    }

    String mimeType(DriveId id) throws IOException {
        return Files.readAllLines(metaFile(id).toPath(), StandardCharsets.UTF_8).get(1);
    }

    File dataFile(DriveId id) {
        return new File(mDir, id.getResourceId() + ".data");
    }

    void write(DriveId id, byte[] contents) throws IOException {
        try (FileOutputStream out = new FileOutputStream(dataFile(id))) {
            out.write(contents);
        }
    }

    /** The ids of the files whose mime type is one of mimeTypes. */
    ArrayList<DriveId> find(List<String> mimeTypes) throws IOException {
        ArrayList<DriveId> ids = new ArrayList<>();
        File[] metas = mDir.listFiles((dir, name) -> name.endsWith(".meta"));
        for (File meta : metas) {
            DriveId id = new DriveId(meta.getName().substring(0, meta.getName().length() - 5));
            if (mimeTypes.contains(mimeType(id)))
                ids.add(id);
        }
        return ids;
    }

    private File metaFile(DriveId id) {
        return new File(mDir, id.getResourceId() + ".meta");
    }
}
