/*
 * A modal dialog that shows the photo library's package pages in an embedded browser view and, on
 * OK, copies each checked photo into the calling program's current page folder, then adds the new
 * paths to that page. getBrowserPanel uses the first package of type "photolibrary": it loads at
 * once if that package is running, or launches it and loads from PhotoProcessListener on the event
 * thread. loadDataFromLibrary wraps the library's pages in a photoDoc and renders them through the
 * library's importDialog.xsl. addCheckedPhotosToPackage then queries that same photoDoc by XPath
 * for each checked id. copyFilesToPackage replaces the collected source paths in place with
 * package-relative ones.
 */
package com.pelnono.component;

import com.pelnono.guiutils.browser.Checked;
import com.pelnono.guiutils.browser.WebBrowserContainer;
import com.pelnono.guiutils.browser.WebBrowserView;
import com.pelnono.guiutils.mozilla.MozillaContainer;
import com.pelnono.platform.i18n.MessageCatalog;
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
import com.pelnono.platform.xml.GeneratorException;
import com.pelnono.platform.xml.JDOMUtils;
import com.pelnono.platform.xml.PageGenerator;

import java.awt.BorderLayout;
import java.awt.Dimension;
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
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import modelobjects.layout.PartitionLayout;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.Element;

/**
 * Dialog for selecting photos from Photo Library for a project
 *
 */
public class AddPhotosFromLibraryDialog extends JDialog
{

    /**
     * One logger under the package's category name, shared by every instance of the dialog.
     */
    static Log log = LogFactory.getLog("com.pelnono.component");

    // Local constants
    private final static String DLG_TITLE_KEY = "Text.Title";
    /**
     * Keys into this dialog's message catalog, resolved through getMessage.
     */
    private final static String SELECT_LABEL_KEY = "Text.SelectLabel";
    private final static String CANCEL_KEY = "Text.Cancel";
    private final static String OK_KEY = "Text.OK";
    private final static String LOADING_KEY = "Text.Loading";

    public final static String PHOTOS_TYPE = "photos";
    public final static String SECTIONS_TYPE = "sections";
    /**
     * PACKAGE_TYPE is the page type requested from the photo library.
     */
    public final static String PACKAGE_TYPE = "package";

    private JButton cancelButton;
    private JButton okButton;
    private JPanel browserPanel;
    private WebBrowserContainer browserContainer;
    private WebBrowserView browserView;
    /**
     * photoDoc is built by loadDataFromLibrary and is the source the XPath lookups for checked
     * photos run against.
     */
    private Document photoDoc;
    /**
     * Cast to AbstractPepperProgram in several places, so the caller must be one.
     */
    private ObjectAdder caller;
    private PackageInstance library;
    private ActionListener cancelActionListener;


    /**
     * Constructor for the dialog
     *
     * @param ref       The parent frame for the dialog
     */
    public AddPhotosFromLibraryDialog(JFrame ref, ObjectAdder caller)
        throws PepperProgramException
    {
        // Modal, with an empty title at first; the localized title is set once the catalog can be
        // read.
        super(ref, "", true);   // Blocking
        this.caller = caller;

        setTitle(getMessage(DLG_TITLE_KEY));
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
        // The browser panel goes in the first row and the right-aligned buttons in the second, 10
        // pixels apart.
        getContentPane().setLayout(new PartitionLayout(true, "r,p", 10));

        browserPanel = getBrowserPanel();
        JPanel buttonPanel = getButtons();

        JPanel buttonWrapper = new JPanel();
        buttonWrapper.setLayout(new BorderLayout());
        buttonWrapper.add(buttonPanel, BorderLayout.EAST);

        getContentPane().add(browserPanel);
        getContentPane().add(buttonWrapper);

        // Packing comes after both rows are added so the preferred sizes are known, and the dialog
        // is then centred over the parent frame.
        pack();
        setLocationRelativeTo(ref);
    }

