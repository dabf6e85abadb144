/*
 * Static read and write access to the search-history table through the shared HistoryDB helper.
 * addNewQuestion maps a Question's five stored fields to columns and inserts one row.
 * readHistoryQuestions fetches every row newest time first and rebuilds Question objects from
 * them. The order of the projection array is what lets readQuestionFromCursor read the columns by
 * index 0 to 4.
 */
package com.evnerel.history;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;

public class HistoryDBHelper {
    private static final String TAG              = "HistoryDBHelper";

    /**
     * Array position is the cursor column index: 0 id, 1 time, 2 image URL, 3 image path, 4 answer
     * path; reordering it breaks readQuestionFromCursor.
     */
    private static final String[] operationProject = {
                                                      HistoryDBConstants.HistoryTable.QUESTION_ID,
                                                      HistoryDBConstants.HistoryTable.QUESTION_TIME,
                                                      HistoryDBConstants.HistoryTable.QUESTION_IMG_URL,
                                                      HistoryDBConstants.HistoryTable.QUESTION_IMG_PATH,
                                                      HistoryDBConstants.HistoryTable.QUESTION_ANS_PATH
                                                     };

    public static boolean addNewQuestion(Context context, Question obj) {
        SQLiteDatabase sqliteDb = HistoryDB.getInstance(context).getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(HistoryDBConstants.HistoryTable.QUESTION_ID, obj.getId());
        values.put(HistoryDBConstants.HistoryTable.QUESTION_TIME, obj.getTime());
        values.put(HistoryDBConstants.HistoryTable.QUESTION_IMG_URL, obj.getImgUrl());
        values.put(HistoryDBConstants.HistoryTable.QUESTION_IMG_PATH, obj.getImgPath());
        values.put(HistoryDBConstants.HistoryTable.QUESTION_ANS_PATH, obj.getAnsPath());

        // SQLiteDatabase.insert returns -1 instead of throwing on failure, for example when the
        // question_id already exists.
        long row = sqliteDb.insert(HistoryDBConstants.HistoryTable.TABLE_NAME, null, values);

        return -1L != row;
    }

    public static List<Question> readHistoryQuestions(Context context) {
        SQLiteDatabase sqliteDb = HistoryDB.getInstance(context).getReadableDatabase();

        List<Question> list = new LinkedList<>();

        // A null selection returns every row of the table.
        String selection = null;

        // The time column is TEXT, so this is a descending string sort: "9" comes before "10".
        String orderBy = HistoryDBConstants.HistoryTable.QUESTION_TIME + " DESC";

        Cursor cursor = sqliteDb.query(HistoryDBConstants.HistoryTable.TABLE_NAME, operationProject,
                selection, null, null, null, orderBy);

        // A missing or empty result still returns an empty list, never null.
        if (cursor == null || cursor.getCount() == 0) {
            Log.d(TAG, "cursor is null");

            if (cursor != null) {
                cursor.close();
            }
        } else {
            Log.d(TAG, "cursor not null, row: " + cursor.getCount() + ", col: " + cursor.getColumnCount());

            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    // Each pass reads the row under the cursor before moveToNext, so the loop ends
                    // once the last row has been read.
                    Question question = readQuestionFromCursor(cursor);
                    list.add(question);
                    cursor.moveToNext();
                }
            }

            if (cursor != null) {
                cursor.close();
            }
        }

        return list;
    }

    /**
     * Expects the cursor on a valid row with columns in operationProject order; SQL NULL values
     * come back as null strings.
     */
    private static Question readQuestionFromCursor(Cursor c) {
        Log.d(TAG, "DB question: " + c.getString(0) + " - "
                               + c.getString(1) + " - "
                               + c.getString(2) + " - "
                               + c.getString(3) + " - "
                               + c.getString(4));

        Question question = new Question();

        question.setId(c.getString(0));
        question.setTime(c.getString(1));
        question.setImgUrl(c.getString(2));
        question.setImgPath(c.getString(3));
        question.setAnsPath(c.getString(4));

        return question;
    }

}
