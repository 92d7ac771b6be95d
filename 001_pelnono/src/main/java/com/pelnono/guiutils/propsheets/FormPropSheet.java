/*
 * Base for property-sheet panels that edit one model object through an EditForm. The constructor
 * fixes the button style, builds or accepts a model descriptor and creates the edit form. It then
 * runs initUI and the subclass hooks initPanels, initViewAdapters and addPanels, in that order.
 * editInstance hands a model to the form, and the OK, Apply and Close actions apply or discard
 * edits through the form's mediator and dispose the enclosing window. Labels come from a message
 * catalog found lazily from the runtime class name.
 */
package com.pelnono.guiutils.propsheets;

import com.pelnono.guiutils.JButtonPanel;
import com.pelnono.platform.i18n.MessageCatalog;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import modelobjects.framework.EditForm;
import modelobjects.framework.ModelEditMediator;
import modelobjects.framework.model.ModelDescriptor;
import modelobjects.framework.model.ModelObjectAdapter;
import modelobjects.framework.model.ModelObjectPropagator;
import modelobjects.framework.model.ModelObjectValidator;
import modelobjects.util.swing.RelayAction;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class FormPropSheet extends JPanel {
    static Log log = LogFactory.getLog("com.pelnono.guiutils");

    public FormPropSheet(Class modelClass, ModelDescriptor modelDesc) {
        this(modelClass, null,null, modelDesc);
    }

    public FormPropSheet(Class modelClass, ModelObjectValidator validator, ModelObjectPropagator prop) {
        this(modelClass, validator, prop, null);
    }
    
    /**
     * Defaults the button row to Apply and Close.
     */
    public FormPropSheet(Class modelClass, ModelObjectValidator validator, ModelObjectPropagator prop, ModelDescriptor modelDesc) {
        this(modelClass, validator, prop, modelDesc, APPLY_CLOSE_BUTTONS);
    }
    
    /**
     * buttonType must not be null, because initUI calls equals on it. Any failure while building
     * the descriptor or form is logged and rethrown as IllegalStateException before any UI is
     * built.
     */
    public FormPropSheet(Class modelClass, ModelObjectValidator validator, ModelObjectPropagator prop, ModelDescriptor modelDesc, String buttonType) {
        this.buttonType = buttonType;
        m_modelClass = modelClass;
        
        // If a model descriptor is passed in, the validator and propagator
        // are not used.
        try {
            if (modelDesc == null) {
                m_modelDesc = makeModelDescriptor(validator,prop);
            } else {
                m_modelDesc = modelDesc;
            }
            // The form must exist before initUI, because makeButtonPanel reads its mediator's
            // apply action.
            m_editForm = initEditForm(validator, prop);
        }
        catch (Exception e) {
            log.error("Couldn't init edit form", e);
            throw new IllegalStateException("Couldn't init edit form", e);
        }


        // These hooks run inside this constructor, before any subclass field initializers. A
        // subclass field with an explicit initializer is therefore reset after a hook assigns it,
        // so fields filled by hooks must be declared without one.
        initUI();
        initPanels();
        initViewAdapters();
        addPanels();
    }

    protected abstract void initPanels();
    protected abstract void initViewAdapters();
    protected abstract void addPanels();

    /**
     * The main panel uses BorderLayout, so each call fills the CENTER slot, and a later call
     * pushes the earlier component out of the layout.
     */
    public void addPanel(JComponent panel) {
        if (m_mainPanel != null) {
            m_mainPanel.add(panel, BorderLayout.CENTER);
        }
    }

    public Class getModelClass() {
        return m_modelClass;
    }

    public ModelDescriptor getModelDescriptor() {
        return m_modelDesc;
    }

    /**
     * The form gets the descriptor, this panel and a new mediator. The validator and propagator
     * reach it only through the descriptor.
     */
    private EditForm initEditForm(ModelObjectValidator validator, ModelObjectPropagator prop) throws Exception {
        EditForm form = new EditForm(m_modelDesc, this, new ModelEditMediator());
        
        return form;
    }

    protected void initUI() {
        m_mainPanel = makeMainPanel();
        setLayout(new BorderLayout());
        add(m_mainPanel, BorderLayout.CENTER);

        // With NO_BUTTONS an empty plain JPanel is kept, so the button lookup getters return null
        // instead of failing.
        if (!buttonType.equals(NO_BUTTONS)) {
            m_buttonPanel = makeButtonPanel();
            add(m_buttonPanel, BorderLayout.SOUTH);
        }
        else {
            m_buttonPanel = new JPanel(); 
        }
        
    }

    /**
     * Finds the button whose Action.NAME equals the localized OK text. Only ALL_BUTTONS adds an OK
     * button.
     */
    public JButton getDefaultButton() {
        return (m_buttonPanel instanceof JButtonPanel) ? ((JButtonPanel)m_buttonPanel).getButton(Action.NAME, getMessage(OK_KEY)) : null;
    }

    /**
     * A null model is passed on as a null adapter. isNew chooses between editing the model as a
     * new object and editing it as an existing one.
     */
    public void editInstance(Object model, boolean isNew) throws Exception {
        m_model = model;
        m_isNew = isNew;

        ModelObjectAdapter modelAdapter = (m_model != null) ? m_modelDesc.makeModelObjectAdapter(m_model) : null;

        if (m_isNew) {
            m_editForm.editModelAsNewObject(modelAdapter);
        } else {
            m_editForm.editModelObject(modelAdapter);
        }
    }

    protected JPanel makeMainPanel() {
        JPanel pane = new JPanel();
        pane.setLayout(new BorderLayout());
        return pane;
    }

    /**
     * ALL_BUTTONS gives OK, Apply and Close; APPLY_CLOSE_BUTTONS gives Apply and Close;
     * CLOSE_BUTTON gives Close only. Any other string leaves the row without buttons.
     */
    protected JPanel makeButtonPanel() {
        JButtonPanel panel = new JButtonPanel(false);
        panel.addRemainder();

        if (buttonType.equals(ALL_BUTTONS)) {
            panel.addButton(new OKAction());
            
            Action applyAction = m_editForm.getModelEditMediator().getApplyAction();
			// Renames the mediator's apply action itself to the localized Apply text, so every
			// component using that action shows the new name.
			applyAction.putValue(Action.NAME, getMessage(APPLY_KEY));
            panel.addButton(applyAction);

            panel.addButton(new CancelAction());
        } else if (buttonType.equals(APPLY_CLOSE_BUTTONS)) {
            Action applyAction = m_editForm.getModelEditMediator().getApplyAction();
			applyAction.putValue(Action.NAME, getMessage(APPLY_KEY));
            panel.addButton(applyAction);

            panel.addButton(new CancelAction());

        } else if (buttonType.equals(CLOSE_BUTTON)) {
            panel.addButton(new CancelAction());
        }
            
        panel.addRemainder();

        return panel;
    }

    public EditForm getEditForm() {
        return m_editForm;
    }

    public Object getModel() {
        return m_editForm.getModel().getModelObject();
    }

    public Action getOkAction() {
        return (m_buttonPanel instanceof JButtonPanel) ? ((JButtonPanel)m_buttonPanel).getAction(Action.NAME, getMessage(OK_KEY)) : null;
    }

    public Action getCancelAction() {
        return (m_buttonPanel instanceof JButtonPanel) ? ((JButtonPanel)m_buttonPanel).getAction(Action.NAME, getMessage(CLOSE_KEY)) : null;
    }


    /**
     * A null validator or propagator is simply not registered on the descriptor.
     */
    protected ModelDescriptor makeModelDescriptor(ModelObjectValidator validator, ModelObjectPropagator prop) throws Exception {
        ModelDescriptor desc;

        desc = new PropSheetModelDescriptor(m_modelClass);
        if (validator != null) { 
            desc.addModelObjectValidator(validator); 
        }
        if (prop != null) { 
            desc.setModelObjectPropagator(prop);
        }

        return desc;
    }
    
    /**
     * The same listener is registered for both successful and failed edits.
     */
    public void addPropSheetListener(PropSheetListener listener) {
        if (m_editForm != null) {
            m_editForm.addModelEditListener(listener);
            m_editForm.addModelEditFailureListener(listener);
        }
    }

    /**
     * Call this when the edit was cancelled.
     */
    public void setCancelled(boolean state) {
    	m_wasCancelled = state;
    }
    
    /**
     * Returns whether the edit was cancelled.
     */
    public boolean wasCancelled() {
    	return m_wasCancelled;
    }
    
    protected String getMessageCatalogPath()
    {
        return CATALOG_PATH;
    }

    /**
     * Resolves resources/ plus the runtime simple class name plus Catalog, so a subclass named
     * FooSheet loads resources/FooSheetCatalog unless it overrides getMessageCatalogPath. On
     * failure the field stays null, and the next call tries again.
     */
    public MessageCatalog getMessageCatalog()
    {
        if (messageCatalog == null) {
            try {
                ClassLoader cl = getClass().getClassLoader();
                String name = getClass().getName();
                name = name.substring(name.lastIndexOf(".") + 1);

                name = getMessageCatalogPath() + name + CATALOG;
                messageCatalog = new MessageCatalog(name,cl);
            } catch (Exception e) {
                log.error("Couldn't get MessageCatalog", e);
            }
        }

        return messageCatalog;
    }

    /**
     * Any exception, including the one from a null catalog, is logged and yields the text Message
     * Error.
     */
    public String getMessage(String key)
    {
        String message;
        try {
            message = getMessageCatalog().getString(key);
        } catch (Exception e) {
            log.error("Couldn't get message", e);
            message = "Message Error";
        }
        return message;
    }

    EditForm m_editForm;
    JPanel m_mainPanel;
    JPanel m_buttonPanel;
    protected ModelDescriptor m_modelDesc;
    Class m_modelClass;
    Object m_model;
    boolean m_isNew;
	boolean m_wasCancelled = false;

    public static final String ALL_BUTTONS = "all";
    public static final String NO_BUTTONS = "none";
    public static final String CLOSE_BUTTON = "close";
    public static final String APPLY_CLOSE_BUTTONS = "applyClose";
	/**
	 * The constructor always replaces this default with its buttonType argument.
	 */
	private String buttonType = ALL_BUTTONS;

    private static final String OK_KEY      = "Propsheets.ButtonText.Ok";
    private static final String APPLY_KEY   = "Propsheets.ButtonText.Apply";
    private static final String CLOSE_KEY   = "Propsheets.ButtonText.Close";


 	MessageCatalog messageCatalog;
    public static final String CATALOG_PATH = "resources/";
    private static final String CATALOG = "Catalog";
		
    /**
     * Relays to the mediator's apply action while reporting the localized OK text as its name.
     */
    class OKAction extends RelayAction
    {

        OKAction()
        {
            super(m_editForm.getModelEditMediator().getApplyAction());
        }

        public Object getValue(String key)
        {
            if (key.equals(Action.NAME))
                return getMessage(OK_KEY);
            else
                return super.getValue(key);
        }

        public void actionPerformed(ActionEvent event)
        {
            super.actionPerformed(event);

            // The window is closed only if applying left no unapplied changes, so a failed apply
            // keeps the sheet open for correction.
            if (!m_editForm.getModelEditMediator().hasUnappliedChanges()) {
                Window win = SwingUtilities.getWindowAncestor(FormPropSheet.this);
                win.dispose();
            }
        }
    }

    /**
     * Labelled with the Close text. It marks the sheet cancelled, drops pending edits through the
     * mediator and disposes the enclosing window, so the owner can check wasCancelled afterwards.
     */
    class CancelAction extends AbstractAction {
        public CancelAction() {
            super(getMessage(CLOSE_KEY));
        }
        public void actionPerformed(ActionEvent e) {

            int result = 0;

			setCancelled(true);
			m_editForm.getModelEditMediator().discardEdit();

            Window win = SwingUtilities.getWindowAncestor(FormPropSheet.this);
            win.dispose();
        }
    }
}
