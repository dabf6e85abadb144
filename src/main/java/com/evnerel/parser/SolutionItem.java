/*
 * Holds one parsed solution's question, answer, explanation and tags strings, filled by
 * SolutionXmlParser and rendered as HTML by toString.
 */
package com.evnerel.parser;

import java.io.Serializable;

public class SolutionItem implements Cloneable, Serializable
{
	/**
	 * Fields start empty rather than null, so toString and serializeToString see non-null text
	 * unless a setter passes null.
	 */
	private String question = "";
	private String answer = "";
	private String explanation = "";
	private String tags = "";
	
	/**
	 * Tags are left out of the HTML; each of the other sections is preceded by an h3 heading.
	 */
	public String toString()
	{
		return "<h3>【题目】</h3>" + question
				+ "<h3>【答案】</h3>" + answer
				+ "<h3>【解析步骤】</h3>" + explanation;
	}
	
	public String getQuestion()
	{
		return question;
	}
	
	public void setQuestion(String questionVal)
	{
		question = questionVal;
	}
	
	public String getAnswer()
	{
		return answer;
	}
	
	public void setAnswer(String answerVal)
	{
		answer = answerVal;
	}
	
	public String getExplanation()
	{
		return explanation;
	}
	
	public void setExplanation(String explanationVal)
	{
		explanation = explanationVal;
	}

	public String getTags() {
		return tags;
	}

	public void setTags(String tagsVal) {
		this.tags = tagsVal;
	}
}
