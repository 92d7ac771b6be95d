package modelobjects.framework;

import modelobjects.framework.model.ModelAspectId;

/**
 * Allows editing while another aspect's view holds a given value, e.g. a border colour that can
 * be edited only while "showBorder" is checked. The other view's value is compared as a model
 * value; the rule is checked again on every view change.
 */
public class DependentFieldEditRule extends EditRule
{
   /**
    * @param modelEditMediator the mediator holding the view of the other aspect
    * @param modelAspectId the other aspect
    * @param value the model value of the other aspect that allows editing
    */
   public DependentFieldEditRule(ModelEditMediator modelEditMediator,
                                 ModelAspectId modelAspectId, Object value)
   {
      m_modelEditMediator = modelEditMediator;
      m_modelAspectId = modelAspectId;
      m_value = value;
   }

   /**
    * Returns true while the other aspect's view value equals the given value. A view value that
    * cannot be converted matches nothing.
    */
   public boolean isEditable(ModelEditMediator modelEditMediator)
   {
      Object current;
      try
      {
         current = m_modelEditMediator.getViewValueAsModel(m_modelAspectId);
      }
      catch (Exception ex)
      {
         return false;
      }
      return (m_value == null) ? current == null : m_value.equals(current);
   }


   // ==========================================================

   private ModelEditMediator m_modelEditMediator;
   private ModelAspectId m_modelAspectId;
   private Object m_value;
}
