// Stand-in for the browser engine's Java API (org.mozilla.jrex): a plain replacement, not a browser engine.
package org.mozilla.jrex.dom;

import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import javax.swing.ButtonModel;
import javax.swing.ComboBoxModel;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

import org.apache.html.dom.HTMLAnchorElementImpl;
import org.apache.html.dom.HTMLButtonElementImpl;
import org.apache.html.dom.HTMLDocumentImpl;
import org.apache.html.dom.HTMLFieldSetElementImpl;
import org.apache.html.dom.HTMLIFrameElementImpl;
import org.apache.html.dom.HTMLInputElementImpl;
import org.apache.html.dom.HTMLLabelElementImpl;
import org.apache.html.dom.HTMLObjectElementImpl;
import org.apache.html.dom.HTMLSelectElementImpl;
import org.apache.html.dom.HTMLTextAreaElementImpl;
import org.mozilla.jrex.dom.events.JRexEventTargetImpl;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.html.HTMLCollection;
import org.w3c.dom.html.HTMLOptionElement;

/**
 * The HTML DOM of a page: xerces' HTMLDocumentImpl built from the page's source, whose elements
 * implement org.w3c.dom.html and are event targets. Its form controls follow the form fields the
 * view shows (bindForms): an edit there updates the DOM and sends the DOM event a browser sends
 * ("change" for check boxes, radio buttons and lists, "DOMCharacterDataModified" for text), and
 * setChecked on a DOM check box or radio button shows in the view.
 */
public class JRexDocumentImpl extends HTMLDocumentImpl implements JRexNodeImpl {

    /** Elements that never have content. */
    private static final String EMPTY_TAGS =
            " img input br hr meta link base area param col frame isindex basefont embed wbr ";

    private String url;

    private JRexDocumentImpl(String url) {
        this.url = url;
    }

    /**
     * Builds the DOM of an HTML page with Swing's tolerant HTML parser.
     *
     * @param html the page's source
     * @param url the page's URI, against which links resolve, or null
     * @return the document
     * @throws IOException if the parser fails
     */
    public static JRexDocumentImpl parse(String html, String url) throws IOException {
        JRexDocumentImpl doc = new JRexDocumentImpl(url);
        new ParserDelegator().parse(new StringReader(html), new Builder(doc), true);
        return doc;
    }

    /**
     * @return this document
     */
    public EventTarget getEventTarget() {
        return this;
    }

    /**
     * Creates an element; links, frames and form controls get the engine's node classes.
     *
     * @param tagName the tag name
     * @return the element
     */
    public Element createElement(String tagName) throws DOMException {
        String name = tagName.toUpperCase(Locale.ENGLISH);
        if (name.equals("A")) {
            return new Anchor(this, name);
        } else if (name.equals("IFRAME")) {
            return new IFrame(this, name);
        } else if (name.equals("INPUT")) {
            return new Input(this, name);
        } else if (name.equals("SELECT")) {
            return new Select(this, name);
        } else if (name.equals("TEXTAREA")) {
            return new TextArea(this, name);
        } else if (name.equals("BUTTON")) {
            return new Button(this, name);
        } else if (name.equals("FIELDSET")) {
            return new FieldSet(this, name);
        } else if (name.equals("LABEL")) {
            return new Label(this, name);
        } else if (name.equals("OBJECT")) {
            return new ObjectElement(this, name);
        }
        return super.createElement(tagName);
    }

    /**
     * Ties the form controls to the form fields of the Swing document that shows the page. Both
     * come from the same source, so they are paired in document order by tag and type.
     *
     * @param view the Swing HTML document shown
     */
    public void bindForms(javax.swing.text.Document view) {
        List fields = new ArrayList();
        collectFields(view.getDefaultRootElement(), fields);
        NodeList all = getElementsByTagName("*");
        int next = 0;
        for (int f = 0; f < fields.size(); f++) {
            javax.swing.text.Element field = (javax.swing.text.Element) fields.get(f);
            Object type = field.getAttributes().getAttribute(HTML.Attribute.TYPE);
            for (int i = next; i < all.getLength(); i++) {
                Element control = (Element) all.item(i);
                if (control.getNodeName().equalsIgnoreCase(field.getName())
                        && (type == null || type.toString().equalsIgnoreCase(typeOf(control)))) {
                    bind(control, field.getAttributes().getAttribute(StyleConstants.ModelAttribute));
                    next = i + 1;
                    break;
                }
            }
        }
    }

