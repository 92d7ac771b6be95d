/*
 * Builds a one-tab property sheet that edits a panel's border visibility, thickness and color
 * through model-framework adapters bound to aspect names. initPanels creates the widgets and
 * stores them in fields, initViewAdapters binds those fields to model aspects, and addTabs
 * registers the built panel, so the widgets must exist before adapters or tabs are set up. The
 * nested validator only writes a debug line for each request and never throws. The nested
 * propagator re-lays out and repaints the edited PepperPanel after an edit.
 */
package com.pelnono.guiutils.propsheets;

import com.pelnono.guiutils.ColorComboBox;
import com.pelnono.guiutils.EnhancedJComboBoxAdapter;
import com.pelnono.guiutils.PepperPanel;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import modelobjects.framework.DependentFieldEditRule;
import modelobjects.framework.EditRule;
import modelobjects.framework.model.ModelAspectId;
import modelobjects.framework.model.ModelObjectAdapter;
import modelobjects.framework.model.ModelObjectPropagator;
import modelobjects.framework.model.ModelObjectValidator;
import modelobjects.framework.model.ModelPropagationException;
import modelobjects.framework.model.ModelValidationException;
import modelobjects.framework.swing.JCheckBoxAdapter;
import modelobjects.framework.swing.JTextFieldAdapter;
import modelobjects.layout.PartitionLayout;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PepperPanelPropSheet extends FormTabbedPropSheet{
	
	static Log log=LogFactory.getLog("com.pelnono.guiutils.propsheets");
	/**
	 * Message catalog keys resolved through getMessage; the two appearance keys give the tab title
	 * and the tab description.
	 */
	private static final String APPEARANCE_KEY = "Propsheets.Message.Appearance"; 
  private static final String APPEARANCE_TITLE_KEY = "Propsheets.Title.Appearance"; 
  private static final String SHOW_BORDER_KEY = "Propsheets.Label.ShowBorder";
  private static final String BORDER_THICKNESS_KEY = "Propsheets.Label.BorderThickness";
  private static final String BORDER_COLOR_KEY = "Propsheets.Label.BorderColor";

	
	private JPanel m_generalPanel;
	
	private JTextField m_borderThicknessField;
	private JTextField m_lastNameField;
	private JCheckBox m_showBorderCheckbox;
	/**
	 * Holds a ColorComboBox built from the inherited message catalog.
	 */
	private JComboBox m_borderColorCombo;
	
	
	public PepperPanelPropSheet(Class modelClass, ModelObjectValidator validator ,ModelObjectPropagator prop) {
		super(modelClass, validator, prop);
	}
	
	/**
	 * The adapter setup and addTabs both read the fields filled here, so this has to run before
	 * either of them, or they would see null widgets.
	 */
	protected void initPanels()
   {
      
      m_generalPanel = makeAppearancePanel();
     
   }
   
   protected void initViewAdapters()
   {
   	initAppearancePanelAdapters();
   }
   
   protected void addTabs()
   {
      addTabPanel(m_generalPanel, null, getMessage(APPEARANCE_TITLE_KEY), getMessage(APPEARANCE_KEY));

   }
   
   private JPanel makeAppearancePanel()
   {
      JPanel enclosingPanel = new JPanel();
      enclosingPanel.setLayout( new PartitionLayout( true, "p", 4 ) );
      JPanel generalPanel = new JPanel();
      generalPanel.setLayout( new PartitionLayout( false, "p,r", 4 ) );
      
      // Each label is added immediately before its editor, so the child order is label, editor for
      // all three rows.
      generalPanel.add( new JLabel( getMessage(SHOW_BORDER_KEY) ) );
      m_showBorderCheckbox=new JCheckBox();
      generalPanel.add(m_showBorderCheckbox);                      
      
      generalPanel.add( new JLabel( getMessage(BORDER_THICKNESS_KEY) ) );
      m_borderThicknessField=new JTextField(5);
      generalPanel.add(m_borderThicknessField);
      
      generalPanel.add( new JLabel( getMessage(BORDER_COLOR_KEY) ) );
      m_borderColorCombo = new ColorComboBox(messageCatalog);
      generalPanel.add(m_borderColorCombo);
     
      enclosingPanel.add( generalPanel );    
           
      return enclosingPanel;
   }
   
   private void initAppearancePanelAdapters() {
   	// The checkbox is always editable and writes the showBorder aspect, which is the value the
   	// other two editors depend on.
   	new JCheckBoxAdapter(ModelAspectId.forName("showBorder"), m_showBorderCheckbox, EditRule.ALWAYS, null, getEditForm().getModelEditMediator());
   	// One rule is shared by the thickness and color editors and is built to depend on the
   	// showBorder aspect with the value Boolean.TRUE, so unchecking the box governs both at once.
   	EditRule borderEnabledRule = new DependentFieldEditRule(getEditForm().getModelEditMediator(),
   			ModelAspectId.forName("showBorder"), Boolean.TRUE);
  	// The text field is bound by the aspect name theBorderThickness, which must match a property
  	// found on the model class by bean introspection.
  	new JTextFieldAdapter(ModelAspectId.forName("theBorderThickness"), m_borderThicknessField, borderEnabledRule, null, getEditForm().getModelEditMediator());
  	new EnhancedJComboBoxAdapter(ModelAspectId.forName("theBorderColor"), m_borderColorCombo, borderEnabledRule, null , getEditForm().getModelEditMediator(), true);
   }
   

	/**
	 * Accepts every create, edit and delete: each method only logs at debug level and never throws
	 * ModelValidationException, so no change is rejected.
	 */
	public static class PepperPanelValidator implements ModelObjectValidator{

		public void validateModelEdit(ModelObjectAdapter modelObjectAdapter)
				throws ModelValidationException {
			log.debug("in validateModelEdited!!!!!!");
			
		}

		public void validateModelCreation(ModelObjectAdapter modelObjectAdapter)
				throws ModelValidationException {
			log.debug("in validateModelCreation!!!!!!");
			
		}

		public void validateModelDeletion(ModelObjectAdapter modelObjectAdapter)
				throws ModelValidationException {
			log.debug("in validateModelDeletion!!!!!!");
			
		}
		
	}
	 public static class PepperPanelPropagator implements ModelObjectPropagator

	    {

		/**
		 * The cast fits only sheets whose model object is a PepperPanel; any other model type
		 * throws ClassCastException here. invalidate followed by validate makes Swing recompute
		 * the layout for a changed border before repaint redraws it.
		 */
		public void propagateModelEdit(ModelObjectAdapter modelObjectAdapter)
				throws ModelPropagationException {
			 PepperPanel panel=(PepperPanel)modelObjectAdapter.getModelObject();
   		   panel.invalidate();
   		   panel.validate();
   		   panel.repaint();
			
		}

		/**
		 * Creation and deletion need no follow-up on the panel, so these do nothing.
		 */
		public void propagateModelCreation(ModelObjectAdapter modelObjectAdapter)
				throws ModelPropagationException {
			
		}

		public void propagateModelDeletion(ModelObjectAdapter modelObjectAdapter)
				throws ModelPropagationException {
			
		}


    }

}
