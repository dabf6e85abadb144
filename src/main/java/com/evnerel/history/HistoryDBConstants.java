/*
 * Names the search-history table and its five columns, used both by HistoryDB's schema and by
 * HistoryDBHelper's projection.
 */
package com.evnerel.history;

import android.provider.BaseColumns;

public class HistoryDBConstants {
    public static class HistoryTable implements BaseColumns {
        public static String TABLE_NAME = "search_history";
        public static String QUESTION_ID = "question_id";
        public static String QUESTION_TIME = "question_time";
        public static String QUESTION_IMG_URL = "question_image_url";
        public static String QUESTION_IMG_PATH = "question_image_path";
        public static String QUESTION_ANS_PATH = "question_answer_path";
    }
}
