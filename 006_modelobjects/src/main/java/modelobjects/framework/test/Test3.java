/*
 * Builds a Swing demo that lists Person beans in a sortable table and edits them through a form of
 * bound input fields. The constructor binds each input component to a named bean property by
 * creating an adapter that is registered with one shared ModelEditMediator. It then passes the
 * form panel, a bean factory and the table to an EditFormManager and a TableFormMediator, whose
 * new-instance and delete-row actions drive two buttons. Apply, reset, undo and redo buttons take
 * their actions from the mediator. main builds the window, sizes it to its preferred size and
 * shows it.
 */
package modelobjects.framework.test;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.IntrospectionException;
import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.util.ArrayList;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumnModel;

import modelobjects.framework.BooleanToStringConverter;
import modelobjects.framework.DependentFieldEditRule;
import modelobjects.framework.EditForm;
import modelobjects.framework.EditFormManager;
import modelobjects.framework.EditRule;
import modelobjects.framework.JavaBeanModelObjectFactory;
import modelobjects.framework.ModelEditMediator;
import modelobjects.framework.PropertyEditorViewAspectAdapter;
import modelobjects.framework.TableFormMediator;
import modelobjects.framework.model.JavaBeanModelDescriptor;
import modelobjects.framework.model.ModelAspectId;
import modelobjects.framework.model.ModelDescriptor;
import modelobjects.framework.swing.JCheckBoxAdapter;
import modelobjects.framework.swing.JComboBoxAdapter;
import modelobjects.framework.swing.JTextFieldAdapter;
import modelobjects.layout.PartitionLayout;
import modelobjects.util.swing.ModelListTableModel;
import modelobjects.util.swing.TableColumnAdapter;
import modelobjects.util.swing.TableSorter;

public class Test3 {
	
	/**
	 * Bean edited by the form. gender is stored as a string, and the male property is a boolean
	 * view of that same field, so writing either property changes both.
	 */
	public static class Person {

		public Person() {
			// Defaults are empty names, age 0, gender "male" and black hair; happy is left false.
			this("","", 0, true, Color.black);
		}

		/**
		 * Names are assigned directly, so the space checks in the name setters do not run here,
		 * while gender goes through setMale.
		 */
		public Person( String first, String last, int age, boolean male, Color hairColor ) {
			this.firstName = first;
			this.lastName = last;
			this.age = age;
			this.hairColor = hairColor;
			setMale( male );
		}

		private String firstName;
		private String lastName;
		private boolean happy;
		private int age;
		private String gender;
		private Color hairColor;
		
		public String getFirstName() { return firstName; }
		
		public void setFirstName( String value ) throws IllegalArgumentException {
			// Rejects any value containing a space, such as "Mary Ann", and leaves the field
			// unchanged; a null value fails on indexOf before any check.
			if( value.indexOf(' ') >= 0 )
				throw new IllegalArgumentException("no spaces in first name!");
			firstName = value;
		}

		public String getLastName() { return lastName; }
		
		public void setLastName( String value ) throws IllegalArgumentException {
			if( value.indexOf(' ') >= 0 )
				throw new IllegalArgumentException("no spaces in last name!");
			lastName = value;
		}
		
		public int getAge() { return age; }
		
		public void setAge( int value ) {
			age = value;
		}

		public boolean isHappy() { return happy; }
		
		public void setHappy( boolean value ) {
			happy = value;
		}

		public String getGender() { return gender; }
		
		public void setGender( String value ) {
			gender = value;
		}
		
		public boolean isMale() {
			// Only the exact lowercase "male" counts, so "Male" or a null gender gives false;
			// calling equals on the literal avoids a NullPointerException when gender is null.
			return "male".equals( gender );
		}
		
		public void setMale( boolean male ) {
			// For example, setMale(false) stores "female", which isMale then reports as false.
			setGender( male ? "male" : "female" );
		}

		public Color getHairColor() { return hairColor; }
		
		public void setHairColor( Color value ) {
			hairColor = value;
		}

