package modelobjects.util.swing;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;

import junit.framework.TestCase;

/**
 * A RelayAction passes its use on to the action it wraps and follows that action's state.
 */
public class RelayActionTest extends TestCase
{
   public void testRelaysPerformAndEnabledState()
   {
      final List performed = new ArrayList();
      Action apply = new AbstractAction("Apply")
         {
            public void actionPerformed(ActionEvent e)
            {
               performed.add(e.getActionCommand());
            }
         };
      RelayAction relay = new RelayAction(apply);
      JButton button = new JButton(relay);
      assertEquals("Apply", button.getText());

      apply.setEnabled(false);
      assertFalse(button.isEnabled());
      relay.setEnabled(true);
      assertTrue(apply.isEnabled());
      assertTrue(button.isEnabled());

      relay.actionPerformed(new ActionEvent(button, 0, "ok"));
      assertEquals("[ok]", performed.toString());
   }
}
