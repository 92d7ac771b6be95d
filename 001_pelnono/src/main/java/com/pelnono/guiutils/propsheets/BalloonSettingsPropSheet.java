/*
 * Builds a single-tab property sheet that edits a balloon's style, pointer location, fill colour,
 * border colour and border thickness, and applies each change as soon as an editor fires an
 * action. The inherited constructor calls initPanels to build the editors, initViewAdapters to
 * bind each editor to a named model aspect through the edit form's mediator, and addTabs to place
 * the panel in the tabbed pane. Only a Close button is shown, so actionPerformed does the work of
 * an Apply button by triggering the mediator's apply action. Labels come from a catalog that is
 * loaded lazily from this sheet's own catalog path.
 */
package com.pelnono.guiutils.propsheets;

import com.pelnono.guiutils.BalloonBorderSettings;
import com.pelnono.guiutils.ColorComboBox;
import com.pelnono.guiutils.EnhancedJComboBoxAdapter;
import com.pelnono.guiutils.LocalizedStringConverter;
import com.pelnono.guiutils.PepperComponent;
import com.pelnono.platform.i18n.MessageCatalog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import modelobjects.framework.EditRule;
import modelobjects.framework.IntToStringConverter;
import modelobjects.framework.model.ModelAspectId;
import modelobjects.framework.model.ModelObjectAdapter;
import modelobjects.framework.model.ModelObjectPropagator;
import modelobjects.framework.model.ModelObjectValidator;
import modelobjects.framework.model.ModelValidationException;
import modelobjects.framework.swing.JTextFieldAdapter;
import modelobjects.layout.PartitionLayout;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Registered as the ActionListener of all five editors, so a committed combo choice or Enter in
 * the thickness field ends up in actionPerformed.
 */
public class BalloonSettingsPropSheet extends FormTabbedPropSheet implements ActionListener {

    /**
     * Static so that the nested validator class can log through it as well.
     */
    static Log log = LogFactory.getLog("com.pelnono.guiutils.propsheets");

    /**
     * Catalog keys: the first two give the tab title and its tooltip, and the rest give the labels
     * beside each editor.
     */
    private static final String TEXT_BALLOON_SETTINGS_TITLE_KEY   = "Title.TextBalloonSettings";
    private static final String TEXT_BALLOON_SETTINGS_KEY         = "Message.TextBalloonSettings";
    private static final String BALLOON_STYLE_KEY                 = "Label.BalloonStyle";
    private static final String POINTER_LOCATION_KEY              = "Label.PointerLocation";
    private static final String BALLOON_COLOR_KEY                 = "Label.BalloonColor";
    private static final String BORDER_COLOR_KEY                  = "Label.BorderColor";
    private static final String BORDER_THICKNESS_KEY              = "Label.BorderThickness";

    private JPanel       balloonSettingsPanel;
    private JTextField   borderThicknessField;
    private JComboBox    borderColorCombo;
    private JComboBox    balloonColorCombo;
    private JComboBox    balloonStyleCombo;
    private JComboBox    pointerLocCombo;
    private JCheckBox    saveAsDefaultCheckbox;

    private PepperComponent pepperComponent = null;

    /**
     * Filled on the first getMessage call through getMessageCatalog. It has no initializer, so the
     * value loaded while the superclass constructor runs the hooks is not reset afterwards.
     */
    private MessageCatalog messageCatalog;

    /**
     * Hides the base sheet's field of the same name, and getMessageCatalogPath below returns this
     * one, so this sheet's catalogs sit one folder deeper.
     */
    public static final String CATALOG_PATH = "resources/catalog/";
    private static final String CATALOG = "Catalog";


    /**
     * Passes no model descriptor, so the base class builds one from the validator and propagator.
     * CLOSE_BUTTON means the button row holds only Close.
     */
    public BalloonSettingsPropSheet(Class modelClass, ModelObjectValidator validator, ModelObjectPropagator prop) {
        super(modelClass, validator, prop, null, FormPropSheet.CLOSE_BUTTON);
    }


    /**
     * Runs inside the superclass constructor after the button row exists and before
     * initViewAdapters, which needs the editors created here.
     */
    protected void initPanels() {
        balloonSettingsPanel = makeSettingsPanel();
    }


    protected void initViewAdapters() {
        initSettingsPanelAdapters();
    }


    /**
     * Called by the tabbed base after it creates the tabbed pane. The tab has no icon, and its
     * tooltip comes from the message key.
     */
    protected void addTabs() {
        addTabPanel(balloonSettingsPanel, null, getMessage(TEXT_BALLOON_SETTINGS_TITLE_KEY), getMessage(TEXT_BALLOON_SETTINGS_KEY));
    }


