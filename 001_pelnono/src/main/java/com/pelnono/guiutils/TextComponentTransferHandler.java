package com.pelnono.guiutils;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;
import javax.swing.TransferHandler;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.text.Position;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Cuts, copies, pastes and drags plain text on a {@link JTextComponent}: the selection leaves as
 * a string, and a string that comes in replaces the selection (on a drop, at the drop point).
 * A move removes the text it took once it has been dropped.
 */
public class TextComponentTransferHandler extends TransferHandler {
	static Log log = LogFactory.getLog("com.pelnono.guiutils");

	/**
	 * Where the text taken by the last export started and ended; the positions follow edits.
	 */
	private Position exportStart;
	private Position exportEnd;
	private Document exportDoc;

	/**
	 * Creates a handler that can be shared by text components.
	 */
	public TextComponentTransferHandler() {
	}

	/**
	 * Copying is always offered; moving only where the text can be edited.
	 */
	public int getSourceActions(JComponent c) {
		return ((JTextComponent) c).isEditable() ? COPY_OR_MOVE : COPY;
	}

	/**
	 * Returns the selected text as a string, or null when nothing is selected.
	 */
	protected Transferable createTransferable(JComponent c) {
		JTextComponent text = (JTextComponent) c;
		int start = text.getSelectionStart();
		int end = text.getSelectionEnd();
		if (start == end) {
			return null;
		}
		try {
			Document doc = text.getDocument();
			exportDoc = doc;
			exportStart = doc.createPosition(start);
			exportEnd = doc.createPosition(end);
			return new StringSelection(doc.getText(start, end - start));
		} catch (BadLocationException e) {
			log.error(e);
			return null;
		}
	}

	/**
	 * After a move, removes the text that was taken.
	 */
	protected void exportDone(JComponent source, Transferable data, int action) {
		if (action == MOVE && exportStart != null) {
			try {
				Document doc = ((JTextComponent) source).getDocument();
				int start = exportStart.getOffset();
				doc.remove(start, exportEnd.getOffset() - start);
			} catch (BadLocationException e) {
				log.error(e);
			}
		}
		exportStart = null;
		exportEnd = null;
	}

	/**
	 * Text can come in where the component can be edited and a string is offered.
	 */
	public boolean canImport(JComponent c, DataFlavor[] flavors) {
		if (!((JTextComponent) c).isEditable() || !c.isEnabled()) {
			return false;
		}
		for (int i = 0; i < flavors.length; i++) {
			if (DataFlavor.stringFlavor.equals(flavors[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Replaces the selection with the string that comes in.
	 */
	public boolean importData(JComponent c, Transferable t) {
		if (!canImport(c, t.getTransferDataFlavors())) {
			return false;
		}
		JTextComponent text = (JTextComponent) c;
		try {
			String s = (String) t.getTransferData(DataFlavor.stringFlavor);
			// A drop onto the text being moved would remove what was just dropped.
			if (exportStart != null && text.getDocument() == exportDoc
					&& text.getCaretPosition() >= exportStart.getOffset()
					&& text.getCaretPosition() <= exportEnd.getOffset()) {
				exportStart = null;
				return false;
			}
			text.replaceSelection(s);
			return true;
		} catch (Exception e) {
			log.error(e);
			return false;
		}
	}
}
