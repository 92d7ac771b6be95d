package modelobjects.framework.model;

import java.util.ArrayList;

/**
 * Describes a class of model objects: how to read and write each aspect, which validators check
 * an edit, and which propagator passes an accepted edit on.
 */
public abstract class ModelDescriptor
{
   /**
    * Wraps a model object for editing. Override to supply an adapter with its own validation.
    *
    * @param modelObject the object to edit
    */
   public ModelObjectAdapter makeModelObjectAdapter(Object modelObject)
   {
      return new ModelObjectAdapter(modelObject, this);
   }

   /**
    * Adds a validator; validators are asked in the order they were added.
    */
   public void addModelObjectValidator(ModelObjectValidator validator)
   {
      m_validators.add(validator);
   }

   /**
    * Returns the validators in the order they were added.
    */
   public ModelObjectValidator[] getModelObjectValidators()
   {
      return (ModelObjectValidator[])m_validators.toArray(
         new ModelObjectValidator[m_validators.size()]);
   }

   /**
    * Sets the propagator that is told of accepted edits (null for none).
    */
   public void setModelObjectPropagator(ModelObjectPropagator propagator)
   {
      m_propagator = propagator;
   }

   /**
    * Returns the propagator, or null.
    */
   public ModelObjectPropagator getModelObjectPropagator()
   {
      return m_propagator;
   }

   /**
    * Returns the type of an aspect, or null if the model has no such aspect.
    */
   public abstract Class getAspectType(ModelAspectId modelAspectId);

   /**
    * Reads an aspect of a model object.
    *
    * @exception IllegalArgumentException if the aspect cannot be read
    */
   public abstract Object getAspectValue(Object modelObject, ModelAspectId modelAspectId)
      throws IllegalArgumentException;

   /**
    * Writes an aspect of a model object.
    *
    * @exception ModelValidationException if the model refuses the value
    */
   public abstract void setAspectValue(Object modelObject, ModelAspectId modelAspectId,
                                       Object value)
      throws ModelValidationException;


   // ==========================================================

   private ArrayList m_validators = new ArrayList();
   private ModelObjectPropagator m_propagator;
}
