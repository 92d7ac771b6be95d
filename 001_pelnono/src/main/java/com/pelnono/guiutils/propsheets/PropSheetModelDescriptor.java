/*
 * Describes a model class through JavaBean introspection and makes the framework wrap each model
 * object in a PropSheetModelObjectAdapter instead of the default adapter.
 */
package com.pelnono.guiutils.propsheets;

import java.beans.IntrospectionException;

import modelobjects.framework.model.JavaBeanModelDescriptor;
import modelobjects.framework.model.ModelObjectAdapter;

public class PropSheetModelDescriptor extends JavaBeanModelDescriptor{
    
  
   /**
    * Introspection of modelClass happens in the superclass and can fail with
    * IntrospectionException.
    */
   public PropSheetModelDescriptor(Class modelClass) throws IntrospectionException {
      super(modelClass);
   }

   public ModelObjectAdapter makeModelObjectAdapter(Object modelObject)
   {
      return new PropSheetModelObjectAdapter( modelObject, this );
   }
    
}
