/*
 * Wraps a table:table element of a Document. getRows builds new TableRow wrappers for the direct
 * table-row children on each call. createRow builds a detached row, optionally shaped like the
 * current last row, and the row stays outside the table until add appends it.
 */
package de.bramezo.lodf;

import de.bramezo.util.rcp.W3CDomUtils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Table
{
    Document doc;

    Element table;

    Table(Document document, Element node)
    {
        table = node;
        doc = document;
    }

    public Style getStyle()
    {
        return doc.getStyle(table.getAttribute("table:style-name"));
    }

    public void setStyle(String stylename)
    {
        table.setAttribute("table:style-name", stylename);
    }

    public List<TableRow> getRows()
    {
        List<TableRow> rows = new ArrayList<TableRow>();
        // Uses the child axis only, so rows nested in header-row or row-group elements are not
        // returned.
        List<Node> list = W3CDomUtils.selectNodes(table, "table:table-row");
        for (int i = 0; i < list.size(); i++)
        {
            TableRow row = new TableRow(doc, (Element) list.get(i));
            rows.add(row);
        }
        return Collections.unmodifiableList(rows);
    }

    public TableRow createRow(boolean likeLastRow)
    {
        Element node = doc.contents.createElement("table:table-row");
        TableRow nrow = new TableRow(doc, node);
        if (likeLastRow)
        {
            List<TableRow> rows = getRows();
            TableRow lastrow = null;
            // For an empty table, the new row gets no style and no cells.
            if (rows.size() > 0)
            {
                lastrow = rows.get(rows.size() - 1);
                nrow.setStyle(lastrow.getStyle());
                List<TableCell> cells = lastrow.getCells();
                for (int i = 0; i < cells.size(); i++)
                {
                    TableCell tc = cells.get(i);
                    TableCell nc = nrow.createCell();
                    // Copies the style only, not the content. A style that isn't among the
                    // automatic styles comes back null, and setStyle(null) then leaves the new
                    // cell without a style attribute.
                    nc.setStyle(tc.getStyle());
                    nrow.add(nc);
                }
            }
        }
        return nrow;
    }

    public void add(TableRow row)
    {
        table.appendChild(row.tableRow);
    }

    public void setStyle(Style style)
    {
        table.setAttribute("table:style-name", style.getName());
    }
}
