/*
 * Parses an XML string into a SolutionList with a DOM builder reading from a StringReader. The
 * first sogou:text element becomes the list text, and each sogou:item element becomes a
 * SolutionItem whose child elements fill the question, answer, explanation and tags. Malformed XML
 * surfaces as an exception from parse.
 */
package com.evnerel.parser;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class SolutionXmlParser
{	
	/**
	 * The factory is not namespace-aware, so node names and tag lookups use the full prefixed
	 * names given here.
	 */
	private static final String textFlag = "sogou:text";
	private static final String itemListFlag = "sogou:item_list";
	private static final String itemFlag = "sogou:item";
	private static final String questionFlag = "sogou:question";
	private static final String answerFlag = "sogou:answer";
	private static final String explanationFlag = "sogou:explanation";
	private static final String tagsFlag = "sogou:tags";

	public SolutionList parse(String oriStr) throws Exception
	{
		SolutionList sList = new SolutionList();
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// keep external entities out of the parsed document
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// the platform parser does not support these features
		}
		DocumentBuilder builder = factory.newDocumentBuilder();
        InputSource is = new InputSource(); 
        is.setCharacterStream(new StringReader(oriStr)); 
		Document doc = builder.parse(is);		
		Element rootElement = doc.getDocumentElement();
		
		// getElementsByTagName searches all descendants, so a sogou:text at any depth counts; only
		// the first is used, and if there is none the list text stays empty.
		NodeList texts = rootElement.getElementsByTagName(textFlag);
		if(texts.getLength() > 0 )
		{
		    sList.setText(texts.item(0).getTextContent());
		}
		
		NodeList items = rootElement.getElementsByTagName(itemFlag);
		for (int i=0; i < items.getLength(); ++i) {
			SolutionItem sItem = new SolutionItem();
			// Only an item's direct children are examined; deeper elements contribute only through
			// the getTextContent of their parent field.
			NodeList properties = items.item(i).getChildNodes();
			for (int j = 0; j < properties.getLength(); ++j) {
				// Text and comment nodes between the child elements are skipped.
				if (properties.item(j) instanceof Element) {
					Node property = properties.item(j);					
					String nodeName = property.getNodeName();
					try{
						// If a field element repeats, the last one wins, and unrecognized element
						// names are ignored.
						if (nodeName.equals(questionFlag)) {
							// getTextContent joins all descendant text, so any markup nested
							// inside a field loses its tags.
							sItem.setQuestion(property.getTextContent());
						}
						else if (nodeName.equals(answerFlag)) {
							sItem.setAnswer(property.getTextContent());
						}
						else if (nodeName.equals(explanationFlag)) {
							sItem.setExplanation(property.getTextContent());
						}
						else if (nodeName.equals(tagsFlag)) {
						    sItem.setTags(property.getTextContent());
						}
					} catch (Exception e) {
						// A failure on one field is logged, and the loop continues, so that field
						// keeps its empty default.
						System.out.println("content empty!");
						e.printStackTrace();
					}
				}
			}
			// Every item is added, even one with no recognized child, in which case all four of
			// its fields are empty.
			sList.addToList(sItem);
		}
		return sList;
	}
}
