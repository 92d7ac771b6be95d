package com.pelnono.platform.xml;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jaxen.JaxenException;
import org.jaxen.XPath;
import org.jaxen.XPathSyntaxException;
import org.jaxen.jdom.JDOMXPath;
import org.jdom.Attribute;
import org.jdom.CDATA;
import org.jdom.Comment;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.EntityRef;
import org.jdom.JDOMException;
import org.jdom.ProcessingInstruction;
import org.jdom.Text;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * This class does JDOM related manipulation: parsing, XPath queries,
 * comparison and output of documents.
 *
 */
public class JDOMUtils {
    private static final String FOUR_SPACES = "    ";
    private static final String LINE_SEPARATOR_PROP = "line.separator";

    private static final String UTF8_ENCODING = "UTF-8";

    /**
     * parser is one shared SAXBuilder. Every parse overload locks on it, so two builds never run
     * on it at the same time.
     */
    static Log log = LogFactory.getLog("com.pelnono.platform.xml");
    public static SAXBuilder parser = new SAXBuilder();

    static {
        // external entities are not resolved while parsing
        parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
        // These features are set in the static initializer, before any parse can run, so every
        // build uses them.
        parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    }

    /**
     * A null argument is rejected here rather than passed on to the builder.
     */
    public static Document parse(InputStream stream) throws IOException, JDOMException {
        if (stream == null) {
            throw new IllegalArgumentException("stream must not be null");
        }
        synchronized (parser) {
            return parser.build(stream);
        }
    }

    public static Document parse(File xmlFile) throws IOException, JDOMException {
        if (xmlFile == null) {
            throw new IllegalArgumentException("xmlFile must not be null");
        }
        synchronized (parser) {
            return parser.build(xmlFile);
        }
    }

