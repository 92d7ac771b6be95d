/*
 * A modal dialog that lists songs from a music package in a checkable table and, on OK, copies
 * each checked song's file into the calling program's current page folder, then adds it to that
 * page. getTablePanel uses the first package of type "music". If that package is already running
 * its songs load at once; otherwise it is launched, and MusicProcessListener loads them on the
 * Swing event thread once it starts. loadDataFromLibrary fills songElts, which getMediaList later
 * searches by page id. On OK the steps run in a fixed order: checked ids become Media, files are
 * copied and their paths rewritten, then each survivor is handed to the caller.
 */
package com.pelnono.component;

import com.pelnono.guiutils.StyleMap;
import com.pelnono.guiutils.browser.Checked;
import com.pelnono.platform.i18n.MessageCatalog;
import com.pelnono.platform.media.Media;
import com.pelnono.platform.page.Page;
import com.pelnono.platform.process.ProcessEvent;
import com.pelnono.platform.process.ProcessListener;
import com.pelnono.platform.process.ProcessMgr;
import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.ObjectAdder;
import com.pelnono.platform.program.PackageInstance;
import com.pelnono.platform.program.PackageLocator;
import com.pelnono.platform.program.PepperProgramException;
import com.pelnono.platform.util.Env;
import com.pelnono.platform.util.FileUtils;
import com.pelnono.platform.util.NameValue;
import com.pelnono.platform.xml.InvalidElementException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import modelobjects.layout.PartitionLayout;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Element;

/**
 * A dialog for adding music to a program.  In the current implementation,
 * music tracks in the Music Library are checked in the list, then added
 * by copying the files for each track to the package from the Library.
 *
 */
public class AddMusicDialog extends JDialog
{

    /**
     * One logger under the package's category name, shared by every instance of the dialog.
     */
    static Log log = LogFactory.getLog("com.pelnono.component");

    /**
     * Keys into this dialog's message catalog, resolved through getMessage.
     */
    private final static String DLG_TITLE = "Text.Title";
    private final static String SELECT_LABEL = "Text.SelectLabel";
    private final static String CANCEL_STR = "Text.Cancel";
    private final static String OK_STR = "Text.OK";
    private final static String NO_SHAREABLE_MUSIC = "Message.NoShareableMusic";
    private final static String TITLE_COLUMN_LABEL = "Text.TitleColumn";
    private final static String ARTIST_COLUMN_LABEL = "Text.ArtistColumn";
    private final static String ALBUM_COLUMN_LABEL = "Text.AlbumColumn";
    private final static String GENRE_COLUMN_LABEL = "Text.GenreColumn";

    /**
     * Page type requested from the library, and the substring looked for in the calling program's
     * type.
     */
    private final static String SONGS_TYPE = "songs";
    private final static String SCRAPBOOK_TYPE = "scrapbook";

    private JButton cancelButton;
    private JButton okButton;
    private JPanel tablePanel;
    /**
     * songElts holds the library's song elements left after filtering, and getMediaList matches
     * checked ids against it; library stays null until a running music package is found or its
     * launch is reported.
     */
    private MusicTable table;
    private List songElts;
    /**
     * Cast to AbstractPepperProgram in several places, so the object passed in must be one.
     */
    private ObjectAdder caller;
    private PackageInstance library;
    private ActionListener cancelActionListener;


