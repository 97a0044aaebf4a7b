/*
 * Moves DVR records between the app's content provider and a flat text form. exportDVRItems reads
 * every row, and convertToExportedString joins each item's toString with "@@".
 * parseExportedContent splits that text on "@@" and then on "||" into nine fields. importDVRItems
 * deletes every row and inserts the parsed items, so import replaces the list rather than merging
 * into it.
 */
package bridavex.swiftconnection.drive;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import bridavex.swiftconnection.BridaVexApplication;

/**
 *
 * A wrapping class for handling Google Drive related operation.
 * Such as importing/exporting local dvr items to/from Google Drive.
 *
 */

public class DriveMan {

    private static final String TAG = "__DriveMan__";

    private Context m_context = null;

    public DriveMan(Context context){

        m_context = context;
    }

    /**
     * parse backup content in google drive, and convert to dvr item list.
     * The content format is according to the defined format in {@link bridavex.swiftconnection.drive.DVRItem#toString()}
     *
     * @param export_data backup content stored in google drive.
     * @return the dvr item list
     */
    public List<DVRItem> parseExportedContent(String export_data){
        List<DVRItem> itemList = new ArrayList<>();
        // String.split drops trailing empty strings, so the "@@" after the last item adds no
        // segment. For example, "n||h||80||u||p||4||v||id||t@@" gives one segment.
        String[] dvrItems = export_data.split("@@");

        for(String db_item_str : dvrItems){
            db_item_str = db_item_str.trim();

            // Parsing stops at the first empty segment. For example, "A@@@@B" splits into "A", ""
            // and "B", and only A is returned.
            if(db_item_str.isEmpty())
                break;

            // Each segment needs nine "||" fields in a fixed order, with port and channels
            // numeric. Fewer fields throw ArrayIndexOutOfBoundsException, and a non-number throws
            // NumberFormatException. In the example, port becomes 80 and channels becomes 4.
            String[] db_item = db_item_str.split("\\|\\|");

            DVRItem dvr = new DVRItem();
            dvr.name = db_item[0];
            dvr.host = db_item[1];
            dvr.port = Integer.valueOf(db_item[2]);
            dvr.user = db_item[3];
            dvr.password = db_item[4];
            dvr.channels = Integer.valueOf(db_item[5]);
            dvr.version = db_item[6];
            dvr.uuid = db_item[7];
            dvr.type = db_item[8];

            itemList.add(dvr);
        }

        return itemList;
    }

    /**
     * Local dvr items are all removed and import dvr items in Google Drive.
     *
     * @param dvrItems dvrItems to be imported
     */
    public void importDVRItems(List<DVRItem> dvrItems){
        BridaVexApplication app = (BridaVexApplication)m_context.getApplicationContext();
        ContentResolver contentResolver = m_context.getContentResolver();
        Cursor c = contentResolver.query(app.getURI(),null,null,null,null);
        int id;
        Uri uri;

        // Each row is deleted through its own _id appended to the provider URI, before any insert.
        // An empty list therefore leaves the provider empty.
        while (c.moveToNext()){
            id = c.getInt(c.getColumnIndex("_id"));
            uri = ContentUris.withAppendedId(app.getURI(),id);
            contentResolver.delete(uri,null,null);
        }

        uri = app.getURI();

        for(DVRItem dvr: dvrItems) {
            contentResolver.insert(uri,dvr.toContentValues());
        }

        // The cursor stays open until the inserts are done and is then closed.
        c.close();
    }


    /**
     * Joins local dvr items into the "@@" separated export string.
     *
     * @param dvrItems dvrItems to be exported
     */
    public String convertToExportedString(List<DVRItem> dvrItems){
        // Every item, the last one included, is followed by "@@". An empty list gives an empty
        // string.
        StringBuilder builder = new StringBuilder();

        for (DVRItem dvr: dvrItems) {
            builder.append(dvr.toString());
            builder.append("@@");
        }

        return  builder.toString();
    }


    /**
     * Reads local dvr items from the content provider for exporting.
     *
     * @return dvr items to be exported
     */
    public List<DVRItem> exportDVRItems(){
        BridaVexApplication app = (BridaVexApplication)m_context.getApplicationContext();
        ContentResolver contentResolver = m_context.getContentResolver();
        Cursor c = contentResolver.query(app.getURI(),null,null,null,null);
        List<DVRItem> dvrItems = new ArrayList<>();

        DVRItem item;
        // Column names differ from field names in two places: "channel" fills channels and
        // "method" fills type.
        while (c.moveToNext()) {
            item = new DVRItem();
            item.name = c.getString(c.getColumnIndex("name"));
            item.host = c.getString(c.getColumnIndex("host"));
            item.port = c.getInt(c.getColumnIndex("port"));
            item.user = c.getString(c.getColumnIndex("user"));
            item.password = c.getString(c.getColumnIndex("password"));
            item.channels = c.getInt(c.getColumnIndex("channel"));
            item.version = c.getString(c.getColumnIndex("version"));
            item.uuid = c.getString(c.getColumnIndex("uuid"));
            item.type = c.getString(c.getColumnIndex("method"));

            dvrItems.add(item);
        }

        c.close();

        return dvrItems;
    }

}
