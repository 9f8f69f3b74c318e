/*
 * Wraps a table:table-cell element. Passing null to either setStyle removes table:style-name
 * instead of setting it. getParagraphs returns new wrappers for the direct text:p children;
 * Document matches paragraphs by identity, so these are not the instances held in its paragraph
 * cache.
 */
package de.bramezo.lodf;

import de.bramezo.util.rcp.W3CDomUtils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class TableCell
{
    Document doc;

    Element tableCell;

    TableCell(Document document, Element node)
    {
        tableCell = node;
        doc = document;
    }

    public Style getStyle()
    {
        return doc.getStyle(tableCell.getAttribute("table:style-name"));
    }

    public void setStyle(String stylename)
    {
        if (stylename == null)
        {
            tableCell.removeAttribute("table:style-name");
        }
        else
        {
            tableCell.setAttribute("table:style-name", stylename);
        }
    }

    public void setStyle(Style style)
    {
        String name = null;
        if (style != null)
        {
            name = style.getName();
        }
        setStyle(name);
    }

    public List<Paragraph> getParagraphs()
    {
        List<Paragraph> paras = new ArrayList<Paragraph>();
        // Only direct children are selected, so paragraphs inside nested lists are not included.
        List<Node> list = W3CDomUtils.selectNodes(tableCell, "text:p");
        for (int i = 0; i < list.size(); i++)
        {
            Paragraph para = new Paragraph(doc, (Element) list.get(i));
            paras.add(para);
        }
        return Collections.unmodifiableList(paras);
    }
}
