package update;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dt.otadownloader.logger.DTLog;

/**
 * Keeps UpdatePojo records by version in SQLite, so that UpdateService can restore a pending
 * update after a restart. Errors are logged and swallowed: a failed read returns null.
 */
public class UpdateDbHelper extends SQLiteOpenHelper {

    private static final String TAG = UpdateDbHelper.class.getSimpleName();

    private static final String DATABASE_NAME = "UpdateDb";
    /**
     * Raising this number makes onUpgrade run, which drops the table together with every stored
     * update.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_NAME = "Updates";

    private static final String COLUMN_VERSION = "version";
    private static final String COLUMN_PAYLOAD_URL = "payload_url";
    private static final String COLUMN_MANDATORY = "mandatory";
    private static final String COLUMN_FLAG = "flag";
    private static final String COLUMN_STATE = "state";
    private static final String COLUMN_DOWNLOAD_ID = "download_id";
    private static final String COLUMN_FILE_HASH = "file_hash";
    private static final String COLUMN_FILE_SIZE = "file_size";
    private static final String COLUMN_METADATA_HASH = "metadata_hash";
    private static final String COLUMN_METADATA_SIZE = "metadata_size";
    private static final String COLUMN_PERCENTAGE = "percentage";

    /**
     * version is bound as a query argument, so any characters in it are matched literally.
     */
    private static final String WHERE_VERSION = COLUMN_VERSION + " = ?";

    public UpdateDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // version is the primary key, so there is at most one row per version; the
        // CONFLICT_REPLACE in saveUpdate relies on this.
        db.execSQL("CREATE TABLE " + TABLE_NAME + " ( "
                + COLUMN_VERSION + " TEXT PRIMARY KEY, "
                + COLUMN_PAYLOAD_URL + " TEXT, "
                + COLUMN_MANDATORY + " INTEGER, "
                + COLUMN_FLAG + " INTEGER, "
                + COLUMN_STATE + " INTEGER, "
                + COLUMN_DOWNLOAD_ID + " INTEGER, "
                + COLUMN_FILE_HASH + " TEXT, "
                + COLUMN_FILE_SIZE + " TEXT, "
                + COLUMN_METADATA_HASH + " TEXT, "
                + COLUMN_METADATA_SIZE + " TEXT, "
                + COLUMN_PERCENTAGE + " REAL );");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Nothing is migrated: after an upgrade no pending update can be restored.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    /**
     * Replaces any record stored under the same version.
     */
    public void saveUpdate(UpdatePojo update) {
        try {
            ContentValues values = new ContentValues();
            values.put(COLUMN_VERSION, update.getVersion());
            values.put(COLUMN_PAYLOAD_URL, update.getPayloadUrl());
            values.put(COLUMN_MANDATORY, update.getMandatory());
            values.put(COLUMN_FLAG, update.getFlag());
            values.put(COLUMN_STATE, update.getState());
            values.put(COLUMN_DOWNLOAD_ID, update.getDownloadId());
            values.put(COLUMN_FILE_HASH, update.getFileHash());
            values.put(COLUMN_FILE_SIZE, update.getFileSize());
            values.put(COLUMN_METADATA_HASH, update.getMetadataHash());
            values.put(COLUMN_METADATA_SIZE, update.getMetadataSize());
            values.put(COLUMN_PERCENTAGE, update.getPercentage());
            // CONFLICT_REPLACE deletes the old row and inserts the new one, so every column, state
            // and percentage included, comes from the given record.
            getWritableDatabase().insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
            // A failure is only logged; the caller learns nothing of a record that was not stored.
            DTLog.e(TAG, "Exception in saveUpdate: " + e);
        }
    }

    public UpdatePojo getUpdate(String version) {
        // A null bind argument would make the query throw, so it returns early with the same null
        // that a missing row gives.
        if (version == null) {
            return null;
        }
        // try-with-resources closes the cursor on every path, including the early return below.
        try (Cursor c = getReadableDatabase().query(TABLE_NAME, null, WHERE_VERSION, new String[]{version},
                null, null, null)) {
            // No row for this version also yields null, so callers cannot tell a missing record
            // from a failed read.
            if (!c.moveToFirst()) {
                return null;
            }
            // Columns are found by name, so their order in the table does not matter; the
            // arguments follow the UpdatePojo constructor's order.
            return new UpdatePojo(
                    c.getString(c.getColumnIndexOrThrow(COLUMN_VERSION)),
                    c.getString(c.getColumnIndexOrThrow(COLUMN_PAYLOAD_URL)),
                    c.getInt(c.getColumnIndexOrThrow(COLUMN_MANDATORY)),
                    c.getInt(c.getColumnIndexOrThrow(COLUMN_FLAG)),
                    c.getInt(c.getColumnIndexOrThrow(COLUMN_STATE)),
                    c.getLong(c.getColumnIndexOrThrow(COLUMN_DOWNLOAD_ID)),
                    c.getString(c.getColumnIndexOrThrow(COLUMN_FILE_HASH)),
                    c.getString(c.getColumnIndexOrThrow(COLUMN_FILE_SIZE)),
                    c.getString(c.getColumnIndexOrThrow(COLUMN_METADATA_HASH)),
                    c.getString(c.getColumnIndexOrThrow(COLUMN_METADATA_SIZE)),
                    c.getFloat(c.getColumnIndexOrThrow(COLUMN_PERCENTAGE)));
        } catch (Exception e) {
            DTLog.e(TAG, "Exception in getUpdate: " + e);
            return null;
        }
    }

    /**
     * Deleting a version that has no row changes nothing and is not an error.
     */
    public void deleteUpdate(String version) {
        try {
            getWritableDatabase().delete(TABLE_NAME, WHERE_VERSION, new String[]{version});
        } catch (Exception e) {
            DTLog.e(TAG, "Exception in deleteUpdate: " + e);
        }
    }

    /**
     * Only state changes; the stored percentage stays as it was.
     */
    public void updateState(String version, int state) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_STATE, state);
        // No row is created here: with no saved record for the version the update touches nothing,
        // so saveUpdate must come first.
        update(version, values);
    }

    public void updateStateAndPercentage(String version, int state, float percentage) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_STATE, state);
        values.put(COLUMN_PERCENTAGE, percentage);
        update(version, values);
    }

    /**
     * Shared by both update methods; as elsewhere, failures, including a null version failing to
     * bind, are logged and swallowed.
     */
    private void update(String version, ContentValues values) {
        try {
            getWritableDatabase().update(TABLE_NAME, values, WHERE_VERSION, new String[]{version});
        } catch (Exception e) {
            DTLog.e(TAG, "Exception in updating " + version + ": " + e);
        }
    }
}
