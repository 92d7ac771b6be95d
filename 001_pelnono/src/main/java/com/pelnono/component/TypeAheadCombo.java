/*
 * Editable combo box that narrows its drop-down list as the user types. A key listener on the
 * editor's text field reads the text after each keystroke, asks a Searchable for matches and swaps
 * in a model of those matches. It restores the model captured at construction on Enter, on blank
 * text, or when a filtered list is showing and a search finds nothing. A custom UI supplies a
 * popup that opens with no list row selected, and its Down-arrow override relies on that empty
 * selection to land on row 0 first. Model swaps go through setModel, so the UI and popup property
 * listeners move their listeners to each new model.
 */
package com.pelnono.component;

import com.pelnono.guiutils.Searchable;
import com.pelnono.guiutils.browser.URLMatcher;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ItemEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.plaf.basic.BasicComboPopup;
import javax.swing.plaf.basic.ComboPopup;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This component functions both as a combo box and an auto completing text
 * field.
 */
public class TypeAheadCombo extends javax.swing.JComboBox {
    /**
     * Editor component of this combo, assigned in init; the cast there requires the editor to hand
     * back a JTextField.
     */
    JTextField textField = null;
    private static Log log = LogFactory.getLog("com.pelnono.component");
    /** Essentially like SELECTED => MOUSE_SELECTED */
    public static final int MOUSE_SELECTION = 1967;

    public TypeAheadCombo() {
        // With no Searchable, find is never called, so typing never installs a model of matches.
        this(new Object[0], null);
    }

    public TypeAheadCombo(Object[] initValues, Searchable searchable) {
        super(initValues);
        init(searchable);
    }

    public TypeAheadCombo(Vector initValues, Searchable searchable) {
        super(initValues);
        init(searchable);
    }

    private void init(Searchable searchable) {
        // The custom UI is installed first so its popup and property listeners are in place before
        // the key listener starts swapping models.
        this.setUI(new TypeAheadUI());
        this.setBorder(BorderFactory.createEtchedBorder());
        this.textField = (JTextField) this.getEditor().getEditorComponent();
        // The listener reads getModel() now, so the model built from initValues is the one every
        // reset restores.
        this.textField.addKeyListener(new ComboKeyListener(textField,
                searchable));
        // Starts with nothing selected, leaving the editor text empty.
        this.setSelectedIndex(-1);
        this.setEnabled(true);
    }

    /**
     * Since this method is protected in JComboBox, we need a way to get to it
     * from other classes.
     */
    public void fireStateChange(ItemEvent itemEvent) {
        // Exposes the protected fireItemStateChanged; PopupMouseListener calls it to send its
        // MOUSE_SELECTION event.
        super.fireItemStateChanged(itemEvent);
    }

    /**
     * Basic UI that swaps in the type-ahead popup, its own model-change handling, and arrow-key
     * steps suited to a list that opens with no row selected.
     */
    class TypeAheadUI extends BasicComboBoxUI {
        protected PropertyChangeListener createPropertyChangeListener() {
            return new MyPropChangeListener();
        }

        /**
         * We need to fix the bug that the popup menu does not set the selected
         * index of the JComboBox properly.
         */
        protected ComboPopup createPopup() {
            TypeAheadPopup popup;
            // TypeAheadPopup replaces the basic popup so the list selection is cleared on show and
            // a mouse release writes the list index into the combo.
            popup = new TypeAheadPopup(comboBox);
            popup.getAccessibleContext().setAccessibleParent(comboBox);
            return popup;
        }

        /**
         * Down-arrow step: with a model size other than 1 and a list row already selected, moves
         * one row down and stops at the last row; otherwise, for a non-empty model, selects row 0.
         * After the popup opens with no list selection, the first Down therefore gives index 0
         * rather than si + 1.
         */
        protected void selectNextPossibleValue() {
            int si = comboBox.getSelectedIndex();
            int modelSize = comboBox.getModel().getSize();

            if ((modelSize != 1) && (popup.getList().getSelectedIndex() != -1)) {
                if (si < comboBox.getModel().getSize() - 1) {
                    comboBox.setSelectedIndex(si + 1);
                    comboBox.repaint();
                }
            } else if (modelSize > 0) {
                log.debug("Override to set first item in list..");
                comboBox.setSelectedIndex(-1);
                // Clearing to -1 first makes selecting row 0 count as a change, so its item events
                // fire even when row 0 was already the selection.
                comboBox.setSelectedIndex(0);
                comboBox.repaint();
            }
        }

