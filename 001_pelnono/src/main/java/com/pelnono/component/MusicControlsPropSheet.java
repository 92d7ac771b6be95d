package com.pelnono.component;

import com.pelnono.guiutils.propsheets.PepperPanelPropSheet;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import modelobjects.framework.EditRule;
import modelobjects.framework.model.ModelAspectId;
import modelobjects.framework.model.ModelObjectPropagator;
import modelobjects.framework.model.ModelObjectValidator;
import modelobjects.framework.swing.JCheckBoxAdapter;
import modelobjects.framework.swing.JTextFieldAdapter;
import modelobjects.layout.PartitionLayout;

/**
 * <code>MusicControlsPropSheet</code> defines a music properties sheet
 * for {@link com.pelnono.component.MusicControls music model objects}. 
 */
public class MusicControlsPropSheet extends PepperPanelPropSheet {
    private final static String SONG_SETTINGS_KEY = "Label.SongSettings";
    private final static String SONG_SETTINGS_TITLE_KEY = "Title.SongSettings";
    private final static String AUTO_PLAY_KEY = "Label.AutoPlay";
    private final static String ARTIST_KEY = "Label.Artist";
    private final static String ALBUM_KEY = "Label.Album";
    private final static String TITLE_KEY = "Label.SongTitle";

    private JPanel generalPanel;
    private JCheckBox autoPlayCheckbox;
    private JTextField artistField;
    private JTextField albumField;
    private JTextField titleField;

    /**
     * Constructor. 
     * 
     * @param modelClass the model class of objects edited by this 
     *        property sheet.
     * @param validator a validator for checking edit state changes
     * @param prop a propagator for propageting model object updates.  
     */   
    public MusicControlsPropSheet(Class modelClass, ModelObjectValidator validator, ModelObjectPropagator prop) {
        super(modelClass, validator, prop);
     }

    /**
     * Initilises all of the sheet's panels.
     */
    protected void initPanels() {
        super.initPanels();
        // The fields created here are bound in initMusicPanelAdapters, so this must have run
        // before initViewAdapters.
        generalPanel = makeMusicPanel();
    }

    /**
     * Initilises all of the sheet's view adapters.
     */
    protected void initViewAdapters() {
        super.initViewAdapters();
        initMusicPanelAdapters();
    }

    /**
     * Adds all of the sheet's tabbed panels to the properties form.
     */
    protected void addTabs() {
        super.addTabs();
        // Index 0 makes song settings the first tab, ahead of those added by the superclass.
        insertTabPanel(generalPanel, null,                
                        getMessage(SONG_SETTINGS_TITLE_KEY),
                        getMessage(SONG_SETTINGS_KEY), 
                        0); 
    }

    private JPanel makeMusicPanel() {
        // to layout the whole panel
        JPanel enclosingPanel = new JPanel();
        enclosingPanel.setLayout(new PartitionLayout(true,"p", 4));
        
        // to layout the general panel
        JPanel generalPanel = new JPanel();
        // Children are added as label and field pairs; new rows must keep that order so each label
        // stays beside its field.
        generalPanel.setLayout(new PartitionLayout(false,"p,r", 4));

        // add autoplay checkbox
        generalPanel.add(new JLabel(getMessage(AUTO_PLAY_KEY)));
        autoPlayCheckbox = new JCheckBox();
        generalPanel.add(autoPlayCheckbox);

        // add artist field
        generalPanel.add(new JLabel(getMessage(ARTIST_KEY)));
        artistField = new JTextField(25);                
        generalPanel.add(artistField);
        
        // add album field
        generalPanel.add(new JLabel(getMessage(ALBUM_KEY)));
        albumField = new JTextField(25);                
        generalPanel.add(albumField);
        
        // add title field
        generalPanel.add(new JLabel(getMessage(TITLE_KEY)));
        titleField = new JTextField(25);                
        generalPanel.add(titleField);

        enclosingPanel.add(generalPanel);
        return enclosingPanel;
    }

    /**
     * Initialises the physical view adapters for all of the music panel's
     * editable fields.
     */
    private void initMusicPanelAdapters() {
        // Each aspect name mirrors a MusicControls accessor pair, such as getAutoPlay/setAutoPlay
        // and getSongArtist/setSongArtist. Renaming either side breaks the binding. The artist,
        // album and title setters also refresh the visible labels.
        new JCheckBoxAdapter(ModelAspectId.forName("autoPlay"), autoPlayCheckbox, EditRule.ALWAYS, null, getEditForm().getModelEditMediator());
        new JTextFieldAdapter(ModelAspectId.forName("songArtist"), artistField, EditRule.ALWAYS, null, getEditForm().getModelEditMediator());
        new JTextFieldAdapter(ModelAspectId.forName("songAlbum"), albumField, EditRule.ALWAYS, null, getEditForm().getModelEditMediator());
        new JTextFieldAdapter(ModelAspectId.forName("songTitle"), titleField, EditRule.ALWAYS, null, getEditForm().getModelEditMediator());
    }

    /** 
     * Returns the messages catalog path.
     */
    protected String getMessageCatalogPath() {
        return "resources/catalog/";
    }
}
