package modelobjects.util.swing;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * An action that passes everything on to another action: performing it, its values, and its
 * enabled state. Property changes of the other action are fired again by this one, so a button
 * made from a RelayAction follows the other action. A subclass overrides what it wants to differ,
 * e.g. the name.
 */
public class RelayAction extends AbstractAction
{
   /**
    * @param action the action to relay to
    */
   public RelayAction(Action action)
   {
      m_action = action;
      m_action.addPropertyChangeListener(new PropertyChangeListener()
         {
            public void propertyChange(PropertyChangeEvent e)
            {
               firePropertyChange(e.getPropertyName(), e.getOldValue(), e.getNewValue());
            }
         });
   }

   /**
    * Performs the other action.
    */
   public void actionPerformed(ActionEvent event)
   {
      m_action.actionPerformed(event);
   }

   /**
    * @return the other action's value for the key
    */
   public Object getValue(String key)
   {
      return m_action.getValue(key);
   }

   /**
    * @return whether the other action is enabled
    */
   public boolean isEnabled()
   {
      return m_action.isEnabled();
   }

   /**
    * Enables or disables the other action.
    */
   public void setEnabled(boolean enabled)
   {
      m_action.setEnabled(enabled);
   }

   private Action m_action;
}
