package modelobjects.framework;

/**
 * Converts an aspect's values between the model's form and the view's form.
 */
public interface ViewValueConverter
{
   /**
    * Returns the class of model values.
    */
   Class getModelClass();

   /**
    * Returns the class of view values.
    */
   Class getViewClass();

   /**
    * @exception ViewValueConversionException if the view value has no model form
    */
   Object viewValueToModel(Object viewValue) throws ViewValueConversionException;

   /**
    * @exception ViewValueConversionException if the model value has no view form
    */
   Object modelValueToView(Object modelValue) throws ViewValueConversionException;

   /**
    * Returns false if view values cannot be converted back, so the view is never applied.
    */
   boolean isViewValueToModelSupported();
}
