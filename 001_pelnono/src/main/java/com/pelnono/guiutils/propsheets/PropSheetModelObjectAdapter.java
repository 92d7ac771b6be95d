/*
 * Adapter type produced by PropSheetModelDescriptor; it adds no behavior and passes the model and
 * descriptor straight to ModelObjectAdapter.
 */
package com.pelnono.guiutils.propsheets;

import modelobjects.framework.model.ModelObjectAdapter;

public class PropSheetModelObjectAdapter extends ModelObjectAdapter{

	
   public PropSheetModelObjectAdapter(Object model, PropSheetModelDescriptor modelDesc) {
      super(model, modelDesc);
   }
}
