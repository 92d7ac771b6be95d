package modelobjects.framework;

import java.util.ArrayList;

/**
 * Shows one model object in several edit forms at once, and makes new objects for them.
 */
public class EditFormManager
{
   /**
    * @param modelObjectFactory makes the objects that "new" edits
    */
   public EditFormManager(JavaBeanModelObjectFactory modelObjectFactory)
   {
      m_modelObjectFactory = modelObjectFactory;
   }

   /**
    * Adds a form.
    */
   public void addEditForm(EditForm editForm)
   {
      m_editForms.add(editForm);
   }


   // ==========================================================
   // Used by TableFormMediator

   /**
    * Every form edits the object.
    */
   void editModelObject(Object modelObject)
   {
      for (int i = 0; i < m_editForms.size(); i++)
      {
         EditForm form = (EditForm)m_editForms.get(i);
         form.editModelObject(form.getModelDescriptor().makeModelObjectAdapter(modelObject));
      }
   }

   /**
    * Makes a new object, which every form edits as new.
    */
   void editNewModelObject() throws InstantiationException, IllegalAccessException
   {
      Object modelObject = m_modelObjectFactory.makeModelObject();
      for (int i = 0; i < m_editForms.size(); i++)
      {
         EditForm form = (EditForm)m_editForms.get(i);
         form.editModelAsNewObject(form.getModelDescriptor().makeModelObjectAdapter(modelObject));
      }
   }

   /**
    * Deletes an object through each form's mediator, stopping at the first that refuses.
    *
    * @return false if the deletion was refused
    */
   boolean deleteModelObject(Object modelObject)
   {
      for (int i = 0; i < m_editForms.size(); i++)
      {
         EditForm form = (EditForm)m_editForms.get(i);
         if (!form.getModelEditMediator().deleteModelObject(
                form.getModelDescriptor().makeModelObjectAdapter(modelObject)))
            return false;
      }
      return true;
   }

   /**
    * Adds an edit listener to every form.
    */
   void addModelEditListener(ModelEditListener listener)
   {
      for (int i = 0; i < m_editForms.size(); i++)
         ((EditForm)m_editForms.get(i)).addModelEditListener(listener);
   }


   // ==========================================================

   private JavaBeanModelObjectFactory m_modelObjectFactory;
   private ArrayList m_editForms = new ArrayList();
}
