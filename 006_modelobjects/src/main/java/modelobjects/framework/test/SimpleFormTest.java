package modelobjects.framework.test;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.IntrospectionException;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import modelobjects.framework.EditFormManager;
import modelobjects.framework.EditRule;
import modelobjects.framework.ModelEditEvent;
import modelobjects.framework.ModelEditException;
import modelobjects.framework.ModelEditFailureEvent;
import modelobjects.framework.ModelEditFailureListener;
import modelobjects.framework.ModelEditListener;
import modelobjects.framework.ModelEditMediator;
import modelobjects.framework.PropertyEditorViewAspectAdapter;
import modelobjects.framework.ViewAspectAdapter;
import modelobjects.framework.model.JavaBeanModelDescriptor;
import modelobjects.framework.model.ModelAspectId;
import modelobjects.framework.model.ModelDescriptor;
import modelobjects.framework.model.ModelObjectAdapter;
import modelobjects.framework.model.ModelValidationException;
import modelobjects.framework.swing.JCheckBoxAdapter;
import modelobjects.framework.swing.JTextFieldAdapter;
import modelobjects.layout.PartitionLayout;
import modelobjects.util.NumberPropertyEditor;

/**
 * A demo form that edits a TestPerson through one ModelEditMediator. Each field is bound by aspect
 * name, and edit and failure callbacks are printed.
 */
public class SimpleFormTest 
{
   JFrame m_frame;
   ModelDescriptor m_personDescriptor;  // descriptor for a TestPerson
   ModelEditMediator m_modelEditMediator; 
   EditFormManager m_formManager;  // You dont need this
   MyFormListener m_myFormListener;
   /**
    * Set true by modelEdited or modelCreated and false by modelEditFailed. OKAction clears it
    * before running apply and reads it right after.
    */
   boolean m_applyAccepted = false;
   /**
    * Loaded lazily the first time the age editor is built, then reused.
    */
   static Class integerClass; // stores Class object for "java.lang.Integer"

   /**
    * Constructor creates form
    */
   public SimpleFormTest()
   {
      m_frame = new JFrame("Test Form");

      // use this if you are not using an EditFormManager
      m_modelEditMediator = new ModelEditMediator();

      m_myFormListener = new MyFormListener();

      m_modelEditMediator.addModelEditListener(m_myFormListener);
      m_modelEditMediator.addModelEditFailureListener(m_myFormListener);

      try
      {
         // If this fails, the trace is printed and the descriptor stays null, so main's
         // makeModelObjectAdapter then throws and is caught there.
         m_personDescriptor = new PersonDescriptor(this);
      }
      catch(Exception ex)
      {
         ex.printStackTrace();
      }

      // make the swing form
      JPanel mainPanel = makeEntryPanel(); // this panel has the fields
      JPanel buttonPanel = makeButtonPanel(); // this panel has the buttons

      JPanel formPanel = new JPanel();
      formPanel.setLayout(new PartitionLayout(true,"p,p",1));
      formPanel.add(mainPanel);
      formPanel.add(buttonPanel);

      // add the form to the frame
      m_frame.getContentPane().add(formPanel);

      // so we can easily exit the test program
      m_frame.addWindowListener(new WindowAdapter()
         {
            public void windowClosing(WindowEvent e)
            {
               m_frame.dispose();
               // Closing the window always ends the process with status 1.
               System.exit(1);
            }
         });
   }    


   /**
    * Method makes the entry components, adds them to a panel, binds them
    * to their model attributes, and returns the panel.
    */
   private JPanel makeEntryPanel()
   {
      JPanel newPanel = new JPanel();
      newPanel.setBorder(BorderFactory.createRaisedBevelBorder());
      newPanel.setLayout(new PartitionLayout(false,"p,r",4));

      newPanel.add(new JLabel("First Name:"));
      JTextField firstNameField = new JTextField(25);
      newPanel.add(firstNameField);

      newPanel.add(new JLabel("Last Name:"));
      JTextField lastNameField = new JTextField(25);
      newPanel.add(lastNameField);

      // bind the text fields directly with adapters
      JTextFieldAdapter firstNameTextFieldAdapter = new JTextFieldAdapter(
         ModelAspectId.forName("firstName"),
         firstNameField,
         EditRule.ALWAYS,
         null,
         m_modelEditMediator);

      JTextFieldAdapter lastNameTextFieldAdapter = new JTextFieldAdapter(
         ModelAspectId.forName("lastName"),
         lastNameField,
         EditRule.ALWAYS,
         null,
         m_modelEditMediator);

      // The age editor takes Integer values limited to 0..100. The conditional loads the Integer
      // class only once.
      NumberPropertyEditor ageEditor = new NumberPropertyEditor("age", 
         integerClass == null?
         (integerClass = classForName("java.lang.Integer")):integerClass,
         new Integer(0), new Integer(100));

      // let a PropertyEditor supply the view component and its adapter.
      // As well, you do not have to extend ViewAspectAdapter.
      ViewAspectAdapter ageViewAspectAdapter = PropertyEditorViewAspectAdapter.makeViewAspectAdapter(
         ModelAspectId.forName("age"),
         EditRule.ALWAYS,
         ageEditor, 
         m_modelEditMediator);

      newPanel.add(new JLabel("Age:"));
      // The age component comes from the adapter, so it can only be added after the adapter
      // exists.
      newPanel.add(ageViewAspectAdapter.getViewComponent());

      newPanel.add(new JLabel("Happy:"));
      JCheckBox happyField = new JCheckBox("Happy");
      newPanel.add(happyField);

      // bind the check box directly with an adapter
      JCheckBoxAdapter happyCheckBoxAdapter = new JCheckBoxAdapter(
         ModelAspectId.forName("happy"),
         happyField,
         EditRule.ALWAYS,
         null, // no view value converter
         m_modelEditMediator);

      return (newPanel);
   }

