package com.cyvelix.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cyvelix.model.Message;
import com.cyvelix.model.Requester;

/**
 * Remembers, per ticket, the last updated_at the feedback list showed and whether the user has
 * opened the ticket since; the list's update badge comes from it.
 */
public class KF5SDKtoHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "cyvelix_sdk.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "message";

    public KF5SDKtoHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Because id is the primary key, CONFLICT_REPLACE overwrites a ticket's row; read starts
        // at 0.
        db.execSQL("CREATE TABLE " + TABLE + " (id TEXT PRIMARY KEY, updated_at TEXT, read INTEGER NOT NULL DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Whether the ticket gets the badge: it is new to the table, its updated_at has changed since it
     * was last seen, or it has not been opened. A new or changed ticket is saved as unread.
     */
    public boolean isUpdated(Requester requester) {
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.query(TABLE, new String[]{"updated_at", "read"}, "id = ?", new String[]{requester.getId()}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                String seen = cursor.getString(0);
                // A stored null never matches, and neither does a ticket whose updated_at is null,
                // so such rows are rewritten as unread on every call.
                if (seen != null && seen.equals(requester.getUpdated_at())) {
                    // With updated_at unchanged, the badge shows until read is set to 1.
                    return cursor.getInt(1) == 0;
                }
            }
        } finally {
            cursor.close();
        }
        ContentValues values = new ContentValues();
        values.put("id", requester.getId());
        values.put("updated_at", requester.getUpdated_at());
        values.put("read", 0);
        // Replacing resets read to 0, so a ticket opened and then updated gets the badge again.
        db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        return true;
    }

    public void updateBoolRead(Message message) {
        ContentValues values = new ContentValues();
        values.put("read", message.isRead() ? 1 : 0);
        // Touches only existing rows; a ticket that was never listed has no row, and nothing
        // changes.
        getWritableDatabase().update(TABLE, values, "id = ?", new String[]{message.getId()});
    }
}
