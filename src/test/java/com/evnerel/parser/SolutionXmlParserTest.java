/*
 * Unit test of `SolutionXmlParser` on namespaced XML. The top-level text and each item's `sogou:`
 * children are read into a `SolutionList`, a child with another prefix leaves its field "", and an
 * unknown child is skipped. A repeated child keeps its last value, an index past the end gives
 * null, and malformed input throws out of `parse`.
 */
package com.evnerel.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

public class SolutionXmlParserTest {

    @Test
    public void readsPrefixedItemsAndPassesOverTheRest() throws Exception {
        SolutionList list = new SolutionXmlParser().parse("<sogou:result xmlns:sogou=\"urn:q\" xmlns:x=\"urn:x\">"
                + "<sogou:text>the question</sogou:text><sogou:item_list>"
                + "<sogou:item><sogou:question>1+1</sogou:question><sogou:answer>2</sogou:answer>"
                + "<sogou:explanation>add</sogou:explanation><sogou:tags>sum</sogou:tags><sogou:other>z</sogou:other></sogou:item>"
                + "<sogou:item><x:question>other prefix</x:question><sogou:answer>a</sogou:answer><sogou:answer>b</sogou:answer></sogou:item>"
                + "</sogou:item_list></sogou:result>");

        assertEquals("the question", list.getText());
        assertEquals(2, list.size());
        SolutionItem first = list.get(0);
        assertEquals("1+1", first.getQuestion());
        assertEquals("2", first.getAnswer());
        assertEquals("add", first.getExplanation());
        assertEquals("sum", first.getTags());
        // `toString` joins question, answer and explanation under HTML headings and leaves out the
        // tags.
        assertEquals("<h3>【题目】</h3>1+1<h3>【答案】</h3>2<h3>【解析步骤】</h3>add", first.toString());
        SolutionItem second = list.get(1);
        // The `x:` prefixed question is not taken, so the field stays "".
        assertEquals("", second.getQuestion());
        assertEquals("a repeated child keeps the last value", "b", second.getAnswer());
        assertNull(list.get(2));

        try {
            new SolutionXmlParser().parse("<sogou:result><sogou:item>");
            fail("malformed XML is an error");
        } catch (Exception expected) {
            // thrown out of parse
        }
    }
}
