package com.pelnono.platform.media.sources;

import com.pelnono.guiutils.GuiServicesProvider;
import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.ClientManager;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.SwingUtilities;

import junit.framework.TestCase;

import modelobjects.framework.threads.CancellableThread;

/**
 * A folder of the file system as a MediaSourcePane's top-level container: selecting it searches
 * the folder and its subfolders for the given file types on the progress-bar thread, which can
 * be cancelled. Headless: the tree is never shown.
 */
public class MediaSourcePaneTest extends TestCase implements ContainerSelectedListener
{
    private static final String[] TYPES = { ".mp3", ".wav" };

    private final File dir = new File("media-sources");

    private final List status = new ArrayList();

    private final List selected = new ArrayList();

    private CancellableThread search;

    private boolean stopPressed;

    protected void setUp() throws Exception
    {
        new File(dir, "sub/deep").mkdirs();
        String[] files = { "a.mp3", "notes.txt", ".hidden.mp3", "sub/B.MP3", "sub/deep/c.wav" };
        for (int i = 0; i < files.length; i++)
        {
            new File(dir, files[i]).createNewFile();
        }
        final AbstractPepperProgram program = new AbstractPepperProgram(new Integer(1)) {
            protected void initPageSupport() { }
            protected void initBrowserContainer() { }
        };
        // The GUI services: the program for the icons, the status line, and the progress-bar
        // thread, whose Stop the test can press before the search runs.
        InvocationHandler gui = new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                if (method.getName().equals("getVisibleProgram")) {
                    return program;
                }
                if (method.getName().equals("writeStatus")) {
                    status.add(args[0]);
                }
                if (method.getName().equals("showProgressBar") && args.length == 3) {
                    search = new CancellableThread((Runnable) args[0], (String) args[1]);
                    if (stopPressed) {
                        search.cancel();
                    }
                    search.start();
                    return search;
                }
                return null;
            }
        };
        ClientManager.getInstance().setGuiServicesProvider((GuiServicesProvider) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class[] { GuiServicesProvider.class }, gui));
    }

    protected void tearDown()
    {
        ClientManager.getInstance().setGuiServicesProvider(null);
    }

    /**
     * Listener callback: records the container whose search completed.
     */
    public void containerSelected(MediaContainer container)
    {
        selected.add(container);
    }

    /**
     * Listener callback: nothing to record.
     */
    public void containerSelectionStart(MediaContainer container)
    {
    }

    /**
     * Selects the folder's node in a new pane and waits for the search thread to end.
     */
    private FileMediaContainer select() throws Exception
    {
        FileMediaContainer folder = new FileMediaContainer(new FileSystemSource("Songs", dir.getPath(), TYPES));
        folder.setContainerSelectedListener(this);
        final MediaSourcePane pane = new MediaSourcePane(folder);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                pane.getTree().setSelectionRow(0);
            }
        });
        // the selection's own work is queued behind it on the event thread
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() { }
        });
        search.join(10000);
        return folder;
    }

    /**
     * The search finds the files of the given types in the folder and below, in any letter case,
     * and no hidden file; the listener hears of it.
     */
    public void testSearchByExtension() throws Exception
    {
        FileMediaContainer folder = select();
        assertEquals(1, selected.size());
        List names = new ArrayList();
        Iterator it = folder.getMediaItemList().iterator();
        while (it.hasNext())
        {
            names.add(((File) ((FileMediaItem) it.next()).getResourceList().get(0)).getName());
        }
        Collections.sort(names);
        assertEquals("[B.MP3, a.mp3, c.wav]", names.toString());
        assertTrue(status.contains("Found 3 items."));
    }

    /**
     * A cancelled search stops before the subfolders, keeps what it found, and tells no listener.
     */
    public void testSearchCancelled() throws Exception
    {
        stopPressed = true;
        FileMediaContainer folder = select();
        assertEquals(0, selected.size());
        assertEquals(1, folder.fileList.size());
    }

    /**
     * A missing drive folder is unavailable and gives no files; so does a search of a file.
     */
    public void testErrors()
    {
        FileSystemSource gone = new FileSystemSource("USB Device", new File(dir, "absent").getPath(), TYPES);
        assertFalse(gone.isAvailable());
        assertEquals(0, gone.search(dir).size());
        FileSystemSource songs = new FileSystemSource("Songs", dir.getPath(), TYPES);
        assertEquals(0, songs.search(new File(dir, "a.mp3")).size());
    }
}
