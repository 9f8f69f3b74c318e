/*
 * Builds small OpenDocument text files as zips in a temporary folder and uses them to exercise the
 * lodf Document API. The checks cover key-word search, table rows and styles, text replacement,
 * paragraph insertion and deletion, page breaks, joining documents and saving. template writes the
 * mimetype, content, styles and meta entries, with meta stating one page. The first test reads
 * counts and text back from a saved file, while the second inspects the edited document in memory.
 */
package de.bramezo.lodf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DocumentTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Declared on each root element so the prefixed names in the snippets resolve.
     */
    private static final String NS = " xmlns:office=\"urn:oasis:names:tc:opendocument:xmlns:office:1.0\""
            + " xmlns:text=\"urn:oasis:names:tc:opendocument:xmlns:text:1.0\" xmlns:table=\"urn:oasis:names:tc:opendocument:xmlns:table:1.0\""
            + " xmlns:style=\"urn:oasis:names:tc:opendocument:xmlns:style:1.0\" xmlns:fo=\"urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0\""
            + " xmlns:meta=\"urn:oasis:names:tc:opendocument:xmlns:meta:1.0\"";

    /** A one-page text document with a key word in a paragraph and in a table cell. */
    private File template() throws IOException
    {
        // Two key words: ${NR} in a body paragraph and ${ITEM} in a table cell.
        return template("t.odt", "<office:automatic-styles/><office:body><office:text>"
                + "<text:p>No ${NR}</text:p><table:table table:name=\"Items\"><table:table-row>"
                + "<table:table-cell table:style-name=\"C1\"><text:p>${ITEM}</text:p></table:table-cell>"
                + "</table:table-row></table:table></office:text></office:body>");
    }

    private File template(String name, String content) throws IOException
    {
        File file = tmp.newFile(name);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file)))
        {
            // mimetype is written as the first entry of the archive.
            put(zip, "mimetype", "application/vnd.oasis.opendocument.text");
            put(zip, "content.xml", "<office:document-content" + NS + ">" + content + "</office:document-content>");
            put(zip, "styles.xml", "<office:document-styles" + NS + "/>");
            put(zip, "meta.xml", "<office:document-meta" + NS + "><office:meta>"
                    + "<meta:document-statistic meta:page-count=\"1\" meta:paragraph-count=\"2\"/></office:meta></office:document-meta>");
        }
        return file;
    }

    private static void put(ZipOutputStream zip, String name, String text) throws IOException
    {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    @Test
    public void fillTemplateJoinCopiesAndSave() throws Exception
    {
        File template = template();
        Document doc = Document.open(template);
        // The result is ${ITEM} before ${NR}, not document order, where ${NR} comes first.
        assertEquals(List.of("${ITEM}", "${NR}"), doc.findKeyWords("\\$\\{\\w+\\}"));
        Table table = doc.findTable("Items");
        // The new row is appended to the first Items table, which the saved file reports as having
        // 2 rows.
        table.add(table.createRow(true));
        doc.replaceText("\\$\\{ITEM\\}", "apples");
        for (int i = 0; i < 2; i++)
        {
            // Called before each concat, so every appended copy starts on a new page: 1 + 2 = 3
            // pages after saving.
            doc.pageBreakAfter(null);
            Document copy = Document.open(template);
            copy.replaceText("\\$\\{NR\\}", "" + i);
            doc.concat(copy);
            // The copy is closed right after concat, and its content must still be present in the
            // saved file.
            copy.close();
        }
        File out = new File(tmp.getRoot(), "a.odt");
        doc.save(out);
        doc.close();

        // Reopening the saved file checks what was written, not the in-memory tree.
        Document saved = Document.open(out);
        assertEquals(3, saved.getPageCount());
        assertEquals(2 + 2 * 3, saved.getParagraphCount());
        StringBuilder text = new StringBuilder();
        for (Paragraph p : saved.getParagraphs())
        {
            text.append(p.getText()).append('|');
        }
        assertEquals("apples|${ITEM}|${ITEM}|No ${NR}||No 0||No 1|", text.toString());
        assertEquals(2, saved.findTable("Items").getRows().size());
        saved.close();
        try (ZipFile zip = new ZipFile(out))
        {
            String content = new String(zip.getInputStream(zip.getEntry("content.xml")).readAllBytes(), StandardCharsets.UTF_8);
            // split with limit -1 keeps trailing empty pieces, so pieces minus one counts
            // occurrences: the page-break style is defined once although two breaks were inserted.
            assertEquals(1, content.split("style:name=\"lodf_PageBreak\"", -1).length - 1);
            // the break follows the template's trailing table
            assertTrue(content.indexOf("apples") < content.indexOf("text:style-name=\"lodf_PageBreak\""));
        }
    }

    @Test
    public void paragraphEditsReachTheParagraphListAndTablesKeepTheirStyle() throws Exception
    {
        // The newlines between elements leave whitespace text nodes between the paragraphs and the
        // table.
        Document doc = Document.open(template("s.odt", "<office:automatic-styles><style:style style:name=\"T1\" style:family=\"table\"/>"
                + "</office:automatic-styles><office:body><office:text>\n<text:p>A ${X}</text:p>\n<text:p>B</text:p>\n"
                + "<table:table table:name=\"Items\" table:style-name=\"T1\"/>\n</office:text></office:body>"));
        Table table = doc.findTable("Items");
        assertEquals("T1", table.getStyle().getName());
        table.setStyle("T2");
        // setStyle writes the table:style-name attribute directly, read here through the element
        // field.
        assertEquals("T2", table.table.getAttribute("table:style-name"));

        Paragraph a = doc.getParagraphs().get(0);
        Paragraph y = doc.createParagraph();
        y.para.setTextContent("${Y}");
        // the next sibling of a is a whitespace text node
        doc.addParagraphAfter(y, a);
        Paragraph z = doc.createParagraph();
        z.para.setTextContent("${Z}");
        doc.addParagraphAfter(z, y);
        // Deleting a after inserting y and z must leave y and z at the front of the paragraph
        // list.
        doc.deleteParagraph(a);
        // With null the break goes at the end, which shows up as the trailing empty paragraph in
        // the list below.
        doc.pageBreakAfter(null);
        // ${X} is gone along with the deleted paragraph, so the search sees only the inserted
        // ones.
        assertEquals(List.of("${Y}", "${Z}"), doc.findKeyWords("\\$\\{\\w+\\}"));
        assertEquals(List.of("${Y}", "${Z}", "B", ""), doc.getParagraphs().stream().map(Paragraph::getText).toList());
        doc.close();
    }
}
