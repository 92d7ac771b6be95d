/*
 * Shows one song as a small panel with a clickable icon, an artist line and a title/album line.
 * Clicking the icon plays the song through the client's shared audio player. The panel also offers
 * the song as clipboard or drag data and exposes its fields to a property sheet. All song state
 * lives in the one Media object built by initMedia, and every getter and setter reads or writes
 * it. The constructor's order matters: register actions, get the player, build the media, then
 * build the UI, because each step uses the one before it.
 */
package com.pelnono.component;

import com.pelnono.guiutils.AudioMessages;
import com.pelnono.guiutils.MouseOverLabel;
import com.pelnono.guiutils.PepperComponentEvent;
import com.pelnono.guiutils.ResizablePepperPanel;
import com.pelnono.guiutils.menu.MenuHelper;
import com.pelnono.guiutils.propsheets.PropSheetAction;
import com.pelnono.platform.audio.AudioException;
import com.pelnono.platform.audio.AudioPlayer;
import com.pelnono.platform.media.AbstractMediaPlayer;
import com.pelnono.platform.media.Media;
import com.pelnono.platform.media.MediaPlayer;
import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.ClientManager;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;

import modelobjects.framework.model.ModelObjectPropagator;
import modelobjects.layout.PartitionLayout;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MusicControls extends ResizablePepperPanel {
	static Log log = LogFactory.getLog("com.pelnono.component");

	private static final String SELECT_KEY = "Tooltip.Select";
	private static final String HTTP_PREFIX = "http://";
	private static final String URL_SEP = "/";
	private static final String START_STOP_ICON = "resources/icons/scrapbook-musicicon.png";

	private JLabel startStopButton;
	private JLabel songTitleLabel;
	private JLabel artistLabel;
	/**
	 * The order is fixed: getTransferData treats index 0 as the file-list flavor and index 1 as
	 * the MPEG stream flavor.
	 */
	private DataFlavor[] dataFlavors;
	@SuppressWarnings("unused")
	private boolean showIcon = true;
	private boolean showControls = false;

	private Media songMedia;
	private AudioPlayer audioPlayer;
	@SuppressWarnings("unused")
    private String baseDir;

	/**
	 * Set only when the song title was missing and metadata had to be fetched; the constructor
	 * then fires a change event.
	 */
	private boolean modified = false;
	private boolean autoPlay = false;

	/**
	 * Passed with songMedia to audioPlayer.play by PlayAction.
	 */
	private MediaPlayer dmp = null;
	
	public MusicControls(String songPath, String streamURL, String songTitle,
			String album, String artist, int playingTime, boolean autoPlay) {
		// Uses no border and makes the panel resizable and movable.
		this(songPath, streamURL, songTitle, album, artist, playingTime, autoPlay, false, true, true);
	}
	public MusicControls(String songPath, String streamURL, String songTitle,
			String album, String artist, int playingTime, boolean autoPlay, boolean showBorder, boolean isResizable, boolean isMoveable) {

	    super(showBorder, isResizable, isMoveable);
		setIsMusicComponent(true);
		showIcon = true;
		this.autoPlay = autoPlay;
		// Must run before initUI, because getToolBar looks up the "componentProperties" action
		// registered here.
		initActionMap();
		try {
			// If this fails, audioPlayer stays null and the error is only logged.
			audioPlayer = ClientManager.getInstance().getAudioPlayer();
		} catch (Exception e) {
			log.error("Error getting Audio player", e);
		}	
		initMedia(songPath, streamURL, songTitle, album, artist, playingTime);
		// Runs after initMedia, so the labels built by getMainUI show the media's title, album and
		// artist.
		super.initUI(getToolBar(), getMainUI());
		initDataFlavors();
		// media player handed to the audio player when playing
		dmp = new DefaultMediaPlayer();

		if (modified) {
			fireComponentChangedEvent();
		}
	}

	private void initMedia(String songPath, String streamURL, String songTitle,
			String album, String artist, int playingTime) {
		try {
		    // create media file and set properties from XML file initially:
			if (!songPath.startsWith(HTTP_PREFIX)) {
				URL songURL = null;
				// Uses the class loader the component reports, and falls back to the thread's
				// context loader when that is null.
				if(getClassLoader() != null) {
					songURL = getClassLoader().getResource(songPath);
				} else {
					songURL = Thread.currentThread().getContextClassLoader().getResource(songPath);
				}
				String absPath = null;
				if (songURL == null) {
					log.warn("Cannot find music file to initialize: " + songPath );
					songMedia = new Media(songPath, songPath);
				} else if (songURL.getProtocol().startsWith("jar")) {
					songMedia = new Media(songURL);
				} else {
					songMedia = new Media(songURL.getPath(), songPath);
				}
			} else {
				songMedia = new Media(new URL(songPath));
			}
				
				// check for the cases in which the song title is null in which case we need to fetch the title
				if (songTitle == null) {
					log.warn("no song title found in xml.. fetching metadata");
					audioPlayer.getMetadata(songMedia);
					modified = true;
				} else {
					songMedia.setStreamURL(streamURL);
					songMedia.setTitle(songTitle);
					songMedia.setAlbum(album);
					songMedia.setArtist(artist);
					songMedia.setPlayingTime(playingTime);
				}
		} catch (Exception e) {
			log.error("Error initting media object", e);
		}
	}

	protected JComponent getMainUI() {
		ClassLoader loader = getClass().getClassLoader();
		
		JPanel master = new JPanel();
		// The panel has three children in order: the play icon, the artist label and the title
		// label.
		master.setLayout(new PartitionLayout(true, "p,p,p", 2));
		
		// Making both panels non-opaque lets the parent's background show through.
		setOpaque(false);
		master.setOpaque(false);
		
		startStopButton = new MouseOverLabel(new ImageIcon(loader.getResource(START_STOP_ICON)), JLabel.CENTER);
		startStopButton.setToolTipText(getMessage(SELECT_KEY));		
		startStopButton.addMouseListener(new PlayAction(this));
		startStopButton.setOpaque(false);
		
		String songArtist = getSongArtist();	
		artistLabel = new JLabel(songArtist == null ? "" : songArtist,JLabel.CENTER);
		artistLabel.setFont(new Font("SansSerif", Font.PLAIN, 10));
		
		String songTitle = getSongTitle();
		String songAlbum = getSongAlbum();
		// The "/" separator appears only when both the title and the album are present. Title
		// "Song" with album "Best" gives "Song/Best"; "Song" with no album gives "Song"; no title
		// with album "Best" gives "Best".
		songTitleLabel = new JLabel(new StringBuffer(songTitle == null ? "" : songTitle).append((songTitle != null && songAlbum != null) ? URL_SEP : "").append(songAlbum == null ? "" : songAlbum).toString(),JLabel.CENTER);
		songTitleLabel.setFont(new Font("SansSerif", Font.PLAIN, 10));
		
		master.add(startStopButton);
		master.add(artistLabel);
		master.add(songTitleLabel);
		
		return master;
	}
	
	private void updateSongTitleLabel() {
		String songTitle = getSongTitle();
		String songAlbum = getSongAlbum();
		songTitleLabel.setText(new StringBuffer(songTitle == null ? "" : songTitle).append((songTitle != null && songAlbum != null) ? URL_SEP : "").append(songAlbum == null ? "" : songAlbum).toString());
	}
	
	private void updateArtistLabel() {
		artistLabel.setText(getSongArtist());
	}
	
	/**
	 * Reads the system clipboard in the preferred flavor. It keeps a single File whose extension
	 * the audio player supports, or, from a list, supported Files and any Media objects. When
	 * multi is false, only the first list entry is checked. It returns an empty list when comp is
	 * null, the clipboard is empty, the flavor is unsupported, or reading the data fails.
	 */
	public static List getPasteTargets(DataFlavor preferredFlavor, Component comp, boolean multi) throws Exception {

		ArrayList retList = new ArrayList();
		if (comp == null) {
			return retList;
		}
		Clipboard clipboard = comp.getToolkit().getSystemClipboard();

		Transferable transferable = clipboard.getContents(comp);

		if (transferable == null) {
			return retList;
		}

		if (!transferable.isDataFlavorSupported(preferredFlavor)) {
			log.debug(new StringBuffer()
					.append("Data flavor ")
					.append(preferredFlavor)
					.append(" not supported").toString());
			return retList;
		}

		// This call sits outside the try, so a failure to get the player reaches the caller.
		AudioPlayer ap = ClientManager.getInstance().getAudioPlayer();
		List types = ap.getSupportedFileTypes();

		try {
			Object obj = transferable.getTransferData(preferredFlavor);
			if (obj instanceof File) {
				if (isMusicFile((File) obj, types)) {
					retList.add(obj);
				}
			} else if (obj instanceof List) {
				List list = (List) obj;
				for (int i = 0; i < list.size(); ++i) {
					if (i > 0 && !multi) {
						break;
					}
					Object li = list.get(i);
					if (li instanceof File) {
						if (isMusicFile((File) li, types)) {
							retList.add(li);
						}
					} else if (li instanceof Media) {
						retList.add(li);
					}
				}
			}
		} catch (Exception e) {
		}
		return retList;
	}

	/**
	 * The file is music when the text after its last dot exactly matches an entry in the list.
	 * "song.mp3" gives "mp3", "a.tar.gz" gives "gz", and a name with no dot is never music.
	 */
	private static boolean isMusicFile(File file, List list) {
		boolean isMusic = false;

		try {
			String name = file.getName();
			String ext = null;
			int idx = name.lastIndexOf(".");
			if (idx != -1) {
				ext = name.substring(idx + 1);
				if (list.contains(ext)) {
					isMusic = true;
				}
			}
		} catch (Exception e) {
		}

		return isMusic;
	}
	
	private void updateComponentSize() {
		Dimension dim = getPreferredSize();
		// The stored X and Y positions are strings parsed as ints, so a non-numeric value throws
		// NumberFormatException.
		Rectangle rect = new Rectangle(Integer.parseInt(getComponentXPos()), Integer.parseInt(getComponentYPos()), dim.width, dim.height);
		// Fires a moved event with the panel's current position and preferred size.
		getEventSupport().fireComponentMovedEvent(new PepperComponentEvent(this, rect, false));
	}
	public void setBaseDir(String baseDir) {
		this.baseDir = baseDir;
	}
	public boolean getSupportsToolBar() {
		return true;
	}
	
	public JToolBar getToolBar() {
		// The toolbar is built on first call and reused afterwards. Its single button runs the
		// registered "componentProperties" action.
		if (toolBar == null) {
			toolBar = new JToolBar( JToolBar.HORIZONTAL );
			toolBar.setFloatable(false);
			AbstractPepperProgram program = ClientManager.getInstance()
					.getCurrentProgram();
			MenuHelper.addToolBarButton(
					toolBar, getAction("componentProperties"),
					new ImageIcon(program.getDesignResource("resources/icons/properties.png")),
					null );
		}
		return toolBar;
	}
	private void initActionMap() {
	    registerAction("componentProperties", new PropSheetAction("componentProperties", this, getMessage("componentProperties")));
	}	/**
	 * Deletes this component: stops the player if it plays this song
	 * (or if either media is unknown) and deletes the song file.
	 */
	public void delete() {
		Media playerMedia = audioPlayer.getMedia();
		try {
			if (playerMedia != null && songMedia!=null) {
			    // check to see if this music controls component being deleted is the one playing
				if (playerMedia.getPath().equals(songMedia.getPath())) {
					// Stops playback only when the player's media has the same path as this song,
					// so another song that is playing keeps playing.
					audioPlayer.stop();
				}
			} else {
					// When either media is null, the player is stopped anyway.
					audioPlayer.stop();
			}
		} catch (AudioException ae) {
		}
		// The AudioException above is ignored, so the song file is still deleted even if stopping
		// failed.
		File file = getSongFile();
		
		if (file != null && file.exists()) {
			file.delete();
		}
	}
	
	/**
	 * Releases resources used by this component; the player is stopped
	 * in delete, not here.
	 */
	public void dispose() {
	}
	public File getSongFile() {
		try {
            // URL.getFile gives a percent-encoded path. Turning "+" into "%2B" first keeps
            // URLDecoder from decoding it to a space. For example, "a+b%20c.mp3" becomes
            // "a%2Bb%20c.mp3" and then "a+b c.mp3". Decoding uses the platform's default charset.
            String filePath = songMedia.toURL().getFile();
            filePath = URLDecoder.decode(filePath.replace("+", "%2B"));
			File f = new File(filePath);
			return f;
		} catch (Exception e) {		
			// Any failure, including a null songMedia, gives null; delete and clone receive that
			// null.
			return null;
		}
	}
	
	public boolean getAutoPlay() {
		return autoPlay;
	}
	
	public void setAutoPlay(boolean state) {
		autoPlay = state;
	}
	
	public Media getSongMedia() {
		return songMedia;
	}
	public void setSongMedia(Media songMedia) {
		this.songMedia = songMedia;
	}
	public String getStreamURL() {
		log.debug("in getStreamURL - songMedia = " + songMedia);
		// Returns null when the media has no stream URL.
		URL url = songMedia.getStreamURL();
		if (url != null) {
			return url.toString();
		}
		return null;
	}
	public void setStreamURL(String streamURL) {
		songMedia.setStreamURL(streamURL);
	}	
	public String getSongPath() {
		return songMedia.getPath();
	}
	public void setSongPath(String songPath) {
		songMedia.setPath(songPath);
	}		
	public String getSongTitle() {
		return songMedia.getTitle();
	}
	public void setSongTitle(String songTitle) {
			log.debug("in setSongTitle: " + songTitle);
			songMedia.setTitle(songTitle);
			// The label exists only after getMainUI has run, so it is refreshed only then.
			if (songTitleLabel != null) {
				updateSongTitleLabel();
			}
	}
	public String getSongArtist() {
		return songMedia.getArtist();
	}
	public void setSongArtist(String artist) {
		songMedia.setArtist(artist);
		if (artistLabel != null) {
			updateArtistLabel();
		}
	}
	public String getSongAlbum() {
		return songMedia.getAlbum();
	}
	public void setSongAlbum(String album) {
		songMedia.setAlbum(album);
		if (songTitleLabel != null) {
			updateSongTitleLabel();
		}
	}
	public int getPlayingTime() {
		return songMedia.getPlayingTime();
	}
	
	private void initDataFlavors() {
		try {
			// The constructor of a DataFlavor from a MIME string can throw; in that case the error
			// is logged and dataFlavors stays null.
			dataFlavors = new DataFlavor[]{DataFlavor.javaFileListFlavor, new DataFlavor("audio/mpeg;class=java.io.InputStream", "audio mpeg")};
		} catch (Exception e) {
			log.error("Error creating data flavor", e);
		}
	}
	
	public DataFlavor[] getDataFlavors() {
		return dataFlavors;
	}
	
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException{
		if (dataFlavors[0].equals(flavor)) {
			// Decodes the path the same way getSongFile does and wraps the single File in a list,
			// as the file-list flavor expects.
			File f = new File(URLDecoder.decode(songMedia.toURL().getFile().replace("+", "%2B")));
			ArrayList list = new ArrayList();
			list.add(f);
			return list;
		} else if (dataFlavors[1].equals(flavor)) {
			// Opens a new stream on each call, and the caller is responsible for closing it.
			return songMedia.toURL().openStream();
		} else {
			throw new UnsupportedFlavorException(flavor);
		}
	}
	
	public Object clone() {
		// The song file is copied into the clipboard area. The clone then points at
		// "clipboard/<name>", which its initMedia resolves as a class-path resource.
		File file = copyFileToClipboard(getSongFile());
		String newSongPath = new StringBuffer().append("clipboard/").append(file.getName()).toString();
		// The current title is passed along, so the clone fetches metadata only if the title is
		// null.
		MusicControls clone = new MusicControls(newSongPath, getStreamURL(), songMedia.getTitle(), songMedia.getAlbum(), songMedia.getArtist(), songMedia.getPlayingTime(), getAutoPlay());
		// copyDataTo fills in the clone's inherited panel settings before it is returned.
		return (MusicControls)copyDataTo(clone);
	}

    private class DefaultMediaPlayer extends AbstractMediaPlayer {

    }

	/**
	 * A static nested class holding an explicit reference, which lets it read the panel's private
	 * player and media fields.
	 */
	private static class PlayAction extends MouseAdapter {
		private final MusicControls musicControls;

		public PlayAction(MusicControls musicControls) {
			this.musicControls = musicControls;
		}

		public void mousePressed(MouseEvent event) {
			// A press plays the song only when both coordinates are at least 36. For example, (40,
			// 50) plays, but (20, 50) is ignored.
			if (event.getX() < 36 || event.getY() < 36) {
				return;
			}
			AbstractPepperProgram program = ClientManager.getInstance()
					.getCurrentProgram();
			try {
				musicControls.audioPlayer.play(musicControls.dmp,
						musicControls.songMedia);
			} catch (AudioException e) {
				// A playback failure is reported as a status message; it is not thrown.
				program.writeStatus(AudioMessages.getMessage(program, e,
						musicControls.songMedia, "play"));
			}
		}
	}

	/**
	 * Returns a
	 * {@link com.pelnono.component.MusicControlsPropagator MusicControlsPropagator},
	 * which only propagates model edits.
	 */
	protected ModelObjectPropagator getPropSheetPropagator() {
	    return new MusicControlsPropagator();
	}

    /**
     * Shared by all instances. It is filled on the first getPropSheetClass call and reused after
     * that.
     */
    static Class propSheetClassCache;

    protected Class getPropSheetClass() {
        return propSheetClassCache == null
                   ? (propSheetClassCache =
                    classForName("com.pelnono.component.MusicControlsPropSheet"))
                       : propSheetClassCache;
    }

    protected Class getPropSheetModelClass() {
        // The sheet edits the panel's runtime class directly.
        return getClass();
    }

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // Rethrowing as an unchecked error means callers need no throws clause.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