    private static void collectFields(javax.swing.text.Element e, List fields) {
        if (e.getAttributes().getAttribute(StyleConstants.ModelAttribute) != null) {
            fields.add(e);
        }
        for (int i = 0; i < e.getElementCount(); i++) {
            collectFields(e.getElement(i), fields);
        }
    }

    private static String typeOf(Element control) {
        return control instanceof Input ? ((Input) control).getType() : null;
    }

    private void bind(final Element control, final Object model) {
        if (control instanceof Input && model instanceof ButtonModel) {
            final Input input = (Input) control;
            input.model = (ButtonModel) model;
            input.model.addItemListener(new java.awt.event.ItemListener() {
                public void itemStateChanged(java.awt.event.ItemEvent e) {
                    boolean selected = input.model.isSelected();
                    if (input.getChecked() != selected) {
                        input.setChecked(selected);
                        if (selected || "checkbox".equals(input.getType())) {
                            fire(input, "change");
                        }
                    }
                }
            });
        } else if (model instanceof javax.swing.text.Document) {
            if (control instanceof Input) {
                ((Input) control).text = (javax.swing.text.Document) model;
            }
            ((javax.swing.text.Document) model).addDocumentListener(new DocumentListener() {
                public void insertUpdate(DocumentEvent e) {
                    edited(e.getDocument());
                }

                public void removeUpdate(DocumentEvent e) {
                    edited(e.getDocument());
                }

                public void changedUpdate(DocumentEvent e) {
                }

                private void edited(javax.swing.text.Document text) {
                    if (control instanceof Input) {
                        try {
                            ((Input) control).setValue(text.getText(0, text.getLength()));
                        } catch (javax.swing.text.BadLocationException ex) {
                            // the whole text is always in range
                        }
                    }
                    fire(control, "DOMCharacterDataModified");
                }
            });
        } else if (control instanceof Select && model instanceof ComboBoxModel) {
            final ComboBoxModel list = (ComboBoxModel) model;
            list.addListDataListener(new ListDataListener() {
                public void contentsChanged(ListDataEvent e) {
                    for (int i = 0; i < list.getSize(); i++) {
                        if (list.getElementAt(i) == list.getSelectedItem()
                                && ((Select) control).getSelectedIndex() != i) {
                            ((Select) control).setSelectedIndex(i);
                            fire(control, "change");
                        }
                    }
                }

                public void intervalAdded(ListDataEvent e) {
                }

                public void intervalRemoved(ListDataEvent e) {
                }
            });
        } else if (control instanceof Select && model instanceof ListSelectionModel) {
            final ListSelectionModel selection = (ListSelectionModel) model;
            selection.addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    if (e.getValueIsAdjusting()) {
                        return;
                    }
                    HTMLCollection options = ((Select) control).getOptions();
                    int size = model instanceof ListModel ? ((ListModel) model).getSize() : 0;
                    for (int i = 0; i < options.getLength() && i < size; i++) {
                        ((HTMLOptionElement) options.item(i)).setSelected(selection.isSelectedIndex(i));
                    }
                    fire(control, "change");
                }
            });
        }
    }

    /**
     * Sends a bubbling DOM event to a node.
     */
    private void fire(Node target, String type) {
        Event event = createEvent("Events");
        event.initEvent(type, true, false);
        ((EventTarget) target).dispatchEvent(event);
    }

    /**
     * Resolves a link against the page's URI, as a browser's DOM does.
     */
    String resolve(String href) {
        if (href == null || href.length() == 0 || url == null) {
            return href;
        }
        try {
            return new URL(new URL(url), href).toString();
        } catch (Exception e) {
            return href;
        }
    }

    /**
     * Builds the DOM from the parser's callbacks. Unclosed elements close with their parent.
     */
    static class Builder extends HTMLEditorKit.ParserCallback {
        private JRexDocumentImpl doc;
        private Node current;

        Builder(JRexDocumentImpl doc) {
            this.doc = doc;
            this.current = doc;
        }

        public void handleStartTag(HTML.Tag t, MutableAttributeSet a, int pos) {
            open(t.toString(), a, true);
        }

        public void handleSimpleTag(HTML.Tag t, MutableAttributeSet a, int pos) {
            if (a.isDefined(HTML.Attribute.ENDTAG)) {
                handleEndTag(t, pos);
            } else {
                open(t.toString(), a, EMPTY_TAGS.indexOf(" " + t + " ") < 0);
            }
        }

        public void handleEndTag(HTML.Tag t, int pos) {
            for (Node n = current; n != null && n != doc; n = n.getParentNode()) {
                if (n.getNodeName().equalsIgnoreCase(t.toString())) {
                    current = n.getParentNode();
                    return;
                }
            }
        }

        public void handleText(char[] data, int pos) {
            if (current != doc) {
                current.appendChild(doc.createTextNode(new String(data)));
            }
        }

        /** The parser hands a script's code over as a comment. */
        public void handleComment(char[] data, int pos) {
            if (current.getNodeName().equalsIgnoreCase("script")) {
                handleText(data, pos);
            }
        }

        private void open(String name, AttributeSet a, boolean container) {
            Element e;
            try {
                e = doc.createElement(name);
            } catch (DOMException ex) {
                return;
            }
            Enumeration names = a.getAttributeNames();
            while (names.hasMoreElements()) {
                Object key = names.nextElement();
                String attr = key.toString().toLowerCase(Locale.ENGLISH);
                if ((key instanceof HTML.Attribute || key instanceof String)
                        && key != HTML.Attribute.ENDTAG && !attr.startsWith("_")) {
                    try {
                        e.setAttribute(attr, String.valueOf(a.getAttribute(key)));
                    } catch (DOMException ex) {
                        // a name that is no XML name is left out
                    }
                }
            }
            Node parent = current;
            if (parent == doc && rootElement() != null) {
                parent = rootElement();
            }
            parent.appendChild(e);
            if (container) {
                current = e;
            }
        }

        private Element rootElement() {
            for (Node n = doc.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) {
                    return (Element) n;
                }
            }
            return null;
        }
    }

    /** A link. */
    static class Anchor extends HTMLAnchorElementImpl implements JRexEventTargetImpl {
        Anchor(HTMLDocumentImpl owner, String name) {
            super(owner, name);
        }

        /** @return the link's absolute URI */
        public String getHref() {
            return ((JRexDocumentImpl) getOwnerDocument()).resolve(super.getHref());
        }

        /** @return this node */
        public Node getNode() {
            return this;
        }
    }

    /** An inline frame; the view shows no frames, so it has no document (null). */
    static class IFrame extends HTMLIFrameElementImpl implements JRexNodeImpl {
        IFrame(HTMLDocumentImpl owner, String name) {
            super(owner, name);
        }

        /** @return this node */
        public EventTarget getEventTarget() {
            return this;
        }
    }

    /** An input control; a check box or radio button follows the view's button. */
    static class Input extends HTMLInputElementImpl implements JRexNodeImpl, JRexEventTargetImpl {
        ButtonModel model;

        javax.swing.text.Document text;

        Input(HTMLDocumentImpl owner, String name) {
            super(owner, name);
        }

        /** @return the type, "text" when the page gives none */
        public String getType() {
            String type = super.getType();
            return type == null || type.length() == 0 ? "text" : type;
        }

        /**
         * Checks or clears the control, in the view too.
         *
         * @param checked the state
         */
        public void setChecked(final boolean checked) {
            super.setChecked(checked);
            if (model != null && model.isSelected() != checked) {
                Runnable show = new Runnable() {
                    public void run() {
                        model.setSelected(checked);
                    }
                };
                if (javax.swing.SwingUtilities.isEventDispatchThread()) {
                    show.run();
                } else {
                    javax.swing.SwingUtilities.invokeLater(show);
                }
            }
        }

        /**
         * Sets the value of a text control, in the view too (page script setting value).
         *
         * @param value the text
         */
        public void setValue(final String value) {
            super.setValue(value);
            final javax.swing.text.Document shown = text;
            if (shown == null || value == null) {
                return;
            }
            Runnable show = new Runnable() {
                public void run() {
                    try {
                        if (!value.equals(shown.getText(0, shown.getLength()))) {
                            shown.remove(0, shown.getLength());
                            shown.insertString(0, value, null);
                        }
                    } catch (javax.swing.text.BadLocationException e) {
                        // the whole text is always in range
                    }
                }
            };
            if (javax.swing.SwingUtilities.isEventDispatchThread()) {
                show.run();
            } else {
                javax.swing.SwingUtilities.invokeLater(show);
            }
        }

        /** @return this node */
        public EventTarget getEventTarget() {
            return this;
        }

        /** @return this node */
        public Node getNode() {
            return this;
        }
    }

    /** A list. */
    static class Select extends HTMLSelectElementImpl implements JRexNodeImpl, JRexEventTargetImpl {
        Select(HTMLDocumentImpl owner, String name) {
            super(owner, name);
        }

        /** @return the value of the first selected option, as a browser's DOM gives it */
        public String getValue() {
            HTMLCollection options = getOptions();
            for (int i = 0; i < options.getLength(); i++) {
                HTMLOptionElement option = (HTMLOptionElement) options.item(i);
                if (option.getSelected() || (i == options.getLength() - 1 && !getMultiple()
                        && getSelectedIndex() < 0)) {
                    return option.hasAttribute("value") ? option.getValue() : option.getText();
                }
            }
            return "";
        }

        /** @return this node */
        public EventTarget getEventTarget() {
            return this;
        }

        /** @return this node */
        public Node getNode() {
            return this;
        }
    }

    /** A text area. */
    static class TextArea extends HTMLTextAreaElementImpl implements JRexNodeImpl, JRexEventTargetImpl {
        TextArea(HTMLDocumentImpl owner, String name) {
            super(owner, name);
        }

        /** @return this node */
        public EventTarget getEventTarget() {
            return this;
        }

        /** @return this node */
        public Node getNode() {
            return this;
        }
    }

    /** A button. */
    static class Button extends HTMLButtonElementImpl implements JRexNodeImpl {
        Button(HTMLDocumentImpl owner, String name) {
            super(owner, name);
        }

        /** @return this node */
        public EventTarget getEventTarget() {
            return this;
        }
    }

    /** A field set. */
    static class FieldSet extends HTMLFieldSetElementImpl implements JRexNodeImpl {
        FieldSet(HTMLDocumentImpl owner, String name) {
            super(owner, name);
        }

        /** @return this node */
        public EventTarget getEventTarget() {
            return this;
        }
    }

    /** A label. */
    static class Label extends HTMLLabelElementImpl implements JRexNodeImpl {
        Label(HTMLDocumentImpl owner, String name) {
            super(owner, name);
        }

        /** @return this node */
        public EventTarget getEventTarget() {
            return this;
        }
    }

    /** An embedded object. */
    static class ObjectElement extends HTMLObjectElementImpl implements JRexNodeImpl {
        ObjectElement(HTMLDocumentImpl owner, String name) {
            super(owner, name);
        }

        /** @return this node */
        public EventTarget getEventTarget() {
            return this;
        }
    }
}
