package modelobjects.framework;

import java.util.EventObject;

/**
 * Reports a refused or failed edit of a model object. The source is the mediator.
 */
public class ModelEditFailureEvent extends EventObject
{
   /**
    * @param source the mediator
    * @param modelObject the object concerned
    * @param exception why the edit failed
    */
   public ModelEditFailureEvent(Object source, Object modelObject, Exception exception)
   {
      super(source);
      m_modelObject = modelObject;
      m_exception = exception;
   }

   /**
    * Returns the object concerned.
    */
   public Object getModelObject()
   {
      return m_modelObject;
   }

   /**
    * Returns why the edit failed.
    */
   public Exception getException()
   {
      return m_exception;
   }


   // ==========================================================

   private Object m_modelObject;
   private Exception m_exception;
}
