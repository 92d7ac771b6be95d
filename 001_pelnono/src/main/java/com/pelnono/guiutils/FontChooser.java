/*
 * A modal font picker built on static Swing state. The first call builds one shared panel with
 * three field/list pairs (family, style and size) plus a preview label, and later calls reuse that
 * panel. Each pair is wired to a FieldListMediator, which keeps the field and the list in step and
 * calls updatePreview. updatePreview rebuilds retFont from the three field texts. showDialog can
 * preselect a default font, then shows an OK/Cancel dialog and returns retFont. Labels come from a
 * MessageCatalog, with English fallbacks when the lookup throws.
 */
package com.pelnono.guiutils;

import com.pelnono.platform.i18n.MessageCatalog;
import com.pelnono.platform.util.Env;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.Iterator;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import modelobjects.layout.PartitionLayout;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Font chooser
 */

public class FontChooser {

	/**
	 * Used by updatePreview to report failures, such as a size field that does not parse as an
	 * integer.
	 */
	static Log log = LogFactory.getLog("com.pelnono.guiutils");

	// public label keys
	public static final String FONT_LABEL_KEY = "fontLabelKey";
	public static final String FONT_STYLE_LABEL_KEY = "fontStyleLabelKey";
	public static final String FONT_SIZE_LABEL_KEY = "fontSizeLabelKey";
	public static final String FONT_PREVIEW_LABEL_KEY = "fontPreviewLabelKey";
	public static final String STYLE_REGULAR_KEY = "styleRegularKey";
	public static final String STYLE_ITALIC_KEY = "styleItalicKey";
	public static final String STYLE_BOLD_KEY = "styleBoldKey";
	public static final String STYLE_BOLD_ITALIC_KEY = "styleBoldItalicKey";

	// Default labels - private
	private static final String FONT_LABEL = "Font:";
	private static final String FONT_STYLE_LABEL = "Font Style:";
	private static final String FONT_SIZE_LABEL = "Size:";
	private static final String FONT_PREVIEW_LABEL = "Preview";
	private static final String STYLE_REGULAR_LABEL = "Regular";
	private static final String STYLE_ITALIC_LABEL = "Italic";
	private static final String STYLE_BOLD_LABEL = "Bold";
	private static final String STYLE_BOLD_ITALIC_LABEL = "Bold Italic";


	// private fields
	private static String[] families;
	/**
	 * Entries are compared with equals against the default font's size turned into a string, so a
	 * size only preselects if its exact text is listed here.
	 */
	private static String[] sizes = {"8","9","10","12","14","16","18","20","22","24","26","28","36","48","72"};
	/**
	 * Index order is relied on elsewhere: updatePreview reads [1] as the italic label and [2] as
	 * the bold label, and initSelection picks index 0 to 3 from the font's bold and italic flags.
	 */
	private static String[] styles;

	// UI components
	private static JList fontList;
	private static JList styleList;
	private static JList sizeList;
	private static JTextField fontField;
	private static JTextField styleField;
	private static JTextField sizeField;
	private static JLabel previewLabel;
	/**
	 * Null until the first initUI call and used as the "already built" flag, so every dialog
	 * shares the same components and keeps the previous selection.
	 */
	private static JPanel master;
	private static SimpleAttributeSet attributes ;
	/**
	 * The last font built by updatePreview; showDialog returns it.
	 */
	private static Font retFont;
	/**
	 * Keeps the extra height from being added on every call, since later calls read back the
	 * preferred size that already includes the padding.
	 */
	private static boolean sizeComputed = false;

	/**
	 * Same as the four-argument form with no default font, so the selection left from the previous
	 * dialog stays.
	 */
	public static Font showDialog(Component parentComponent, String title
						   , MessageCatalog catalog) {
		return showDialog(parentComponent, title, catalog, null);
	}

