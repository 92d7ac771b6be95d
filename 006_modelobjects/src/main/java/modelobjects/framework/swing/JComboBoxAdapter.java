package modelobjects.framework.swing;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;

import modelobjects.framework.EditRule;
import modelobjects.framework.ModelEditMediator;
import modelobjects.framework.ViewAspectAdapter;
import modelobjects.framework.ViewValueConverter;
import modelobjects.framework.model.ModelAspectId;

/**
 * Binds one JComboBox to one model aspect: the view value is the selected item. Every selection
 * is reported as a change event.
 */
public class JComboBoxAdapter extends ViewAspectAdapter implements ActionListener
{
   public JComboBoxAdapter(ModelAspectId modelAspectId, JComboBox comboBox,
                           EditRule editRule,
                           ViewValueConverter viewValueConverter,
                           ModelEditMediator modelEditMediator)
   {
      super(modelAspectId, editRule, viewValueConverter, modelEditMediator);

      m_viewComponent = comboBox;
      comboBox.addActionListener(this);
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
      return m_viewComponent.getSelectedItem();
   }

   public String getViewAspectStringValue()
   {
      Object item = m_viewComponent.getSelectedItem();
      return (item == null) ? null : item.toString();
   }

   /**
    * Selects the item equal to the value; a combo box that is not editable ignores a value that
    * is not in its list.
    */
   protected void setViewAspectValue(Object value)
      throws IllegalArgumentException
   {
      m_viewComponent.setSelectedItem(value);
   }

   /**
    * Selects the first item whose text is the value, else the value itself.
    */
   protected void setViewAspectStringValue(String value)
      throws IllegalArgumentException
   {
      for (int i = 0; i < m_viewComponent.getItemCount(); i++)
      {
         Object item = m_viewComponent.getItemAt(i);
         if (item != null && item.toString().equals(value))
         {
            m_viewComponent.setSelectedIndex(i);
            return;
         }
      }
      m_viewComponent.setSelectedItem(value);
   }


   // ==========================================================
   // ActionListener interface methods

   public void actionPerformed(ActionEvent e)
   {
      fireChangeEvent();
   }


   // ==========================================================

   private JComboBox m_viewComponent;
}
