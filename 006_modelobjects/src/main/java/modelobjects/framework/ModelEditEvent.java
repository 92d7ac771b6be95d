package modelobjects.framework;

import java.util.EventObject;

/**
 * Reports an accepted edit, creation or deletion of a model object. The source is the mediator.
 */
public class ModelEditEvent extends EventObject
{
   /** Event id of a creation */
   public static final int MODEL_CREATED = 1;
   /** Event id of an edit */
   public static final int MODEL_EDITED = 2;
   /** Event id of a deletion */
   public static final int MODEL_DELETED = 3;

   /**
    * @param source the mediator
    * @param eventID MODEL_CREATED, MODEL_EDITED or MODEL_DELETED
    * @param modelObject the object concerned
    */
   public ModelEditEvent(Object source, int eventID, Object modelObject)
   {
      super(source);
      m_eventID = eventID;
      m_modelObject = modelObject;
   }

   /**
    * Returns MODEL_CREATED, MODEL_EDITED or MODEL_DELETED.
    */
   public int getEventID()
   {
      return m_eventID;
   }

   /**
    * Returns the object concerned.
    */
   public Object getModelObject()
   {
      return m_modelObject;
   }


   // ==========================================================

   private int m_eventID;
   private Object m_modelObject;
}
