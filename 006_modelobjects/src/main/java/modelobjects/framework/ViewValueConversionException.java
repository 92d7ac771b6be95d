package modelobjects.framework;

/**
 * Thrown when a value cannot be converted between its model and view forms.
 */
public class ViewValueConversionException extends Exception
{
   public ViewValueConversionException(String message)
   {
      super(message);
   }
}
