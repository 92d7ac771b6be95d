package com.pelnono.component;

import com.pelnono.guiutils.StyleMap;
import com.pelnono.guiutils.browser.Checked;

import java.awt.BorderLayout;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

import org.jdom.Element;

/**
 * A table of song pages with a check box in front of each, e.g. to pick songs from the music
 * library. Each row is a page element; a column shows the text of one of its child elements
 * ("title") or one of its attributes ("@id"), and the column named {@link #CHECKBOX_KEY} holds
 * the check boxes. The checked rows come back as {@link Checked.Info}s of their page ids.
 */
public class MusicTable extends JPanel {

	/**
	 * The key of the check box column in a column spec.
	 */
	public static final String CHECKBOX_KEY = "MusicTable.checkbox";

	private boolean showPageOnClick = true;
	private Integer program;
	private String columnSpec = "";
	private List columnKeys = new ArrayList();
	private List columnLabels = new ArrayList();
	private List columnWidths = new ArrayList();

	/**
	 * The page elements, one a row.
	 */
	private List rows = new ArrayList();

	/**
	 * Whether each row is checked, as Booleans.
	 */
	private List checks = new ArrayList();

	private SongTableModel model = new SongTableModel();
	private JTable table = new JTable(model);

	/**
	 * Creates an empty table; {@link #setTableColumns(String)} and {@link #doSetTableColumns()}
	 * give it its columns.
	 */
	public MusicTable() {
		super(new BorderLayout());
		table.setAutoCreateRowSorter(true);
		add(new JScrollPane(table), BorderLayout.CENTER);
	}

	/**
	 * Sets whether a click on a row is to show the song's page in the program; the table only
	 * records it.
	 */
	public void setShowPageOnClick(boolean showPageOnClick) {
		this.showPageOnClick = showPageOnClick;
	}

	/**
	 * Sets whether a click on a column header sorts the rows by that column.
	 */
	public void setSortOnHeaderClick(boolean sortOnHeaderClick) {
		table.setAutoCreateRowSorter(sortOnHeaderClick);
	}

	/**
	 * Sets the columns, as "[key,label,width]" one after another. The key is a child element's
	 * name, "@" and an attribute's name, or {@link #CHECKBOX_KEY}; the width is in pixels, or in
	 * percent of the width the fixed columns leave ("30%"); a width of 0 hides the column.
	 * {@link #doSetTableColumns()} puts them into effect.
	 */
	public void setTableColumns(String spec) {
		columnSpec = spec;
	}

	/**
	 * Builds the columns set with {@link #setTableColumns(String)}.
	 */
	public void doSetTableColumns() {
		columnKeys.clear();
		columnLabels.clear();
		columnWidths.clear();
		StringTokenizer columns = new StringTokenizer(columnSpec, "[]");
		while (columns.hasMoreTokens()) {
			String column = columns.nextToken();
			String[] parts = column.split(",", -1);
			if (parts.length < 3) {
				continue;
			}
			columnKeys.add(parts[0].trim());
			columnLabels.add(parts[1]);
			columnWidths.add(parts[2].trim());
		}
		model.fireTableStructureChanged();

		int fixed = 0;
		for (int i = 0; i < columnWidths.size(); i++) {
			String width = (String) columnWidths.get(i);
			if (!width.endsWith("%")) {
				fixed += Integer.parseInt(width);
			}
		}
		int rest = Math.max(getPreferredSize().width - fixed, 0);
		for (int i = 0; i < columnWidths.size(); i++) {
			String width = (String) columnWidths.get(i);
			TableColumn column = table.getColumnModel().getColumn(i);
			if (width.endsWith("%")) {
				int percent = Integer.parseInt(width.substring(0, width.length() - 1));
				column.setPreferredWidth(rest * percent / 100);
			} else {
				int pixels = Integer.parseInt(width);
				column.setMinWidth(pixels);
				column.setMaxWidth(pixels);
				column.setPreferredWidth(pixels);
			}
		}
	}

	/**
	 * Takes the font and colors of the rows from the styles; those not set stay as they are.
	 */
	public void setStyles(StyleMap styles) {
		Font font = styles.getFont();
		if (font != null) {
			table.setFont(font);
			table.setRowHeight(table.getFontMetrics(font).getHeight() + 2);
		}
		if (styles.getForegroundColor() != null) {
			table.setForeground(styles.getForegroundColor());
		}
		if (styles.getBackgroundColor() != null) {
			table.setBackground(styles.getBackgroundColor());
		}
	}

	/**
	 * Sets the id of the program the table is shown in.
	 */
	public void setProgram(Integer pid) {
		program = pid;
	}

	/**
	 * Removes every row.
	 */
	public void clear() {
		rows.clear();
		checks.clear();
		model.fireTableDataChanged();
	}

	/**
	 * Shows these page elements, one a row, none checked.
	 */
	public void loadTableData(List pageElements) {
		rows = new ArrayList(pageElements);
		checks = new ArrayList();
		for (int i = 0; i < rows.size(); i++) {
			checks.add(Boolean.FALSE);
		}
		model.fireTableDataChanged();
	}

	/**
	 * Returns the checked rows as page infos (the id is the page's id attribute), in row order;
	 * only when pages are asked for, by {@link Checked.Info#PAGE_TYPE} or
	 * {@link Checked.Info#ALL_TYPES}.
	 */
	public List getCheckedInfos(int type) {
		List infos = new ArrayList();
		if (type != Checked.Info.PAGE_TYPE && type != Checked.Info.ALL_TYPES) {
			return infos;
		}
		for (int i = 0; i < rows.size(); i++) {
			if (((Boolean) checks.get(i)).booleanValue()) {
				Element page = (Element) rows.get(i);
				infos.add(new Checked.Info(Checked.Info.PAGE_TYPE, page.getAttributeValue("id"), null));
			}
		}
		return infos;
	}

	/**
	 * The rows and columns of the table; only the check boxes can be edited.
	 */
	class SongTableModel extends AbstractTableModel {
		public int getRowCount() {
			return rows.size();
		}

		public int getColumnCount() {
			return columnKeys.size();
		}

		public String getColumnName(int column) {
			return (String) columnLabels.get(column);
		}

		public Class getColumnClass(int column) {
			return CHECKBOX_KEY.equals(columnKeys.get(column)) ? Boolean.class : String.class;
		}

		public boolean isCellEditable(int row, int column) {
			return CHECKBOX_KEY.equals(columnKeys.get(column));
		}

		public Object getValueAt(int row, int column) {
			String key = (String) columnKeys.get(column);
			if (CHECKBOX_KEY.equals(key)) {
				return checks.get(row);
			}
			Element page = (Element) rows.get(row);
			String value = key.startsWith("@") ? page.getAttributeValue(key.substring(1))
					: page.getChildTextTrim(key);
			return (value == null) ? "" : value;
		}

		public void setValueAt(Object value, int row, int column) {
			checks.set(row, value);
			fireTableCellUpdated(row, column);
		}
	}
}