    private JPanel getBrowserPanel() throws PepperProgramException
    {
        JPanel ret = new JPanel();
        ret.setLayout(new PartitionLayout(true, "p,r", 2));

        JLabel textLabel = new JLabel(getMessage(SELECT_LABEL_KEY));
        ret.add(textLabel);

        // The container is initialised before a view is created. The view first shows the
        // localized loading text, which the generated page replaces once the library's data is
        // available.
        browserContainer = new MozillaContainer((AbstractPepperProgram)caller);
        browserContainer.init();
        browserView = browserContainer.createView(null);
        browserView.loadPage(getMessage(LOADING_KEY));
        JComponent browserComponent = (JComponent)browserView.getUIComponent();

        JPanel browserPanel = new JPanel(new BorderLayout());
        browserPanel.add(browserComponent);
        browserPanel.setPreferredSize(new Dimension(500, 400));

        ret.add(browserPanel);

        // Find the library
        List packages = PackageLocator.findPackages("photolibrary");
        // Only the first photo library found is used; with none, the view keeps showing the
        // loading text.
        if (packages.size() > 0) {
            // There's a library
            NameValue nv = (NameValue)packages.get(0);
            String packageID = (String)nv.getValue();

            // A library that is not running is launched, and loading waits for
            // PhotoProcessListener; a running one loads now, during construction.
            library = PackageLocator.findRunningPackage(packageID);
            if (library == null) {
                PhotoProcessListener listener = new PhotoProcessListener();
                PackageLocator.launchPackage(packageID, listener, null, false);
            }
            else {
                loadDataFromLibrary();
            }
        }

        return ret;
    }

