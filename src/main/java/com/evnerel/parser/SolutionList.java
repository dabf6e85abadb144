/*
 * Collects SolutionItems in insertion order along with a separate text string; SolutionXmlParser
 * fills it, and callers read the items back by index.
 */
package com.evnerel.parser;

import java.io.Serializable;
import java.util.ArrayList;

public class SolutionList implements Serializable
{
	private static final long serialVersionUID = 1L;
	private String text = "";
	private ArrayList<SolutionItem> solutionList = new ArrayList<SolutionItem>();

	public void setText(String textVal)
	{
		text = textVal;
	}

	public void addToList(SolutionItem item)
	{
		solutionList.add(item);
	}

	/**
	 * Joins each item's four fields with no separator, so field boundaries cannot be recovered
	 * from the result; an empty list yields an empty string.
	 */
	public String serializeToString() {
		String solutionListStr = "";
		for (SolutionItem item:solutionList) {
			solutionListStr += item.getQuestion();
			solutionListStr += item.getAnswer();
			solutionListStr += item.getExplanation();
			solutionListStr += item.getTags();
		}
		return solutionListStr;
	}
	
	public SolutionItem get(int index)
	{
		// An index at or past size returns null instead of throwing; a negative index still
		// reaches ArrayList.get and throws.
		return index < size() ? solutionList.get(index) : null;
	}

	public int size()
	{
		return solutionList.size();
	}

	public String getText()
	{
		return text;
	}
}