        /**
         * Up-arrow step: with a single item, closes the popup, clears both the list and combo
         * selection and reopens it, so Up from the only row returns to no selection; otherwise
         * moves up one row, stopping at row 0.
         */
        protected void selectPreviousPossibleValue() {
            int si = comboBox.getSelectedIndex();
            int modelSize = comboBox.getModel().getSize();

            if (modelSize == 1) {
                comboBox.setPopupVisible(false);
                popup.getList().setSelectedIndex(-1);
                comboBox.setSelectedIndex(-1);
                comboBox.repaint();
                comboBox.setPopupVisible(true);
            } else {
                if (si > 0) {
                    comboBox.setSelectedIndex(si - 1);
                    comboBox.repaint();
                }
            }
        }

        class MyPropChangeListener
                extends BasicComboBoxUI.PropertyChangeHandler {
            MyPropChangeListener() {
                super();
            }

            /**
             * On a "model" change it only moves the inherited list data listener from the old
             * model to the new one, skipping the base handling for that property; every other
             * property goes to the base handler.
             */
            public void propertyChange(PropertyChangeEvent e) {
                String propertyName = e.getPropertyName();

                if (propertyName.equals("model")) {
                    ComboBoxModel newModel = (ComboBoxModel) e.getNewValue();
                    ComboBoxModel oldModel = (ComboBoxModel) e.getOldValue();

                    if ((oldModel != null) && (listDataListener != null)) {
                        oldModel.removeListDataListener(listDataListener);
                    }

                    if ((newModel != null) && (listDataListener != null)) {
                        newModel.addListDataListener(listDataListener);
                    }
                } else {
                    super.propertyChange(e);
                }
            }
        }
    }

    /**
     * Popup that clears the list selection when shown and sets the combo box
     * selection on mouse release.
     */
    class TypeAheadPopup extends BasicComboPopup {
        public TypeAheadPopup(JComboBox combo) {
            super(combo);
        }

        public void show() {
            // Clearing the list selection here is what lets the first Down in
            // selectNextPossibleValue start at row 0.
            list.setSelectedIndex(-1);

            Point location = getPopupLocation();
            show(comboBox, location.x, location.y);
        }

        protected PropertyChangeListener createPropertyChangeListener() {
            return new PopupPropChangeListener();
        }

        protected MouseListener createListMouseListener() {
            return new PopupMouseListener();
        }

        /**
         * Sizes the popup to the combo's width less the popup's own left and right insets and to
         * the height of getMaximumRowCount rows, asks computePopupBounds for a spot at the combo's
         * bottom edge, sizes the scroller to match and returns the location.
         */
        private Point getPopupLocation() {
            Dimension popupSize = comboBox.getSize();
            Insets insets = getInsets();

            popupSize.setSize(popupSize.width - (insets.right + insets.left),
                    getPopupHeightForRowCount(comboBox.getMaximumRowCount()));

            Rectangle popupBounds = computePopupBounds(0, comboBox.getBounds().height,
                    popupSize.width, popupSize.height);

            Dimension scrollSize = popupBounds.getSize();
            Point popupLocation = popupBounds.getLocation();
            // Setting maximum, preferred and minimum to one size pins the scroller to the computed
            // bounds.
            scroller.setMaximumSize(scrollSize);
            scroller.setPreferredSize(scrollSize);
            scroller.setMinimumSize(scrollSize);

            list.revalidate();

            return popupLocation;
        }

        protected class PopupMouseListener extends MouseAdapter {
            public void mouseReleased(MouseEvent event) {
                log.debug("mouseReleased:");
                // Copies the list's current selected index into the combo, -1 included, before the
                // popup closes.
                comboBox.setSelectedIndex(list.getSelectedIndex());
                comboBox.setPopupVisible(false);

                // Only for an editable combo: writes the chosen item into the editor, returns
                // focus to the combo and fires a SELECTED item event with the MOUSE_SELECTION id;
                // a non-editable combo gets just the selection and the closed popup.
                if (comboBox.isEditable() && (comboBox.getEditor() != null)) {
                    comboBox.configureEditor(comboBox.getEditor(),
                            comboBox.getSelectedItem());

                    comboBox.requestFocus();

                    fireStateChange(new ItemEvent(comboBox, MOUSE_SELECTION,
                            comboBox.getSelectedItem(), ItemEvent.SELECTED));
                }
            }
        }

        protected class PopupPropChangeListener
                extends BasicComboPopup.PropertyChangeHandler {
            protected PopupPropChangeListener() {
                super();
            }

            /**
             * Handles a "model" change itself: moves the popup's model listeners from the old
             * model to the new one, points the list at the new model, and revalidates and repaints
             * the scroller if the popup is showing; other properties go to the base handler.
             */
            public void propertyChange(PropertyChangeEvent e) {
                String propertyName = e.getPropertyName();

                if (propertyName.equals("model")) {
                    ComboBoxModel oldModel = (ComboBoxModel) e.getOldValue();
                    ComboBoxModel newModel = (ComboBoxModel) e.getNewValue();
                    uninstallComboBoxModelListeners(oldModel);
                    installComboBoxModelListeners(newModel);
                    list.setModel(newModel);

                    if (isVisible()) {
                        scroller.invalidate();
                        scroller.validate();
                        scroller.repaint();
                    }
                } else {
                    super.propertyChange(e);
                }
            }
        }
    }

