/*
 * Process-wide SQLiteOpenHelper for history.db, which holds one search-history table whose names
 * come from HistoryDBConstants.HistoryTable. getInstance uses double-checked locking on the
 * volatile sDB, so concurrent first calls build one helper, and only the context from the first
 * call is kept. Any version change drops and recreates the table, which discards all stored rows.
 */
package com.evnerel.history;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class HistoryDB extends SQLiteOpenHelper {
    private static volatile HistoryDB sDB = null;

    private static final String DB_NAME = "history.db";
    private static int DB_VERSION = 1;

    private HistoryDB(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    public static HistoryDB getInstance(Context context) {
        if (sDB == null) {
            synchronized (HistoryDB.class) {
                if (sDB == null) {
                    sDB = new HistoryDB(context);
                }
            }
        }

        return sDB;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // question_id is the primary key, so inserting a second row with the same id fails instead
        // of adding a duplicate.
        String create_table = "CREATE TABLE "+ HistoryDBConstants.HistoryTable.TABLE_NAME +" ("
                + HistoryDBConstants.HistoryTable.QUESTION_ID +" TEXT PRIMARY KEY NOT NULL,"
                + HistoryDBConstants.HistoryTable.QUESTION_TIME+" TEXT,"
                + HistoryDBConstants.HistoryTable.QUESTION_IMG_URL+" TEXT,"
                + HistoryDBConstants.HistoryTable.QUESTION_IMG_PATH+" TEXT,"
                + HistoryDBConstants.HistoryTable.QUESTION_ANS_PATH+" TEXT"
                +");";

        db.execSQL(create_table);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        String drop_table = "DROP TABLE IF EXISTS "+ HistoryDBConstants.HistoryTable.TABLE_NAME;
        db.execSQL(drop_table);

        onCreate(db);
    }
}
