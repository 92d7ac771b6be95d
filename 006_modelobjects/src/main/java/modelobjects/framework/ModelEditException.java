package modelobjects.framework;

/**
 * Thrown by a ModelEditListener that cannot handle an edit event.
 */
public class ModelEditException extends Exception
{
   public ModelEditException(String message)
   {
      super(message);
   }
}
