package modelobjects.framework;

import java.util.EventListener;

/**
 * Told when an edit, creation or deletion was refused or failed.
 */
public interface ModelEditFailureListener extends EventListener
{
   /**
    * An edit failed; the event carries the exception.
    */
   void modelEditFailed(ModelEditFailureEvent event);
}