		public String toString() {
			return "Person[" + firstName + " " + lastName + ", happy=" + happy + ", gender=" + gender
			     + ", age=" + age + ", hair-color=" + hairColor + "]";
		}
	}

	
	Test3() throws IntrospectionException {
		
		TableColumnAdapter[] columnSpecs = {
			new RowNumberColumnAdapter(),
			new FirstNameColumnAdapter(),
			new LastNameColumnAdapter(),
			new AgeColumnAdapter(),
			new GenderColumnAdapter(),
		};

		// The model starts with an empty list, so the table has no rows until new instances are
		// added.
		ModelListTableModel tableModel = new ModelListTableModel( personClass, columnSpecs, new ArrayList() );
		TableColumnModel    columnModel = tableModel.getTableColumnModel();
		JTable               table = new JTable( tableModel, columnModel );
		// Clicking the header sorts the table; RowNumberColumnAdapter turns sorting off for its
		// own column.
		table.getTableHeader().addMouseListener( new TableSorter(table) );
		// The viewport is wide enough for the total column width plus 30 pixels and tall enough
		// for ten rows.
		table.setPreferredScrollableViewportSize( new Dimension( columnModel.getTotalColumnWidth() + 30, table.getRowHeight() * 10 ) );

		modelEditMediator = new ModelEditMediator();
		personDescriptor  = new JavaBeanModelDescriptor( personClass );
		window            = new JFrame();
		firstNameField    = new JTextField( 20 );
		lastNameField     = new JTextField( 20 );
		happyField        = new JCheckBox( "happy" );
		genderField       = new JComboBox();
		genderField.addItem( "male" );
		genderField.addItem( "female" );
		// Being non-editable, the combo can only hold "male" or "female", which the converter
		// below maps to the boolean male property.
		genderField.setEditable( false );
		
		PropertyEditor   intEditor   = PropertyEditorManager.findEditor( Integer.TYPE );
		PropertyEditor   colorEditor = PropertyEditorManager.findEditor( Color.class );
		
		new JTextFieldAdapter( ModelAspectId.forName("firstName"), firstNameField, EditRule.ALWAYS, null, modelEditMediator );
		// Last name uses EditRule.FOR_INIT where the other text field uses EditRule.ALWAYS.
		new JTextFieldAdapter( ModelAspectId.forName("lastName" ), lastNameField, EditRule.FOR_INIT, null, modelEditMediator );
		// The adapter creates its own view component from the int PropertyEditor. That component
		// is kept in ageField so it can be placed in the layout below.
		ageField          = PropertyEditorViewAspectAdapter.makeViewAspectAdapter( ModelAspectId.forName( "age" ), EditRule.ALWAYS, intEditor, modelEditMediator )
		                    .getViewComponent();
		// hair color is editable only while "male" is false
		DependentFieldEditRule fer = new DependentFieldEditRule( modelEditMediator, ModelAspectId.forName("male"), Boolean.FALSE );
		hairColorField    = PropertyEditorViewAspectAdapter.makeViewAspectAdapter( ModelAspectId.forName("hairColor"), fer, colorEditor, modelEditMediator )
		                    .getViewComponent();
		new JCheckBoxAdapter( ModelAspectId.forName("happy"), happyField, EditRule.ALWAYS, null, modelEditMediator );
		// The combo is bound to the boolean male property, not to gender, and the converter maps
		// it to "female" or "male". Changing the combo therefore changes male, which the
		// DependentFieldEditRule above watches to decide whether hair color may be edited.
		new JComboBoxAdapter( ModelAspectId.forName("male"), genderField, EditRule.ALWAYS, new BooleanToStringConverter("female","male"), modelEditMediator );
		
		JPanel editPanel  = new JPanel();
		JPanel northPanel = new JPanel();

		editPanel.setLayout( new BorderLayout( 4, 4 ) );
		editPanel.setBorder( BorderFactory.createEmptyBorder( 4, 4, 4, 4 ) );
		
		// Components are added as label and field pairs, so each label is followed by the field it
		// names.
		northPanel.setLayout( new PartitionLayout( false, "p,r", 4 ) );
		northPanel.add( new JLabel( "First name", SwingConstants.RIGHT ) ); northPanel.add( firstNameField );
		northPanel.add( new JLabel( "Last name", SwingConstants.RIGHT ) );  northPanel.add( lastNameField );
		northPanel.add( new JLabel( "Age", SwingConstants.RIGHT ) );        northPanel.add( ageField );
		northPanel.add( new JLabel( "Hair Color", SwingConstants.RIGHT ) ); northPanel.add( hairColorField );
		northPanel.add( new JLabel( "Gender", SwingConstants.RIGHT ) );     northPanel.add( genderField );
		northPanel.add( new JLabel( "Happy", SwingConstants.RIGHT ) );      northPanel.add( happyField );
		
		editPanel.add( new JScrollPane( table ), BorderLayout.CENTER );
		editPanel.add( northPanel, BorderLayout.SOUTH );
		
		
		// The form combines the Person descriptor, the panel holding the bound fields and the
		// shared mediator.
		EditForm editForm = new EditForm( personDescriptor, editPanel, modelEditMediator );
		JavaBeanModelObjectFactory fact = new JavaBeanModelObjectFactory( personClass );
		formManager = new EditFormManager( fact );
		formManager.addEditForm( editForm );
		TableFormMediator tfm = new TableFormMediator( table, formManager );
		// start with no model object being edited
		try { modelEditMediator.editModelObject( null ); } catch( Exception x ) {}
		
		// Both actions come from the table mediator, which holds the table and the form manager
		// whose factory creates Person beans.
		Action newAction    = tfm.getNewInstanceAction();
		Action deleteAction = tfm.getDeleteRowAction();
		
		JPanel buttonPanel = new JPanel();
		JButton b;
		b = new JButton( newAction );
		JButton b2 = new JButton( deleteAction );
		JButton b3 = new JButton( modelEditMediator.getApplyAction() );
		JButton b4 = new JButton( modelEditMediator.getResetAction() );
		JButton b5 = new JButton( modelEditMediator.getUndoAction() );
		JButton b6 = new JButton( modelEditMediator.getRedoAction() );
		buttonPanel.add( b );
		buttonPanel.add( b2 );
		buttonPanel.add( b3 );
		buttonPanel.add( b4 );
		buttonPanel.add( b5 );
		buttonPanel.add( b6 );
		
		window.getContentPane().add( editPanel, BorderLayout.CENTER );
		window.getContentPane().add( buttonPanel, BorderLayout.SOUTH );
		window.addWindowListener( new WindowAdapter() {
			public void windowClosing( WindowEvent e ) {
				window.dispose();
				// The process exits with status 1 after the frame is disposed.
				System.exit( 1 );
			}
		});
	}
	

