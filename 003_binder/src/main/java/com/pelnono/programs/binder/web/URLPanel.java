/*
 * Builds a browser-style address bar: an icon button next to an editable type-ahead combo whose
 * list starts from the global history's most recent URLs. Pressing Enter in the editor, or picking
 * an item with the mouse, ends in handleLoadWebPage, which passes the URL to the binder program's
 * visible program. Callers use update to show the current URL, which adds it to the top of the
 * list and keeps the list capped. The binder program is held in a static field that each
 * constructor call overwrites, so every panel uses the program from the most recent construction.
 */
package com.pelnono.programs.binder.web;

import com.pelnono.component.TypeAheadCombo;
import com.pelnono.guiutils.IconButton;
import com.pelnono.guiutils.TextComponentTransferHandler;
import com.pelnono.guiutils.browser.GlobalHistory;
import com.pelnono.guiutils.browser.URLMatcher;
import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.util.Env;
import com.pelnono.programs.binder.BinderProgram;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ComboBoxEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import modelobjects.layout.PartitionLayout;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class URLPanel extends JPanel implements FocusListener, ActionListener,
        ItemListener {

    private static final String LOAD_WEB_PAGE_KEY = "Web.LoadWebPage";

    private static Log log = LogFactory.getLog("com.pelnono.programs.binder");

    TypeAheadCombo cb;

    private ComboBoxEditor cbEditor;

    private JButton button;

    private static final String URL_TIP = "URLTip";

    public static final int MAX_ITEMS = 25;

    /**
     * Static and reassigned by every constructor call; the instance methods and the key listener
     * all read it.
     */
    private static BinderProgram binderProgram;

    /**
     * The combo's editor component, cast once in the constructor; setText, update and the Enter
     * handling all read or write the URL through it.
     */
    JTextField textField = null;

    public URLPanel(BinderProgram binderProgram) {

        URLPanel.binderProgram = binderProgram;

        URLMatcher urlMatcher = new URLMatcher();
        Vector mostRecent = GlobalHistory.getInstance().getMostRecentList();

        cb = new TypeAheadCombo(mostRecent, urlMatcher);

        cb.setBorder(BorderFactory.createEmptyBorder(1, 0, 0, 0));
        cbEditor = cb.getEditor();
        cbEditor.getEditorComponent().addFocusListener(this);
        // on Pad the text field gets its own transfer handler
        textField = (JTextField) cbEditor.getEditorComponent();
        if (Env.isPadOS()) {
            textField.setTransferHandler(new TextComponentTransferHandler());
        }
        // fix the size of the widget
        int maxHeight = 22;

        // Height is pinned to maxHeight (22) on both the combo and its editor text field; the 1000
        // width is only a cap, while the panel itself asks for 500 wide and at least 175.
        cb.setAlignmentY(0.5f);
        cb.setMaximumSize(new Dimension(1000, maxHeight));
        cb.setPreferredSize(new Dimension(1000, maxHeight));
        ((JTextField) cb.getEditor().getEditorComponent())
                .setMaximumSize(new Dimension(1000, maxHeight));
        ((JTextField) cb.getEditor().getEditorComponent())
                .setPreferredSize(new Dimension(1000, maxHeight));
        ((JTextField) cb.getEditor().getEditorComponent()).setBorder(BorderFactory.createEmptyBorder());

        cb.setEditable(true);

        cb.setToolTipText(binderProgram.getMessage(URL_TIP));
        cb.setEnabled(true);

        button = new IconButton(binderProgram.toolbarIcon("web.png"));
        button.setBorder(BorderFactory.createEmptyBorder(2, 1, 0, 2));

        button.addActionListener(this);

        this.setLayout(new PartitionLayout(false, "p,r", 0));

        add(button);
        add(cb);

        Dimension d = new Dimension(175, maxHeight);
        this.setMinimumSize(d);

        this.setPreferredSize(new Dimension(500, maxHeight));

        this.setBorder(UIManager.getBorder("Pepper.border"));
        this.setBackground(UIManager.getColor("ComboBox.background"));
        // The listener goes on the editor text field rather than the combo, because that field
        // receives the typed keys, including Enter.
        UrlKeyListener ukl = new UrlKeyListener(this);

        textField.addKeyListener(ukl);

        cb.addItemListener(this);
    }

    /**
     * Shows the given URL in the combo box, adding it to the list if needed.
     * 
     * @param urlString the URL to show
     */
    public void update(String urlString) {
        // A null URL leaves the bar unchanged.
        if (urlString == null) {

            return;
        }

        // An empty URL clears the field only if it holds non-blank text, e.g. "   " returns early;
        // index -1 deselects so no list entry stays shown as current.
        if (urlString.equals("")) {
        	String curText = textField.getText();
        	if(curText == null || curText.trim().equals(""))
        		return;
        	
        	
        	cb.hidePopup();
        	setText(urlString);
        	cb.setSelectedIndex(-1);
        	return;

        }

        cb.hidePopup();

        DefaultComboBoxModel cm = (DefaultComboBoxModel) cb
                .getModel();
        // If string not already in list

        int index = cm.getIndexOf(urlString);

        // A new URL is inserted at the top and selected; a URL already in the list is selected
        // where it is and is not moved.
        if (index < 0) {
            // Insert at beginning
            cm.insertElementAt(urlString, 0);
            cb.setSelectedIndex(0);
        } else {
            cb.setSelectedIndex(index);
        }

        // This runs whether or not an item was inserted: with 24 items, inserting makes 25, which
        // reaches MAX_ITEMS (25), so the last item is dropped, leaving 24.
        if (cb.getItemCount() >= MAX_ITEMS) {
            cb.removeItemAt(cb.getItemCount() - 1);
        }

        // Puts the caret at 0 so a long URL shows its start.
        textField.setCaretPosition(0);

        // take focus off the textField
        binderProgram.getMainFrame().requestFocus();

        cb.hidePopup();

    }

    /**
     * Sets the URL text field.
     * 
     * @param text the text to show
     */
    public void setText(String text) {
        textField.setText(text);
    }

    public JComboBox getComboBox() {
        return cb;
    }

    public JButton getButton() {
        return button;
    }

    public void focusGained(FocusEvent e) {

        // Selecting all the text on focus means typing replaces the whole URL.
        cbEditor.selectAll();

    }

    public void focusLost(FocusEvent e) {
        // Moving focus to the edit button records the text field as the last focused component;
        // any other destination, including none, clears it to null.
        Component comp = e.getOppositeComponent();
        if (comp != null && comp == binderProgram.getEditButton()) {
            log.debug("setting lastFocusComponent to urlField");
            binderProgram.setLastFocusedComponent(textField);
        } else {
            log.debug("urlField setting lastFocusComponent to null");
            binderProgram.setLastFocusedComponent(null);
        }
    }

    public void actionPerformed(ActionEvent ev) {

        // The button does nothing unless a user is logged in.
        if (!BinderProgram.isLoggedIn())
        	return;

        if (ev.getSource() == button) {
            // Delegates to the program's "select-url" action; if none is registered, the click is
            // ignored.
            Action action = binderProgram.getAction("select-url");
            if (action != null) {
                action.actionPerformed(ev);
            }
        }
    }

    public void itemStateChanged(ItemEvent e) {
        // Only events whose ID is TypeAheadCombo.MOUSE_SELECTION and whose state is SELECTED load
        // a page; the paired DESELECTED event and events with any other ID are ignored.
        if (e.getID() == TypeAheadCombo.MOUSE_SELECTION
                && e.getStateChange() == ItemEvent.SELECTED) {
            handleLoadWebPage((String) e.getItem());
        }
    }

    /**
     * Shows the web page for the given URL in the visible program.
     * 
     * @param urlString the URL to load
     */
    final void handleLoadWebPage(String urlString) {

        if (urlString == null)
            return;

        // Blank input such as "   " is ignored, so no empty page load is requested.
        if (urlString.trim().equals(""))
            return;
        // The page opens in whichever program is visible at the moment of the call, with null as
        // the third argument.
        AbstractPepperProgram prog = binderProgram.getGSP()
                .getVisibleProgram();

        binderProgram.showWebPage(prog, urlString, null);

    }

    /**
     * Static nested class, so it reaches the panel only through the reference passed to its
     * constructor.
     */
    static class UrlKeyListener extends KeyAdapter {

        boolean isPad = false;

        final URLPanel urlPanel;

        public UrlKeyListener(final URLPanel urlPanel) {
            this.urlPanel = urlPanel;
            // The platform check is done once here; keyPressed and keyReleased use the stored
            // flag.
            isPad = Env.isPadOS();

        }

        public void keyReleased(KeyEvent event) {
            log.debug("URLPanel keyReleased");
            // Off Pad, Enter is acted on when the key is released; on Pad, it is acted on when
            // pressed. Because the two cases exclude each other, each Enter loads the page at most
            // once.
            if (!isPad && event.getKeyChar() == '\n') {
                log.debug("URLPanel keyReleased- handleEnterKey");
                handleEnterKey();
            }
        }

        public void keyPressed(KeyEvent event) {
            log.debug("URLPanel keyPressed");
            if (isPad && event.getKeyChar() == '\n') {
                log.debug("URLPanel keyPressed - handleEnterKey");
                handleEnterKey();
            }
        }

        private void handleEnterKey() {
            // Run in the Event Dispatch
            // thread to ensure UI
            // elements are properly
            // updated
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {

                    // The text is read inside the deferred task, so it reflects the field after
                    // the current key event has been fully processed.
                    urlPanel.cb
                            .hidePopup();
                    urlPanel
                            .handleLoadWebPage(urlPanel.textField.getText());

                }
            });
        }
    }

}
