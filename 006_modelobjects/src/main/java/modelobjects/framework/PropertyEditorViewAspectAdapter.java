package modelobjects.framework;

import java.awt.Component;
import java.awt.Container;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyEditor;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import modelobjects.framework.model.ModelAspectId;

/**
 * Lets a java.beans.PropertyEditor supply the view of an aspect: the editor's custom editor if it
 * has one, else a text field read and written through the editor's getAsText and setAsText. The
 * view value is the editor's value.
 */
public class PropertyEditorViewAspectAdapter extends ViewAspectAdapter
   implements DocumentListener, PropertyChangeListener
{
   /**
    * Makes an adapter for the editor and registers it with the mediator; getViewComponent gives
    * the component to place in the form.
    */
   public static ViewAspectAdapter makeViewAspectAdapter(ModelAspectId modelAspectId,
                                                         EditRule editRule,
                                                         PropertyEditor propertyEditor,
                                                         ModelEditMediator modelEditMediator)
   {
      return new PropertyEditorViewAspectAdapter(modelAspectId, editRule, propertyEditor,
                                                 modelEditMediator);
   }

   private PropertyEditorViewAspectAdapter(ModelAspectId modelAspectId, EditRule editRule,
                                           PropertyEditor propertyEditor,
                                           ModelEditMediator modelEditMediator)
   {
      super(modelAspectId, editRule, null, modelEditMediator);
      m_propertyEditor = propertyEditor;

      if (propertyEditor.supportsCustomEditor())
      {
         m_viewComponent = propertyEditor.getCustomEditor();
         propertyEditor.addPropertyChangeListener(this);
      }
      else
      {
         m_textField = new JTextField(10);
         m_textField.getDocument().addDocumentListener(this);
         m_viewComponent = m_textField;
      }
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
    * Enables or disables the component and everything in it.
    *
    * @see ViewAspectAdapter#setEditable(boolean)
    */
   public void setEditable(boolean editable)
   {
      setEnabled(m_viewComponent, editable);
   }

   /**
    * Returns the editor's value; a text field's text is first given to the editor, which throws
    * IllegalArgumentException if it cannot take it.
    */
   public Object getViewAspectValue()
   {
      if (m_textField != null)
         m_propertyEditor.setAsText(m_textField.getText());
      return m_propertyEditor.getValue();
   }

   public String getViewAspectStringValue()
   {
      return (m_textField != null) ? m_textField.getText() : m_propertyEditor.getAsText();
   }

   protected void setViewAspectValue(Object value)
      throws IllegalArgumentException
   {
      m_propertyEditor.setValue(value);
      if (m_textField != null)
         m_textField.setText((value == null) ? "" : m_propertyEditor.getAsText());
   }

   protected void setViewAspectStringValue(String value)
      throws IllegalArgumentException
   {
      if (m_textField != null)
         m_textField.setText((value == null) ? "" : value);
      else if (value == null)
         m_propertyEditor.setValue(null);
      else
         m_propertyEditor.setAsText(value);
   }

   private static void setEnabled(Component component, boolean enabled)
   {
      component.setEnabled(enabled);
      if (component instanceof Container)
      {
         Component[] children = ((Container)component).getComponents();
         for (int i = 0; i < children.length; i++)
            setEnabled(children[i], enabled);
      }
   }


   // ==========================================================
   // DocumentListener and PropertyChangeListener interface methods

   public void changedUpdate(DocumentEvent e)
   {
      fireChangeEvent();
   }

   public void insertUpdate(DocumentEvent e)
   {
      fireChangeEvent();
   }

   public void removeUpdate(DocumentEvent e)
   {
      fireChangeEvent();
   }

   public void propertyChange(PropertyChangeEvent e)
   {
      fireChangeEvent();
   }


   // ==========================================================

   private PropertyEditor m_propertyEditor;
   private Component m_viewComponent;
   private JTextField m_textField;
}
