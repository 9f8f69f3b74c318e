/*
 * Opens an ODF text package by unzipping it into a fresh temporary directory and parsing its
 * content.xml, styles.xml and meta.xml parts into DOM trees, which every editing method then
 * changes in place. Paragraph, Table and Style wrap elements of these trees and call back here for
 * style lookup and new elements. save writes the three trees back over the extracted files and
 * zips the whole directory into the target, so it has to run before close, which deletes that
 * directory. Page and paragraph totals in meta.xml's document-statistic element are kept up to
 * date by hand as content is added.
 */
package de.bramezo.lodf;

import de.bramezo.util.rcp.W3CDomUtils;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Document
{

    /**
     * Parsed content.xml: body text, tables and automatic styles. Every new element is created
     * from this tree so that it can be inserted into it.
     */
    org.w3c.dom.Document contents;

    /**
     * Parsed styles.xml, read here only for the paragraphs of master-page footers.
     */
    org.w3c.dom.Document styles;

    /**
     * Parsed meta.xml, whose document-statistic attributes hold the page and paragraph counts.
     */
    org.w3c.dom.Document meta;

    /**
     * Lazily built cache of Paragraph wrappers. It is null until the first getParagraphs call, and
     * concat resets it to null.
     */
    private List<Paragraph> paragraphs;

    /**
     * Directory holding the unzipped package. open sets it, save writes into it and close removes
     * it.
     */
    private File tmpDir;

    /**
     * Leaves tmpDir null; only open(InputStream) fills it in after construction.
     */
    Document(org.w3c.dom.Document contents, org.w3c.dom.Document styles, org.w3c.dom.Document meta)
    {
        this.contents = contents;
        this.styles = styles;
        this.meta = meta;
    }

    public List<Paragraph> getParagraphs()
    {
        // The cached wrappers are reused on later calls, so the same Paragraph instance comes back
        // for the same element until the cache is reset.
        if (paragraphs == null)
        {
            List<Node> bodyNodes = W3CDomUtils.selectNodes(contents, "office:document-content/office:body/office:text/text:p");
            List<Node> footerNodes = W3CDomUtils.selectNodes(styles,
                "office:document-styles/office:master-styles/style:master-page/style:footer/text:p");
            List<Node> nodes = W3CDomUtils.selectNodes(contents,
                "office:document-content/office:body/office:text/table:table/table:table-row/table:table-cell/text:p");
            // The order is table-cell paragraphs, then footer paragraphs, then body paragraphs.
            nodes.addAll(footerNodes);
            nodes.addAll(bodyNodes);
            paragraphs = new ArrayList<Paragraph>(nodes.size());
            for (int i = 0; i < nodes.size(); i++)
            {
                Paragraph p = new Paragraph(this, (Element) nodes.get(i));
                paragraphs.add(p);
            }
        }
        // A copy is returned so callers can't change the cache; deleteParagraph and
        // addParagraphAfter edit such a copy and store it back as the cache.
        return new ArrayList<Paragraph>(paragraphs);
    }

    /**
     * Returns the first table directly under office:text whose table:name equals name, or null.
     * name must not be null, because equals is called on it.
     */
    public Table findTable(String name)
    {
        Table table = null;
        List<Node> nodes = W3CDomUtils.selectNodes(contents, "office:document-content/office:body/office:text/table:table");
        for (int i = 0; table == null && i < nodes.size(); i++)
        {
            Element el = (Element) nodes.get(i);
            if (name.equals(el.getAttribute("table:name")))
            {
                table = new Table(this, el);
            }
        }
        nodes = W3CDomUtils.selectNodes(contents, "office:document-content/office:body/office:text/table:table");
        for (int i = 0; table == null && i < nodes.size(); i++)
        {
            Element el = (Element) nodes.get(i);
            if (name.equals(el.getAttribute("table:name")))
            {
                table = new Table(this, el);
            }
        }
        return table;
    }

    /**
     * Paragraph has no equals, so removal from the list is by identity, and p should be an
     * instance returned by getParagraphs or passed to addParagraphAfter. The element is taken out
     * of the tree whether or not it was found in the list.
     */
    public void deleteParagraph(Paragraph p)
    {
        paragraphs = getParagraphs();
        paragraphs.remove(p);
        p.para.getParentNode().removeChild(p.para);
    }

    public Style getStyle(String name)
    {
        Style style = null;
        Element estyle = (Element) W3CDomUtils.selectSingleNode(contents, "office:document-content/office:automatic-styles/style:style[@style:name=\"" + name + "\"]");
        if (estyle != null)
        {
            style = new Style(this, estyle);
        }
        return style;
    }

    /**
     * The break style is created only on the first call, because later calls find it through
     * getStyle(). The new empty paragraph carries fo:break-before=page. A null ref places it at
     * the end of the body. Page and paragraph counts each rise by one.
     */
    public void pageBreakAfter(Paragraph ref)
    {
        Style st = getStyle("lodf_PageBreak");
        if (st == null)
        {
            Element style = contents.createElement("style:style");
            style.setAttribute("style:name", "lodf_PageBreak");
            style.setAttribute("style:family", "paragraph");
            Element styleproperties = contents.createElement("style:paragraph-properties");
            styleproperties.setAttribute("fo:break-before", "page");
            style.appendChild(styleproperties);
            Element styles = (Element) W3CDomUtils.selectSingleNode(contents, "office:document-content/office:automatic-styles");
            styles.appendChild(style);
        }
        Paragraph p = createParagraph();
        // The style is set by name because st is still null on the first call.
        p.setStyle("lodf_PageBreak");
        addParagraphAfter(p, ref);
        increasePageCount(1);
        increaseParagraphCount(1);
    }

    /**
     * Reads the current count through getParagraphCount and writes the sum back as a string; 12
     * plus 1 stores "13".
     */
    private void increaseParagraphCount(int newParagraphs)
    {
        Element stats = (Element) W3CDomUtils.selectSingleNode(meta, "office:document-meta/office:meta/meta:document-statistic");
        int count = getParagraphCount();
        count += newParagraphs;
        stats.setAttribute("meta:paragraph-count", "" + count);
    }

    public int getParagraphCount()
    {
        Element stats = (Element) W3CDomUtils.selectSingleNode(meta, "office:document-meta/office:meta/meta:document-statistic");
        // getAttribute gives an empty string when the attribute is missing, and parseInt then
        // throws NumberFormatException, so meta.xml must carry meta:paragraph-count.
        String val = stats.getAttribute("meta:paragraph-count");
        return Integer.parseInt(val);
    }

    /**
     * Does the same read-add-write step for meta:page-count. newPages may be zero or negative,
     * since concat passes the other document's page count minus one.
     */
    private void increasePageCount(int newPages)
    {
        Element stats = (Element) W3CDomUtils.selectSingleNode(meta, "office:document-meta/office:meta/meta:document-statistic");
        int count = getPageCount();
        count += newPages;
        stats.setAttribute("meta:page-count", "" + count);
    }

    public int getPageCount()
    {
        Element stats = (Element) W3CDomUtils.selectSingleNode(meta, "office:document-meta/office:meta/meta:document-statistic");
        // As with the paragraph count, a missing meta:page-count makes parseInt throw.
        String val = stats.getAttribute("meta:page-count");
        return Integer.parseInt(val);
    }

    /**
     * Keeps the cache list and the tree in step, so that p follows ref in both.
     */
    public void addParagraphAfter(Paragraph p, Paragraph ref)
    {
        List<Paragraph> paragraphs = getParagraphs();
        // A null ref means at the end of the body, also after a trailing table or list.
        if (ref == null)
        {
            W3CDomUtils.selectSingleNode(contents, "office:document-content/office:body/office:text").appendChild(p.para);
            // Appending at the end of the list matches the tree, since body paragraphs come last
            // in the list's order.
            paragraphs.add(p);
            this.paragraphs = paragraphs;
            return;
        }
        // Matching is by identity. If ref isn't in the list, indexOf gives -1, so p lands at the
        // front of the list while in the tree it still follows ref.
        int index = paragraphs.indexOf(ref);
        paragraphs.add(index + 1, p);
        this.paragraphs = paragraphs;
        // p becomes ref's next sibling in ref's own parent, so after a table-cell paragraph it
        // stays inside that cell.
        Element el = (Element) ref.para.getParentNode();
        Node nextsibling = ref.para.getNextSibling();
        if (nextsibling == null)
        {
            el.appendChild(p.para);
        }
        else
        {
            el.insertBefore(p.para, nextsibling);
        }
    }

    /**
     * The text:p is created from contents but is detached: it is in neither the tree nor the cache
     * until addParagraphAfter places it.
     */
    public Paragraph createParagraph()
    {
        Element node = contents.createElement("text:p");
        return new Paragraph(this, node);
    }

    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
        // Also deletes the temporary directory when the object is garbage collected.
        delete(tmpDir, true);
    }

    /**
     * Removes the unzipped package, after which save can no longer write its parts. A second close
     * throws IOException because the directory no longer exists.
     */
    public void close() throws IOException
    {
        delete(tmpDir, true);
    }

    public static Document open(File file) throws IOException
    {
        Document document = null;
        try
        {
            FileInputStream in = new FileInputStream(file);
            // Delegates to open(InputStream), which does not close the stream it is given, so the
            // stream is closed here.
            document = open(in);
            in.close();
            return document;
        }
        catch (Exception e)
        {
            // Any failure, including a missing file, is rethrown as IOException with the cause
            // attached.
            throw new IOException("Unable to read File", e);
        }
    }

    public static Document open(InputStream in) throws IOException
    {
        Document document = null;
        try
        {
            // createTempFile reserves a unique name as an empty file; deleting that file and
            // calling mkdir turns the name into a directory.
            File dir = File.createTempFile("lodf", "");
            dir.delete();
            dir.mkdir();
            // Every entry is extracted so that save can zip the parts this class never parses,
            // such as the manifest, back as they were.
            unzip(in, dir);
            in = new FileInputStream(new File(dir, "content.xml"));
            // content.xml, styles.xml and meta.xml must all be in the archive; if one is missing,
            // the FileInputStream fails and open throws IOException.
            org.w3c.dom.Document contentDoc = W3CDomUtils.read(in);
            in.close();
            in = new FileInputStream(new File(dir, "styles.xml"));
            org.w3c.dom.Document stylesDoc = W3CDomUtils.read(in);
            in.close();
            in = new FileInputStream(new File(dir, "meta.xml"));
            org.w3c.dom.Document meta = W3CDomUtils.read(in);
            in.close();
            document = new Document(contentDoc, stylesDoc, meta);
            // The extracted files stay on disk for the document's lifetime. save overwrites three
            // of them and rezips the rest as found.
            document.tmpDir = dir;
            return document;
        }
        catch (Exception e)
        {
            throw new IOException("Unable to read File", e);
        }
    }

    public void concat(Document doc)
    {
        concat(doc, false);
    }

    /**
     * Deep-imports each child of doc's office:text and appends it to the end of this body, so doc
     * itself is left unchanged.
     */
    public void concat(Document doc, boolean newPageBefore)
    {
        if (newPageBefore)
        {
            // The break paragraph goes at the end of the body, before the imported content.
            pageBreakAfter(null);
        }
        Element text = (Element) W3CDomUtils.selectSingleNode(doc.contents, "office:document-content/office:body/office:text");
        NodeList nl = text.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++)
        {
            // importNode is needed because a node owned by doc's tree can't be appended to
            // contents.
            Node node = contents.importNode(nl.item(i), true);
            text = (Element) W3CDomUtils.selectSingleNode(contents, "office:document-content/office:body/office:text");
            text.appendChild(node);
        }
        //TODO
        //Table Styles are ignored!
        if (newPageBefore)
        {
            // With a break, pageBreakAfter has already added the page that doc's first page
            // fills. Without one, doc's first page is taken to continue the current last page.
            // Example: 3 pages plus a 2-page doc gives 5 with a break and 4 without.
            increasePageCount(doc.getPageCount() - 1);
        }
        else
        {
            increasePageCount(doc.getPageCount() - 1);
        }
        // Adds doc's whole paragraph count from its own meta.xml, not a count of the nodes
        // imported.
        increaseParagraphCount(doc.getParagraphCount());
        // Resetting the cache makes the next getParagraphs read the tree again and include the
        // imported paragraphs.
        paragraphs = null;
    }

    public void save(File file) throws IOException
    {
        try
        {
            // Each tree overwrites its file in tmpDir, so save needs the directory that open
            // created.
            BufferedOutputStream bout = new BufferedOutputStream(new FileOutputStream(new File(tmpDir, "content.xml")));
            // A Transformer made without a stylesheet copies the DOM to the stream unchanged.
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            DOMSource source = new DOMSource(contents);
            StreamResult result = new StreamResult(bout);
            transformer.transform(source, result);
            bout.close();
            // The transformer is reset before it is reused for the next part.
            transformer.reset();

            bout = new BufferedOutputStream(new FileOutputStream(new File(tmpDir, "styles.xml")));
            result = new StreamResult(bout);
            source = new DOMSource(styles);
            result = new StreamResult(bout);
            transformer.transform(source, result);
            bout.close();
            transformer.reset();

            bout = new BufferedOutputStream(new FileOutputStream(new File(tmpDir, "meta.xml")));
            result = new StreamResult(bout);
            source = new DOMSource(meta);
            result = new StreamResult(bout);
            transformer.transform(source, result);
            bout.close();

            // Zips the whole directory, so parts that were never parsed, such as images or the
            // manifest, go into the new file as they were extracted.
            zip(file, tmpDir);
        }
        catch (Exception ex)
        {
            // Errors from any step are rethrown as IOException.
            throw new IOException("Unable to write ODF File", ex);
        }
    }

    /**
     * Demo that appends 200 copies of a template, each after a page break and with its placeholder
     * replaced by the loop index, and then saves the result.
     */
    public static void main(String[] args) throws Throwable
    {
        Document doc = Document.open(new File("/tmp/test.odt"));
        for (int i = 0; i < 200; i++)
        {
            // The explicit break, combined with concat(doc2) without one, puts each copy on its
            // own page.
            doc.pageBreakAfter(null);
            Document doc2 = Document.open(new File("/tmp/test.odt"));
            // The pattern is a regex, so $, { and } are escaped to match the literal text ${NR};
            // for i = 7, every ${NR} becomes 7.
            doc2.replaceText("\\$\\{NR\\}", "" + i);
            doc.concat(doc2);
            // doc2 can be closed at once because concat imported copies of its nodes.
            doc2.close();
        }
        doc.save(new File("/tmp/a.odt"));
        doc.close();
    }

    public void replaceText(String pattern, String replacement)
    {
        // Works on the list from getParagraphs, so body, table-cell and footer paragraphs are all
        // changed; footer text lives in the styles tree.
        List<Paragraph> list = getParagraphs();
        for (int i = 0; i < list.size(); i++)
        {
            list.get(i).replaceText(pattern, replacement);
        }
    }

    /**
     * Entpackt alle Dateien und verzeichnisse aus dem InputStream
     * in das angegebene Verzeichnis.
     */
    private static void unzip(InputStream in, File targetDir) throws IOException
    {
        ZipInputStream zin = new ZipInputStream(in);
        ZipEntry entry = zin.getNextEntry();
        targetDir.mkdirs();
        // The trailing separator stops a sibling whose name only begins with the target's name,
        // such as lodf123x beside lodf123, from passing the prefix test.
        String basePath = targetDir.getCanonicalPath() + File.separator;
        while (entry != null)
        {
            // Directory entries are skipped; the needed parent directories are created for each
            // file instead.
            if (!entry.isDirectory())
            {
                File file = new File(targetDir, entry.getName());
                // Resolving the canonical path rejects names such as ../x that would land outside
                // targetDir.
                if (!file.getCanonicalPath().startsWith(basePath))
                {
                    throw new IOException("Zip entry outside of target directory: " + entry.getName());
                }
                file.getParentFile().mkdirs();
                FileOutputStream out = new FileOutputStream(file);
                // copy stops at the end of the current entry, because ZipInputStream returns -1
                // there.
                copy(zin, out);
                out.close();
            }
            entry = zin.getNextEntry();
        }
    }

    private static void zip(File file, File sourceDir) throws IOException
    {
        ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(file));
        // cut is the source path length plus one for the separator, which makes entry names
        // relative. For sourceDir /tmp/lodf123 (12 characters), cut is 13 and
        // /tmp/lodf123/META-INF/manifest.xml becomes META-INF/manifest.xml.
        zip(zout, sourceDir, sourceDir.toString().length() + 1);
        zout.finish();
        zout.flush();
        zout.close();
    }

    private static void zip(ZipOutputStream out, File dir, int cut) throws IOException
    {
        File[] files = dir.listFiles();
        for (int i = 0; i < files.length; i++)
        {
            if (files[i].isDirectory())
            {
                // Recursing with the same cut keeps each nested file's path below the root in its
                // entry name.
                zip(out, files[i], cut);
            }
            else
            {
                BufferedInputStream bin = new BufferedInputStream(new FileInputStream(files[i]));
                String filename = files[i].toString().substring(cut);
                // Windows paths use backslashes, but zip entry names need forward slashes.
                filename = filename.replace("\\", "/");
                JarEntry ze = new JarEntry(filename);
                out.putNextEntry(ze);
                copy(bin, out);
                bin.close();
                out.closeEntry();
            }
        }
    }

    /**
     * Copies through a 64 KiB buffer until read returns -1. Neither stream is closed here, so
     * callers close them.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException
    {
        byte[] buf = new byte[1024 * 64];
        int count = in.read(buf);
        while (count >= 0)
        {
            out.write(buf, 0, count);
            count = in.read(buf);
        }
    }

    /**
     * Deletes children before the directory itself, because File.delete fails on a non-empty
     * directory. A path that doesn't exist throws IOException.
     */
    private static void delete(File file, boolean rekursiv) throws IOException
    {
        if (!file.exists())
        {
            throw new IOException("File " + file + " not found!");
        }
        if (file.isDirectory() && rekursiv)
        {
            String[] files = file.list();
            for (int i = 0; i < files.length; i++)
            {
                File f = new File(file, files[i]);
                delete(f, rekursiv);
            }
        }
        file.delete();
    }

    /**
     * Gathers the text of every match across all paragraphs in getParagraphs order and keeps
     * duplicates. For pattern \$\{[A-Z]+\}, two occurrences of ${NR} give [${NR}, ${NR}].
     */
    public List<String> findKeyWords(String pattern)
    {
        List<String> keywords = new ArrayList<String>();

        List<Paragraph> list = getParagraphs();
        for (int i = 0; i < list.size(); i++)
        {
            list.get(i).findKeyWords(pattern, keywords);
        }
        return keywords;
    }
}
