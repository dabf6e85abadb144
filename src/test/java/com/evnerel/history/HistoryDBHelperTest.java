/*
 * Robolectric test of the question history: it clears the cached `HistoryDB` instance, then adds
 * questions through `HistoryDBHelper` and reads them back.
 */
package com.evnerel.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HistoryDBHelperTest {

    private static Question question(String id, String time) {
        Question question = new Question();
        question.setId(id);
        question.setTime(time);
        question.setImgPath("/edu/" + time + ".img");
        question.setAnsPath("/edu/" + time + ".rsp");
        return question;
    }

    @Test
    public void keepsEachQuestionOnceAndReadsThemNewestFirst() throws Exception {
        // The static `sDB` is set to null by reflection, so the helper cannot reuse a database
        // held over from another test.
        java.lang.reflect.Field instance = HistoryDB.class.getDeclaredField("sDB");
        instance.setAccessible(true);
        instance.set(null, null);
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(HistoryDBHelper.readHistoryQuestions(context).isEmpty());

        assertTrue(HistoryDBHelper.addNewQuestion(context, question("20261201T0800000001", "20261201080000")));
        assertTrue(HistoryDBHelper.addNewQuestion(context, question("20261203T0900000002", "20261203090000")));
        // A repeated id is refused even when its time differs.
        assertFalse("the same id is not stored twice",
                HistoryDBHelper.addNewQuestion(context, question("20261201T0800000001", "20261205080000")));

        List<Question> history = HistoryDBHelper.readHistoryQuestions(context);
        assertEquals(2, history.size());
        // The question with the later time, added second, is read first.
        assertEquals("20261203T0900000002", history.get(0).getId());
        assertEquals("20261203090000", history.get(0).getTime());
        assertEquals("/edu/20261203090000.rsp", history.get(0).getAnsPath());
        assertEquals("20261201T0800000001", history.get(1).getId());
    }
}
