/*
 * Wraps a table:table-row element. getCells returns new wrappers for the direct table-cell
 * children on each call, so covered cells are left out. createCell builds a detached cell that
 * takes the style of the row's current last cell, and add appends it.
 */
package de.bramezo.lodf;

import de.bramezo.util.rcp.W3CDomUtils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class TableRow
{
	Document doc;

	Element tableRow;

	TableRow(Document document, Element node)
	{
		tableRow = node;
		doc = document;
	}

	public Style getStyle()
	{
		return doc.getStyle(tableRow.getAttribute("table:style-name"));
	}

	public void setStyle(String stylename)
	{
		// The name is set as given; setStyle(Style) handles null by removing the attribute
		// instead.
		tableRow.setAttribute("table:style-name", stylename);
	}

	public void setStyle(Style style)
	{
		if (style == null)
		{
			tableRow.removeAttribute("table:style-name");
		}
		else
		{
			tableRow.setAttribute("table:style-name", style.getName());
		}
	}

	public List<TableCell> getCells()
	{
		List<TableCell> cells = new ArrayList<TableCell>();
		List<Node> list = W3CDomUtils.selectNodes(tableRow, "table:table-cell");
		for (int i = 0; i < list.size(); i++)
		{
			TableCell cell = new TableCell(doc, (Element) list.get(i));
			cells.add(cell);
		}
		return Collections.unmodifiableList(cells);
	}

	public TableCell createCell()
	{
		Element node = doc.contents.createElement("table:table-cell");
		TableCell cell = new TableCell(doc, node);
		List<TableCell> cells = getCells();
		TableCell lastcell = null;
		if (cells.size() > 0)
		{
			lastcell = cells.get(cells.size() - 1);
			// If the last cell's style is not among the automatic styles, getStyle returns null
			// and the new cell gets no style attribute.
			cell.setStyle(lastcell.getStyle());
		}
		return cell;
	}

	public void add(TableCell cell)
	{
		tableRow.appendChild(cell.tableCell);
	}
}