    private JPanel getButtons()
    {
        JPanel ret = new JPanel();
        ret.setLayout(new PartitionLayout(false, "p,p", 2));

        cancelButton = new JButton(getMessage(CANCEL_KEY));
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

        okButton = new JButton(getMessage(OK_KEY));
        // Making OK the default button lets Enter confirm the dialog.
        getRootPane().setDefaultButton(okButton);
        okButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                addCheckedPhotosToPackage();
                dispose();
            }
        });
        ret.add(okButton);

        return ret;
    }

    /**
     * Precondition: library must be set. With no package pages the error is only logged, and the
     * view keeps its loading text.
     */
    private void loadDataFromLibrary()
    {
        if (library == null) {
            throw new IllegalStateException("library must not be null");
        }

        List pageElts = library.findPages(PACKAGE_TYPE, null);
        if (pageElts.size() == 0) {
            log.error("No pictures found");
        }
        else {
            // Generate a page using an XSL file
            photoDoc = new Document();
            // The pages go under a "packageList" root, which is the prefix that every XPath in
            // addCheckedPhotosToPackage starts from.
            Element root = new Element("packageList");
            root.setContent(pageElts);
            photoDoc.setRootElement(root);

            AbstractPepperProgram libraryProg = (AbstractPepperProgram)library;
            // The stylesheet comes from the library's own package; for a package id "lib" the path
            // is "lib/design/importDialog.xsl".
            String xslFile = libraryProg.getPackageId() +
                             "/design/importDialog.xsl";
            PageGenerator generator = libraryProg.getPageGenerator();
            ClassLoader cl = getClass().getClassLoader();
            Properties props = libraryProg.getPageProperties();
            String pageContent = null;
            try {
                // The page is rendered with the library's generator and page properties. On a
                // GeneratorException the failure is logged and the view keeps its loading text.
                pageContent = generator.generatePageAsString(xslFile, cl, photoDoc, false, props);
                browserView.loadPage(pageContent);
            }
            catch (GeneratorException e) {
                log.error("Error generating dialog page", e);
            }
        }
    }

    private void addCheckedPhotosToPackage()
    {
        // Checked ids are read from the DOM of the rendered page. For each id, the photo path is
        // looked up first under a section level and, if nothing matches, directly under the root.
        // Only the first path found is kept, and ids with no path are skipped.
        List checkedPhotos = Checked.getCheckedPages(browserView.getDOM());
        Iterator checkedIter = checkedPhotos.iterator();
        List fileList = new ArrayList();

        while (checkedIter.hasNext()) {
            Checked.Info info = (Checked.Info)checkedIter.next();
            String pageID = info.getId();
            // Find the photo path in the document
            String photoXPath = "packageList/section/page[@id='" + pageID +
                                "']/photo/path";
            // For id "p3" the first query is "packageList/section/page[@id='p3']/photo/path".
            List photoPaths = JDOMUtils.findNodeValues(photoDoc, photoXPath);
            log.debug("found " + photoPaths.size() + " photos");
            if (photoPaths.size() == 0) {
                // Try without assuming sections
                photoXPath = "packageList/page[@id='" + pageID +
                             "']/photo/path";
                photoPaths = JDOMUtils.findNodeValues(photoDoc, photoXPath);
            }
            if (photoPaths.size() > 0) {
                String filePath = (String)photoPaths.get(0);
                log.debug("photo path: " + filePath);
                fileList.add(filePath);
            }
        }

        // After this call, fileList holds package-relative paths of successfully copied files, and
        // only those are added to the page.
        copyFilesToPackage(fileList);

        if (fileList.size() > 0) {
            Iterator fileIter = fileList.iterator();
            while (fileIter.hasNext()) {
                caller.addToCurrentPage(fileIter.next(), null);
            }
        }
    }

    /**
     * Copies the listed files into the package and replaces their
     * entries in the list with the paths of the copied files
     * (relative to the current page in the destination package)
     */
    protected void copyFilesToPackage(List fileList)
    {
        // Files go to a folder named after the current page's id under the program's base
        // directory, created if missing.
        AbstractPepperProgram prog = (AbstractPepperProgram)caller;
        Page currPage = prog.getCurrentPage();

        File destDir =
            new File(prog.getBaseDir() + "/" + currPage.getId());
        if (!destDir.exists()) {
            destDir.mkdirs();
        }

        // New paths are gathered separately and appended only after the loop, because adding to
        // fileList while iterating it would break the iterator. Each source entry is removed as it
        // is handled. For example, ["a/x.jpg", "b/y.jpg"] where y fails to copy ends as
        // ["p7/x.jpg"] for page "p7".
        List updatedPaths = new ArrayList();

        Iterator fileIter = fileList.iterator();
        while (fileIter.hasNext()) {
            String filePath = (String)fileIter.next();
            // Backslashes become slashes so the last path segment can be taken as the filename on
            // any platform.
            filePath = filePath.replace('\\', '/');
            int lastSlash = filePath.lastIndexOf('/');
            String filename;
            if (lastSlash != -1) {
                filename = filePath.substring(lastSlash + 1);
            }
            else {
                filename = filePath;
            }

            try {
                // The photo is read through the library package; a null stream drops the entry.
                InputStream instr = library.getInputStream(filePath);
                if (instr != null) {
                    try {
                        // The destination is whatever FileUtils.generateUniqueFile returns, and
                        // its name, not the original one, goes into the new path. Both streams are
                        // closed in finally blocks even if the copy fails.
                        File destFile = FileUtils.generateUniqueFile(new File(destDir, filename));
                        FileOutputStream outstr = new FileOutputStream(destFile);
                        try {
                            FileUtils.copyStream(instr, outstr, 65536);
                        }
                        finally {
                            outstr.close();
                        }
                        // The source entry is swapped for the relative path only after the copy
                        // succeeds.
                        String newFile = currPage.getId() + "/" + destFile.getName();
                        fileIter.remove();
                        updatedPaths.add(newFile);
                    }
                    finally {
                        instr.close();
                    }
                }
                else {
                    fileIter.remove();
                }
            }
            catch (IOException e) {
                log.error("Couldn't copy file to package", e);
                // The entry that failed is dropped so it is not added to the page, and copying
                // continues with the next entry.
                fileIter.remove();
            }
        }
        // The new paths are appended in the order their copies succeeded.
        fileList.addAll(updatedPaths);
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
        // "resources/catalog/AddPhotosFromLibraryDialogCatalog". If that fails it stays null and
        // is retried on the next call.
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
            // Any failure, including a null catalog, is logged and yields "Message Error" instead
            // of throwing.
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
        private final AddPhotosFromLibraryDialog dialog;


        private EnterListener(AddPhotosFromLibraryDialog dialog)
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
     * Fires when the launched photo library starts. processStarted points library at the started
     * program and schedules loadDataFromLibrary on the event thread. It then unregisters from
     * ProcessMgr so the page is generated only once.
     */
    private class PhotoProcessListener implements ProcessListener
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
