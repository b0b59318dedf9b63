/*
 * Keeps scores in a local SQLite table through an SQLiteOpenHelper and returns them as lists of
 * ContentValues. addScore inserts the name, score and current time in milliseconds and sets the
 * updated flag; getTopScores and getMostRecentScore sort by score or by date descending with a row
 * limit. Each call opens the database and closes it before returning. The updated flag starts true
 * and stays set until clearUpdated is called.
 */
package com.alnoria.polyfallminoes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class HighScores {
    /**
     * The constant names are the column names and columnType holds the SQL type; onCreate builds
     * the table from them in declaration order.
     */
    public enum ScoresColumn {
        Name("TEXT"), Date("INTEGER"), Score("INTEGER");
        public final String columnType;

        ScoresColumn(final String type) {
            columnType = type;
        }
    }

    private static final String TAG = "org.place.HighScores";
    private static final String DATABASE_NAME = "highscores.db";
    private static final int DATABASE_VERSION = 1;
    private static final String SCORES_TABLE_NAME = "scores";
    private DatabaseHelper dbHelper;
    private boolean updated = true;

    HighScores(final Context context) {
        dbHelper = new DatabaseHelper(context);
    }

    public void addScore(final String name, final int score) {
        final ContentValues values = new ContentValues(
        ScoresColumn.values().length);
        values.put(ScoresColumn.Score.name(), score);
        values.put(ScoresColumn.Date.name(), System.currentTimeMillis());
        values.put(ScoresColumn.Name.name(), name);
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.insert(HighScores.SCORES_TABLE_NAME, "", values);
        db.close();
        updated = true;
    }

    /**
     * howmany becomes the LIMIT clause; rows with equal scores come back in no defined order.
     */
    public List<ContentValues> getTopScores(final int howmany) {
        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        final Cursor c = db.query(HighScores.SCORES_TABLE_NAME, null, null,
        null, null, null, ScoresColumn.Score.name() + " DESC",
        Integer.toString(howmany));
        final List<ContentValues> results = cursorToListMap(c);
        c.close();
        db.close();
        return results;
    }

    public ContentValues getMostRecentScore() {
        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        final Cursor c = db.query(HighScores.SCORES_TABLE_NAME, null, null,
        null, null, null, ScoresColumn.Date.name() + " DESC",
        Integer.toString(1));
        final List<ContentValues> results = cursorToListMap(c);
        c.close();
        db.close();
        // Null when the table has no rows.
        return results.size() < 1 ? null : results.get(0);
    }

    public boolean haveUpdated() {
        return updated;
    }

    public void clearUpdated() {
        updated = false;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(final Context context) {
            super(context, HighScores.DATABASE_NAME, null,
            HighScores.DATABASE_VERSION);
        }

        @Override
        public void onCreate(final SQLiteDatabase db) {
            // With the three columns this builds: CREATE TABLE scores (Name TEXT, Date INTEGER,
            // Score INTEGER);
            String sql = "CREATE TABLE " + HighScores.SCORES_TABLE_NAME + " (";
            for (final ScoresColumn c : ScoresColumn.values()) {
                if (c.ordinal() > 0) {
                    sql += ", ";
                }
                sql += c.name() + " " + c.columnType;
            }
            sql += ");";
            db.execSQL(sql);
        }

        @Override
        public void onUpgrade(final SQLiteDatabase db, final int oldVersion,
        final int newVersion) {
            Log.w(HighScores.TAG, "Upgrading database from version "
            + oldVersion + " to " + newVersion
            + ", which will destroy all old data");
            db.execSQL("DROP TABLE IF EXISTS notes");
            onCreate(db);

        }
    }

    /**
     * Reads every column of each remaining row with getString, so Score and Date come back as
     * strings in the ContentValues.
     */
    private static List<ContentValues> cursorToListMap(final Cursor c) {
        final List<ContentValues> results = new ArrayList<ContentValues>(c
        .getCount());
        final String[] colNames = c.getColumnNames();
        while (c.moveToNext()) {
            final ContentValues row = new ContentValues(colNames.length);
            for (int i = 0; i < colNames.length; i++) {
                row.put(colNames[i], c.getString(i));
            }
            results.add(row);
        }
        return results;
    }
}
