/*
 * Receives model edit notifications from the property-sheet framework. Successful creates, edits
 * and deletes are only logged at debug level, while a failed edit is logged as an error and shown
 * in an error dialog. The prop sheet given to the constructor is the dialog's parent component.
 */
package com.pelnono.guiutils.propsheets;

import javax.swing.JOptionPane;

import modelobjects.framework.ModelEditEvent;
import modelobjects.framework.ModelEditException;
import modelobjects.framework.ModelEditFailureEvent;
import modelobjects.framework.ModelEditFailureListener;
import modelobjects.framework.ModelEditListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PropSheetListener implements ModelEditListener,ModelEditFailureListener
{
   static Log log=LogFactory.getLog("com.pelnono.guiutils.propsheets");

	FormPropSheet m_propSheet;
	
	/**
	 * Constructor initializes propSheet field. used to pass to JOptionPane method to show dialog locates 
	 * dialog in the correct location on the screen
	 * 
	 *
	 */
	public PropSheetListener(FormPropSheet propSheet)
	{
		m_propSheet=propSheet;
	}
  /**
  *
  * @param event
  * @throws ModelEditException
  */
   public void modelCreated(ModelEditEvent event) throws ModelEditException {
      log.debug("in modelCreated event="+event);
      // toString is called on the model object unconditionally, so a null model object throws
      // NullPointerException even when debug logging is off.
      log.debug(event.getModelObject().toString());
      
   }

/**
 * 
 * @param event
 * @throws ModelEditException
 */
   public void modelEdited(ModelEditEvent event) throws ModelEditException {
     log.debug("in modelEdited event ID="+event.getEventID());
     log.debug(event.getModelObject().toString());
     
   }

/**
 * 
 * @param event
 */
   public void modelEditFailed(ModelEditFailureEvent event) {
     log.debug("in modelEditFailed event="+event);
     log.debug(event.getModelObject().toString());
     Exception e = event.getException();
     log.error("Model edit failed", e);
     // showMessageDialog is modal and placed relative to the prop sheet; the text appends the
     // exception message, which prints as null if the exception carries none.
     JOptionPane.showMessageDialog(m_propSheet,"Model Edit Failed: "+event.getException().getMessage(),"Alert",JOptionPane.ERROR_MESSAGE);
   }

/**
 * 
 * @param event
 * @throws ModelEditException
 */
   public void modelDeleted(ModelEditEvent event) throws ModelEditException {
     log.debug("in modelDeleted event ID="+event.getEventID());
     log.debug(event.getModelObject().toString());
   }

}
