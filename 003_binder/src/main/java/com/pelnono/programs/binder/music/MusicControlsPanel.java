/*
 * Shows a music playback strip with artist and title text, elapsed and total time labels, a
 * progress meter and a drop-down song list, and drives whichever MediaPlayer is current. Previous,
 * play/pause, next and stop actions are registered with the BinderProgram and bound to F1 to F4.
 * Each of them fetches a player through getPlayer() and runs the player call on a new thread.
 * Player callbacks arrive at TheListener, which swaps the shared thePlayer field when playback
 * starts, clears it when playback stops, and posts its widget changes to the AWT thread with
 * SwingUtilities.invokeLater. The constructor runs initUI before it creates the listener and
 * registers it on the net playlist, and setPlayButton must supply the play/pause button before
 * playback events arrive, since the callbacks change its icon.
 */
package com.pelnono.programs.binder.music;

import com.pelnono.guiutils.IconButton;
import com.pelnono.guiutils.PopupMenuAction;
import com.pelnono.guiutils.ScrollingLabel;
import com.pelnono.platform.media.Media;
import com.pelnono.platform.media.MediaAdapter;
import com.pelnono.platform.media.MediaEvent;
import com.pelnono.platform.media.MediaException;
import com.pelnono.platform.media.MediaListener;
import com.pelnono.platform.media.MediaPlayer;
import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.ClientManager;
import com.pelnono.platform.program.NetPlaylist;
import com.pelnono.platform.program.actions.DownloadTargetAction;
import com.pelnono.programs.binder.BinderProgram;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

import modelobjects.layout.PartitionLayout;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** 
 *  This class shows a set of controls for controlling music playback.<br /> 
 */
public class MusicControlsPanel extends JPanel {
    
    // The logger
    static Log log = LogFactory.getLog( "com.pelnono.programs.binder.music" );
    
    // More resource bundle keys
    private static final String ARTIST_KEY = "Music.Label.Artist";
    /**
     * The artist and title keys give the placeholder texts the labels start with; CONNECTING_KEY
     * is shown in the title label while a stream connects.
     */
    private static final String TITLE_KEY = "Music.Label.Title";
    private static final String CONNECTING_KEY = "Music.Status.Connecting";
    
    // Icon properties
    private static final String PLAY_ICON = "design/images/toolbar/music_play.png";
    /**
     * Icon paths are resolved through binder.getDesignResource; the play and pause icons are
     * swapped on the play/pause button as playback starts, pauses, resumes, stops or ends.
     */
    private static final String PAUSE_ICON = "design/images/toolbar/music_pause.png";
    private static final String LIST_ICON = "design/images/toolbar/downarrow.png";        
    
    // Static settings
    private static final int CURRENT_SONG = 0;
    private static final int NEXT_SONG    = 1;
    private static final int PREV_SONG    = 2;
    
    /**
     * Formats second counts for the time labels: seconds times 1000 become a Date, so 125 seconds
     * prints as 02:05 when the zone offset is a whole number of hours; the pattern holds only
     * minutes within the hour and seconds.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("mm:ss");
    /**
     * These are the last elapsed and total seconds given to refreshTime. The meter reads both on
     * every paint, and totalTime is package-visible so the listener can reuse it when an event
     * carries no total.
     */
    private int elapsedTime = 0;
    int totalTime = 0;
    
    // Components
    private JLabel elapsedTimeDisplay;
    private JLabel totalTimeDisplay;
    /**
     * artistDisplay and titleDisplay are package-visible because TheListener writes their text
     * directly.
     */
    ScrollingLabel artistDisplay;
    JLabel titleDisplay;
    private ElapsedTimeMeter elapsedTimeMeter;
    private JButton listButton;

    /**
     * Fonts and colours switch between the idle logo look that clearControls sets (bold 14 point
     * grey title) and the normal look that showControls sets (plain 9 point black).
     */
    private Font normalFont;
    private Font logoFont;
    private Color normalColor = Color.black;
    private Color logoColor = new Color( 0x7E7D7A );
    
    /**
     * Gradient end colours from the look and feel, and a 64-pixel-wide strip painted with that
     * gradient; the strip is built lazily on the first paint and then tiled across the panel.
     */
    private Color backgroundColor1;
    private Color backgroundColor2;
    private BufferedImage backgroundImage;
    private int backgroundImageWidth;
    
    /**
     * The player whose callbacks this panel follows. It is set only in playbackStarted and set
     * back to null in playbackStopped unless it is a NetPlaylist; while it is null, actions ask
     * the current program for a player.
     */
    MediaPlayer thePlayer = null;
    /**
     * One listener is shared by the net playlist and every player this panel attaches to, so the
     * same object can later be removed from an old player.
     */
    private TheListener theListener = null;
    
    // Reference to button component
    JButton playPauseButton = null;

    /**
     * Both icons are loaded in initUI; listener callbacks put pauseIcon on the button while
     * playing and playIcon otherwise.
     */
    ImageIcon playIcon = null;
    ImageIcon pauseIcon = null;
    
    // Reference to binder prog
    BinderProgram binder = null;
    
    private String launchedPackageId = null;
    private boolean waitingForLaunch = false;
    
    // Constants denoting action types
    public static final String ACTION_PLAY_SONG          = "PlaySong";
    /**
     * These names are the keys the actions are registered under with the binder, and they are also
     * the message keys for the play, pause and resume tooltips.
     */
    public static final String ACTION_NEXT_SONG          = "NextSong";
    public static final String ACTION_PREV_SONG          = "PrevSong";
    public static final String ACTION_STOP_SONG          = "StopSong";
    public static final String ACTION_PAUSE_SONG         = "PauseSong";
    public static final String ACTION_RESUME_SONG        = "ResumeSong";
    
    // Tool tips
    static String PLAY_TOOLTIP;
    /**
     * The tooltip fields are static but are filled in by initUI, so they stay null until a panel
     * has been built.
     */
    static String PAUSE_TOOLTIP;
    static String RESUME_TOOLTIP;
    
    /**
     * Message keys passed to binder.getMessage for status text and dialogs when an action or a
     * stream fails.
     */
    private static final String ERROR_PLAY_SONG =
        "MusicControlsPanel.error.play";
    private static final String ERROR_PLAY_NEXT_SONG =
        "MusicControlsPanel.error.play.next";
    private static final String ERROR_PLAY_PREV_SONG =
        "MusicControlsPanel.error.play.prev";
    private static final String ERROR_SHOW_PACKAGE =
        "MusicControlsPanel.error.showpackage";
        
