package modelobjects.framework.model;

/**
 * Thrown when an accepted edit cannot be passed on; the message says why.
 */
public class ModelPropagationException extends Exception
{
   public ModelPropagationException(String message)
   {
      super(message);
   }
}