   /**
    * Method creates the button area, adds buttons, adds properties to
    * the buttons, and returns the panel.
    */
   private JPanel makeButtonPanel()
   {
      JPanel newPanel = new JPanel();
      newPanel.setBorder(BorderFactory.createRaisedBevelBorder());
      newPanel.setLayout(new FlowLayout());

      // make the actions which perform our button functionality
      JButton okButton = new JButton(new OKAction(this));
      // The OK button reuses this same apply action, so OK and Apply behave alike apart from
      // closing.
      JButton applyButton = new JButton(m_modelEditMediator.getApplyAction());
      JButton resetButton = new JButton(m_modelEditMediator.getResetAction());
      // call newPerson button to make new person and put it in form
      JButton newPersonButton = new JButton(new NewPersonAction(this));

      newPanel.add(okButton);
      newPanel.add(applyButton);
      newPanel.add(resetButton);

      // put your other buttons here             
      newPanel.add(newPersonButton);

      return (newPanel);
   }

   
   public boolean applyAccepted()
   {
      return (m_applyAccepted);
   }


   //-----------------------------------------------------------------
   // The main method
   //-----------------------------------------------------------------
   
   public static void main(String[] args)
   {
      try
      {
         // form class instance
         SimpleFormTest t = new SimpleFormTest();

         // model instance we wish to edit
         TestPerson p = new TestPerson("Pat", "Example", 34, true, Color.black);

         // object that glues to descriptor for access of the model's attributes
         ModelObjectAdapter mo = t.m_personDescriptor.makeModelObjectAdapter(p);

         // tell the form to edit this model
         t.m_modelEditMediator.editModelObject(mo);

         t.m_frame.setBounds(100,100,400,400);
         // addNotify makes the frame displayable, so validate and getPreferredSize give real
         // sizes. The 400x400 bounds are then replaced by the preferred size.
         t.m_frame.addNotify();
         t.m_frame.validate();
         t.m_frame.setSize(t.m_frame.getPreferredSize());
         t.m_frame.setVisible(true);
      }
      catch(Exception ex)
      {
         ex.printStackTrace();
      }
   }

   
   /**
    * A missing class becomes an Error, so callers need no checked catch.
    */
   static Class classForName(String className)
   {
      try
      {
         return (Class.forName(className));
      }
      catch (ClassNotFoundException ex)
      {
         throw new java.lang.NoClassDefFoundError(ex.getMessage());
      }
   }


   // Inner class that allows more flexible validation than is
   // available with the getter/setter approach in the TestPerson
   // bean.
   class PersonModelObjectAdapter extends ModelObjectAdapter
   {
      public PersonModelObjectAdapter(Object modelObject,
                                      ModelDescriptor modelDescriptor)
      {
         super(modelObject, modelDescriptor);
      }


      /**
       * Checks that first and last name are filled in.
       *
       * @exception ModelValidationException
       *               thrown if a required field is missing
       */
      public void validateModel() throws ModelValidationException
      {
         // Names that are null or only whitespace count as missing. Both problems are gathered
         // into one message: with both blank it holds the heading plus two lines.
         TestPerson person = (TestPerson) getModelObject();
         boolean isInvalid = false;

         StringBuffer errorMsg = new StringBuffer("The following errors occurred:");

         if ((person.getFirstName() == null) ||
             person.getFirstName().trim().equals(""))
         {
            isInvalid = true;
            errorMsg = errorMsg.append("\n'First Name' is a required field");
         }
         if ((person.getLastName() == null) ||
             person.getLastName().trim().equals(""))
         {
            isInvalid = true;
            errorMsg = errorMsg.append("\n'Last Name' is a required field");
         }

         if (isInvalid)
            throw new ModelValidationException(errorMsg.toString());
      }

