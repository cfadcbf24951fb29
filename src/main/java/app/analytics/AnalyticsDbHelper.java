/*
 * Keeps analytics events in a local SQLite table, one row per event, each with an id key, a
 * version, a state and a timestamp. Callers can count rows, add one, delete rows by a key built
 * from version and state, and read every row oldest first. Each public method opens its own
 * database handle, does one operation and closes that handle in a finally block, so no connection
 * is held between calls. Errors are logged and swallowed: reads fall back to zero or to whatever
 * list was built so far, and writes quietly do nothing.
 */
package app.analytics;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dt.otadownloader.logger.DTLog;

import app.network.AnalyticsIdHelper;

import java.util.ArrayList;
import java.util.List;

public class AnalyticsDbHelper extends SQLiteOpenHelper {

    private static final String TAG = AnalyticsDbHelper.class.getSimpleName();

    private static final String TABLE_NAME = "Analytics";

    private static final String COLUMN_ID = "id";
    private static final String COLUMN_VERSION = "version";
    private static final String COLUMN_STATE = "state";
    private static final String COLUMN_TIMESTAMP = "timestamp";

    private static final String DATABASE_NAME = "AnalyticsDb";
    /**
     * Raising this number makes the framework run onUpgrade on existing installs, which discards
     * every stored row.
     */
    private static final int DATABASE_VERSION = 2;

    public AnalyticsDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Create table
        DTLog.e(TAG, "Creating Analytics table");
        // unique_id is the real row key; the id column holds a caller-supplied key that may
        // repeat. The declared type LONG gets SQLite numeric affinity, so timestamps are stored as
        // integers and sort numerically.
        String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ( "
                + "unique_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "id TEXT, "
                + "version TEXT, "
                + "state TEXT, "
                + "timestamp LONG ); ";
        db.execSQL(CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop old table
        DTLog.e(TAG, "Upgrading Analytics table");
        // The old table is dropped rather than migrated, so queued entries are lost; onCreate then
        // rebuilds it empty.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    public int getAnalyticsCount() {
        final String countQuery = "SELECT count(*) FROM " + TABLE_NAME;
        int entries = 0;
        Cursor mCursor = null;
        SQLiteDatabase db = null;
        try {
            db = this.getReadableDatabase();
            mCursor = db.rawQuery(countQuery, null);
            // The cursor is closed here and again in the finally block; the finally block is what
            // covers the exception path.
            if (mCursor != null) {
                // count(*) returns a single row holding the count
                if (mCursor.moveToFirst()) {
                    entries = mCursor.getInt(0);
                }
                mCursor.close();
            }
            DTLog.e(TAG, "Number of entries in the analytics table : " + entries);
        } catch (Exception e) {
            DTLog.e(TAG, "Exception in getAnalyticsCount");
        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        // Zero is returned both for an empty table and for a failed query, so callers cannot tell
        // the two apart.
        return entries;
    }

    public void addAnalytics(AnalyticsEntry analytics) {
        SQLiteDatabase db = null;
        try {
            // A null entry is logged and ignored; db is still null, so the finally block has
            // nothing to close.
            if (analytics == null) {
                DTLog.e(TAG, "addNewAnalytics function : Input parameter is null ");
                return;
            }

            DTLog.e(TAG, "Inserting new analytics entry into the database");
            // 1. get reference to writable DB
            db = this.getWritableDatabase();

            // 2. create ContentValues to add key "column"/value
            ContentValues values = new ContentValues();
            // unique_id is not set, so AUTOINCREMENT assigns it. SQLiteDatabase.insert reports
            // failure by returning -1 rather than throwing, so such a failure never reaches the
            // catch block.
            values.put(COLUMN_ID, analytics.getId()); // column : value
            values.put(COLUMN_VERSION, analytics.getVersion()); // column : value
            values.put(COLUMN_STATE, analytics.getState());
            values.put(COLUMN_TIMESTAMP, analytics.getTimestamp());
            // 3. insert
            db.insert(TABLE_NAME, null, values);
        } catch (Exception e) {
            DTLog.e(TAG, "aException in addNewAnalytics");
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Removes every row whose id column equals the key built from version and state. Because id is
     * not unique, one call can delete several rows.
     */
    public void deleteAnalytics(String version, String state) {
        SQLiteDatabase db = null;
        try {
            // The match compares the stored id with AnalyticsIdHelper.buildId(version, state),
            // passed as a bound argument, so a row is removed only if its id equals that built key
            // exactly.
            DTLog.e(TAG, "Deleting entry (" + version + "_" + state + ") from analytics table");
            // 1. get reference to writable DB
            db = this.getWritableDatabase();

            // 2. delete
            db.delete(TABLE_NAME, //table name
                    COLUMN_ID + " = ? ",  // selections
                    new String[] { AnalyticsIdHelper.buildId(version, state)}); //selections args
        } catch (Exception e) {
            DTLog.e(TAG, "Exception in deleteAnalytics");
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    public List<AnalyticsEntry> getAllAnalytics() {
        DTLog.e(TAG, "Getting all the analytics from the database");
        List<AnalyticsEntry> analyticsEntryList = new ArrayList<AnalyticsEntry>();
        Cursor mCursor = null;
        SQLiteDatabase db = null;

        try {
            db = this.getReadableDatabase();
            // All columns and all rows are read with no filter, ordered by ascending timestamp;
            // rows with equal timestamps come back in no defined order.
            mCursor = db.query(TABLE_NAME, null, null, null, null, null, "timestamp ASC");

            if (mCursor != null && mCursor.moveToFirst()) {
                DTLog.e(TAG, "Iterating through the database entries");
                do {
                    // The column indexes are looked up again for every row, although they are the
                    // same each time.
                    int idIndex = mCursor.getColumnIndex(COLUMN_ID);
                    int versionIndex = mCursor.getColumnIndex(COLUMN_VERSION);
                    int stateIndex =  mCursor.getColumnIndex(COLUMN_STATE);
                    int timestampIndex = mCursor.getColumnIndex(COLUMN_TIMESTAMP);

                    // Each cursor row becomes one AnalyticsEntry, and the list keeps the same
                    // oldest-first order.
                    AnalyticsEntry analyticsEntry = new AnalyticsEntry(
                            mCursor.getString(idIndex),
                            mCursor.getString(versionIndex),
                            mCursor.getString(stateIndex),
                            mCursor.getLong(timestampIndex));
                    analyticsEntryList.add(analyticsEntry);
                } while (mCursor.moveToNext());
            }
        } catch (Exception e) {
            DTLog.e(TAG, "Exception in getAnalyticsList");
        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        // If an exception occurs partway through, the entries read before it are still returned.
        return analyticsEntryList;
    }
}
