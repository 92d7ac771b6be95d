/*
 * Adapts a JCheckBox so that a ModelEditMediator can show and read a boolean aspect through it.
 * The superclass constructor registers the adapter with the mediator, and then the constructor
 * listens to the box. After that, each item-state change calls fireChangeEvent, and
 * getViewAspectValue gives the current check as a Boolean. Editability is the component's enabled
 * state.
 */
package modelobjects.framework.swing;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;

import modelobjects.framework.EditRule;
import modelobjects.framework.ModelEditMediator;
import modelobjects.framework.ViewAspectAdapter;
import modelobjects.framework.ViewValueConverter;
import modelobjects.framework.model.ModelAspectId;

/**
 * Binds one JCheckBox to one model aspect: the view value is Boolean.TRUE while it is checked.
 * Every change of the check is reported as a change event.
 */
public class JCheckBoxAdapter extends ViewAspectAdapter implements ItemListener
{
   public JCheckBoxAdapter(ModelAspectId modelAspectId, JCheckBox checkBox,
                           EditRule editRule,
                           ViewValueConverter viewValueConverter,
                           ModelEditMediator modelEditMediator)
   {
      // Registration with the mediator happens inside this call, before m_viewComponent is
      // assigned below.
      super(modelAspectId, editRule, viewValueConverter, modelEditMediator);

      m_viewComponent = checkBox;
      // A JCheckBox also raises item events when setSelected changes its state from code, so
      // showing a model value can produce a change event too.
      checkBox.addItemListener(this);
   }

   public Component getViewComponent()
   {
      return m_viewComponent;
   }

   /**
    * @see ViewAspectAdapter#isEditable()
    */
   public boolean isEditable()
   {
      return m_viewComponent.isEnabled();
   }

   /**
    * @see ViewAspectAdapter#setEditable(boolean)
    */
   public void setEditable(boolean editable)
   {
      m_viewComponent.setEnabled(editable);
   }

   public Object getViewAspectValue()
   {
      // Boolean.valueOf returns the shared Boolean.TRUE or Boolean.FALSE instance.
      return Boolean.valueOf(m_viewComponent.isSelected());
   }

   public String getViewAspectStringValue()
   {
      return String.valueOf(m_viewComponent.isSelected());
   }

   protected void setViewAspectValue(Object value)
      throws IllegalArgumentException
   {
      // Null clears the check; any non-Boolean is rejected.
      if (value == null)
         m_viewComponent.setSelected(false);
      else if (value instanceof Boolean)
         m_viewComponent.setSelected(((Boolean)value).booleanValue());
      else
         throw new IllegalArgumentException("value must be a Boolean: " + getModelAspectId());
   }

   protected void setViewAspectStringValue(String value)
      throws IllegalArgumentException
   {
      // Boolean.valueOf(String) is true only for "true" in any letter case; null or any other
      // text, such as "yes", unchecks the box.
      m_viewComponent.setSelected(Boolean.valueOf(value).booleanValue());
   }


   // ==========================================================
   // ItemListener interface methods

   public void itemStateChanged(ItemEvent e)
   {
      // Called on both checking and unchecking, whether the user or code caused it.
      fireChangeEvent();
   }


   // ==========================================================

   private JCheckBox m_viewComponent;
}
