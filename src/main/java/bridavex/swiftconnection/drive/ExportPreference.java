/*
 * Keeps the exported Drive file's id as its encoded string in the private "export" preferences and
 * decodes it again on read. setExportDriveId needs a non-null id, because it encodes the id before
 * storing it.
 */
package bridavex.swiftconnection.drive;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.drive.DriveId;

/**
 * Remembers the Drive file the DVR list was exported to.
 */
public class ExportPreference {

    private static final String PREFS = "export";
    private static final String KEY_DRIVE_ID = "driveId";

    private final SharedPreferences m_prefs;

    public ExportPreference(Context context) {
        m_prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * @return the remembered file's id, or null when none is remembered
     */
    public DriveId getExportDriveId() {
        String encoded = m_prefs.getString(KEY_DRIVE_ID, null);
        return encoded == null ? null : DriveId.decodeFromString(encoded);
    }

    public void setExportDriveId(DriveId driveId) {
        m_prefs.edit().putString(KEY_DRIVE_ID, driveId.encodeToString()).apply();
    }
}