    /**
     * Constructor for the dialog
     *
     * @param ref       The parent frame for the dialog
     * @param caller    The object the selected media are added to; it must
     *                  also be an AbstractPepperProgram.
     */
    public AddMusicDialog(JFrame ref, ObjectAdder caller)
        throws PepperProgramException
    {
        // Modal, with an empty title at first; the localized title is set once the catalog can be
        // read.
        super(ref, "", true);   // Blocking
        this.caller = caller;

        setTitle(getMessage(DLG_TITLE));
        // One listener is shared by Escape, the Cancel button and, on macOS, Command-period;
        // disposing closes the dialog without adding anything.
        cancelActionListener =
            new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    dispose();
                }
            };
        getRootPane().registerKeyboardAction(
            cancelActionListener,
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false),
            JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        // Two rows at their preferred sizes, 10 pixels apart: the table panel above the button
        // row.
        getContentPane().setLayout(new PartitionLayout(true, "p,p", 10));

        tablePanel = getTablePanel();
        JPanel buttonPanel = getButtons();

        JPanel buttonWrapper = new JPanel();
        buttonWrapper.setLayout(new BorderLayout());
        // Placing the button panel at EAST right-aligns the buttons across the full dialog width.
        buttonWrapper.add(buttonPanel, BorderLayout.EAST);

        getContentPane().add(tablePanel);
        getContentPane().add(buttonWrapper);

        // Packing comes after both rows are added so the preferred sizes are known, and the dialog
        // is then centred over the parent frame.
        pack();
        setLocationRelativeTo(ref);
    }

    private JPanel getTablePanel() throws PepperProgramException
    {
        JPanel ret = new JPanel();
        ret.setLayout(new PartitionLayout(true, "p,p", 2));

        JLabel textLabel = new JLabel(getMessage(SELECT_LABEL));
        ret.add(textLabel);

        table = new MusicTable();
        table.setShowPageOnClick(false);
        table.setSortOnHeaderClick(false);
        table.setPreferredSize(new Dimension(500, 400));

        String titleLabel = getMessage(TITLE_COLUMN_LABEL);
        String artistLabel = getMessage(ARTIST_COLUMN_LABEL);
        String albumLabel = getMessage(ALBUM_COLUMN_LABEL);
        String genreLabel = getMessage(GENRE_COLUMN_LABEL);
        // Each bracket is one column as [field, header, width]: a 25-wide checkbox column, four
        // labelled columns at 30/20/40/10 percent, and an @id column of width 0 whose header is a
        // non-breaking space.
        table.setTableColumns("[MusicTable.checkbox, ,25]" +
                              "[title," + titleLabel + ",30%]" +
                              "[artist," + artistLabel + ",20%]" +
                              "[album," + albumLabel + ",40%]" +
                              "[genre," + genreLabel + ",10%]" +
                              "[@id,&#160;,0]");

        StyleMap styles = new StyleMap();
        styles.setFont(new Font("SansSerif", Font.PLAIN, 12));
        table.setStyles(styles);

        // The table is bound to the caller's program id, which again requires the caller to be an
        // AbstractPepperProgram.
        table.setProgram(((AbstractPepperProgram)caller).getPID());
        table.clear();

        table.doSetTableColumns();

        // Only the first music package found is used; if there is none, the table stays empty and
        // nothing is loaded.
        List musicPlayers = PackageLocator.findPackages("music");
        if (musicPlayers.size() > 0) {
            NameValue nv = (NameValue)musicPlayers.get(0);
            String packageID = (String)nv.getValue();

            // A package that is not running is launched, and loading waits for the listener's
            // processStarted callback.
            library = PackageLocator.findRunningPackage(packageID);
            if (library == null) {
                MusicProcessListener listener = new MusicProcessListener();
                PackageLocator.launchPackage(packageID, listener, null, false);
            }
            else {
                // Already running: the songs load now, while the dialog is still being built.
                loadDataFromLibrary();
            }
        }

        table.setBorder(BorderFactory.createEtchedBorder());
        ret.add(table);

        return ret;
    }

    private JPanel getButtons()
    {
        JPanel ret = new JPanel();
        ret.setLayout(new PartitionLayout(false, "p,p", 2));

        cancelButton = new JButton(getMessage(CANCEL_STR));
        cancelButton.addActionListener(cancelActionListener);
        // On macOS, Command-period also cancels while any component of the dialog window has
        // focus.
        if (Env.isMacOS()) {
            cancelButton.registerKeyboardAction(cancelActionListener,
                KeyStroke.getKeyStroke(KeyEvent.VK_PERIOD,
                                       InputEvent.META_MASK),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
        }
        ret.add(cancelButton);

        okButton = new JButton(getMessage(OK_STR));
        // Making OK the default button lets Enter confirm the dialog.
        getRootPane().setDefaultButton(okButton);
        okButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                // The songs are added before the dialog is disposed, so the add runs while the
                // dialog's state is still intact.
                addCheckedSongsToPackage();
                dispose();
            }
        });
        ret.add(okButton);

        return ret;
    }

    /**
     * Precondition: library must be set, either at construction or by MusicProcessListener.
     */
    private void loadDataFromLibrary()
    {
        if (library == null) {
            throw new IllegalStateException("library must not be null");
        }

        songElts = library.findPages(SONGS_TYPE, null);

        // Remove music items that we can't show in the program
        String type = ((AbstractPepperProgram)caller).getProgramConfig().getProgramType();
        // Only programs whose type does not contain "scrapbook" are filtered; for them, songs
        // whose Media fails Media.validSite are removed. An element that cannot become a Media is
        // logged and kept.
        if (type.indexOf(SCRAPBOOK_TYPE) < 0) {
            Iterator songIter = songElts.iterator();
            while (songIter.hasNext()) {
                Element elt = (Element)songIter.next();
                try {
                    Media media = new Media(elt);
                    if (!Media.validSite(media)) {
                        songIter.remove();
                    }
                }
                catch (InvalidElementException e) {
                    log.warn("Couldn't create media object from " + elt, e);
                }
            }
        }

        // With no songs left, the table is swapped for a message label on the event thread. The
        // label takes the table's preferred size so the dialog does not shrink.
        if (songElts.size() == 0) {
            final JLabel noMusicLabel = new JLabel(getMessage(NO_SHAREABLE_MUSIC));
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    noMusicLabel.setVerticalAlignment(SwingConstants.TOP);
                    noMusicLabel.setPreferredSize(table.getPreferredSize());
                    Border lineBorder = BorderFactory.createLineBorder(Color.GRAY, 1);
                    Border spacer = BorderFactory.createEmptyBorder(4, 4, 4, 4);
                    noMusicLabel.setBorder(BorderFactory.createCompoundBorder(lineBorder, spacer));
                    tablePanel.remove(table);
                    tablePanel.add(noMusicLabel);
                    // Revalidating and repainting is needed because the swap can happen after the
                    // dialog has been laid out and shown.
                    tablePanel.invalidate();
                    tablePanel.validate();
                    tablePanel.repaint();
                }
            });
        }
        else {
            // Load the songs into the table
            table.loadTableData(songElts);
        }
    }

    /**
     * Copying must happen before adding, because copyFilesToPackage both rewrites each Media path
     * to a package-relative one and drops items that could not be copied.
     */
    private void addCheckedSongsToPackage()
    {
        List checked = table.getCheckedInfos(3);
        List mediaList = getMediaList(checked);
        copyFilesToPackage(mediaList);

        if (mediaList.size() > 0) {
            Iterator mediaIter = mediaList.iterator();
            while (mediaIter.hasNext()) {
                caller.addToCurrentPage(mediaIter.next(), null);
            }
        }
    }

    /**
     * Converts the list of pages corresponding to the checked list
     * into a list of Media objects
     */
    protected List getMediaList(List checkedMusic)
    {
        // Each checked id is looked up in songElts by a linear scan that stops at the first
        // element with that id. For example, checked ids [a, c] against elements [a, b, c] give
        // two Media in checked order. Ids with no match are skipped, and elements that fail to
        // convert are logged and skipped.
        Iterator checkIter = checkedMusic.iterator();
        List mediaList = new ArrayList();

        while (checkIter.hasNext()) {
            Checked.Info info = (Checked.Info)checkIter.next();
            String pageID = info.getId();

            Iterator eltIter = songElts.iterator();
            while (eltIter.hasNext()) {
                Element elt = (Element)eltIter.next();
                if (elt.getAttributeValue("id").equals(pageID)) {
                    // This is the page that was checked
                    try {
                        Media media = new Media(elt);
                        mediaList.add(media);
                    }
                    catch (InvalidElementException e) {
                        log.warn("Couldn't create media object from " + elt);
                    }
                    break;
                }
            }
        }
        return mediaList;
    }

    /**
     * Copies the files corresponding to the list of media and
     * updates the paths of the media objects in the list with the
     * paths of the copied files (relative to the current page in the
     * destination package)
     */
    protected void copyFilesToPackage(List mediaList)
    {
        // Files go to a folder named after the current page's id under the program's base
        // directory, and that folder is created if it does not exist.
        AbstractPepperProgram prog = (AbstractPepperProgram)caller;
        Page currPage = prog.getCurrentPage();

        File destDir =
            new File(prog.getBaseDir() + "/" + currPage.getId());
        if (!destDir.exists()) {
            destDir.mkdirs();
        }

        Iterator mediaIter = mediaList.iterator();
        while (mediaIter.hasNext()) {
            Media media = (Media)mediaIter.next();
            String songPath = media.getAbsolutePath();
            // A Media with no absolute path cannot be copied, so it is removed from the list and
            // never added to the page.
            if (songPath == null) {
                mediaIter.remove();
                continue;
            }
            // Backslashes are turned into slashes so the last segment can be found for Windows
            // paths too: "C:\Music\a.mp3" becomes "C:/Music/a.mp3", which gives the filename
            // "a.mp3".
            songPath = songPath.replace('\\', '/');
            int lastSlash = songPath.lastIndexOf('/');
            String filename;
            if (lastSlash != -1) {
                filename = songPath.substring(lastSlash + 1);
            }
            else {
                filename = songPath;
            }

            try {
                // The file is read through the library package rather than directly from disk; a
                // null stream drops the item.
                InputStream instr = library.getInputStream(songPath);
                if (instr != null) {
                    try {
                        // The destination is whatever FileUtils.generateUniqueFile returns, and it
                        // is that file's name, not the original one, that goes into the new path.
                        File destFile = FileUtils.generateUniqueFile(new File(destDir, filename));
                        FileOutputStream outstr = new FileOutputStream(destFile);
                        try {
                            // Copied with a 64 KiB buffer. The output is closed in the inner
                            // finally even if the copy fails, and the input in the outer one.
                            FileUtils.copyStream(instr, outstr, 65536);
                        }
                        finally {
                            outstr.close();
                        }
                        // The path is set only after a successful copy and is relative to the
                        // package base: for a page "p7" and a copied file "a.mp3" it becomes
                        // "p7/a.mp3".
                        media.setPath(currPage.getId() + "/" + destFile.getName());
                    }
                    finally {
                        instr.close();
                    }
                }
                else {
                    mediaIter.remove();
                    continue;
                }
            }
            catch (IOException e) {
                log.error("Couldn't copy file to package", e);
                // The item that failed is dropped so it is not added to the page, and copying
                // continues with the next item.
                mediaIter.remove();
            }
        }
    }

    //--------------------------------------------------------------------------

    /**
     * A convenience method for getting the message catalog for a dialog
     *
     * @return Returns a message catalog for a dialog.
     */
    public MessageCatalog getMessageCatalog()
    {
        // The catalog is built lazily from the simple class name, here
        // "resources/catalog/AddMusicDialogCatalog", through this class's loader. If that fails it
        // is logged and stays null, so the next call tries again.
        if (messageCatalog == null) {
            try {
                ClassLoader cl = getClass().getClassLoader();
                String name = getClass().getName();
                name = name.substring(name.lastIndexOf(".") + 1);
                name = "resources/catalog/" + name + "Catalog";
                messageCatalog = new MessageCatalog(name, cl);
            } catch (Exception e) {
                log.error("Error getting message catalog", e);
            }
        }
        return messageCatalog;
    }

    /**
     * A convenience method for getting a message from the message catalog
     *
     * @param key   A key for a message in the message catalog
     *
     * @return Returns a localized string.
     */
    public String getMessage(String key)
    {
        String message = null;

        try {
            // Any failure, including a null catalog, is logged and yields the fixed text "Message
            // Error" instead of throwing.
            message = getMessageCatalog().getString(key);
        } catch (Exception e) {
            log.error("Error getting message", e);
            message = "Message Error";
        }

        return message;
    }

    // The message catalog
    private MessageCatalog messageCatalog = null;


    //--------------------------------------------------------------------------

    private static class EnterListener extends KeyAdapter
    {
        private final AddMusicDialog dialog;


        private EnterListener(AddMusicDialog dialog)
        {
            this.dialog = dialog;
        }

        /**
         * Enter clicks OK programmatically and consumes the event so no other handler processes
         * the same key press.
         */
        public void keyPressed(KeyEvent e)
        {
            if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                dialog.okButton.doClick();
                e.consume();
            }
        }
    }

    /**
     * Fires when the launched music package starts. processStarted points library at the started
     * program and schedules loadDataFromLibrary on the event thread. It then unregisters itself
     * from ProcessMgr, so later process starts do not reload the table.
     */
    private class MusicProcessListener implements ProcessListener
    {

        public void processStarted(ProcessEvent event)
        {
            AbstractPepperProgram prog =
                (AbstractPepperProgram)event.getProcess().getTheObject();
            library = prog;
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    loadDataFromLibrary();
                }
            });
            ProcessMgr.getInstance().removeProcessListener(this);
        }

        /**
         * Stop events need no handling here.
         */
        public void processStopped(ProcessEvent event)
        {
        }
    }
}
