/*
 * A JUnit test that binds four Swing fields of a TestPerson to a ModelEditMediator through
 * adapters with different edit rules, then drives the mediator's apply, reset, undo and redo
 * actions and checks the fields, the person and the events received. The test itself is both the
 * edit listener and the failure listener: the callbacks store the last event in m_event or
 * m_failure, and the assertions read those fields afterwards. setUp builds a fresh person,
 * descriptor, mediator and bindings before each test.
 */
package modelobjects.framework;

import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JTextField;

import junit.framework.TestCase;
import modelobjects.framework.model.JavaBeanModelDescriptor;
import modelobjects.framework.model.ModelAspectId;
import modelobjects.framework.model.ModelDescriptor;
import modelobjects.framework.model.ModelObjectAdapter;
import modelobjects.framework.model.ModelObjectValidator;
import modelobjects.framework.model.ModelValidationException;
import modelobjects.framework.swing.JCheckBoxAdapter;
import modelobjects.framework.swing.JTextFieldAdapter;
import modelobjects.framework.test.TestPerson;

/**
 * A form bound to a TestPerson: apply, reset, a refused edit, edit rules and undo.
 */
public class ModelEditMediatorTest extends TestCase
   implements ModelEditListener, ModelEditFailureListener
{
   TestPerson m_person;
   ModelDescriptor m_descriptor;
   ModelEditMediator m_mediator;
   JTextField m_firstName = new JTextField();
   JTextField m_lastName = new JTextField();
   JTextField m_age = new JTextField();
   JCheckBox m_happy = new JCheckBox();
   /**
    * Stays null until a callback fires, which lets testValidatorRefusesEdit use assertNull to show
    * that a refused apply reported no success.
    */
   ModelEditEvent m_event;
   ModelEditFailureEvent m_failure;

   protected void setUp() throws Exception
   {
      // These starting values ("Pat", "Example", 34, happy) are the ones the assertions compare
      // against.
      m_person = new TestPerson("Pat", "Example", 34, true, null);
      m_descriptor = new JavaBeanModelDescriptor(TestPerson.class);
      m_mediator = new ModelEditMediator();
      m_mediator.addModelEditListener(this);
      m_mediator.addModelEditFailureListener(this);

      // The adapters are not kept in fields; each is given the mediator, and the tests reach them
      // only through the mediator's actions and the Swing fields.
      new JTextFieldAdapter(ModelAspectId.forName("firstName"), m_firstName,
                            EditRule.ALWAYS, null, m_mediator);
      // editable only while "happy" is checked
      new JTextFieldAdapter(ModelAspectId.forName("lastName"), m_lastName,
                            new DependentFieldEditRule(m_mediator, ModelAspectId.forName("happy"),
                                                       Boolean.TRUE), null, m_mediator);
      // no converter: the text reaches the int property through its property editor
      new JTextFieldAdapter(ModelAspectId.forName("age"), m_age, EditRule.FOR_INIT, null,
                            m_mediator);
      new JCheckBoxAdapter(ModelAspectId.forName("happy"), m_happy, EditRule.ALWAYS, null,
                           m_mediator);
   }

   public void testApplyThenReset()
   {
      // The object is edited as a new one, which is why the apply below is expected to report
      // MODEL_CREATED rather than an edit.
      m_mediator.editModelAsNewObject(m_descriptor.makeModelObjectAdapter(m_person));
      assertEquals("34", m_age.getText());
      assertTrue(m_happy.isSelected());

      m_firstName.setText("Sam");
      m_age.setText("35");
      m_happy.setSelected(false);
      assertTrue(m_mediator.getApplyAction().isEnabled());
      // The actions are invoked directly with a null event, so they must not depend on the event.
      m_mediator.getApplyAction().actionPerformed(null);

      // Must match TestPerson.toString exactly, including the untouched last name and the null
      // color.
      assertEquals("TestPerson[Sam Example, age=35, happy=false, color=null]",
                   m_person.toString());
      assertEquals(ModelEditEvent.MODEL_CREATED, m_event.getEventID());
      assertSame(m_person, m_event.getModelObject());
      assertFalse(m_mediator.hasUnappliedChanges());

      m_firstName.setText("Max");
      assertTrue(m_mediator.hasUnappliedChanges());
      // Reset is expected to bring back the last applied value "Sam", not the original "Pat".
      m_mediator.getResetAction().actionPerformed(null);
      assertEquals("Sam", m_firstName.getText());
      assertEquals("Sam", m_person.getFirstName());
      assertFalse(m_mediator.getApplyAction().isEnabled());
   }

   public void testValidatorRefusesEdit()
   {
      // Refuses any edit that leaves the first name "Sam"; creation and deletion always pass.
      m_descriptor.addModelObjectValidator(new ModelObjectValidator()
         {
            public void validateModelEdit(ModelObjectAdapter adapter)
               throws ModelValidationException
            {
               if (((TestPerson)adapter.getModelObject()).getFirstName().equals("Sam"))
                  throw new ModelValidationException("no Sam");
            }

            public void validateModelCreation(ModelObjectAdapter adapter)
            {
            }

            public void validateModelDeletion(ModelObjectAdapter adapter)
            {
            }
         });
      m_mediator.editModelObject(m_descriptor.makeModelObjectAdapter(m_person));
      m_firstName.setText("Sam");
      m_mediator.getApplyAction().actionPerformed(null);

      assertNull(m_event);
      assertEquals("no Sam", m_failure.getException().getMessage());
      assertEquals("Pat", m_person.getFirstName());
      // After a refused apply the field keeps the typed text and the change stays unapplied, so
      // the user can correct it.
      assertEquals("Sam", m_firstName.getText());
      assertTrue(m_mediator.hasUnappliedChanges());
   }

   public void testEditRulesAndUndo()
   {
      // With no object, even the ALWAYS field is expected to be read-only.
      m_mediator.editModelObject(null);
      assertFalse(m_firstName.isEditable());

      m_mediator.editModelObject(m_descriptor.makeModelObjectAdapter(m_person));
      assertTrue(m_firstName.isEditable());
      assertTrue(m_lastName.isEditable());
      assertFalse("FOR_INIT on an existing object", m_age.isEditable());

      // Unchecking "happy" turns off the DependentFieldEditRule condition, so the last name field
      // becomes read-only.
      m_happy.setSelected(false);
      assertFalse(m_lastName.isEditable());

      Action undo = m_mediator.getUndoAction();
      assertTrue(undo.isEnabled());
      undo.actionPerformed(null);
      assertTrue(m_happy.isSelected());
      assertTrue(m_lastName.isEditable());
      // Undoing the only change is expected to leave the form equal to the model again.
      assertFalse(m_mediator.hasUnappliedChanges());

      m_mediator.getRedoAction().actionPerformed(null);
      assertFalse(m_happy.isSelected());
      assertFalse(m_lastName.isEditable());
   }

   public void modelCreated(ModelEditEvent event)
   {
      m_event = event;
   }

   public void modelEdited(ModelEditEvent event)
   {
      m_event = event;
   }

   public void modelDeleted(ModelEditEvent event)
   {
      m_event = event;
   }

   public void modelEditFailed(ModelEditFailureEvent event)
   {
      m_failure = event;
   }
}