    /**
     * This delegates to the Reader overload, so it takes the same parser lock. The empty catch
     * only keeps close() from replacing the parse result or its exception.
     */
    public static Document parse(String xmlString) throws IOException, JDOMException {
        if (xmlString == null) {
            throw new IllegalArgumentException("xmlString must not be null");
        }
        StringReader reader = null;
        try {
            reader = new StringReader(xmlString);
            Document doc = JDOMUtils.parse(reader);
            return doc;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    // ignore
                }
            }
        }
    }

    public static Document parse(Reader xmlReader) throws IOException, JDOMException {
        if (xmlReader == null) {
            throw new IllegalArgumentException("xmlReader must not be null");
        }
        synchronized (parser) {
            return parser.build(xmlReader);
        }
    }

    public static Document parse(URL xmlURL) throws IOException, JDOMException {
        if (xmlURL == null) {
            throw new IllegalArgumentException("xmlURL must not be null");
        }
        synchronized (parser) {
            return parser.build(xmlURL);
        }
    }

    /**
     * Queries the xmlFile document with the supplied XPath strings
     *
     * @param xmlFile       the xml document in a File
     * @param xPathExpression the XPath expression as a string
     * @return A list of Element objects reprsenting the nodes identifed by
     * the XPath expression
     * @throws IllegalArgumentException if any of the arguments are null
     */
    public static List findNodes(File xmlFile, String xPathExpression) {
        // Null arguments throw, but parse and XPath failures are only logged. Both kinds of
        // failure give a null result.
        if (xmlFile == null) {
            throw new IllegalArgumentException("xmlFile must not be null");
        }
        if (xPathExpression == null) {
            throw new IllegalArgumentException("xPathExpression must not be null");
        }

        List ret = null;
        try {
            Document doc = parse(xmlFile);
            ret = findNodes(doc, xPathExpression);
        } catch (IOException e) {
            log.error("Error parsing xmlFile " + xmlFile, e);
        } catch (JDOMException e) {
            log.error("Error parsing xmlFile " + xmlFile, e);
        }
        return ret;
    }

    /**
     * Queries the passed in Document. Note that this method does not create
     * a copy of the supplied document when doing the query.
     *
     * @param doc             the xml document
     * @param xPathExpression the XPath to query with
     * @return A List of all nodes identified by xPathExpression
     * @throws IllegalArgumentException if any argument is null
     */
    public static List findNodes(Document doc, String xPathExpression) {
        if (doc == null) {
            throw new IllegalArgumentException("doc must not be null");
        }
        if (xPathExpression == null) {
            throw new IllegalArgumentException("xPathExpression must not be null");
        }

        List ret = null;
        try {
            // The expression is compiled on every call and never cached. XPathSyntaxException has
            // to be caught before JaxenException because it is a subclass.
            XPath path = new JDOMXPath(xPathExpression);
            // The list holds whatever node types the expression selects: elements, attributes,
            // text and so on.
            ret = path.selectNodes(doc);
        } catch (XPathSyntaxException xpse) {
            log.error("Invalid XPath syntax: " + xPathExpression, xpse);
        } catch (JaxenException je) {
            log.error("Jaxen error", je);
        }
        return ret;
    }

    /**
     * Returns a List containing zero or more values as identified by the
     * <code>xPathExpression</code> supplied. If the xPathExpression
     * identifies <code>Element</code>s, then <code>Node#getText()</code>
     * is called to retrieve the value. if the xPathExpression identifies
     * <code>Attribute</code>s, then <code>Attribute#getValue()</code> is
     * called.
     *
     * @param doc             the xml document
     * @param xPathExpression the XPath suitable for element or attributes
     * @return a List containing values corresponding to the xPathExpression
     * @throws IllegalArgumentException if any argument is null
     */
    public static List findNodeValues(Document doc, String xPathExpression) {
        if (doc == null) {
            throw new IllegalArgumentException("doc must not be null");
        }
        if (xPathExpression == null) {
            throw new IllegalArgumentException("xPathExpression must not be null");
        }

        // Unlike findNodes, a failed query gives an empty list here, not null.
        List ret = new ArrayList();
        List nodes = findNodes(doc, xPathExpression);
        if (nodes == null) {
            return ret;
        }
        Iterator iter = nodes.iterator();
        while (iter.hasNext()) {
            Object node = iter.next();
            String val = null;
            // Each node adds exactly one entry, so the list size equals the node count. Nodes that
            // are neither Element nor Attribute add null. getText returns only the element's
            // direct text, so <a>x<b>y</b></a> gives "x".
            if (node instanceof Element) {
                val = ((Element)node).getText();
            } else if (node instanceof Attribute) {
                val = ((Attribute)node).getValue();
            }
            ret.add(val);
        }
        return ret;
    }

    public static List findNodeValues(File xmlFile, String xPathExpression) {
        if (xmlFile == null) {
            throw new IllegalArgumentException("xmlFile must not be null");
        }
        if (xPathExpression == null) {
            throw new IllegalArgumentException("xPathExpression must not be null");
        }

        // A file that cannot be parsed gives null. A bad XPath gives an empty list.
        List ret = null;
        try {
            Document doc = parse(xmlFile);
            ret = findNodeValues(doc, xPathExpression);
        } catch (IOException e) {
            log.error("Error parsing xmlFile " + xmlFile, e);
        } catch (JDOMException e) {
            log.error("Error parsing xmlFile " + xmlFile, e);
        }
        return ret;
    }

    /**
     * Compare the elements and contents of two <code>Document</code>s.
     * This method is not unlike <code>Document.equals()</code>, however,
     * Document.equals() only compares the references for elements and not
     * their contents. This method is far more thorough in that it starts
     * at the root element and recurses down through the tree structure
     * comparing elements and content along the way. Specifically, this
     * method first makes sure that both elements are of the same type,
     * then compares their attributes. Next, the content of each is compared,
     * making sure they are of the same type, text,  or another element. If
     * the content is an element,  then that elements 'compare' method is
     * called. This allows this method to recurse down through the tree
     * structure.
     *
     * @param doc1 one of the Documents
     * @param doc2 the other Document
     * @return <code>true</code> if the elements and contents of the two Documents
     *         are identical
     */
    public static boolean compare(Document doc1, Document doc2) {
        if (doc1 == null) {
            throw new IllegalArgumentException("doc1 must not be null");
        }
        if (doc2 == null) {
            throw new IllegalArgumentException("doc2 must not be null");
        }
        // Only the root elements are compared. Content outside the root, such as DOCTYPE, comments
        // or PIs, is ignored.
        Element root1 = doc1.getRootElement();
        Element root2 = doc2.getRootElement();

        return compare(root1, root2);
    }

    /**
     * Compare the contents of the two elements. This method first compares
     * the element names for equality, then makes sure that all attributes
     * in one element are present in the other and that their values match.
     * Finally, this method compares the actual content of each element.
     * If a Text object (includes CDATA), then the text is compared  If an
     * Element is found, then this methods recurses down through the tree
     * and compares the elements as well.
     *
     * @param element1 one of the elements used in the comparison
     * @param element2 the other element used in comparison
     * @return <code>true</code> if and only if the elements and their contents
     *         are identical, <code>false</code> otherwise
     */
    public static boolean compare(Element element1, Element element2) {
        if (element1 == null) {
            throw new IllegalArgumentException("element1 must not be null");
        }
        if (element2 == null) {
            throw new IllegalArgumentException("element2 must not be null");
        }

        if (log.isDebugEnabled()) {
            log.debug("process entered, element1 is " + element1.getName() +
                    " element2 is " + element2.getName());
        }
        // first look at the names of the nodes
        if (!element1.getName().equals(element2.getName())) {
            log.debug("processDocs() - element names !equal");
            return false;
        }

        // Attributes are checked before content, so a mismatch returns without walking the
        // children.
        if (!compareAttributes(element1, element2)) {
            return false;
        }

        // now get the contents of each
        ElementWSFilter wsFilter = new ElementWSFilter();
        List content1 = element1.getContent(wsFilter);
        List content2 = element2.getContent(wsFilter);
        return compare(element1.getContent(wsFilter), element2.getContent(wsFilter));
    }

    /**
     * Compare two Lists that are suppose to contain children of an
     * <code>Element</code>. This method iterates overs the List, making sure
     * that the corresponding child (index-wise) of each is of the same
     * type. If the child is an <code>Element</code>, then this method
     * recursively calls compare with the elements in question. Text and
     * comment children are compared by their text; processing instructions
     * and entity references are not supported.
     *
     * @param content1 one of the List objects containg the children
     * @param content2 the other List containing the children
     * @return <code>true</code> if the children of the List are identical,
     *         <code>false</code> otherwise
     */
    public static boolean compare(List content1, List content2) {
        if (content1 == null) {
            throw new IllegalArgumentException("content1 must not be null");
        }
        if (content2 == null) {
            throw new IllegalArgumentException("content2 must not be null");
        }

        // Keep this order. Once both-empty is handled, an empty content2 alone is a mismatch, and
        // the size check covers an empty content1.
        if (content1.isEmpty() && content2.isEmpty()) {
            return true;
        }
        if (content2.isEmpty()) {
            return false;
        }
        if (content1.size() != content2.size()) {
            return false;
        }
        // Children are matched by position, so the same children in a different order compare
        // unequal.
        Iterator contentIt1 = content1.iterator();
        Iterator contentIt2 = content2.iterator();
        // not just comparing counts but actual content within counts
        while (contentIt1.hasNext()) {
            if (!contentIt2.hasNext()) {
                // got less content in doc2 than doc1
                log.info("processDocs() - doc1 has content, doc2 doesn't");
                return false;
            }
            Object o1 = contentIt1.next();
            Object o2 = contentIt2.next();
            // The classes must be exactly the same. CDATA is a Text subclass, so CDATA against
            // plain Text is a mismatch even when the characters are identical.
            if (o1.getClass() != o2.getClass()) {
                log.debug ("processDocs() -- objects aren't of the same class.");
                return false;
            }
            if (o1 instanceof Text) {
                // normalize whitespace for comparison
                String o1Text = ((Text) o1).getTextNormalize();
                String o2Text = ((Text) o2).getTextNormalize();
                if (!o1Text.equals(o2Text)) {
                    log.debug("processDocs() -- Text elements aren't equal.");
                    return false;
                }
            } else if (o1 instanceof Element) {
                if (!compare((Element) o1, (Element) o2)) {
                    return false;
                }
            } else if (o1 instanceof Comment) {
                // Objects.equals allows null text on either side.
                if (!Objects.equals(((Comment) o1).getText(), ((Comment) o2).getText())) {
                    return false;
                }
            } else if (o1 instanceof ProcessingInstruction) {
                // A PI or entity reference child makes the lists unequal even when both sides hold
                // identical ones.
                log.warn("compareDocs() - PIs !supported");
                return false;
            } else if (o1 instanceof CDATA) {
                // for now dont' do anything
            } else if (o1 instanceof EntityRef) {
                log.warn("compareDocs() - Entity Refs !supported");
                return false;
            }
        }

        return true;
    }

    /**
     * Compares the Attributes of two element objects.
     */
    private static boolean compareAttributes(Element element1, Element element2) {
        List attrs1 = element1.getAttributes();
        List attrs2 = element2.getAttributes();
        // Counts are checked first. With equal counts and unique names per element, looking each
        // attr1 up in element2 is enough.
        if (attrs1.size() != attrs2.size()) {
            log.debug("compareAttributes() - element attribute list size !equal");
            return false;
        }
        if (attrs1.isEmpty()) {
            // Both have no attributes - so equal
            return true;
        }

        Iterator attrIt = attrs1.iterator();
        while (attrIt.hasNext()) {
            Attribute attr1 = (Attribute) attrIt.next();
            String name = attr1.getName();

            Attribute attr2;
            // Attributes are looked up by name, so their order does not matter.
            if ((attr2 = element2.getAttribute(name, attr1.getNamespace())) == null) {
                log.debug("Attribute - " + name + " doesn't exist in element2");
                return false;
            }

            // Values must match exactly. No whitespace normalization is applied here, unlike text.
            if (!attr1.getValue().equals(attr2.getValue())) {
                if (log.isDebugEnabled()) {
                    log.debug("Attribute values don't match - " + attr1.getValue() +
                        " - " + attr2.getValue());
                }
                return false;
            }
        }

        return true;
    }

    public static String docToString(Document inDoc) throws IOException {
        if (inDoc == null) {
            throw new IllegalArgumentException("inDoc must not be null");
        }
        // false selects the pretty format, so the string contains four-space indentation and the
        // system line separator.
        XMLOutputter xmlOut = JDOMUtils.getOutputter(false);
        StringWriter sw = new StringWriter();
        xmlOut.output(inDoc, sw);
        return sw.toString();
    }

    public static void saveDocument(Document doc, File destDocFile) throws IOException {
        saveDocument(doc, destDocFile, UTF8_ENCODING);
    }

    /**
     * Overwrites destDocFile. Closing the BufferedWriter flushes and closes the writer and file
     * stream beneath it.
     */
    public static void saveDocument(Document doc, File destDocFile, String encoding) throws IOException {
        FileOutputStream fos = new FileOutputStream(destDocFile);
        try {
            OutputStreamWriter osw = new OutputStreamWriter(fos, encoding);
            BufferedWriter writer = new BufferedWriter(osw);
            XMLOutputter outputter = getOutputter(false);
            outputter.output(doc, writer);
            writer.close();
        } finally {
            fos.close();
        }
    }

    /**
     * Creates an <code>XMLOutputter</code> object that can be used to
     * save a JDOM <code>Document</code> to an output stream or a String.
     * This method creates a prettyPrinting outputter if argument is passed in as
     * false, otherwise it creates a "raw" outputter with no extraneous characters.
     * If prettyPrinting then uses four spaces as the indent character.
     * Also uses the System property for determining the correct end line
     * character.
     *
     */
    public static XMLOutputter getOutputter(boolean raw) {
        // true gives the raw format with no added whitespace. false gives pretty printing with
        // FOUR_SPACES indent.
        XMLOutputter outputter = new XMLOutputter();
        Format format = null;
        if (raw) {
            format = Format.getRawFormat();
        } else {
            format = Format.getPrettyFormat();
            format.setIndent(FOUR_SPACES);
            String lineSep = System.getProperty(LINE_SEPARATOR_PROP);
            // A missing or empty line.separator keeps Format's own default separator.
            if (lineSep != null && lineSep.length() > 0) {
                format.setLineSeparator(lineSep);
            }
        }
        outputter.setFormat(format);
        return outputter;
    }

    /**
     * Any failure, including a null file, is logged and returns null.
     */
    public static String readNode(File srcDocFile, String xPathExpression) {
        Document doc;
        try {
            doc = parse(srcDocFile);
            return JDOMUtils.readNode(doc, xPathExpression);
        } catch (Exception e) {
            log.error("Exception during parse" + srcDocFile, e);
        }
        return null;
    }

    /**
     * Returns the text value of a node that is retrieved via an xpath.
     * The node that is addressed can either be an element or an attribute.
     *
     * @param doc
     * @param xPathExpression
     * @return node value if found else returns null.
     */
    public static String readNode(Document doc, String xPathExpression) {
        // Returns null when nothing matches, when the first match is neither an element nor an
        // attribute, or when selection fails. Callers cannot tell these cases apart.
        try {
            XPath path = new JDOMXPath(xPathExpression);
            Object selectedNode = path.selectSingleNode(doc);
            if (selectedNode == null) {
                return null;
            } else if (selectedNode instanceof Element) {
                return ((Element)selectedNode).getText();
            } else if (selectedNode instanceof Attribute) {
                return ((Attribute)selectedNode).getValue();
            }
        } catch (Exception e) {
            log.error("Exception selecting node" + xPathExpression, e);
        }
        return null;
    }

    /**
     * Fetches a node from a jdom document
     *
     * @param doc
     * @param xPathExpression
     * @return Object
     */
    public static Object getNode(Document doc, String xPathExpression) {
        // Returns the first selected node of any type. Returns null when nothing matches or on any
        // error.
        try {
            XPath path = new JDOMXPath(xPathExpression);
            Object selectedNode = path.selectSingleNode(doc);
            return selectedNode;
        } catch (Exception e) {
            log.error("Exception selecting node" + xPathExpression, e);
        }
        return null;
    }
}
