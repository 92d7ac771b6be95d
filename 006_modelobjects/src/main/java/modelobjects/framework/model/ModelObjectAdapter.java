package modelobjects.framework.model;

/**
 * Joins a model object to its descriptor while it is edited. Subclasses override validateModel and
 * validateNewModel to check the object after the edited values have been written to it.
 */
public class ModelObjectAdapter
{
   /**
    * @param modelObject the object being edited
    * @param modelDescriptor describes the object's aspects
    */
   public ModelObjectAdapter(Object modelObject, ModelDescriptor modelDescriptor)
   {
      m_modelObject = modelObject;
      m_modelDescriptor = modelDescriptor;
   }

   /**
    * Returns the object being edited.
    */
   public Object getModelObject()
   {
      return m_modelObject;
   }

   /**
    * Returns the descriptor of the object.
    */
   public ModelDescriptor getModelDescriptor()
   {
      return m_modelDescriptor;
   }

   /**
    * Checks an edited object; accepts everything unless overridden.
    *
    * @exception ModelValidationException if the object is not valid
    */
   public void validateModel() throws ModelValidationException
   {
   }

   /**
    * Checks a newly created object; accepts everything unless overridden.
    *
    * @exception ModelValidationException if the object is not valid
    */
   public void validateNewModel() throws ModelValidationException
   {
   }


   // ==========================================================

   private Object m_modelObject;
   private ModelDescriptor m_modelDescriptor;
}
