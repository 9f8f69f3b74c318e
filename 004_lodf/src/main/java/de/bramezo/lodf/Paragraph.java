/*
 * Wraps one text:p element of a Document and changes the text nodes beneath it in place.
 * replaceText and findKeyWords both walk the element's subtree with an explicit stack and run the
 * regex on each node value separately. Text split between two nodes, such as ${N in one span and
 * R} in the next, is therefore never matched.
 */
package de.bramezo.lodf;

import java.util.List;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Paragraph
{
    Document doc;

    Element para;

    Paragraph(Document document, Element node)
    {
        para = node;
        doc = document;
    }

    public String getText()
    {
        return para.getTextContent();
    }

    public void replaceText(String pattern, String replacement)
    {
        Pattern regex = Pattern.compile(pattern);
        Stack<Node> nodes = new Stack<Node>();
        nodes.push(para);
        // A null replacement deletes every match.
        if (replacement == null)
        {
            replacement = "";
        }
        while (!nodes.isEmpty())
        {
            Node node = nodes.pop();
            // Elements return a null value, so only text-bearing nodes are rewritten.
            String val = node.getNodeValue();
            if (val != null)
            {
                Matcher matcher = regex.matcher(val);
                // replaceAll treats $ and backslash in the replacement as group references and
                // escapes, so a literal $ has to be escaped.
                val = matcher.replaceAll(replacement);
                node.setNodeValue(val);
            }
            NodeList nl = node.getChildNodes();
            for (int i = 0; i < nl.getLength(); i++)
            {
                // Children are pushed in document order, so they are visited last child first.
                nodes.push(nl.item(i));
            }
        }
    }

    public Style getStyle()
    {
        // Returns null when the name isn't among content's automatic styles.
        return doc.getStyle(para.getAttribute("text:style-name"));
    }

    public void setStyle(String stylename)
    {
        para.setAttribute("text:style-name", stylename);
    }

    /**
     * style must not be null, because its name is read at once.
     */
    public void setStyle(Style style)
    {
        para.setAttribute("text:style-name", style.getName());
    }

    public void findKeyWords(String pattern, List<String> keywords)
    {
        Pattern regex = Pattern.compile(pattern);
        Stack<Node> nodes = new Stack<Node>();
        nodes.push(para);
        while (!nodes.isEmpty())
        {
            Node node = nodes.pop();
            String val = node.getNodeValue();
            if (val != null)
            {
                Matcher matcher = regex.matcher(val);
                int start = 0;
                // find(start) searches from the end of the previous match, so matches never
                // overlap. Within one paragraph, matches in later child nodes are listed before
                // those in earlier ones.
                while (matcher.find(start))
                {
                    start = matcher.end();
                    keywords.add(matcher.group());
                }
            }
            NodeList nl = node.getChildNodes();
            for (int i = 0; i < nl.getLength(); i++)
            {
                nodes.push(nl.item(i));
            }
        }
    }
}
