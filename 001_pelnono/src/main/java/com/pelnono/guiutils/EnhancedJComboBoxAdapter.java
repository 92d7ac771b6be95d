/*
 * Extends the model-object framework's combo-box adapter so that setting a view value ignores null
 * and empty strings and, when enabled, puts a value that is missing from the list at the top of
 * the list before selecting it. Both setter overrides follow the same steps: filter, check
 * membership with isItemInList, insert if allowed, then select.
 */
package com.pelnono.guiutils;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;

import modelobjects.framework.EditRule;
import modelobjects.framework.ModelEditMediator;
import modelobjects.framework.ViewValueConverter;
import modelobjects.framework.model.ModelAspectId;
import modelobjects.framework.swing.JComboBoxAdapter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** Wrapper to add more functionality to the model object framework version.  In this case
 * allow for items not in the list */
public class EnhancedJComboBoxAdapter extends JComboBoxAdapter {

    static Log log = LogFactory.getLog("com.pelnono.guiutils"); 
    /**
     * Set once by the constructor; when false, values are only filtered and then handed to
     * setSelectedItem, with no insertion.
     */
    private boolean addItemsNotInList = false;
    
    /** Creates a new instance of EnhancedJComboBoxAdapter */
    public EnhancedJComboBoxAdapter(
        ModelAspectId modelAspectId, JComboBox viewComponent, 
        EditRule editRule,
        ViewValueConverter viewValueConverter,
        ModelEditMediator modelEditMediator, 
        boolean addItemsNotInList) {
        super(
            modelAspectId, viewComponent, 
            editRule,
            viewValueConverter,
            modelEditMediator);
        
        this.addItemsNotInList = addItemsNotInList;
    }
    
    /** @see JComboBoxAdapter */
    protected void setViewAspectValue(Object viewAspectValue) throws IllegalArgumentException{
        // A null value leaves the current selection unchanged rather than clearing it.
        if( viewAspectValue == null ) {
            return;
        }
        
        // An empty string is also ignored, so a blank model value never selects a blank entry.
        if (
            ( viewAspectValue instanceof String ) &&
            ( ( (String)viewAspectValue ).length() <= 0 )
        ) {
            return;
        }
        
        // A missing value is inserted at index 0, so it appears first in the list; without this, a
        // non-editable JComboBox does not select a value absent from its model.
        if (this.addItemsNotInList && ( ! this.isItemInList(viewAspectValue) )){
            log.warn("Adding the item not in list!!!!");
            ( ( JComboBox )getViewComponent() ).insertItemAt(viewAspectValue, 0);
        }

        // finally...
        ( ( JComboBox )getViewComponent() ).setSelectedItem(viewAspectValue);
    }
    
    /** @see JComboBoxAdapter */
    protected void setViewAspectStringValue(String viewStringValue)
            throws IllegalArgumentException {
        // Same filtering as setViewAspectValue, applied to the string form of the value.
        if (
            ( viewStringValue == null ) ||
            ( viewStringValue.length() <= 0 )
        ) {
            return;
        }
        
        if (this.addItemsNotInList && ( ! this.isItemInList(viewStringValue) )){
            log.warn("Adding the item not in list!!!!");
            ( ( JComboBox )getViewComponent() ).insertItemAt(viewStringValue, 0);
        }

        // finally...
        ( ( JComboBox )getViewComponent() ).setSelectedItem(viewStringValue);
    }    
    
    /** Determine if the item is in the list */
    protected boolean isItemInList(Object theItem){
        boolean foundIt = false;
        // Scans the model one entry at a time and stops at the first match found by equals;
        // theItem is never null here because both callers return early on null.
        ComboBoxModel comboBoxModel = ((JComboBox)getViewComponent()).getModel();
        
        for (int i=0; i<comboBoxModel.getSize();i++){
            if (theItem.equals(comboBoxModel.getElementAt(i))){
                foundIt = true;
                break;
            }
        }
        
        return foundIt;
    }
}
