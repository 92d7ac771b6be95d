package modelobjects.framework.model;

/**
 * Checks a model object before an edit, creation or deletion is accepted. Edited values have
 * already been written to the object when the edit and creation checks run.
 */
public interface ModelObjectValidator
{
   /**
    * @exception ModelValidationException to refuse the edit
    */
   void validateModelEdit(ModelObjectAdapter modelObjectAdapter)
      throws ModelValidationException;

   /**
    * @exception ModelValidationException to refuse the creation
    */
   void validateModelCreation(ModelObjectAdapter modelObjectAdapter)
      throws ModelValidationException;

   /**
    * @exception ModelValidationException to refuse the deletion
    */
   void validateModelDeletion(ModelObjectAdapter modelObjectAdapter)
      throws ModelValidationException;
}
