/*
 * Shows audio metadata for a selected file in a fixed-size list. As a PropertyChangeListener it
 * reacts only to events named SelectedFileChangedProperty, passing the new File to showMetadata.
 * That method asks the shared AudioPlayer to fill a Media built from the path, then lists title,
 * artist, album, playing time and bit rate. A null, missing or directory file, absent metadata or
 * any exception leaves the list empty.
 */
package com.pelnono.guiutils;

import com.pelnono.platform.audio.AudioPlayer;
import com.pelnono.platform.media.Media;
import com.pelnono.platform.program.FileMapper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MusicPreview extends JPanel implements PropertyChangeListener
{

    static Log log = LogFactory.getLog("com.pelnono.guiutils.chooser");
    public static final int DEFAULT_WIDTH = 150;
    public static final int DEFAULT_HEIGHT = 200;

    private File file;
    private Image image;
    /**
     * One shared size for every instance, applied as preferred, minimum and maximum so layouts
     * keep the panel at 150 by 200.
     */
    private static Dimension max = new Dimension(DEFAULT_WIDTH, DEFAULT_HEIGHT);
    private JPanel mdPanel = null;
    private JList infoList = null;
    private DefaultListModel listModel = null;

    public MusicPreview()
    {
        this.setLayout(new BorderLayout(10, 5));
        listModel = new DefaultListModel();
        infoList = new JList(listModel);
        JScrollPane listScroller = new JScrollPane(infoList);
        add(listScroller, BorderLayout.CENTER);

        setBackground(Color.WHITE);

        setPreferredSize(max);
        setMinimumSize(max);
        setMaximumSize(max);

    }

    public void clear()
    {
        if (listModel != null)
        {
            listModel.clear();
        }
    }

    public void propertyChange(PropertyChangeEvent evt)
    {
        if (evt.getPropertyName().equals("SelectedFileChangedProperty"))
        {
            // The event's new value is cast to File, so the sender must supply a File or null.
            File file = (File) evt.getNewValue();
            log.debug("got a file changed event");
            showMetadata(file);
        }
    }

    private void showMetadata(File file)
    {

        AudioPlayer ap = null;
        try
        {
            // Testing null first keeps exists and isDirectory from being called on null; each of
            // these cases empties the list.
            if (file == null || !file.exists() || file.isDirectory())
            {
                //don't bother with directories
                listModel.clear();
                return;
            }
            else
            {
                ap = AudioPlayer.getInstance();
                String path = file.getPath();
                FileMapper fm = FileMapper.getInstance();
                // The Media gets both the platform path and its generic form from FileMapper, and
                // getMetadata fills it in place.
                Media m = new Media(path, fm.platformToGeneric(path));

                if (ap.getMetadata(m))
                {
                    // Clearing before adding keeps exactly five rows in this order, the last shown
                    // like 128 kbps.
                    listModel.clear();
                    listModel.addElement(m.getTitle());
                    listModel.addElement(m.getArtist());
                    listModel.addElement(m.getAlbum());
                    listModel.addElement(m.getPlayingTimeString());
                    listModel.addElement(m.getBitRate() + " kbps");

                    log.debug("Metadata is: " + m.getTitle() + m.getArtist() + m.getAlbum());
                }
                else
                {
                    listModel.clear();
                    log.debug ("No Metadata");
                    return;
                }
            }
        }
        catch (Exception e)
        {
            //errors while reading metadata clear the list
            listModel.clear();
            log.debug("Error reading metadata", e);
        }
    }
}