    /**
     * This Listener checks the value in the combo box, asks the searchable for
     * matches and shows them in the popup.
     */
    class ComboKeyListener extends KeyAdapter {
        private String curValue = null;
        private JTextField textField = null;
        /**
         * Holds the last result from find; with a null searchable it is never assigned and stays
         * null.
         */
        private Vector newValues = null;
        private ComboBoxModel origList = null;
        private Searchable searchable = null;
        /**
         * Non-null only while a model of matches is installed; resetModel clears it, and the key
         * handler checks it to decide whether an empty result has a filtered list to undo.
         */
        private DefaultComboBoxModel newModel = null;

        /**
         * Constructor - cache the original model so it can be restored when
         * the search is reset.
         *
         * @param textField
         * @param searchable
         */
        public ComboKeyListener(JTextField textField, Searchable searchable) {
            this.searchable = searchable;
            this.textField = textField;
            this.origList = TypeAheadCombo.this.getModel();
        }

        /**
         * Puts back the model captured at construction, drops the filtered model, clears the
         * Searchable's state and hides the popup.
         */
        private void resetModel() {
            log.debug("in reset model..");
            setModel(origList);
            newModel = null;

            if (searchable != null) {
                searchable.clear();
            }

            TypeAheadCombo.this.setPopupVisible(false);
        }

        public void keyTyped(final KeyEvent event) {
            // Any modifier, Shift included, makes the keystroke ignored, so a character typed with
            // Shift held does not start a search.
            if (event.getModifiers() != 0) {
                log.debug("ignoring key because modifier detected..");

                return;
            }

            // Enter ends the search: the original list comes back and the popup closes.
            if ((event.getKeyChar() == KeyEvent.VK_ENTER)) {
                log.debug("TypeAheadCombo handling enter key..");
                resetModel();

                return;
            } else {
                log.debug("TypeAheadCombo handling key event");
            }

            // keyTyped arrives before the text field inserts the character, so the text is read
            // later on the event thread; typing "n" into an empty field thus searches for "n"
            // rather than "".
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    curValue = textField.getText();

                    // reset the list model if the text is empty
                    if (curValue.trim().equals("")) {
                        resetModel();

                        return;
                    }

                    if (searchable != null) {
                        // ask the searchable for matches of curValue
                        newValues = searchable.find(curValue, event);
                    }

                    // Example: if find returns three matches, a three-row model replaces the list
                    // and the popup opens; if a later keystroke yields none while a filtered model
                    // is in place, the original list is restored.
                    if ((newValues != null) && (newValues.size() > 0)) {
                        newModel = new DefaultComboBoxModel(newValues);
                        setModel(newModel);

                        if (!isPopupVisible()) {
                            TypeAheadCombo.this.setPopupVisible(true);
                        }
                    } else if (newModel != null) {
                        resetModel();
                    }
                }
            });
        }
    }

    /**
     * main program for testing
     *
     * @param args
     */
    public static void main(String[] args) {
        // Test harness: an editable combo over a handful of sample addresses, with a URLMatcher as
        // the Searchable.
        String[] initValues = new String[] {
                "http://www.vendor.example", "http://vendor.example",
                "http://www.vendor.example/products", "http://familysite.example",
                "http://cnn.com", "http://www.cnn.com/foo",
                "http://www.cspan.com", "http://www.nytimes.com",
                "http://www.news.com", "http://www.nyc.com",
            };

        JFrame frame = new JFrame("Test Type Ahead");
        // Exits the JVM when this test frame is closed.
        frame.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    System.exit(0);
                }
            });

        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());

        URLMatcher urlMatcher = new com.pelnono.guiutils.browser.URLMatcher();

        TypeAheadCombo comboBox = new TypeAheadCombo(initValues, urlMatcher);
        // Must be editable: the key listener sits on the editor's text field and the mouse-release
        // path only updates the editor for editable combos.
        comboBox.setEditable(true);
        panel.add(new JLabel("URL:"), BorderLayout.WEST);
        panel.add(comboBox, BorderLayout.CENTER);

        frame.getContentPane().add(panel, BorderLayout.CENTER);
        frame.pack();
        frame.setLocation(400, 200);
        frame.setVisible(true);
    }
}
