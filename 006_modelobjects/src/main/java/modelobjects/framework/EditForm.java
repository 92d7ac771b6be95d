package modelobjects.framework;

import java.awt.Container;

import modelobjects.framework.model.ModelDescriptor;
import modelobjects.framework.model.ModelObjectAdapter;

/**
 * A form that edits objects of one model descriptor through a mediator. The view aspect adapters
 * of its fields register with the same mediator.
 */
public class EditForm
{
   /**
    * @param modelDescriptor describes the objects the form edits
    * @param container the panel holding the form's fields
    * @param modelEditMediator the mediator of the fields
    */
   public EditForm(ModelDescriptor modelDescriptor, Container container,
                   ModelEditMediator modelEditMediator)
   {
      m_modelDescriptor = modelDescriptor;
      m_modelEditMediator = modelEditMediator;
   }

   /**
    * Returns the descriptor of the objects the form edits.
    */
   public ModelDescriptor getModelDescriptor()
   {
      return m_modelDescriptor;
   }

   /**
    * Returns the mediator of the form's fields.
    */
   public ModelEditMediator getModelEditMediator()
   {
      return m_modelEditMediator;
   }

   /**
    * Returns the adapter of the object being edited, or null.
    */
   public ModelObjectAdapter getModel()
   {
      return m_modelEditMediator.getModelObjectAdapter();
   }

   /**
    * @see ModelEditMediator#editModelObject(ModelObjectAdapter)
    */
   public void editModelObject(ModelObjectAdapter modelObjectAdapter)
   {
      m_modelEditMediator.editModelObject(modelObjectAdapter);
   }

   /**
    * @see ModelEditMediator#editModelAsNewObject(ModelObjectAdapter)
    */
   public void editModelAsNewObject(ModelObjectAdapter modelObjectAdapter)
   {
      m_modelEditMediator.editModelAsNewObject(modelObjectAdapter);
   }

   /**
    * @see ModelEditMediator#addModelEditListener(ModelEditListener)
    */
   public void addModelEditListener(ModelEditListener listener)
   {
      m_modelEditMediator.addModelEditListener(listener);
   }

   /**
    * @see ModelEditMediator#addModelEditFailureListener(ModelEditFailureListener)
    */
   public void addModelEditFailureListener(ModelEditFailureListener listener)
   {
      m_modelEditMediator.addModelEditFailureListener(listener);
   }


   // ==========================================================

   private ModelDescriptor m_modelDescriptor;
   private ModelEditMediator m_modelEditMediator;
}