    /**
     * Text and title of the dialog that deviceBusy shows when the audio device is taken.
     */
    private static final String AUDIO_BUSY =
        "MusicControlsPanel.AudioBusy";
        
    private static final String AUDIO_BUSY_TITLE =
        "MusicControlsPanel.AudioBusyTitle";

    private static final String FAILED_KEY =
        "MusicControlsPanel.Status.Failed";
        
    private static final String ERROR_KEY =
        "MusicControlsPanel.Status.Error";

    private static final String LIBRARY_SECTION_ID =
        "data/package";

   /**
    *  Constructor.<br />
    *  @param binder The Binder backend object
    */    
    public MusicControlsPanel( BinderProgram binder ) {
        
        // The binder must be set before initUI, which registers actions and loads icons and
        // messages through it.
        this.binder = binder;
        
        // initUI runs before the listener exists, so no player callback can reach the panel before
        // its labels, meter and list button are built.
        initUI();
        
        // Instantiate the media listener
        theListener = new TheListener( this );
        
        // Get the current net playlist and add us as a media listener
        MediaPlayer npl = ClientManager.getInstance().getNetPlaylist();
        // The net playlist is listened to from the start, so its playback events reach the panel
        // even before any action has fetched a player; playbackStopped never removes the listener
        // from it.
        npl.addMediaListener( theListener );
    }

    /**
     * Returns the shared listener, the same instance the panel adds to and removes from players.
     */
    public MediaListener getListener() {
        return theListener;
    }

    /**
     *  Enables/disables the playback actions.<br />
     *  @param state True to enable, false to disable
     */    
    public void enablePlaybackActions( boolean state ) {
        // Looks the four actions up by the keys initUI registered them under, so it relies on
        // initUI having run; the play action covers play, pause and resume.
        binder.getAction( ACTION_PREV_SONG ).setEnabled( state );
        binder.getAction( ACTION_PLAY_SONG ).setEnabled( state );
        binder.getAction( ACTION_NEXT_SONG ).setEnabled( state );
        binder.getAction( ACTION_STOP_SONG ).setEnabled( state );
    }

    /**
     *  Initializes the UI.<br />
     */    
    public void initUI() {
        
        // One instance of each action serves both the binder's action registry and the F-key
        // bindings, so enabling or disabling it through enablePlaybackActions affects both.
        PrevAction prevAction = new PrevAction( this );
        PlayPauseAction playPauseAction = new PlayPauseAction( this );
        NextAction nextAction = new NextAction( this );
        StopAction stopAction = new StopAction( this );
        
        binder.registerAction( ACTION_PREV_SONG, prevAction, false );
        binder.registerAction( ACTION_PLAY_SONG, playPauseAction, false );
        binder.registerAction( ACTION_NEXT_SONG, nextAction, false );
        binder.registerAction( ACTION_STOP_SONG, stopAction, false );
        
        // Register the keystrokes - F1-F4
        JComponent rp = binder.getMainFrame().getRootPane();
        // The keys fire on release (the third argument is true) while the main window has focus:
        // F1 previous, F2 next, F3 play/pause and F4 stop.
        rp.registerKeyboardAction( 
            prevAction,
            KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0, true), 
            JComponent.WHEN_IN_FOCUSED_WINDOW
            );
            
