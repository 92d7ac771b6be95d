package modelobjects.framework;

import java.util.EventListener;

/**
 * Told of accepted edits, creations and deletions of model objects.
 */
public interface ModelEditListener extends EventListener
{
   /**
    * A new object was created by an apply.
    *
    * @exception ModelEditException reported to the failure listeners
    */
   void modelCreated(ModelEditEvent event) throws ModelEditException;

   /**
    * An object's edit was applied.
    *
    * @exception ModelEditException reported to the failure listeners
    */
   void modelEdited(ModelEditEvent event) throws ModelEditException;

   /**
    * An object was deleted.
    *
    * @exception ModelEditException reported to the failure listeners
    */
   void modelDeleted(ModelEditEvent event) throws ModelEditException;
}
