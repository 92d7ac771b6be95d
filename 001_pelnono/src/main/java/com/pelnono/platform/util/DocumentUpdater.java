package com.pelnono.platform.util;

import com.pelnono.platform.xml.JDOMUtils;

import java.io.File;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jaxen.JaxenException;
import org.jaxen.XPath;
import org.jaxen.XPathSyntaxException;
import org.jaxen.jdom.JDOMXPath;
import org.jdom.Attribute;
import org.jdom.CDATA;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * Utility class that handles xpath-based updating on XML documents.
 */
public class DocumentUpdater {
    /**
     * The logger is named for the package, not for this class.
     */
    static Log log = LogFactory.getLog("com.pelnono.platform.util");

    /**
     * Update the value of the element or attribute located at the
     * path defined by xPathExpression with the value newValue.
     *
     * The file will be overwritten with the updated information.
     *
     * @param fileToUpdate The name of the source file to be updated, and the place to store the updated file.
     * @param xPathExpression The xpath to the node to be updated.
     * @param newValue The new value for the node.
     */
    public static void updateNode(File fileToUpdate, String xPathExpression, String newValue) {
        // Reads and overwrites the same file.
        updateNode(fileToUpdate, fileToUpdate, xPathExpression, newValue, false);
    }
    // ditto above method
    public static void updateNode(File fileToUpdate, String xPathExpression, String newValue, boolean isCDATA) {
        updateNode(fileToUpdate, fileToUpdate, xPathExpression, newValue, isCDATA);
    }

    public static void updateNode(File srcDocFile, File destDocFile, String xPathExpression, String newValue) {
        updateNode(srcDocFile, destDocFile, xPathExpression, newValue, false);
    }

    /**
     * Update the value of the element or attribute located at the
     * path defined by xPathExpression with the value newValue.
     *
     * The destination file (argument 2) will be overwritten with the updated
     * information.
     *
     * @param srcDocFile The name of the file to be updated
     * @param destDocFile The file to store the updated information
     * @param xPathExpression The xpath to the node to be updated
     * @param newValue The new value for the node.
     */
    public static void updateNode(File srcDocFile, File destDocFile, String xPathExpression, String newValue,
            boolean isCDATA) {

        // Guarded so the message string is only built when debug logging is on.
        if (log.isDebugEnabled()) {
            log.debug("DocumentUpdater: (Start) srcDocFile=" + srcDocFile +
                ", destDocFile=" + destDocFile + ", xPathExpression=" + xPathExpression +
                ", newValue=" + newValue);
        }

        // Parse, XPath and I/O errors are logged, not thrown, and then the destination is not
        // written. A selected node that is neither an Element nor an Attribute is left unchanged,
        // but the document is still saved.
        try {
            // Parse the document
            Document doc = JDOMUtils.parse(srcDocFile);

            // Get the node based on the xPathExpression
            XPath path = new JDOMXPath(xPathExpression);

            // Update the element or attribute with the new value
            Object selectedNode = path.selectSingleNode(doc);

            // Only one missing level is created: everything before the last '/' must already
            // select an element.
            if (selectedNode == null) {
                // Node doesn't exist, while this situation is unusual
                // we can still try to create that node
                String leafName;
                String attrName = null;
                String attrValue = null;

                // Strategy is to extract the leaf name and any attributes
                // Then get the parent node
                // Then append the new element to the parent node
                int lastSlash = xPathExpression.lastIndexOf('/');
                // The path is expected to look like "parent/leaf" or "parent/leaf[@attr=value]".
                // For example "/cfg/item[@name=x]" gives leaf "item", attribute "name" and value
                // "x". The text between '=' and ']' is used as is, so quotes become part of the
                // value.
                int atSign = xPathExpression.lastIndexOf('@');

                if (atSign == -1) {
                    // No attributes, just create a new child node of the specified
                    // type
                    leafName = xPathExpression.substring(lastSlash + 1);
                }
                else if (atSign == lastSlash + 1) {
                    // The last step is an attribute of the parent element
                    leafName = null;
                    attrName = xPathExpression.substring(atSign + 1);
                }
                else {
                    // atSign - 1 assumes '[' sits directly before '@'.
                    leafName = xPathExpression.substring(lastSlash + 1, atSign - 1);

                    // Extract the attribute name and value from the xpath
                    int equals = xPathExpression.lastIndexOf('=');
                    int end = xPathExpression.lastIndexOf(']');
                    attrName = xPathExpression.substring(atSign + 1, equals);
                    attrValue = xPathExpression.substring(equals + 1, end);
                }

                // Extract parent node expression
                String newExpr = xPathExpression.substring(0, lastSlash);

                // Evaluate parent node xpath
                path = new JDOMXPath(newExpr);
                selectedNode = path.selectSingleNode(doc);

                if (leafName == null && selectedNode instanceof Element) {
                    // Set the missing attribute on the parent element
                    ((Element) selectedNode).setAttribute(attrName, newValue);
                }
                else if (selectedNode instanceof Element) {
                    // Create the new leaf element, and set value and attributes
                    Element newElement = new Element(leafName);
                    if (newValue != null) {
                        // Don't set a value if newValue is null
                        newElement.setText(newValue);
                    }
                    // attrValue is only set when an '@' was found, so attrName is set as well.
                    if (attrValue != null) {
                        newElement.setAttribute(attrName, attrValue);
                    }

                    // Append leaf element onto the parent element
                    ((Element) selectedNode).addContent(newElement);
                }
                else {
                    // The document is still saved below, unchanged.
                    log.error("Can't update node: target node doesn't exist, and parent isn't an element");
                }
            }
            else if (selectedNode instanceof Element) {
                // Cast the node to be an element
                Element selectedElt = (Element) selectedNode;

                if (log.isDebugEnabled()) {
                    log.debug("DocumentUpdater: Updating element name=" + selectedElt.getName() + ", old value=" +
                        selectedElt.getText() + ", new value=" + newValue);
                }

                // Element was found, update its value
                if (isCDATA) {
                    // If this is supposed to be a CDATA section, then remove the
                    // existing text, and add a CDATA object
                    selectedElt.setText("");
                    // setText("") clears all existing content first, so the element ends up
                    // holding only the CDATA section.
                    selectedElt.addContent(new CDATA(newValue));
                }
                else {
                    // This is not CDATA, so just update the existing text
                    selectedElt.setText(newValue);
                }
            }
            else if (selectedNode instanceof Attribute) {
                // Cast the node to be an attribute
                Attribute selectedAttr = (Attribute) selectedNode;

                if (log.isDebugEnabled()) {
                    log.debug("DocumentUpdater: Updating attribute name=" + selectedAttr.getName() + ", old value=" +
                        selectedAttr.getValue() + ", new value=" + newValue);
                }

                // Attribute was found, update its value
                selectedAttr.setValue(newValue);
            }

            // Write the updated document to file
            JDOMUtils.saveDocument(doc, destDocFile);
        }
        catch (IOException ioe) {
            log.error("Exception while updating node: " + ioe.getMessage(), ioe);
        }
        catch (JDOMException jde) {
            log.error("Exception while updating node: " + jde.getMessage(), jde);
        }
        catch (XPathSyntaxException xpse) {
            // XPathSyntaxException is a subclass of JaxenException, so it must be caught first.
            log.error("Exception while updating node: " + xpse.getMessage(), xpse);
        }
        catch (JaxenException je) {
            log.error("Exception while updating node: " + je.getMessage(), je);
        }
    }
}