        rp.registerKeyboardAction( 
            nextAction,
            KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0, true), 
            JComponent.WHEN_IN_FOCUSED_WINDOW
            );

        rp.registerKeyboardAction( 
            stopAction,
            KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0, true), 
            JComponent.WHEN_IN_FOCUSED_WINDOW
            );

        rp.registerKeyboardAction( 
            playPauseAction,
            KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0, true), 
            JComponent.WHEN_IN_FOCUSED_WINDOW
            );
            
        // Icons and tooltip texts are loaded here, before any listener callback can run, because
        // the callbacks put them on the play/pause button.
        playIcon = new ImageIcon( binder.getDesignResource(PLAY_ICON) );
        pauseIcon = new ImageIcon( binder.getDesignResource(PAUSE_ICON) );

        PLAY_TOOLTIP = binder.getMessage( ACTION_PLAY_SONG );
        PAUSE_TOOLTIP = binder.getMessage( ACTION_PAUSE_SONG );
        RESUME_TOOLTIP = binder.getMessage( ACTION_RESUME_SONG );        
        
        // Gradient colours are read from UIManager keys; paintComponent builds its background
        // strip from them.
        backgroundColor1 = 
            UIManager.getColor( "PepperMusicPanel.background1" );
            
        backgroundColor2 = 
            UIManager.getColor( "PepperMusicPanel.background2" );
        
        // The outer empty border adds 2 pixels on top and 4 on each side, outside the
        // look-and-feel border; paintComponent subtracts these insets so the gradient fills only
        // the inside.
        setBorder( new CompoundBorder(
            new EmptyBorder( 2, 4, 0, 4 ),
            UIManager.getBorder( "Pepper.border" )
        ) );
        
        // The panel is not opaque, so Swing paints whatever is behind it first; paintComponent
        // then covers the inner area with the tiled gradient and does not call the superclass.
        setOpaque( false );
        
        normalFont = new Font( "SansSerif", Font.PLAIN, 9 );
        logoFont = new Font( "SansSerif", Font.BOLD, 14 );
        
        // The artist line scrolls, while the title and time labels are AntialiasedLabels that turn
        // on text antialiasing before painting.
        artistDisplay = new ScrollingLabel( binder.getMessage( ARTIST_KEY ) );
        artistDisplay.setFont( normalFont );
        artistDisplay.setOpaque( false );

        titleDisplay = 
            new AntialiasedLabel( this, binder.getMessage(TITLE_KEY), 
            JLabel.CENTER );
            
        titleDisplay.setFont( normalFont );
        titleDisplay.setOpaque( false );
        
        // Starts at 00:00. refreshTime changes the text only when the value differs, so the
        // refreshTime(0, 0) inside clearControls leaves this initial text as it is.
        elapsedTimeDisplay = new AntialiasedLabel( this, "00:00", 
            JLabel.CENTER ); 
        elapsedTimeDisplay.setFont( normalFont );
        elapsedTimeDisplay.setOpaque( false );
        elapsedTimeDisplay.setBorder( BorderFactory.createEmptyBorder(
            0, 4, 0, 4 ) );
        
        // The total label starts empty, and refreshTime writes an empty string whenever the total
        // goes back to 0.
        totalTimeDisplay = new AntialiasedLabel( this, "", JLabel.CENTER );
        totalTimeDisplay.setFont( normalFont );
        totalTimeDisplay.setOpaque( false );
        totalTimeDisplay.setBorder( BorderFactory.createEmptyBorder(
            0, 4, 0, 4 ) );

        elapsedTimeMeter = new ElapsedTimeMeter( this );
        
        // Use PartitionLayout to make row/col layouts.
        setLayout( new PartitionLayout( true, "r,p", 0 ) );

        JPanel artistTitlePanel = new JPanel( 
            new PartitionLayout( true, "r,r", 0 ) );
            
        artistTitlePanel.setBorder( BorderFactory.createEmptyBorder() );
        artistTitlePanel.setOpaque( false );
        artistTitlePanel.add( artistDisplay );
        artistTitlePanel.add( titleDisplay );        

        // Use PartitionLayout to make row/col layouts.
        JPanel upper = 
            new JPanel( new PartitionLayout( false, "p, r", 0 ) );
        upper.setBorder( BorderFactory.createEmptyBorder(0, 4, 0, 4) ); 
        upper.setOpaque( false );

        // listButton must exist before clearControls runs at the end of this method, which hides
        // it.
        listButton = makeListButton();
        upper.add( listButton );
        upper.add( artistTitlePanel );

        // Use PartitionLayout to make row/col layouts.
        JPanel lower = new JPanel( 
            new PartitionLayout( false, "p,r,p", 0 ) );
        lower.setBorder( BorderFactory.createEmptyBorder(1, 0, 1, 0) ); 
        lower.setOpaque( false );

        // From left to right: elapsed time, meter, total time.
        lower.add( elapsedTimeDisplay );
        lower.add( elapsedTimeMeter );
        lower.add( totalTimeDisplay );

        // The upper row (list button plus artist and title) is added first, and the lower row
        // (time labels and meter) second.
        add( upper );
        add( lower );       
        
        // Leaves the panel in its idle logo state: time labels, meter and list button hidden, and
        // the title showing Pepper.
        clearControls();        
    }
    
    /**
     *  Paints the component's background.<br />
     *  @param g
     */    
    public void paintComponent( Graphics g ) {
    
        // Paints only the area inside the border insets: one gradient strip is drawn at the clip's
        // left edge and then copied rightwards until the clip width is covered.
        Insets insets = this.getInsets();
        
        int w = this.getWidth() - ( insets.left + insets.right );
        int h = this.getHeight() - ( insets.top + insets.bottom );
    
        // The strip is created once, at the inner height of the first paint, and reused for every
        // later paint; it is 64 pixels wide with the gradient running from top to bottom over that
        // height.
        if ( backgroundImage == null ) {
        
            GradientPaint gradient = 
                new GradientPaint( 0, 0, backgroundColor1, 
                    0, h, backgroundColor2, false );
            
            backgroundImageWidth = 64;
            backgroundImage = 
                getGraphicsConfiguration().createCompatibleImage( 
                    backgroundImageWidth, h );
                    
            Graphics2D gi = backgroundImage.createGraphics();
            gi.setPaint( gradient );
            gi.fillRect( 0, 0, backgroundImageWidth, h );
        }
        
        // Limits the work to the part of the inner area that needs repainting.
        Rectangle clip = g.getClipBounds().intersection(
            new Rectangle( insets.left, insets.top, w, h ) );
        
        // The first tile is drawn at the clip's x and the panel's inner top, over the full inner
        // height h.
        g.drawImage( 
            backgroundImage, 
            clip.x, 
            insets.top,
            backgroundImageWidth,
            h,
            null );
            
        // Each pass copies the painted leftmost tile dx pixels to the right. For a clip 150 pixels
        // wide, dx 64 copies 64 pixels, dx 128 copies min(64, 22) = 22, and dx 192 ends the loop
        // with all 150 covered.
        for ( int dx = backgroundImageWidth; dx < clip.width; 
            dx += backgroundImageWidth) {
                
            g.copyArea( 
                clip.x, 
                insets.top, 
                Math.min( backgroundImageWidth, clip.width - dx ), 
                h, 
                dx, 
                0 );
        }
    }    
    /**
     *  Creates the song list button.<br />
     */
    private JButton makeListButton() {
    
        // SelectSongPopupMenuAction empties and refills this popup on every press, so the menu
        // always reflects the current player.
        JPopupMenu songListMenu = new JPopupMenu();

        SelectSongPopupMenuAction songAction = 
            new SelectSongPopupMenuAction( this, songListMenu );

        songAction.putValue( Action.SHORT_DESCRIPTION, 
            binder.getMessage("SelectSongFromList") );
              
        URL image = binder.getDesignResource( LIST_ICON );            
        ImageIcon icon = new ImageIcon( image );
        // The button is borderless and not opaque, so only the arrow icon shows over the gradient.
        JButton button = new IconButton( songAction, icon );
        
        button.setOpaque( false );
        button.setBorder( null );
        
        return button;
    }
    
    /**
     *  Allows showing antialiased labels.<br />
     */
    public static class AntialiasedLabel extends JLabel {
        
        private final MusicControlsPanel panel;
        public AntialiasedLabel( 
            MusicControlsPanel panel, 
            String text, 
            int alignment ) {
                
            super( text, alignment );
            this.panel = panel;
        }

        /**
         * Sets the text antialiasing hint before JLabel paints; the cast relies on the Graphics
         * being a Graphics2D.
         */
        public void paint( Graphics g ) {
            ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, 
                                             RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            super.paint(g);
        }
    }

    /**
     *  Sets the play button.<br />
     *  @param playButton
     */
    public void setPlayButton( AbstractButton playButton ) {
        // The button must be a JButton or the cast fails. It has to be set before listener
        // callbacks update its icon, otherwise those callbacks end in an exception that their
        // runnables catch and log.
        playPauseButton = (JButton)playButton;
    }

    /**
     *  Updates the elapsed and total time of the panel.<br />
     *  <em>Must</em> be called from the AWT event thread.<br />
     *  @param newElapsedTime The elapsed playing time in seconds
     *  @param newTotalTime The total playing time in seconds.
     */
    final void refreshTime( int newElapsedTime, int newTotalTime ) {
        
        // Each half relabels and repaints the meter only when its value changed, so repeated
        // updates carrying the same second change nothing.
        if ( newElapsedTime != elapsedTime ) {
            elapsedTime = newElapsedTime;
            
            // Seconds are multiplied by 1000 in int arithmetic before becoming a Date; 90 gives
            // 90000 ms and shows 01:30.
            elapsedTimeDisplay.setText( 
            timeFormat.format( new Date( elapsedTime * 1000 ) ) );
        
            elapsedTimeMeter.repaint();
        }
        
        if ( newTotalTime != totalTime ) {
            // A zero total blanks the label, and the meter then draws only its border because it
            // skips the fill when totalTime <= 0.
            if ( newTotalTime == 0 ) {
                totalTimeDisplay.setText( "" );
            }
            else {
                totalTimeDisplay.setText( 
                    timeFormat.format( new Date( newTotalTime * 1000 ) ) );
            }
        
            // totalTime is stored before the repaint request, so the meter reads the new total
            // when it paints.
            totalTime = newTotalTime;
            elapsedTimeMeter.repaint();
        }
    }

    /**
     *  Gets the player that is the source of the event, listening to it if it
     *  is not the current player. Returns null if the source is not a player.
     *  @param event
     */
    private MediaPlayer getPlayer( MediaEvent event ) {
        // A player seen for the first time is given the shared listener, but thePlayer is not
        // changed here; playbackStarted assigns it after calling this.
        if ( event.getSource() instanceof MediaPlayer ) {
            MediaPlayer player = (MediaPlayer)event.getSource();
            if ( player != thePlayer ) {
                player.addMediaListener( theListener );
                log.debug( "Got a new player from the event" );
            }
            
            return player;
        }
        else {
            // A source that is not a player is logged and yields null: playbackStopped and
            // playbackEnded then skip their player steps, while playbackStarted stores the null as
            // thePlayer.
            log.error( "Event source not a player" );
        }
        
        return null;
    }

    /**
     *  Returns the player. If the current player is already active, we simply
     *  return it. If there's no player instance, we ask the current program for
     *  a new one.
     */
    private MediaPlayer getPlayer() {
        
        // Reuses the stored player. Otherwise it asks the current program, adds the listener to
        // the result and returns it without storing it, so thePlayer stays null until that player
        // reports playbackStarted.
        if ( thePlayer != null ) {
            log.debug( "Returning existing player" );
            return thePlayer;
        }
        else {
            // Get a new one from the internals
            AbstractPepperProgram cp = 
                ClientManager.getInstance().getCurrentProgram();
                
            // The program may return null; each action then skips its player call, though
            // StopAction still clears the controls.
            MediaPlayer player = cp.getPlayer();
            if ( player != null ) {
                log.debug( "Got a new player" );
                player.addMediaListener( theListener );
            }
            
            return player;
        }
    }
    
    /**
     *  Clears the panel's controls.<br />
     */
    final void clearControls() {
        // Resets text, fonts and visibility to the idle state; it must run on the AWT thread,
        // which is why the listener posts it with invokeLater.
        log.debug( "Clearing controls" );
        // Clear 
        refreshTime( 0, 0 );
        artistDisplay.setText( "" );
        titleDisplay.setText( "Pepper" );
        titleDisplay.setFont( logoFont );
        titleDisplay.setForeground( logoColor );
        elapsedTimeDisplay.setVisible( false );
        totalTimeDisplay.setVisible( false );
        listButton.setVisible( false );
        elapsedTimeMeter.setVisible( false );
    }
    
    /**
     *  Sets up the controls for display.<br />
     */
    final void showControls() {
        // Reverses the visual part of clearControls but leaves the label texts to the caller,
        // which sets them just before.
        titleDisplay.setFont( normalFont );
        titleDisplay.setForeground( normalColor );
        elapsedTimeDisplay.setVisible( true );
        totalTimeDisplay.setVisible( true );
        listButton.setVisible( true );
        elapsedTimeMeter.setVisible( true );
    }
    
    
    //------------------------------------------------------------------------
    //
    // Action subclasses
    //
    //------------------------------------------------------------------------
    
    
    /**
     *  Meter class to display elapsed time.<br />
     */
    private static class ElapsedTimeMeter extends JPanel {
        
        /**
         * Fixed metrics: the preferred height of 8 holds a 1-pixel border at top and bottom with
         * six colour rows between them, one row for each colour.
         */
        private final int borderThickness;
        private final int preferredHeight;
        private final int preferredWidth;
        private final Color borderColor;
        private final Color [] elapsedColors;
        private final Color [] remainingColors;
        private boolean logged;
        /**
         * The meter reads elapsedTime and totalTime straight from the owning panel on each paint.
         */
        private final MusicControlsPanel panel;
        
        public ElapsedTimeMeter( MusicControlsPanel panel ) {
        
            this.panel = panel;
        
            borderThickness = 1;
            preferredHeight = 8;
            preferredWidth = 50;
            borderColor = new Color( 0x4B555C );
            elapsedColors = new Color[] { 
                new Color( 0xDAEEF7 ), 
                new Color( 0xBEDDEA ),
                new Color( 0x9DC9DC ),
                new Color( 0x81B7CF ),
                new Color( 0x69A8C4 ),
                new Color( 0x539BBB )
            };
            
            remainingColors = new Color[] { 
                new Color( 0xC0B2B2 ), 
                new Color( 0xC7BBBB ),
                new Color( 0xD1C7C7 ),
                new Color( 0xDBD3D3 ),
                new Color( 0xE5E0E0 ),
                new Color( 0xEFEBEB )
            };
            
            logged = false;
            
            setOpaque( false );
        }
        
        public void paintComponent( Graphics g ) {
        
            Dimension size = getSize();
            
            // The 8-pixel bar is centred vertically in whatever height the layout gives; a
            // 14-pixel height puts top at 3.
            int top = ( size.height - preferredHeight ) / 2;
            size.height = preferredHeight;
            
            // Draw border
            g.setColor( borderColor );
            g.drawRect( 0, top, size.width - 1, size.height - 1 );
            
            // Not ready to draw fill. Only draw border.
            if ( panel.totalTime <= 0 ) {
                // With no known total the fill would divide by zero, so only the outline is drawn.
                return;
            }
            
            // Removes the two border columns so the fill fits inside the outline, starting at x =
            // 1.
            size.width -= 2;
            
            // Determine portion to color in.
            int elapsedWidth = 
                (( panel.elapsedTime * 100 / panel.totalTime ) * size.width / 100);
            
            // The elapsed share is a whole percent first and is then scaled. For 90 of 240 seconds
            // in a 52-pixel meter, the width is 50, 9000/240 = 37 percent, and 37*50/100 = 18
            // pixels elapsed, leaving 32 remaining.
            int remainingWidth = size.width - elapsedWidth;
            
            // Draw elapsed into meter
            int elapsedCount = elapsedColors.length;
            // Rows go downward from top + 1, one pixel each in its own colour, so the six colours
            // form a vertical gradient across the elapsed part.
            for ( int i = 0; i < elapsedCount; i++ ) {
                g.setColor( elapsedColors[i] );
                g.fillRect( 1, top + 1 + i, elapsedWidth, 1 );
            }

            // Draw remaining into meter
            int remainingCount = remainingColors.length;
            // The remaining part starts right after the elapsed width and uses its own six rows of
            // colour.
            for ( int i = 0; i < remainingCount; i++ ) {
                g.setColor( remainingColors[i] );
                g.fillRect( 1 + elapsedWidth, top + 1 + i, remainingWidth, 1 );
            }
        }

        /**
         * The preferred size is fixed at 50 by 8; the layout may stretch the width, and the fill
         * scales to it.
         */
        public Dimension getPreferredSize() {
            return new Dimension( preferredWidth, preferredHeight );
        }        
    }
    

    /**
     *  Action class to stop a song.<br />
     */
    static class StopAction extends AbstractAction {

        final MusicControlsPanel panel;

        public StopAction( MusicControlsPanel panel ) {
            this.panel = panel;
        }

        public StopAction( MusicControlsPanel panel, String name ) {
            super( name );
            this.panel = panel;
        }
    
        public void actionPerformed( ActionEvent ae ) {
            
            // Stop runs on its own thread when a player is found, and a MediaException message
            // goes to the status line.
            final MediaPlayer player = panel.getPlayer();
            if ( player != null ) {
                Thread t = new Thread( new Runnable() {
                    public void run() {
                        try {
                            player.stop();
                        }
                        catch ( MediaException e ) {
                            panel.binder.writeStatus( e.getMessage() );
                        }
                    }
                }, "MusicControls Stop" );
                t.start();
            }
            // Controls are cleared at once on the AWT thread, whether or not a player was found or
            // the stop has finished.
            panel.clearControls();
        }
    }


    /**
     *  Action class to start a song.<br />
     */
    static class PlayPauseAction extends AbstractAction {
        
        private boolean playing;
        
        final MusicControlsPanel panel;

        public PlayPauseAction( MusicControlsPanel panel ) {
            this.panel = panel;
            playing = false;
            // The action's name is its registration key, ACTION_PLAY_SONG.
            putValue( Action.NAME, ACTION_PLAY_SONG );
        }
    
        /**
         * The state is read on the worker thread: PLAYING pauses, PAUSED resumes, STOPPED plays,
         * and any other state does nothing. The icon change comes later from the listener's
         * paused, resumed or started callback.
         */
        public void actionPerformed( ActionEvent ae ) {
            
            final MediaPlayer player = panel.getPlayer();
            if ( player == null ) {
                return;
            }

            Thread t = new Thread( new Runnable() {
                public void run() {
                int playerState = player.getState();
                log.debug( "Player state: " + playerState );
                try {
                    if ( playerState == MediaPlayer.PLAYING ) {
                        player.pause();
                    }
                    else if ( playerState == MediaPlayer.PAUSED ) {
                        player.resume();
                    }
                    else if ( playerState == MediaPlayer.STOPPED ) {
                        player.play();
                    }
                }
                catch ( MediaException e ) {
                    panel.binder.writeStatus( e.getMessage() );
                }
                }
            }, "MusicControls Play" );
            t.start();
        }
    }


    /**
     *  Action class to go to next song.<br />
     */
    static class NextAction extends AbstractAction {
        
        final MusicControlsPanel panel;

        public NextAction( MusicControlsPanel panel ) {
            this.panel = panel;
        }

        public void actionPerformed( ActionEvent ae ) {
            
            // Like the other player actions, it returns when no player is found, and otherwise
            // calls forward on a named thread so the AWT thread is not held while the player
            // changes item.
            final MediaPlayer player = panel.getPlayer();
            if ( player == null ) {
                return;
            }

            Thread t = new Thread( new Runnable() {
                public void run() {
                    try {
                        player.forward();
                    }
                    catch ( MediaException e ) {
                        panel.binder.writeStatus( e.getMessage() );
                    }
                }
            }, "MusicControls Next" );
            t.start();
        }
    }


    /**
     *  Action class to go to previous song.<br />
     */
    static class PrevAction extends AbstractAction {
        
        final MusicControlsPanel panel;

        public PrevAction( MusicControlsPanel panel ) {
            this.panel = panel;
        }

        public void actionPerformed( ActionEvent ae ) {
        
            // Same pattern as NextAction, calling back instead of forward; failures go to the
            // status line.
            final MediaPlayer player = panel.getPlayer();
            if ( player == null ) {
                return;
            }

            Thread t = new Thread( new Runnable() {
                public void run() {
                    try {
                        player.back();
                    }
                    catch ( MediaException e ) {
                        panel.binder.writeStatus( e.getMessage() );
                    }
                }
            }, "MusicControls Prev" );
            t.start();
        }
    }


    /**
     *  Inner class to listen to the player. All callbacks from
     *  media player components are routed through this class. UI updates
     *  are invoked later so that they happen on the AWT thread.<br />
     */
    static class TheListener extends MediaAdapter {
        
        final MusicControlsPanel panel;

        TheListener( MusicControlsPanel panel ) {
            this.panel = panel;
        }

        /**
         * While a stream connects, the media title goes in the artist line, the connecting message
         * goes in the title line, and the controls are shown.
         */
        public void streamConnecting( final MediaEvent event ) {
        
            SwingUtilities.invokeLater( new Runnable() {
                public void run() {
                    try {
                        // Show the media title
                        panel.artistDisplay.setText( event.getMedia().getTitle() );
                        panel.titleDisplay.setText( 
                            panel.binder.getMessage( CONNECTING_KEY ) );
                        panel.showControls();
                    }
                    catch ( Exception e ) {
                        log.error( "Couldn't set stream text", e );
                    }
                }
            } );
        }
        
        /**
         * Unlike streamConnecting, this leaves control visibility as it is and only changes the
         * texts to the failure message and the media title.
         */
        public void streamFailed( final MediaEvent event ) {
        
            SwingUtilities.invokeLater( new Runnable() {
                public void run() {
                    try {
                        // Show the media title
                        panel.titleDisplay.setText( 
                            panel.binder.getMessage( FAILED_KEY ) );
                        panel.artistDisplay.setText( event.getMedia().getTitle() );
                    }
                    catch ( Exception e ) {
                        log.error( "Couldn't set stream failure text", e );
                    }
                }
            } );
        }

        /**
         * totalTime is read on the callback thread before posting, so the refresh keeps the total
         * as it was then; only the elapsed time and, when present, the stream title change.
         * Exceptions are swallowed.
         */
        public void streamTitleChanged( final MediaEvent event ) {

            // Capture the current total time for the update
            final int finalTotalTime = panel.totalTime;
        
            SwingUtilities.invokeLater( new Runnable() {
                public void run() {
                    try {
                        String streamTitle = event.getStreamTitle();
                        
                        if ( streamTitle != null ) {
                            panel.titleDisplay.setText( streamTitle );
                        }    
                        
                        // Refresh the time
                        panel.refreshTime( event.getElapsedTime(), finalTotalTime );
                    }
                    catch ( Exception e ) {
                    }
                }
            } );        
        }
    
        public void playbackStarted( final MediaEvent event ) {
            
            MediaPlayer player = panel.getPlayer( event );
            
            // Ensure that we clear the old player
            if ( panel.thePlayer != null && player != panel.thePlayer ) {
                // When a different player starts, the old one loses the listener before it is
                // stopped. Otherwise its stop event could reach playbackStopped, which would set
                // thePlayer to null after it had been switched to the new player.
                final MediaPlayer oldPlayer = panel.thePlayer;
                oldPlayer.removeMediaListener( panel.theListener );
                Thread t = new Thread( new Runnable() {
                    public void run() {
                        try {
                            oldPlayer.stop();
                        }
                        catch ( MediaException e ) {
                        }
                    }
                }, "MusicControls playback start" );
                t.start();
            }
            
            // Set the new one as our player
            panel.thePlayer = player;
            
            // thePlayer was assigned on the callback thread just above, outside this runnable, so
            // actions see the new player at once; only the widget updates are queued.
            SwingUtilities.invokeLater( new Runnable() {
            public void run() {
                try {
                
                    // Set the initial display                
                    Media media = event.getMedia();
                    if ( media != null ) {
                    
                        String titleText = media.getTitle();
                        String artistText = media.getArtist();

                        // For a shoutcast stream, the station title goes to the artist line and
                        // the title line shows the host of the stream URL.
                        if ( media.getType().equals( "shoutcast" ) ) {
                            artistText = titleText;
                            titleText = media.getStreamURL().getHost();
                        }
                        else {
                            String albumText = media.getAlbum();
                            // Title and album are joined with a slash only when both exist: Song
                            // and Album give Song/Album, an album alone gives Album, and neither
                            // gives an empty string.
                            titleText = (( titleText == null ) ? "" : titleText ) + 
                                (( titleText != null && albumText != null ) ? "/" : "" ) + 
                                (( albumText == null ) ? "" : albumText ) ;
                        }
                            
                        // If the media has no artist info, set the artist 
                        // display to an empty string
                        panel.artistDisplay.
                            setText( (artistText == null) ? "" : artistText );
                            
                        panel.titleDisplay.setText( titleText );
                        // Elapsed time restarts at 0, and the total comes from the media's playing
                        // time.
                        panel.refreshTime( 0, media.getPlayingTime() );
                        panel.showControls();    
                    }
                    
                    // The button switches to pause even when the event carried no media.
                    panel.playPauseButton.setIcon( panel.pauseIcon );
                    panel.playPauseButton.setToolTipText( PAUSE_TOOLTIP );
                }
                catch ( Exception e ) {
                    log.error( "Error during playbackStarted", e );
                }
            }
            } );
        }
    
        public void playbackPaused( MediaEvent event ) {
            
            log.debug( "playback paused" );
            
            // Changes icon for pause button
            SwingUtilities.invokeLater( new Runnable() {
                public void run() {
                    try {
                        panel.playPauseButton.setIcon( panel.playIcon );
                        panel.playPauseButton.setToolTipText( RESUME_TOOLTIP );
                    }
                    catch ( Exception e ) {
                        log.debug( "Error during playbackPaused" , e );
                    }
                }
            } );
        }

        public void playbackResumed( MediaEvent event ) {
        
            log.debug( "playback resumed" );
        
            // Changes icon for play button
            SwingUtilities.invokeLater( new Runnable() {
                public void run() {
                    try {
                        panel.playPauseButton.setIcon( panel.pauseIcon );
                        panel.playPauseButton.setToolTipText( PAUSE_TOOLTIP );
                    }
                    catch ( Exception e ) {
                        log.debug( "Error during playbackResumed", e );
                    }
                }
            } );
        }
            
        /**
         * playlistEnd, deviceBusy and playbackError call this first, so it also handles their
         * detaching and icon reset.
         */
        public void playbackStopped( MediaEvent event ) {
        
            log.debug( "playback stopped" );
            
            // Get the player from the event
            MediaPlayer player = panel.getPlayer( event );
            
            // Remove ourself and clear out the reference to the player. We
            // do not need to remove if it is NetPlaylist - it is never removed, and it stays the
            // player, so Play plays its list again and Next and Previous move in it.
            if ( player != null && !( player instanceof NetPlaylist ) ) {
                player.removeMediaListener( panel.theListener );
                // The next action asks the current program for a player again.
                panel.thePlayer = null;
            }
            
            // Change icon to play button
            SwingUtilities.invokeLater( new Runnable() {
                public void run() {
                try {
                    panel.playPauseButton.setIcon( panel.playIcon );
                    panel.playPauseButton.setToolTipText( PLAY_TOOLTIP );
                }
                catch ( Exception e ) {
                    log.error( "Error during playbackStopped", e );
                }
                }
            } );
        }

        /**
         * The icon change is queued first, then forward runs on a new thread to start the next
         * item. On a MediaException, the status line gets its message and playbackEnded runs again
         * with the same event, which queues the icon update and tries forward on another thread;
         * other exceptions are only logged.
         */
        public void playbackEnded( final MediaEvent event ) {
            
            log.debug( "playback ended" );
            
            // Changes icon for play button
            SwingUtilities.invokeLater( new Runnable() {
                public void run() {
                try {
                    panel.playPauseButton.setIcon( panel.playIcon );
                    panel.playPauseButton.setToolTipText( PLAY_TOOLTIP );
                }
                catch ( Exception e ) {
                    log.error( "Error during playbackStopped", e );
                }
                }
            } );
            
            // Get the player from the event
            final MediaPlayer player = panel.getPlayer( event );

            // Change song on non-event thread
            if ( player != null ) {
                Thread t = new Thread( new Runnable() {
                public void run() {
                try {            
                    player.forward();
                }
                catch ( MediaException e ) {
                    panel.binder.writeStatus( e.getMessage() );
                    playbackEnded( event );
                }
                catch ( Exception e ) {
                    log.error( "Error playing song", e );
                }
                }
                }, "MusicControls playback end" );
                t.start();
            }        
        }

        /**
         * Prefers the media's own playing time as the total; without media, the last known total
         * is kept.
         */
        public void playbackTimeUpdate( final MediaEvent event ) {
        
            SwingUtilities.invokeLater( new Runnable() {
            public void run() {
                Media m = event.getMedia();
                if ( m != null ) {
                    // Get the total time from the media object
                    panel.refreshTime( event.getElapsedTime(), m.getPlayingTime() );
                }
                else {
                    panel.refreshTime( event.getElapsedTime(), panel.totalTime );
                }
            }
            } );
        }

        // Called when the player has finished playing a playlist
        public void playlistEnd( MediaEvent event ) {
        
            // playbackStopped queues its icon update before this runnable is posted, so on the AWT
            // thread the icon reset happens before the controls are cleared.
            log.debug( "playlist end" );
            
            // Treat as playback stopped
            playbackStopped( event );
            
            SwingUtilities.invokeLater( new Runnable() {
            public void run() {
                try {
                    panel.clearControls();
                }
                catch ( Exception e ) {
                }
            }
            } );
        }

        /**
         * Uses the same stop handling, then the idle state and a plain message dialog; the dialog
         * is opened from the queued runnable, so it appears on the AWT thread.
         */
        public void deviceBusy( MediaEvent event ) {
            log.debug( "device busy" );
            playbackStopped( event );
            
            SwingUtilities.invokeLater( new Runnable() {
            public void run() {
            try {
                panel.clearControls();
                
                JOptionPane.showMessageDialog( 
                    panel.binder.getMainFrame(), 
                    panel.binder.getMessage( AUDIO_BUSY ), 
                    panel.binder.getMessage( AUDIO_BUSY_TITLE ),
                    JOptionPane.PLAIN_MESSAGE );
            }
            catch ( Exception e ) {
            }
            }
            } );
        }
    
        public void playbackError( MediaEvent event ) {
            log.debug( "playback error" );
            playbackStopped( event );
            
            SwingUtilities.invokeLater( new Runnable() {
            public void run() {
                panel.clearControls();
            }
            } );
            
            // The status message is written directly on the callback thread, while clearControls
            // is queued.
            panel.binder.writeStatus( 
                panel.binder.getMessage( ERROR_KEY ) );
        }
    }    


    /**
     *  Action class that fills and shows the song list popup menu.<br />
     */
    static class SelectSongPopupMenuAction extends PopupMenuAction {

        /**
         * Caps the song entries at 20; a trailing "..." item appears when more remain.
         */
        private int MAX_ITEMS; // Limit on number of items returned in menu
        private final MusicControlsPanel panel;

        public SelectSongPopupMenuAction( MusicControlsPanel panel, 
                                          JPopupMenu popup ) {
            super( "", popup );
            this.panel = panel;
            MAX_ITEMS = 20;
        }

        public void actionPerformed( ActionEvent event ) {
            // With no player that has reported playbackStarted there is nothing to list, so the
            // menu is left alone and the superclass action is not invoked.
            if ( panel.thePlayer == null ) {
                return;
            }

            JPopupMenu menu = getPopupMenu();
            menu.removeAll();
            
            boolean addSeparator = false;
            Media currentMedia = panel.thePlayer.getMedia();
            String currentMediaPath = null;
            // The current item is identified by its path, or by its stream path when it has no
            // path; that key later disables the matching playlist entry.
            if ( currentMedia != null ) {
                currentMediaPath = currentMedia.getPath();
                if ( currentMediaPath == null ) {
                    currentMediaPath = currentMedia.getStreamPath();
                }
            }
            
            // Are we a radio station?
            boolean isRadio = 
                ( currentMedia != null && currentMedia.getType().equals( "shoutcast" ) );
                
            if ( !isRadio ) {
                if ( currentMedia != null ) {
                    URL url = currentMedia.toURL();
                    // A download entry is offered only for non-shoutcast media whose URL has a
                    // non-empty host.
                    if ( !"".equals( url.getHost() ) ) {
                        // The binder's shared DownloadMusic action is reused and reconfigured with
                        // this media's URL each time the menu opens; the cast requires it to be a
                        // DownloadTargetAction.
                        DownloadTargetAction action = (DownloadTargetAction)panel.binder.getAction( "DownloadMusic" );    
                        menu.add( action );
                        action.setEnabled( true );
                        action.setPackageType( "music" );
                        action.setShowDownloadPage( true );
                        action.setTargetURL( url.toExternalForm() );
                        
                        addSeparator = true;
                        
                    }
                }
            }
            
            NetPlaylist npl = ClientManager.getInstance().getNetPlaylist();
            // Saving the list is offered only when the current player is the net playlist and it
            // has a location; the radio flag is passed on to the save action.
            if ( npl != null && npl == panel.thePlayer && npl.getLocation() != null ) {
                SaveSongListAction action = (SaveSongListAction)panel.binder.getAction( SaveSongListAction.ACTION_KEY );    
                menu.add( action );
                action.setEnabled( true );
                action.setTargetURL( npl.getLocation() );
                action.setIsRadio( isRadio );
                
                addSeparator = true;
            }
            
            // A single separator follows the download and save entries when either of them was
            // added.
            if ( addSeparator ) {
                menu.addSeparator();
            }
            
            // The toggle entries are built fresh each time, so their labels show the mode at the
            // moment the menu opens.
            if ( panel.thePlayer.supportsShuffleMode() ) {
                menu.add( new ShufflePlayAction( panel, panel.thePlayer ) );
            }
            if ( panel.thePlayer.supportsContinuousMode() ) {
                menu.add( new ContinuousPlayAction( panel, panel.thePlayer ) );
            }
            
            // Get an iterator.
            Iterator iter = panel.thePlayer.getPlaylistIterator();
            // A null iterator ends the method here, without reaching super.actionPerformed.
            if ( iter == null ) {
                // No play list - this player not implemented
                return;
            }

            int itemCount = 0;                  // Limit count
            Media item = null;                  // Media item in iterator
            String title = null;
            PlaySongAction theAction = null;    // Action to handle select
            
            while ( iter != null && iter.hasNext() && itemCount < MAX_ITEMS ) {
                // A separator goes before the first song only if the shuffle entry was added.
                if ( itemCount == 0 && panel.thePlayer.supportsShuffleMode() ){
                    // Add separator between shuffle button and playlist.
                    menu.addSeparator();
                }                
                
                item = (Media)iter.next();
                
                title = item.getTitle();
                if ( title == null ) {
                    // Untitled items fall back to the text of their stream URL.
                    title = item.getStreamURL().toString();
                }
                
                int len = title.length();
                // Titles over 50 characters keep the first and last 25 characters with "..."
                // between them, so a 60-character title becomes 53 characters.
                if ( len > 50 ) {
                    title = title.substring(0, 25) + "..." + title.substring(len - 25);
                }
                theAction = new PlaySongAction( panel, title, item );
                menu.add( theAction );

                itemCount++;

                // The entry for the item now playing is disabled, matched by path or stream path
                // against currentMediaPath.
                if ( currentMediaPath != null ) {
                    String path = item.getPath();
                    if ( path == null ) {
                        path = item.getStreamPath();
                    }
                    
                    if ( path != null ) {
                        if ( path.equals( currentMediaPath ) ) {
                            theAction.setEnabled( false );
                        }
                    }
                }
            }
            
            // When MAX_ITEMS was reached with items left, a plain "..." item marks that the list
            // was cut short.
            if ( iter != null && iter.hasNext() && itemCount >= MAX_ITEMS ) {
                menu.add( "..." );
            }

            // Hands over to PopupMenuAction once the menu is filled.
            super.actionPerformed( event );
        }
    }


    /**
     *  Action class for toggle shuffle play.<br />
     */
    static class ShufflePlayAction extends AbstractAction {
        
        MediaPlayer player;
        private final MusicControlsPanel panel;
        
        ShufflePlayAction( MusicControlsPanel panel, MediaPlayer player ) {
            super( "" );
            this.panel = panel;
            this.player = player;
            updateLabel();
        }
        
        /**
         * The label names what a click will do: with shuffle on it reads ShuffleOff, otherwise
         * ShuffleOn. It is set once, at construction.
         */
        private void updateLabel() {
            
            if ( player != null && player.supportsShuffleMode() ) {
                boolean mode = player.getShuffleMode();
                if ( mode ) {
                    putValue( Action.NAME, 
                        panel.binder.getMessage( "ShuffleOff" ) );
                }
                else {
                    putValue( Action.NAME, 
                        panel.binder.getMessage( "ShuffleOn" ) );
                }
            }
        }
        
        public void actionPerformed( ActionEvent event ) {
            if ( player != null ) {
                // Flips the player's mode. The label is not refreshed here, but the next opening
                // of the menu builds a new action with the current label.
                boolean mode = player.getShuffleMode();
                player.setShuffleMode( !mode );
            }
        }
    }


    /**
     *  Action class for toggle continuous play.<br />
     */
    static class ContinuousPlayAction extends AbstractAction {
        
        MediaPlayer player;
        private final MusicControlsPanel panel;
        
        ContinuousPlayAction( MusicControlsPanel panel, MediaPlayer player ) {
            super( "" );
            this.panel = panel;
            this.player = player;
            updateLabel();
        }
        
        /**
         * Same labelling rule as ShufflePlayAction, using the continuous mode and the
         * ContinuousOff and ContinuousOn messages.
         */
        private void updateLabel() {
            
            if ( player != null && player.supportsContinuousMode() ) {
                boolean mode = player.getContinuousMode();
                if ( mode ) {
                    putValue( Action.NAME, 
                        panel.binder.getMessage( "ContinuousOff" ) );
                }
                else {
                    putValue( Action.NAME, 
                        panel.binder.getMessage( "ContinuousOn" ) );
                }
            }
        }
        
        public void actionPerformed( ActionEvent event ) {
            if ( player != null ) {
                boolean mode = player.getContinuousMode();
                player.setContinuousMode( !mode );
            }
        }
    }


    /**
     *  Action class to show the package associated with this song.<br />
     */
    static class ShowPackageAction extends AbstractAction {

        private Integer pid;
        private final MusicControlsPanel panel;
        
        ShowPackageAction( MusicControlsPanel panel, Integer pid ) {
            super( panel.binder.getMessage( "ShowPackage" ) );
            this.panel = panel;
            this.pid = pid; 
        }

        /**
         * pid is unboxed inside the try, so a null id ends in the catch, which logs it and writes
         * the show-package error to the status line.
         */
        public void actionPerformed( ActionEvent ae ) {
            try {
                panel.binder.setCurrentProcess( pid.intValue() );
            }
            catch ( Exception e ) {
                log.error( "Error showing package", e );
                panel.binder.writeStatus( 
                    panel.binder.getMessage( ERROR_SHOW_PACKAGE ) );
            }
        }
    }

    /**
     *  Action class to play a given song.<br />
     */
    static class PlaySongAction extends AbstractAction {
        
        Media media;
        
        final MusicControlsPanel panel;

        PlaySongAction( MusicControlsPanel panel, String name, Media media ) {
            super( name );
            this.panel = panel;
            this.media = media;
        }
        
        public void actionPerformed( ActionEvent event ) {
            Thread t = new Thread( new Runnable() {
                public void run() {
                    try {            
                        // Reads panel.thePlayer when the thread runs. Any exception, including one
                        // from a null player, is logged and reported as the play-song error.
                        panel.thePlayer.play( media );
                    }
                    catch ( Exception e ) {
                        log.error( "Error playing song", e );
                        panel.binder.writeStatus( 
                            panel.binder.getMessage( ERROR_PLAY_SONG ) );
                    }
                }
            }, "MusicControls play action" );
            t.start();
        }
    }
}