      public void validateNewModel() throws ModelValidationException
      {
         // A new person must pass the same name checks as an edited one.
         validateModel();  // check validation of a new model
                           // by performing the normal checks.
      }
   }

   /**
    * Static, so it holds the form explicitly and uses formTest.new to build the inner adapter.
    */
   static class PersonDescriptor extends JavaBeanModelDescriptor
   {
      static Class testPersonClass;

      private final SimpleFormTest formTest;

      public PersonDescriptor(SimpleFormTest formTest)
         throws IntrospectionException
      {
         // The class lookup sits inside the super argument because nothing may run before the
         // super call. The static field caches it for later instances.
         super(testPersonClass == null?
            (testPersonClass = classForName("modelobjects.framework.test.TestPerson")):testPersonClass);
         this.formTest = formTest;
      }

      public ModelObjectAdapter makeModelObjectAdapter(Object modelObject)
      {
         return formTest.new PersonModelObjectAdapter(modelObject, this);
      }

      static Class classForName(String className)
      {
         try
         {
            return (Class.forName(className));
         }
         catch (ClassNotFoundException ex)
         {
            throw new java.lang.NoClassDefFoundError(ex.getMessage());
         }
      }
   }

   // Inner class for receiving edit messages from the
   // ModelEditMediator when the Apply button is pressed
   class MyFormListener implements ModelEditListener, ModelEditFailureListener
   {
      public MyFormListener()
      {}

      // respond to Create event
      public void modelCreated(ModelEditEvent e) throws ModelEditException
      {
         System.out.println("in modelCreated event=" + e);
         System.out.println(e.getModelObject().toString());

         m_applyAccepted = true;
      }

      // respond to Edit event
      public void modelEdited(ModelEditEvent e) throws ModelEditException
      {
         System.out.println("in modelEdited event ID=" + e.getEventID());
         System.out.println(e.getModelObject().toString());

         m_applyAccepted = true;
      }

      // respond to Delete event
      public void modelDeleted(ModelEditEvent e) throws ModelEditException
      {
         System.out.println("in modelDeleted event ID=" + e.getEventID());
         System.out.println(e.getModelObject().toString());
      }

      // respond to Edit Failed event
      public void modelEditFailed(ModelEditFailureEvent e)
      {
         System.out.println("in modelEditFailed event=" + e);
         System.out.println(e.getModelObject().toString());

         m_applyAccepted = false;

         // The failure message is shown modally, so the form stays open for correction.
         JOptionPane.showMessageDialog(m_frame,
                                       "Model Edit Failed: " +
                                          e.getException().getMessage(),
                                       "Alert",
                                       JOptionPane.ERROR_MESSAGE);
      }
   }

  
   //-----------------------------------------------------------------
   // Below are internal classes that implement the functionality of
   // our buttons
   //-----------------------------------------------------------------
   
   // Action Class to handle the OK button by firing the apply action
   // If the apply succeeded, then it disposes the entire form.
   static class OKAction extends AbstractAction
   {
      private final SimpleFormTest formTest;

      OKAction(SimpleFormTest formTest)
      {
         super("OK");
         this.formTest = formTest;
      }

      public void actionPerformed(ActionEvent e)
      {
         // Apply runs synchronously, and the flag is read right after. It reflects this apply only
         // through the listener callbacks that set it. On failure the window stays open.
         formTest.m_applyAccepted = false;
         formTest.m_modelEditMediator.getApplyAction().actionPerformed(e);
         // Notice the Apply Action did not dispose anything

         if (formTest.applyAccepted())
         {
            // close window
            formTest.m_frame.dispose();
            System.exit(1);
         }
      }
   }


   // Action Class to create a new person
   static class NewPersonAction extends AbstractAction
   {
      private final SimpleFormTest formTest;

      NewPersonAction(SimpleFormTest formTest)
      {
         super("New...");
         this.formTest = formTest;
      }

      public void actionPerformed(ActionEvent e)
      {
         // Before editing a new model, make sure current edits
         // have been applied
         if (formTest.m_modelEditMediator.hasUnappliedChanges()) 
         {
            System.out.println("unapplied changes exist, can't create new");
            return;           
         }

         try
         {
            // Create the form with a blank model
            TestPerson p = new TestPerson();
            ModelObjectAdapter mo =
               formTest.m_personDescriptor.makeModelObjectAdapter(p);
            formTest.m_modelEditMediator.editModelAsNewObject(mo);
         }
         catch (Exception ex)
         {
            ex.printStackTrace();
         }
      }
   }

}