	public static Font showDialog(Component parentComponent, String title
						   , MessageCatalog catalog, Font defaultFont) {

		// Initialize the UI
		JPanel ui = initUI(catalog);
		// On the first call with a 300-pixel-high panel, the height becomes 400 (350 on Mac OS);
		// later calls reuse the 400 stored by setPreferredSize.
		Dimension d = ui.getPreferredSize();

		// add extra height once, less on Mac OS
		int buf = 100;
		if (Env.isMacOS()) {
			buf =50;
		}
		if (!sizeComputed) {
			d = new Dimension(d.width, d.height + buf);
			sizeComputed = true;
		}
		ui.setPreferredSize(d);
		ui.setSize(d);


		// set the initial values - default if desired
		if (defaultFont != null) {
			// Each list selection goes through the mediator's valueChanged, which copies the item
			// into its field and refreshes retFont to match the default font.
			initSelection(defaultFont);
		}

		int result = JOptionPane.showConfirmDialog(parentComponent, ui, title
							, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);

		// Only an explicit Cancel returns null; closing the window gives CLOSED_OPTION, which
		// falls through and returns retFont.
		if (result == JOptionPane.CANCEL_OPTION) {
			return null;
		}

		return retFont;
	}

	/**
	 * The catalog is read only while master is null, so labels passed on later calls are ignored.
	 */
	private static JPanel initUI(MessageCatalog catalog) {

		if (master == null) {

			// Filled in the fixed order regular, italic, bold, bold italic that the index-based
			// code relies on.
			styles = new String[4];
			styles[0] = getLabel(catalog, STYLE_REGULAR_KEY);
			styles[1] = getLabel(catalog, STYLE_ITALIC_KEY);
			styles[2] = getLabel(catalog, STYLE_BOLD_KEY);
			styles[3] = getLabel(catalog, STYLE_BOLD_ITALIC_KEY);

			attributes = new SimpleAttributeSet();

			// List models
			fontList = new JList(initFontListModel());
			sizeList = new JList(initSizeListModel());
			styleList = new JList(initStyleListModel());

			//Text fields
			fontField = new JTextField(20);
			// One mediator per pair listens to field focus, field document edits and list
			// selection, so a change on either side updates the other.
			FieldListMediator mediator = new FieldListMediator(fontField, fontList);
			fontField.addFocusListener(mediator);
			fontField.getDocument().addDocumentListener(mediator);
			fontList.addListSelectionListener(mediator);

			styleField = new JTextField(10);
			mediator = new FieldListMediator(styleField, styleList);
			styleField.addFocusListener(mediator);
			styleField.getDocument().addDocumentListener(mediator);
			styleList.addListSelectionListener(mediator);

			sizeField = new JTextField(4);
			mediator = new FieldListMediator(sizeField, sizeList);
			sizeField.addFocusListener(mediator);
			sizeField.getDocument().addDocumentListener(mediator);
			sizeList.addListSelectionListener(mediator);

			// scroll panes
			JScrollPane fontScrollPane = new JScrollPane(fontList);
			// The size list always shows a vertical scrollbar and never a horizontal one.
			JScrollPane sizeScrollPane = new JScrollPane(sizeList
							, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS
							, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			JScrollPane styleScrollPane = new JScrollPane(styleList);

			// Set up the list selections
			fontList.getSelectionModel().
				setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			sizeList.getSelectionModel().
				setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			styleList.getSelectionModel().
				setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

			// panels for each option list
			JPanel fontPanel = new JPanel(new PartitionLayout(true, "p,p,r", 4));
			fontPanel.add(new JLabel(getLabel(catalog, FONT_LABEL_KEY)));
			fontPanel.add(fontField);
			fontPanel.add(fontScrollPane);

			JPanel stylePanel = new JPanel(new PartitionLayout(true, "p,p,r", 4));
			stylePanel.add(new JLabel(getLabel(catalog, FONT_STYLE_LABEL_KEY)));
			stylePanel.add(styleField);
			stylePanel.add(styleScrollPane);

			JPanel sizePanel = new JPanel(new PartitionLayout(true, "p,p,r", 4));
			sizePanel.add(new JLabel(getLabel(catalog, FONT_SIZE_LABEL_KEY)));
			sizePanel.add(sizeField);
			sizePanel.add(sizeScrollPane);

			JPanel fontMaster =
				new JPanel(new PartitionLayout(false, "p,p,p", 0));
			fontMaster.add(fontPanel);
			fontMaster.add(stylePanel);
			fontMaster.add(sizePanel);

			// Preview panels
			String prev = getLabel(catalog, FONT_PREVIEW_LABEL_KEY);
			JPanel previewPanel = new JPanel(new BorderLayout());
			previewPanel.setBorder(BorderFactory.createTitledBorder(prev));
			previewLabel = new JLabel(prev, SwingConstants.CENTER);
			JPanel labelPanel = new JPanel(new BorderLayout());
			labelPanel.add(previewLabel);
			previewPanel.add(labelPanel, BorderLayout.CENTER);

			// Master panel
			master =
				new JPanel(new PartitionLayout(true, "p,r", 0));
			master.setBorder(BorderFactory.createRaisedBevelBorder());
			master.add(fontMaster);
			master.add(previewPanel);

			// set default selections
			fontList.setSelectedIndex(0);
			styleList.setSelectedIndex(0);
			sizeList.setSelectedIndex(0);
		}
		return master;

	}

	/**
	 * Chooses list entries from the font's family, size and style so the mediators push them into
	 * the fields and the preview.
	 */
	private static void initSelection(Font defaultFont) {
		String family = defaultFont.getFamily();
		String fontName = defaultFont.getFontName();

		int size = defaultFont.getSize();
		boolean isBold = defaultFont.isBold();
		boolean isItalic = defaultFont.isItalic();
		boolean isPlain = defaultFont.isPlain();


		if (family != null) {
			fontList.setSelectedValue(family, true);
		} else {
			fontList.setSelectedValue(fontName, true);
		}

		// A size of 12 becomes "12" and matches the list entry.
		sizeList.setSelectedValue(size + "", true);

		// Bold and italic gives index 3 and bold only gives 2. Italic only gives 1, and anything
		// else gives regular at 0.
		if (isBold && isItalic) { styleList.setSelectedIndex(3); }
		else if (isBold) { styleList.setSelectedIndex(2); }
		else if (isItalic) { styleList.setSelectedIndex(1); }
		else { styleList.setSelectedIndex(0); }
	}


	/**
	 * With a null catalog, as in main, catalog.getString throws. The exception is caught and the
	 * English default for the key is used instead. An unknown key falls back to an empty string.
	 */
	private static String getLabel(MessageCatalog catalog, String key) {
		String retText = "";
		try {
			retText = catalog.getString(key);
		} catch (Exception e) {
			if (key.equals(FONT_LABEL_KEY)) {
				retText = FONT_LABEL;
			} else if (key.equals(FONT_STYLE_LABEL_KEY)) {
				retText = FONT_STYLE_LABEL;
			} else if (key.equals(FONT_SIZE_LABEL_KEY)) {
				retText = FONT_SIZE_LABEL;
			} else if (key.equals(FONT_PREVIEW_LABEL_KEY)) {
				retText = FONT_PREVIEW_LABEL;
			} else if (key.equals(STYLE_REGULAR_KEY)) {
				retText = STYLE_REGULAR_LABEL;
			} else if (key.equals(STYLE_ITALIC_KEY)) {
				retText = STYLE_ITALIC_LABEL;
			} else if (key.equals(STYLE_BOLD_KEY)){
				retText = STYLE_BOLD_LABEL;
			} else if (key.equals(STYLE_BOLD_ITALIC_KEY)){
				retText = STYLE_BOLD_ITALIC_LABEL;
			}
		}

		return retText;
	}

	/**
	 * The TreeSet sorts the family names and drops duplicates. Names starting with "." are
	 * skipped.
	 */
	private static ListModel initFontListModel() {

		// sorted family names, skipping those that start with "."
		TreeSet fontSet = new TreeSet();

		String[] names = getFontFamilyNames();
		for (int i=0;i<names.length;i++) {
			if (!names[i].startsWith("."))
				fontSet.add(names[i]);
		}

		DefaultListModel model = new DefaultListModel();
		Iterator iter = fontSet.iterator();
		while (iter != null && iter.hasNext()) {
			model.addElement(iter.next());
		}
		return model;
	}

	private static ListModel initSizeListModel() {
		DefaultListModel model = new DefaultListModel();
		for (int i=0;i<sizes.length;i++) { model.addElement(sizes[i]); }
		return model;
	}

	private static ListModel initStyleListModel() {
		DefaultListModel model = new DefaultListModel();
		for (int i=0;i<styles.length;i++) { model.addElement(styles[i]); }
		return model;
	}

	/**
	 * Parses the three field texts into a font, storing it in retFont and on the preview label. An
	 * empty size field means 12. A size such as "abc" throws NumberFormatException, which is
	 * logged, and retFont keeps its previous value.
	 */
	private static void updatePreview() {
		// get font family, size, style and update the preview
		try {
			String fontName = fontField.getText();
			String fontSize = sizeField.getText();
			if (fontSize == null || fontSize.trim().length() <=0) {
				fontSize = "12";
			}
			String boldText = styles[2];
			String italicText = styles[1];
			String styleText = styleField.getText();
			// Style is matched by substring, so the default "Bold Italic" contains both "Bold" and
			// "Italic" and sets both flags.
			boolean isBold = styleText.indexOf(boldText) >= 0;
			boolean isItalic = styleText.indexOf(italicText) >= 0;

			if (! StyleConstants.getFontFamily(attributes).equals(fontName))
				StyleConstants.setFontFamily(attributes, fontName);
			if (StyleConstants.getFontSize(attributes) != Integer.parseInt(fontSize))
				StyleConstants.setFontSize(attributes, Integer.parseInt(fontSize));
			if (StyleConstants.isBold(attributes) != isBold)
				StyleConstants.setBold(attributes, isBold);
			if (StyleConstants.isItalic(attributes) != isItalic)
				StyleConstants.setItalic(attributes, isItalic);

			// get the updated attributes
			String name = StyleConstants.getFontFamily(attributes);
			boolean bold = StyleConstants.isBold(attributes);
			boolean ital = StyleConstants.isItalic(attributes);
			int size = StyleConstants.getFontSize(attributes);
			// The style flags add up: BOLD (1) plus ITALIC (2) gives 3, and PLAIN is 0.
			retFont =
				new Font(name,
						 (bold ? Font.BOLD : Font.PLAIN) +
						 (ital ? Font.ITALIC : Font.PLAIN), size);

			// set font on preview label
			previewLabel.setFont(retFont);

		} catch (Exception e) {
			log.error("Error updating preview", e);
		}
	}


	/**
	 * The installed families are fetched once and cached in the static array; later callers get
	 * the same array.
	 */
	public static String[] getFontFamilyNames() {
		if (families == null) {
			GraphicsEnvironment ENV = GraphicsEnvironment.getLocalGraphicsEnvironment();
			families = ENV.getAvailableFontFamilyNames();
		}
		return families;
	}

	/**
	 * Test harness
	 */
	public static void main(String[] args) {
		// A null catalog makes every label use its English default.
		Font f = FontChooser.showDialog(null, "Font", null);
		System.out.println("Font is: " + f);
		System.exit(0);
	}



	/**
	 * Inner class to mediate control between a text entry
	 * field and its list.  Synch the selections.
	 */
	private static class FieldListMediator extends FocusAdapter
		implements DocumentListener, ListSelectionListener {

		private JTextField textField;
		private JList list;

		FieldListMediator(JTextField textField, JList list) {
			this.textField = textField;
			this.list = list;
		}

		/** Entry field focus */
		public void focusGained(FocusEvent e) {
			handleEvent(true);
		}

		/**
		 * Implement DocumentListener
		 * Update list selection to match key / selected field text
		 */
		public void changedUpdate(DocumentEvent e) { handleEvent(false); }
		public void insertUpdate(DocumentEvent e) { handleEvent(false); }
		public void removeUpdate(DocumentEvent e) { handleEvent(false); }

		/**
		 * The list is cleared and then reselected by exact text. When nothing matches, no
		 * selection event fires, so the preview is refreshed here. When there is a match,
		 * valueChanged refreshes it instead.
		 */
		private void handleEvent(boolean select) {
			String text = textField.getText();

			if (select) textField.selectAll();

			list.getSelectionModel().clearSelection();
			list.setSelectedValue(text, true);
			// no selection if nothing is exact match
			int idx = list.getSelectedIndex();
			if (idx == -1) {
				updatePreview();
			}
		}

		/**
		 * Implement ListSelectionListener to keep the selected list
		 * item in synch with the key / selected field.
		 */
		public void valueChanged(ListSelectionEvent e) {
			// Skips intermediate events while a selection drag is still in progress.
			if (e.getValueIsAdjusting()) return;

			String listText = (String) list.getSelectedValue();
			String fieldText = textField.getText();

			// The field is written only when its text differs from the list item. Otherwise
			// setText would fire document events, handleEvent would reselect the same item, and
			// valueChanged would run again.
			if (fieldText != null && listText != null &&
				!listText.equals(fieldText)) {
				textField.setText(listText == null ? "" : listText);
			}
			updatePreview();
		}
    }

}
