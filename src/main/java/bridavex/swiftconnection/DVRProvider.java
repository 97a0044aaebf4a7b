/*
 * Stores the DVR list in one SQLite table, built on first open, whose columns match
 * DVRItem.toContentValues. Query and insert ignore the URI's path and act on the whole table;
 * delete needs an item URI ending in a numeric id and removes that row; update always throws. The
 * open helper is made in onCreate, so every other method relies on onCreate having run first.
 */
package bridavex.swiftconnection;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The local DVR list: one SQLite table, queried whole, inserted into and deleted from by id.
 */
public class DVRProvider extends ContentProvider {

    public static final String AUTHORITY = "bridavex.swiftconnection.dvr";
    private static final String TABLE = "dvr";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE);

    private static final int LIST = 1;
    private static final int ITEM = 2;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI(AUTHORITY, TABLE, LIST);
        // '#' matches one numeric path segment, so ".../dvr/5" maps to ITEM and the bare table
        // path to LIST.
        MATCHER.addURI(AUTHORITY, TABLE + "/#", ITEM);
    }

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        // Version 1; the database opens on the first getReadableDatabase or getWritableDatabase
        // call, and that first open runs onCreate to build the table.
        mHelper = new SQLiteOpenHelper(getContext(), "dvr.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " name TEXT, host TEXT, port INTEGER, user TEXT, password TEXT,"
                        + " channel INTEGER, version TEXT, uuid TEXT, method TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return mHelper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mHelper.getWritableDatabase().insert(TABLE, null, values);
        // SQLiteDatabase.insert returns -1 when the row can't be added, and that -1 is then
        // appended to the returned URI.
        return ContentUris.withAppendedId(CONTENT_URI, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (MATCHER.match(uri) != ITEM)
            throw new IllegalArgumentException("delete by id only: " + uri);
        // The id parsed from the URI is bound as the only argument; the caller's selection and
        // selectionArgs are not used. The result is the number of rows removed, 0 when no row had
        // that id.
        return mHelper.getWritableDatabase().delete(TABLE, "_id = ?",
                new String[]{String.valueOf(ContentUris.parseId(uri))});
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("update");
    }

    @Override
    public String getType(Uri uri) {
        // Any URI that isn't ITEM, an unmatched one included, is reported with the directory type.
        return MATCHER.match(uri) == ITEM ? "vnd.android.cursor.item/dvr" : "vnd.android.cursor.dir/dvr";
    }
}
