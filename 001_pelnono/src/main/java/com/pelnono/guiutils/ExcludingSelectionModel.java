package com.pelnono.guiutils;

import java.util.List;

import javax.swing.DefaultListSelectionModel;
import javax.swing.ListModel;

/**
 *  This is the markup customized selection model for the list of pepper components.
 *  Its functionality is to exclude certain elements from being highlighted when the
 *  user drags the mouse across all the names.
 */

public class ExcludingSelectionModel extends DefaultListSelectionModel {
	
	/**
	 * Matched by equals against model elements, which must be Strings.
	 */
	private List exclude;
	private ListModel model;
	
	public ExcludingSelectionModel(ListModel model, List exclude) {
		super();
		this.exclude = exclude;
		this.model  = model;
	}
	
	public void addSelectionInterval(int index0, int index1) {
		updateSelection(index0, index1, true);
	}
	
	public void setSelectionInterval(int index0, int index1) {
		updateSelection(index0, index1, false);
	}
	
	
	private void updateSelection(int index0,int index1, boolean add) {
		// An index of -1 means no row and is ignored.
		if (index0 == -1 || index1 == -1)
			return;
		
		if ( index0 == index1 ) {
			
			// An excluded single row is not selected at all, so a set on it keeps the previous
			// selection.
			if ( ! exclude(index0) ) {
				if ( add )
					super.addSelectionInterval(index0, index1);
				else
					super.setSelectionInterval(index0, index1);
			}
						
		}else {
			// The range is selected first, then excluded rows are removed. Example: set(5,2) with
			// row 3 excluded leaves rows 2, 4 and 5.
			if ( add )
				super.addSelectionInterval(index0, index1);
			else
				super.setSelectionInterval(index0, index1);
			
			int start = index0;
			int end   = index1;
			if ( index0 > index1 ) {
				start = index1;
				end   = index0;
			}
			
			for (int i = start;i <= end; i++) {

				if ( exclude(i) ) {
					super.removeSelectionInterval(i,i);
				}
			}
			
		}

	}
	
	private boolean exclude(int index) {
		String element = (String)model.getElementAt(index);
						
		for (int exclIter=0; exclIter < exclude.size();exclIter++) {
			if ( element.equals(exclude.get(exclIter)) ) {
				return true;
			}
			
		}
		
		return false;
	}


}
