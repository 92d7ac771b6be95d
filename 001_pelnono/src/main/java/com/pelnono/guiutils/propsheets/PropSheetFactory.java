package com.pelnono.guiutils.propsheets;

import modelobjects.framework.model.ModelObjectPropagator;
import modelobjects.framework.model.ModelObjectValidator;

public interface PropSheetFactory 
{
   /**
    * Creates a new instance of the property sheet. 
    * @return a new instance of the property sheet. 
    */
   public FormPropSheet createNewInstance() throws Exception;

   /**
    * Returns the type of the property sheet that will be created by this factory. 
    * @return the type of the property sheet that will be created by this factory. 
    */
   Class getPropSheetType();
   
   /**
    * Returns the type of the modelObject that will be edited by this factory. 
    * @return the type of the model Object that is edited by this factory. 
    */
   Class getModelObjectType();
   
   /**
    * Gets an instance of the model Object Validator for this propsheet
    * @return	an instance of the model Object Validator for this propsheet
    */
   ModelObjectValidator getModelValidator();
   
   /**
    * Gets an instance of the ModelObjectPropagater for this propsheet
    * @return the ModelObjectPropagator for this propsheet
    */
   ModelObjectPropagator getModelPropagator();

}
