/*
 * Holds one history entry: its id, its time, its image URL and its local file paths. It also keeps
 * an answer string in memory that HistoryDBHelper never stores. setQuestionImg and setAnsBytes
 * write bytes to files under CURRENT_PATH/edu named after mTime, so the time must be set first,
 * and two entries with the same time share files. Sorting is by id in descending order, and
 * equality and the hash code also use only the id.
 */
package com.evnerel.history;

import android.util.Log;

import com.evnerel.parser.SolutionList;
import com.evnerel.parser.SolutionXmlParser;
import com.evnerel.tools.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

public class Question implements Comparable {
    private static final String TAG = "Question";

    /**
     * Every image and answer file is written directly in this one directory.
     */
    private static String glb_question_path = FileUtil.CURRENT_PATH+"/edu";

    private String mId;
    private String mTime;
    private String mImgPath;
    private String mImgUrl;
    /**
     * Not a table column, so a Question read back from the database has this as null.
     */
    private String mAnsString;
    private String mAnsPath;

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        this.mId = id;
    }

    public String getTime() {
        return mTime;
    }

    public void setTime(String question_time) {
        this.mTime = question_time;
    }

    public String getImgPath() {
        return mImgPath;
    }

    public void setImgPath(String question_img_path) {
        this.mImgPath = question_img_path;
    }

    public String getImgUrl() {
        return mImgUrl;
    }

    public void setImgUrl(String question_img_url) {
        this.mImgUrl = question_img_url;
    }

    public String getAnsString() {
        return mAnsString;
    }

    public void setAnsString(String question_response) {
        this.mAnsString = question_response;
    }

    public String getAnsPath() {
        return mAnsPath;
    }

    public void setAnsPath(String question_response_path) {
        this.mAnsPath = question_response_path;
    }

    private byte[] getByteArrayFromAnswer(String answerString) {
        SolutionXmlParser solXmlParser = new SolutionXmlParser();

        SolutionList solutionList = null;

        if (answerString != null) {
            try {
                solutionList = solXmlParser.parse(answerString);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutput out = null;
        byte[] answerBytes = null;

        try {
            out = new ObjectOutputStream(baos);
            out.writeObject(solutionList);

            answerBytes = baos.toByteArray();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            try {
                baos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return answerBytes;
    }

    public void setQuestionImg (byte[] question_img) {
        Log.d(TAG, "question_img.length:" + question_img.length);

        // store image
        String dst_img_uri = glb_question_path+"/"+mTime+".img";
        // The whole array is written, from offset 0 to its length.
        FileUtil.writeFile(dst_img_uri, question_img, 0, question_img.length);
        // The path is recorded after the write call, and HistoryDBHelper stores it in the
        // image-path column.
        mImgPath = dst_img_uri;
    }

    public void setAnsBytes (byte[] question_response) {
        Log.d(TAG, "question_response.length:" + question_response.length);

        // store response
        String dst_response_uri = glb_question_path+"/"+mTime+".rsp";
        FileUtil.writeFile(dst_response_uri, question_response, 0, question_response.length);
        mAnsPath = dst_response_uri;
    }

    @Override
    public int compareTo(Object another) {
        // A non-Question argument throws ClassCastException here.
        Question question = (Question) another;

        // descending order by id
        int result = mId.compareTo(question.getId());
        // The natural comparison is inverted: for ids "a" and "b", "a".compareTo("b") is negative,
        // so this returns 1 and "b" sorts first.
        if (result > 0) {
            result = -1;
        } else if (result < 0) {
            result = 1;
        }

        return result;
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0, matching equals, which compares only ids.
        return (mId == null) ? 0 : mId.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj != null && (obj instanceof Question)) {
            if (obj == this) {
                return true;
            }
            Question temp = (Question) obj;

            // Two Question objects with the same id are equal even if their time or paths differ.
            return mId.equals(temp.getId());
        }

        return false;
    }

}
