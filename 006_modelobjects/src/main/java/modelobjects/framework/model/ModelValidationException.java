package modelobjects.framework.model;

/**
 * Thrown when a model object refuses an edit; the message says why.
 */
public class ModelValidationException extends Exception
{
   public ModelValidationException(String message)
   {
      super(message);
   }
}