	JFrame window;
	JTextField firstNameField;
	JTextField lastNameField;
	JCheckBox happyField;
	JComboBox genderField;
	Component ageField;
	Component hairColorField;
	ModelDescriptor personDescriptor;
	ModelEditMediator modelEditMediator;
	EditFormManager formManager;

	
	public static void main( String[] args ) {
		try {
			Test3 test = new Test3();
			test.window.setBounds( 100, 100, 400, 400 );
			// addNotify creates the native peer so that validate and getPreferredSize reflect the
			// real layout. setSize then replaces the 400 by 400 from setBounds and keeps the
			// position at 100, 100.
			test.window.addNotify();
			test.window.validate();
			test.window.setSize( test.window.getPreferredSize() );
			test.window.setVisible( true );
		}
		catch( Exception x ) {
			// Any failure during construction, including an IntrospectionException, is only
			// printed, and the window is never shown.
			x.printStackTrace();
		}
	}
	
	/**
	 * ClassNotFoundException is turned into NoClassDefFoundError so this method can be used in
	 * static field initializers, which cannot throw checked exceptions.
	 */
	static Class loadClass( String name ) {
		try {
			return Class.forName( name );
		}
		catch( ClassNotFoundException x ) {
			throw new NoClassDefFoundError( x.getMessage() );
		}
	}

	/**
	 * Uses the binary name with "$" because Person is a nested class.
	 */
	static Class personClass = loadClass( "modelobjects.framework.test.Test3$Person" );

	static class RowNumberColumnAdapter extends TableColumnAdapter {
		RowNumberColumnAdapter() {
			// Row column with Integer values and three width settings; sorting is turned off on
			// the next line.
			super( "Row", false, integerClass, 20, 40, 50 );
			this.setColumnSortable( false );
		}

		public Object getColumnValue( Object rowObj, int rowIndex ) {
			// Shows the rowIndex passed in, not any Person field.
			return new Integer( rowIndex );
		}

		/**
		 * Writes are ignored, so the table cannot change a Person; editing happens only through
		 * the form.
		 */
		public void setColumnValue( Object rowObj, Object value ) {}

		static Class integerClass = loadClass( "java.lang.Integer" );
	}

	static class FirstNameColumnAdapter extends TableColumnAdapter {
		FirstNameColumnAdapter() {
			super( "First Name", false, stringClass, 40, 100, 300 );
		}

		public Object getColumnValue( Object rowObj, int rowIndex ) {
			// The row object is cast to Person, so any other row type raises ClassCastException.
			return ((Person)rowObj).getFirstName();
		}

		public void setColumnValue( Object rowObj, Object value ) {}

		static Class stringClass = loadClass( "java.lang.String" );
	}

	static class LastNameColumnAdapter extends TableColumnAdapter {
		LastNameColumnAdapter() {
			super( "Last Name", false, stringClass, 40, 100, 300 );
		}

		public Object getColumnValue( Object rowObj, int rowIndex ) {
			return ((Person)rowObj).getLastName();
		}

		public void setColumnValue( Object rowObj, Object value ) {}

		static Class stringClass = loadClass( "java.lang.String" );
	}

	static class AgeColumnAdapter extends TableColumnAdapter {
		AgeColumnAdapter() {
			// Reuses the Integer class loaded by RowNumberColumnAdapter, with a renderer that
			// right-aligns the numbers.
			super( "Age", false, RowNumberColumnAdapter.integerClass, 40, 60, 200 );
			DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
			renderer.setHorizontalAlignment( SwingConstants.RIGHT );
			setCellRenderer( renderer );
		}

		public Object getColumnValue( Object rowObj, int rowIndex ) {
			int age = ((Person)rowObj).getAge();
			// The int age is boxed to match the Integer column class given to super.
			return new Integer( age );
		}

		public void setColumnValue( Object rowObj, Object value ) {}

		static Class stringClass = loadClass( "java.lang.String" );
	}

	static class GenderColumnAdapter extends TableColumnAdapter {
		GenderColumnAdapter() {
			super( "Gender", false, stringClass, 40, 100, 300 );
		}

		public Object getColumnValue( Object rowObj, int rowIndex ) {
			// Shows the stored gender string, such as "female", rather than the boolean male
			// property.
			return ((Person)rowObj).getGender();
		}

		public void setColumnValue( Object rowObj, Object value ) {}

		static Class stringClass = loadClass( "java.lang.String" );
	}

}
