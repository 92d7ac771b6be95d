package com.pelnono.guiutils;

import com.pelnono.guiutils.propsheets.FormPropSheet;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import javax.swing.JToolBar;

/**
 * Contract for components placed on a form: string value, styles, drag and drop data, and an
 * optional toolbar and property sheet.
 */
public interface PepperComponent {

	public String getComponentValue();

	public void setComponentValue(String value);

	public void setStyles(StyleMap styles);

	public void setProgram(Integer program);
	
	public void clear();
	
	public void delete();

	public void dispose();

	public void setClassLoader(ClassLoader loader);
	
	/**
	 * Search for the given value.
	 * @param search search string
	 * @return true if at least one match occurred, false if no match occured.
	 */
	public boolean search(String search);

	public ClassLoader getClassLoader();

	public JToolBar getToolBar();

	/**
	 * initListeners uses this to decide which listeners the component and its toolbar get.
	 */
	public boolean getSupportsToolBar();
	
	public FormPropSheet getPropertySheet();

	public boolean getSupportsPropertySheet();

	/**
	 * May return null; the transferable then offers only its list flavor.
	 */
	public DataFlavor[] getDataFlavors();

	public Object getTransferData(DataFlavor flavor)
			throws UnsupportedFlavorException, IOException;
	
	/**
	 * Called by PepperComponentTransferable to copy components when a transfer is created.
	 */
	public Object clone();
	
	public void parseStarting();
	
	public void parseComplete();
	
	
}
