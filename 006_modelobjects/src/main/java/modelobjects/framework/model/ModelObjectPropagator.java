package modelobjects.framework.model;

/**
 * Passes an accepted edit, creation or deletion on to whatever depends on the model object.
 */
public interface ModelObjectPropagator
{
   /**
    * @exception ModelPropagationException if the edit cannot be passed on; the edit is undone
    */
   void propagateModelEdit(ModelObjectAdapter modelObjectAdapter)
      throws ModelPropagationException;

   /**
    * @exception ModelPropagationException if the creation cannot be passed on
    */
   void propagateModelCreation(ModelObjectAdapter modelObjectAdapter)
      throws ModelPropagationException;

   /**
    * @exception ModelPropagationException if the deletion cannot be passed on
    */
   void propagateModelDeletion(ModelObjectAdapter modelObjectAdapter)
      throws ModelPropagationException;
}
