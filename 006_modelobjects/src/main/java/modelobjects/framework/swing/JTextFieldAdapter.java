/*
 * Binds a Swing JTextField to one model aspect so the framework can read, write and watch its
 * text. Each constructor stores the undo flag, then hands the field to setViewComponent, which
 * registers this adapter as the listener on the field and its Document. From then on, every
 * insert, remove or attribute change in the Document becomes a framework change event. When the
 * flag is set, Swing undoable edits are passed on as framework undoable edit events. Values move
 * between model and view only as Strings, with null shown as an empty field.
 */
package modelobjects.framework.swing;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;

import modelobjects.framework.EditRule;
import modelobjects.framework.ModelEditMediator;
import modelobjects.framework.ViewAspectAdapter;
import modelobjects.framework.ViewValueConverter;
import modelobjects.framework.model.ModelAspectId;

public class JTextFieldAdapter extends ViewAspectAdapter
   implements ActionListener, DocumentListener, UndoableEditListener
{
   public JTextFieldAdapter(ModelAspectId modelAspectId, JTextField tf)
   {
      // Passing false means Document undoable edits are not listened for or forwarded.
      this(modelAspectId, tf, false);
   }

   public JTextFieldAdapter(ModelAspectId modelAspectId, JTextField tf,
                            boolean fireUndoableTextEvents)
   {
      super(modelAspectId);

      // The flag has to be stored before setViewComponent runs, because that method reads it to
      // decide whether to add the undoable edit listener.
      m_fireUndoableTextEvents = fireUndoableTextEvents;

      setViewComponent(tf);
   }

   public JTextFieldAdapter(ModelAspectId modelAspectId, JTextField tf,
                            EditRule editRule, 
                            ViewValueConverter viewValueConverter,
                            ModelEditMediator modelEditMediator)
   {
      this(modelAspectId, tf, editRule, viewValueConverter,
           modelEditMediator, false);
   }
   
   public JTextFieldAdapter(ModelAspectId modelAspectId, JTextField tf,
                            EditRule editRule, 
                            ViewValueConverter viewValueConverter,
                            ModelEditMediator modelEditMediator,
                            boolean fireUndoableTextEvents)
   {
      super(modelAspectId, editRule, viewValueConverter, modelEditMediator);

      m_fireUndoableTextEvents = fireUndoableTextEvents;

      setViewComponent(tf);
   }

   private void setViewComponent(JTextField tf)
   {
      // The document listener is always attached, so every text change, including one made through
      // setViewAspectValue, reaches fireChangeEvent.
      m_viewComponent = tf;

      tf.getDocument().addDocumentListener(this);

      if (m_fireUndoableTextEvents)
         tf.getDocument().addUndoableEditListener(this);

      // The adapter registers for Enter-key actions, but its actionPerformed is empty, so pressing
      // Enter changes nothing here.
      tf.addActionListener(this);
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
      return ((JTextField)m_viewComponent).isEditable();
   }

   /** 
    * @see ViewAspectAdapter#setEditable(boolean)
    */
   public void setEditable(boolean editable)
   {
      // The background is changed only when the state actually changes, so repeated calls with the
      // same value leave any custom colour alone.
      boolean curValue = m_viewComponent.isEditable();
      if (editable != curValue)
      {
         ((JTextField)m_viewComponent).setEditable(editable);

         // A read-only field takes the panel background from the current look and feel, so it
         // looks like a label and not an input box.
         m_viewComponent.setBackground(
            editable ? UIManager.getColor("TextField.background")
                     : UIManager.getColor("Panel.background"));
      }
   }


   public Object getViewAspectValue()
   {
      // The raw text is returned with no conversion, so the view value is always a String and
      // never null.
      return ((JTextField)m_viewComponent).getText();
   }

   public String getViewAspectStringValue()
   {
      return ((JTextField)m_viewComponent).getText();
   }

   protected void setViewAspectValue(Object value)
      throws IllegalArgumentException
   {
      // Null clears the field and a String is shown as it is. Any other type is rejected with the
      // aspect id in the message. Because setText can remove and then insert text, one call may
      // trigger more than one change event.
      if (value == null)
         ((JTextField)m_viewComponent).setText("");
      else if (value instanceof String)
         ((JTextField)m_viewComponent).setText((String)value);
      else
         throw new IllegalArgumentException("value must be a String: "
                                            + getModelAspectId());
   }

   protected void setViewAspectStringValue(String value)
      throws IllegalArgumentException
   {
      if (value == null)
         ((JTextField)m_viewComponent).setText("");
      else
         ((JTextField)m_viewComponent).setText(value);
   }


   // ==========================================================
   // DocumentListener interface methods

   /**
    * Implement DocumentListener interface method.
    */
   public void changedUpdate(DocumentEvent ev)
   {
      // All three Document callbacks lead to the same notification, so listeners cannot tell
      // typing, deletion and attribute changes apart.
      fireChangeEvent();
   }

   /**
    * Implement DocumentListener interface method.
    */
   public void insertUpdate(DocumentEvent ev)
   {
      fireChangeEvent();
   }

   /**
    * Implement DocumentListener interface method.
    */
   public void removeUpdate(DocumentEvent ev)
   {
      fireChangeEvent();
   }


   // ==========================================================
   // UndoableEditListener interface methods

   /**
    * Implement UndoableEditListener interface method.
    *
    * This method passes the edit on as an undoable edit event if the
    * constructor parameter "fireUndoableTextEvents" was true.
    *
    * @param e The UndoableEditEvent
    */
   public void undoableEditHappened(UndoableEditEvent e)
   {
      // The flag is checked again here, although this listener is only registered when the flag
      // was true at construction.
      if (m_fireUndoableTextEvents)
         fireUndoableEditEvent(e.getEdit());
   }


   // ==========================================================
   // ActionListener interface methods

   public void actionPerformed(ActionEvent e)
   {
   }


   // ==========================================================

   private JTextField m_viewComponent;
   /**
    * Set once at construction and never changed afterwards.
    */
   private boolean m_fireUndoableTextEvents;
}
