/*
 * A DVR entry held in public fields and converted either to a "||"-joined text line or to the
 * provider's ContentValues. In the provider, channels is stored in the "channel" column and type
 * in "method". toString prints a null string field as "null", so that literal text then appears in
 * the joined line.
 */
package bridavex.swiftconnection.drive;

import android.content.ContentValues;

/**
 * One DVR of the local list, as DriveMan moves it between the content provider and Drive.
 */
public class DVRItem {

    public String name;
    public String host;
    public int port;
    public String user;
    public String password;
    public int channels;
    public String version;
    public String uuid;
    public String type;

    /**
     * The fields joined by "||", in the order DriveMan.parseExportedContent reads them.
     */
    @Override
    public String toString() {
        return name + "||" + host + "||" + port + "||" + user + "||" + password + "||"
                + channels + "||" + version + "||" + uuid + "||" + type;
    }

    /**
     * The provider's columns, as DriveMan.exportDVRItems reads them back.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("host", host);
        values.put("port", port);
        values.put("user", user);
        values.put("password", password);
        values.put("channel", channels);
        values.put("version", version);
        values.put("uuid", uuid);
        values.put("method", type);
        return values;
    }
}
