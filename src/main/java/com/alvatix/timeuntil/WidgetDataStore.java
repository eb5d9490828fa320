/*
 * Wraps a SQLite database holding one countdown table. open must be called before any getter or
 * update, because each of them uses the db field that open sets; close releases the helper. The
 * getters read a single column sorted by id and join it with commas, and the updates rewrite one
 * column of the row with the given id.
 */
package com.alvatix.timeuntil;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The countdown store the widgets read: one table of countdowns. Each list getter returns one
 * column of every row in id order joined with ",", so the lists stay parallel; an empty (or null)
 * value keeps its slot.
 */
public class WidgetDataStore {

    private static final String TABLE = "countdowns";
    private final SQLiteOpenHelper helper;
    /**
     * Null until open is called.
     */
    private SQLiteDatabase db;

    public WidgetDataStore(Context context) {
        // The application context keeps the helper from holding on to an activity; the schema is
        // version 1 and its upgrade step is empty.
        helper = new SQLiteOpenHelper(context.getApplicationContext(), "countdowns.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // time holds the target in milliseconds as text; text is the shown date.
                db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY, name TEXT, time TEXT, text TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public void open() {
        db = helper.getWritableDatabase();
    }

    public void close() {
        helper.close();
    }

    public int getCount() {
        // Counts all rows, including rows whose columns are null.
        return (int) DatabaseUtils.queryNumEntries(db, TABLE);
    }

    public String getNames() {
        return joinColumn("name");
    }

    public String getTimes() {
        return joinColumn("time");
    }

    public String getTexts() {
        return joinColumn("text");
    }

    public String getIds() {
        return joinColumn("id");
    }

    public void updateTime(int id, String time) {
        update(id, "time", time);
    }

    public void updateText(int id, String text) {
        update(id, "text", text);
    }

    private String joinColumn(String column) {
        StringBuilder joined = new StringBuilder();
        Cursor cursor = db.query(TABLE, new String[]{column}, null, null, null, null, "id");
        try {
            while (cursor.moveToNext()) {
                // The comma goes before every row but the first, so three rows named A, null and C
                // join to "A,,C".
                if (cursor.getPosition() > 0) {
                    joined.append(',');
                }
                if (!cursor.isNull(0)) {
                    joined.append(cursor.getString(0));
                }
            }
        } finally {
            cursor.close();
        }
        return joined.toString();
    }

    /**
     * Matches rows by id; an id with no row changes nothing. The value is bound as an argument,
     * not spliced into the SQL.
     */
    private void update(int id, String column, String value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        db.update(TABLE, values, "id = ?", new String[]{String.valueOf(id)});
    }
}
