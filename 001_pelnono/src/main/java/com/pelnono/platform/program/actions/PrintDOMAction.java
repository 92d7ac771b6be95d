/*
 * Writes the DOM of the program's active browser view to standard output as an indented outline of
 * tags, attributes and non-blank text. actionPerformed queues the work with invokeLater and prints
 * the stack trace of any exception it throws. dumpDOM starts printAll at the document element with
 * an indent of one, and printAll recurses, adding one space per nesting level.
 */
package com.pelnono.platform.program.actions;

import com.pelnono.guiutils.browser.WebBrowserContainer;
import com.pelnono.guiutils.browser.WebBrowserView;

import java.awt.event.ActionEvent;
import java.io.PrintStream;

import javax.swing.SwingUtilities;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class PrintDOMAction extends ProgramAbstractAction {

	public void actionPerformed(ActionEvent e) {
		// Defer work until pending events have been processed
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try {
					WebBrowserContainer container = getProgram().getBrowserContainer();
					dumpDOM(container.getActiveView(), System.out);
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Only the document's root element is dumped.
	 */
	public void dumpDOM(WebBrowserView view, PrintStream out) {
		Document doc = view.getDOM();
		printAll(doc.getDocumentElement(), 1, out);
	}
	
	/**
	 * The opening tag, with its name upper-cased and its attributes in map order, comes first,
	 * then child elements and text, then the closing tag; other node types are skipped. For
	 * example, <p id="a">hi</p> at tab 1 prints ' <P id="a">', '  hi' and ' </P>'.
	 */
	private void printAll(Element element, int tab, PrintStream out) {
		StringBuffer buf = new StringBuffer();
		for (int i=0; i<tab; i++) {
			buf.append(" ");
		}
		String temp = buf.toString();

		String nodeName = element.getNodeName();
		String attr = "";
		String textVal = null;

		// Get attributes
		NamedNodeMap map = element.getAttributes();
		for (int i=0; i<map.getLength(); i++) {
			Attr attribute = (Attr) map.item(i);
			// Each attribute adds a leading space and name="value", so attr is either empty or
			// starts with a space.
			attr = new StringBuffer().append(attr).append(" ").append(attribute.getName()).append("=\"").append(attribute.getValue()).append("\"").toString();
		}
				
		out.println(new StringBuffer().append(temp).append("<").append(nodeName.toUpperCase()).append(attr).append(">").toString());
		Node node = element.getFirstChild();
		for( ; node != null; node=node.getNextSibling()) {
			// Recurse
			if (node instanceof Element) {
				printAll((Element) node, tab + 1, out);
			}
			// Dump text (trim whitespace)
			else if (node instanceof Text){
				textVal = ((Text) node).getNodeValue(); 
				// Trimming is used only for the blank check; non-blank text is printed with its
				// original spacing.
				if (textVal.trim().length() > 0) {
					out.println(new StringBuffer().append(temp).append( " ").append(textVal).toString());
				}
			}
		}
		out.println(new StringBuffer().append(temp).append("</").append(nodeName.toUpperCase()).append(">").toString());
	}
}