    private JPanel makeSettingsPanel() {
        JPanel enclosingPanel = new JPanel();
        enclosingPanel.setLayout(new PartitionLayout(true, "p", 4));

        // Create panel holding the label/editor pairs for the balloon settings
        JPanel generalPanel = new JPanel();
        generalPanel.setLayout(new PartitionLayout(false, "p,r", 4));

        // Each getMessage call also loads messageCatalog if it is still null, so by the time the
        // ColorComboBox instances are built the field normally holds the loaded catalog.
        generalPanel.add(new JLabel(getMessage(BALLOON_STYLE_KEY)));
        balloonStyleCombo = new JComboBox();
        balloonStyleCombo.addActionListener(this);
        generalPanel.add(balloonStyleCombo);

        generalPanel.add(new JLabel(getMessage(POINTER_LOCATION_KEY)));
        pointerLocCombo = new JComboBox();
        pointerLocCombo.addActionListener(this);
        generalPanel.add(pointerLocCombo);

        generalPanel.add(new JLabel(getMessage(BALLOON_COLOR_KEY)));
        balloonColorCombo = new ColorComboBox(this.messageCatalog);
        balloonColorCombo.addActionListener(this);
        generalPanel.add(balloonColorCombo);

        generalPanel.add(new JLabel(getMessage(BORDER_COLOR_KEY)));
        borderColorCombo = new ColorComboBox(this.messageCatalog);
        borderColorCombo.addActionListener(this);
        generalPanel.add(borderColorCombo);

        generalPanel.add(new JLabel(getMessage(BORDER_THICKNESS_KEY)));
        // The 25 columns only size the field. The text is converted to an integer by the converter
        // bound in initSettingsPanelAdapters.
        borderThicknessField = new JTextField(25);
        borderThicknessField.addActionListener(this);
        generalPanel.add(borderThicknessField);

        enclosingPanel.add(generalPanel);

        return enclosingPanel;
    }


    /**
     * Every editor event triggers the mediator's apply action, but only while that action is
     * enabled; otherwise the event is dropped. Without an Apply button, this is how edits reach
     * the model.
     */
    public void actionPerformed(ActionEvent e) {
        log.debug("BSPS got actionEvent:");
        Action a = getEditForm().getModelEditMediator().getApplyAction();
        if (a.isEnabled()) {
            a.actionPerformed(e);
        }
    }


    /**
     * Binds each editor to a model aspect by name. The two enumerated combos map values through
     * LocalizedStringConverter over the lists in BalloonBorderSettings, the colour combos pass no
     * converter, and thickness goes through IntToStringConverter. The adapters are not kept in
     * fields here; each one receives the edit form's mediator.
     */
    private void initSettingsPanelAdapters() {

        new EnhancedJComboBoxAdapter(ModelAspectId.forName("balloonType"),
                                     balloonStyleCombo,
                                     EditRule.ALWAYS,
                                     new LocalizedStringConverter(messageCatalog, BalloonBorderSettings.BALLOON_TYPES),
                                     getEditForm().getModelEditMediator(),
                                     false);

        new EnhancedJComboBoxAdapter(ModelAspectId.forName("pointerLocation"),
                                     pointerLocCombo,
                                     EditRule.ALWAYS,
                                     new LocalizedStringConverter(messageCatalog, BalloonBorderSettings.POINTER_LOCATIONS),
                                     getEditForm().getModelEditMediator(),
                                     true);

        new EnhancedJComboBoxAdapter(ModelAspectId.forName("balloonColor"),
                                     balloonColorCombo,
                                     EditRule.ALWAYS,
                                     null,
                                     getEditForm().getModelEditMediator(),
                                     true);

        new EnhancedJComboBoxAdapter(ModelAspectId.forName("borderColor"),
                                     borderColorCombo,
                                     EditRule.ALWAYS,
                                     null,
                                     getEditForm().getModelEditMediator(),
                                     true);

        new JTextFieldAdapter(ModelAspectId.forName("borderThickness"),
                              borderThicknessField,
                              EditRule.ALWAYS,
                              new IntToStringConverter(false),
                              getEditForm().getModelEditMediator());

    }


    /**
     * Overrides the base path, so catalog lookups for this sheet resolve under resources/catalog/.
     */
    protected String getMessageCatalogPath() {
        return CATALOG_PATH;
    }


    /**
     * Builds the bundle name from the runtime class's simple name and loads it with this class's
     * loader. For example, resources/catalog/ plus BalloonSettingsPropSheet plus Catalog gives
     * resources/catalog/BalloonSettingsPropSheetCatalog. A failure is logged and leaves the field
     * null, so the next call tries again.
     */
    public MessageCatalog getMessageCatalog() {
        if (this.messageCatalog == null) {
            try {
                ClassLoader cl = getClass().getClassLoader();
                String name = getClass().getName();
                name = name.substring(name.lastIndexOf(".") + 1);
                name = getMessageCatalogPath() + name + CATALOG;
                messageCatalog = new MessageCatalog(name, cl);
            } catch (Exception e) {
                log.error("Couldn't get MessageCatalog", e);
            }
        }
        return messageCatalog;
    }


    /**
     * Any exception, including the one from a null catalog after a failed load, is logged and
     * replaced by the text Message Error, so building the UI does not stop on a missing key.
     */
    public String getMessage(String key) {
        String message;
        try {
            message = getMessageCatalog().getString(key);
        } catch (Exception e) {
            log.error("Couldn't get message", e);
            message = "Message Error";
        }
        return message;
    }


    /**
     * Each check only logs at debug level and never throws, so creation, edits and deletions
     * always pass validation.
     */
    public static class BalloonSettingsValidator implements ModelObjectValidator {

        public void validateModelEdit(ModelObjectAdapter adapter) throws ModelValidationException {
            log.debug("in validateModelEdited!!!!!!");
        }


        public void validateModelCreation(ModelObjectAdapter adapter) throws ModelValidationException {
            log.debug("in validateModelCreation!!!!!!");
        }


        public void validateModelDeletion(ModelObjectAdapter adapter) throws ModelValidationException {
            log.debug("in validateModelDeletion!!!!!!");
        }

    }

}
