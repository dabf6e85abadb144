/*
 * A mutable holder for the outcome of one network task. It carries a result status and reason,
 * plus optional payloads: question count, list or single question, sign-calendar data, raw bytes,
 * and version, APK path and update-flag strings. Callers compare getResult with "ok", as
 * SignMonthView does, before reading any payload.
 */
package com.evnerel.edu.task;

import com.evnerel.history.Question;

import java.util.List;

public class TaskResponse {

	/**
	 * The defaults make a response that was never filled in read as a failure, with a generic
	 * "unknown error" reason.
	 */
	private String mResult = "error";
	private String mReason = "未知错误";
	private int mQuestNum;
	private List<Question> mQuestionList;
	private Question mQuestion;
	private String mSignData; // 返回的签到日历的编码信息
	/**
	 * The setter stores the caller's array reference and the getter returns that same reference,
	 * so changes by either side are shared.
	 */
	private byte[] mContent;
	private String mVersionId;
	private String mApkPath;
	private String mUpdateFlag;

	public String getResult() {
		return mResult;
	}

	public void setResult(String result) {
		mResult = result;
	}

	public String getReason() {
		return mReason;
	}

	public void setReason(String reason) {
		mReason = reason;
	}

	public String getSignData() {
		return mSignData;
	}

	public void setSignData(String signData) {
		mSignData = signData;
	}

	public int getQuestNum() {
		return mQuestNum;
	}

	public void setQuestNum(int questNum) {
		mQuestNum = questNum;
	}

	public List<Question> getQuestionList() {
		return mQuestionList;
	}

	public void setQuestionList(List<Question> questionList) {
		mQuestionList = questionList;
	}

	public Question getQuestion() {
		return mQuestion;
	}

	public void setQuestion(Question question) {
		mQuestion = question;
	}

	public byte[] getContent() {
		return mContent;
	}

	public void setContent(byte[] content) {
		mContent = content;
	}

	public String getVersionId() {
		return mVersionId;
	}

	public void setVersionId(String versionId) {
		mVersionId = versionId;
	}

	public String getApkPath() {
		return mApkPath;
	}

	public void setApkPath(String apkPath) {
		mApkPath = apkPath;
	}

	public String getUpdateFlag() {
		return mUpdateFlag;
	}

	public void setUpdateFlag(String updateFlag) {
		mUpdateFlag = updateFlag;
	}
}
