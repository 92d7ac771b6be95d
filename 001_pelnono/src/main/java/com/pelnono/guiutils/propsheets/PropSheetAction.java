package com.pelnono.guiutils.propsheets;

import com.pelnono.guiutils.PepperComponent;
import com.pelnono.guiutils.Util;
import com.pelnono.platform.program.ClientManager;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PropSheetAction extends AbstractAction {

	static Log log = LogFactory.getLog("com.pelnono.guiutils.propsheets");
	
	private PepperComponent theComponent = null;
	private Object theModel = null; 
	public static final String COMPONENT_PROPSHEET_ACTION="componentProperties";
	private String propSheetTitle = null;
	
	/**
	 * This constructor allows the property sheet to edit the model represented by the
	 * component itself.
	 * 
	 * @param name
	 * @param component
	 */
	public PropSheetAction(String name, PepperComponent component) {
		this(name, component, component, null);
	}
	
	/**
	 * Constructor that allows the property sheet to use a different title than the
	 * default.
	 * 
	 * @param name
	 * @param component
	 * @param title
	 */
	public PropSheetAction(String name, PepperComponent component, String title) {
		this(name, component, component, title);
	}
	
	/**
	 * This Constructor allows a additional model object (typically a cell in a table)
	 * to be modeled for the property sheet.
	 * 
	 * @param name
	 * @param component
	 * @param model
	 * @param title
	 */
	public PropSheetAction(String name, PepperComponent component, Object model, String title) {
		super(name);
		theComponent = component;
		theModel = model;
		propSheetTitle = title; 
		putValue(Action.NAME, name);
		putValue(Action.SHORT_DESCRIPTION, title);
        putValue(Action.ACTION_COMMAND_KEY, name);
	}

	public void actionPerformed(ActionEvent e) {
		if (theComponent.getSupportsPropertySheet()) {
			try {
				FormPropSheet propSheet = theComponent.getPropertySheet();
				propSheet.editInstance(theModel,false);
				Util.launchPropSheet(ClientManager.getInstance().getGuiServicesProvider().getMainFrame(),propSheet,propSheetTitle);
			}
			catch (Exception pse) {
				log.error("Couldn't launch prop sheet",pse);
			}
		}
	}

}
