package com.pelnono.platform.sharing;

import com.pelnono.platform.page.Page;
import com.pelnono.platform.page.PageService;
import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.FileMapper;
import com.pelnono.platform.program.PageList;
import com.pelnono.platform.program.PageMgr;
import com.pelnono.platform.program.Section;
import com.pelnono.platform.util.Env;
import com.pelnono.platform.util.FileUtils;
import com.pelnono.platform.util.JarUtils;
import com.pelnono.platform.util.NameValue;
import com.pelnono.platform.xml.JDOMUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.Element;

/**
 * Updates files and version hash during sync.  Also aggregates section
 * files during finish method.
 */
public class SyncOnReceiveCallback implements ChangeDetectorCallback {

    /** Sender always wins */
    private static final int SENDER_POLICY = 1;

    /** Receiver always wins */
    private static final int RECIPIENT_POLICY = 2;

    /** Owner preferred, else recipient policy */
    private static final int OWNER_POLICY = 3;

    /** Preserve both the recipient and sender changes */
    private static final int DUPLICATE_POLICY = 4;

    /** xpath expr to find all pageid attrs */
    private static final String ALL_PAGEIDS_XPATH =
        "//page/@id";

    /** the albumId attr of album elements */
    private static final String ALBUM_ID_ATTR = "albumId";


    /** Class Logger */
    static Log log = LogFactory.getLog("com.pelnono.platform.sharing");

    /** The program to notify of changes */
    private AbstractPepperProgram prog;

    /** The snapshot to notify of changes */
    private Snapshot snap;

    /** The directory with the locally modified files */
    private File packageDir;

    /** List of section xml files that changed during a sync */
    private List changedSectionFiles;

    /** maps files names in package to files on the users platform */
    private FileMapper mapper;

    /** keeps a record of whether or not the jar cache has
     * been cleared or not
     */
    boolean clearedCaches=false;

   /**
    * Creates a new SyncOnReceiveCallback
    * @param snap The snapshot to notify of changes
    * @param prog The program to notify of changes
    * @param packageDir The directory with the locally modified files
    */
    public SyncOnReceiveCallback(Snapshot snap, AbstractPepperProgram prog,
        File packageDir) {
        this.snap = snap;
        this.prog = prog;
        this.packageDir = packageDir;
        changedSectionFiles = new ArrayList();
        mapper = FileMapper.getInstance();
    }

    /**
     * Given a chunk of data, tries to find the local file corresponding to it.
     * @param srcFilePair that we want the local file for
     * @return Local file corresponding to srcFile
     */
    protected File getLocalFile(NameValue srcFilePair) {
        String fileName = srcFilePair.getName();
        File localFile = null;

        if ((Env.isPadOS()) &&
         (fileName.startsWith(Env.getDefaultUserDirectory(1)))) {
            localFile = new File(fileName);
        }
        else {
            //map the generic name to its location on this platform; if it
            //maps to itself the file lives in the package directory
            String platformFileName =
                 mapper.genericToPlatformForWrite(fileName);
            String tmp = platformFileName.replace('\\','/');
            if (fileName.equals(tmp)) {
                localFile = new File(packageDir, fileName);
            }
            else {
                localFile = new File(platformFileName);
            }
        }
        return localFile;
    }

    /**
     * Updates a local file or section xml.  Note that the section xml
     * files must be processed seperate to the other files.  This is because
     * this method is called in the middle of deep-copying all of the files
     * to their proper location, so we have to wait until the end (in the
     * finish() method) to process the xml files.
     * @param srcFilePair filename and data to use as an update
     * @param localFile local file to update
     * @param snap snapshot to notify of changes
     * @param prog program to notify of changes
     */
    protected void updateLocalData(NameValue srcFilePair, File localFile,
            Snapshot snap, AbstractPepperProgram prog) {
        String srcName = srcFilePair.getName();
        if (localFile.exists() && (localFile.getName().equals("photolist.xml")
          || localFile.getName().equals("albumlist.xml")
          || localFile.getName().startsWith("album-"))) {
            log.debug("updating photolist.xml file: " + localFile);
            changedSectionFiles.add(srcFilePair);
        } else if (localFile.exists() && (isSection((File)srcFilePair.getValue())
            || srcName.equals("data/package.xml"))) {
            log.debug("updating local section file: " + localFile);
            changedSectionFiles.add(srcFilePair);
        }
        else {
            log.debug("updating local file: " + localFile);
            updateLocalFile(srcFilePair, localFile, snap, prog);
        }
    }

    /**
     * Updates a local file with data from another file.
     * @param otherFilePair filename and data to use as an update
     * @param localFile local file to update
     * @param snap snapshot to notify of changes
     * @param prog program to notify of changes
     */
    protected void updateLocalFile(NameValue otherFilePair, File localFile,
            Snapshot snap, AbstractPepperProgram prog) {

        //on PAd, photos go into the user's image directory
        if ((Env.isPadOS()) && ((localFile.getPath().indexOf(
            "data/photos") > -1 ))) {
          String photoDir = Env.getDefaultUserDirectory(1);
          localFile = new File(photoDir, localFile.getName());
        }
        PageMgr mgr = prog.getPageMgr();
        File otherFile = (File) otherFilePair.getValue();
        if (!otherFile.isDirectory()) {
            synchronized (mgr) {
                if (!FileHelper.privilegedMove(otherFile, localFile)) {
                    FileHelper.privilegedCopy(otherFile, localFile, true);
                }
            }
        }
        String ext = FileUtils.getFileType(localFile);
        if (!clearedCaches && (ext.equals("zip") ||
                ext.equals("jar"))) {
            JarUtils.clearJarURLCache();
            prog.getBrowserContainer().clearInternalCaches();
            clearedCaches=true;
        }
        if (prog != null) {
            notifyProgramOfFileChange(prog, otherFilePair.getName());
        }
        snap.addFile(otherFilePair.getName(), localFile.lastModified());
    }

    /**
     * For a particular change in a file, notifies pageMgr.  If the file in
     * question isn't a page, ignores it.
     * @param prog the program to notify
     * @param fileName the file that changed
     */
    protected void notifyProgramOfFileChange(AbstractPepperProgram prog,
            String fileName) {
        if (fileName.endsWith(".xml") && fileName.startsWith("data/")) {
            String pageID =
             fileName.substring(0, fileName.length() - ".xml".length());
            try {
                //get the Page corresponding to /data/sectionID/page.xml
                Page updatedPage = findPage(prog, pageID);
                if (updatedPage != null) {
                    updatedPage.load(); //need to do this explicitly
                    log.debug("notifying pagemgr that page " + pageID
                        + " changed");
                    prog.getPageMgr().modify(updatedPage, true);
                }
                else if (pageID.equals("data/Settings/Prefs")) {
                    // Reload Prefs page when it changes.
                    prog.loadPage(pageID);
                }
                else {
                    log.debug("could not find parent section of page " + pageID);
                }
            }
            catch (Exception e) {
                log.error("Couldn't update page", e);
            }
        }
    }

    /**
     * Searches the sections of the prog by a particular pageID
     * @param prog the program
     * @param pageID the pageid to search for
     * @return the Page with the same pageID, or null if there is no page
     * with that id.
     */
    protected static Page findPage(AbstractPepperProgram prog,
            String pageID) {
        Section parent = prog.getSectionForPage(pageID);
        Page ret = null;
        if (parent == null) {
            //either a top-level page or doesn't exist anymore
            Section topSection = prog.getSection("data/package");
            PageList pages = topSection.getPages();
            synchronized (pages) {
                int size = pages.size();
                for (int i=0; i < size; i++) {
                    Page page = pages.getPage(i);
                    if (page.getId().equals(pageID)) {
                        ret = page;
                        break;
                    }
                }
            }
            return ret;
        } else {
            ret = prog.getPage(pageID, parent.getId());
            return ret;
        }
    }

    /**
     * Test to see if a file is a section or not.
     * @param file File to check
     * @return boolean indicating whether or not <code>file</code>
     * represents a section.
     */
    protected static boolean isSection(File file) {
        if (!file.getName().endsWith(".xml")) {
            return false;
        }
        try {
            Page page = PageService.loadPage(file);
            return isSection(page);
        } catch (Exception e) {
            log.error("Couldn't load page", e);
        }
        return false;
    }

    /**
     * Test to see if a page is a section or not.  Same semantics of
     * <code>isSection(File)</code>.
     * @param page Page to check
     * @return boolean indicating whether or not <code>page</code> is a
     * section.
     */
    protected static boolean isSection(Page page) {
        try {
            Document data = page.getPageData();
            if (data == null) {
                return false;
            }
            synchronized (data) {
                Element root = data.getRootElement();
                String elName = root.getName();
                if (elName != null && (elName.equals("section") ||
                      elName.equals("packageList"))) {
                    return true;
                }
            }
        }
        catch (Exception e) {
            log.error("Exception looking at page data", e);
        }
        return false;
    }

    /**
     * Delete all files corresponding to missing pages.
     * @param prog the program containing the missing pages
     * @param removedPages list of page ids to delete
     */
    protected void deletePageFiles(AbstractPepperProgram prog, List removedPages) {
        Page packagePage = prog.getContentSectionPage();
        Document theDoc = packagePage.getPageData();
        List linkedPageIDs = null;
        synchronized (theDoc) {
            linkedPageIDs = JDOMUtils.findNodeValues(theDoc,
                    ALL_PAGEIDS_XPATH);
        }
        int removedSize = removedPages.size();
        for (int i=0; i < removedSize; i++) {
            String pageID = (String)removedPages.get(i);
            log.debug("found candidate page for removal: " + pageID);
            if (linkedPageIDs.contains(pageID)) {
                log.debug("page " + pageID + " was moved");
                //nothing to do
            } else {
                log.debug("page " + pageID + " was deleted");
                File baseDir = new File(prog.getBaseDir(), "");
                File pageFile = new File(prog.getBaseDir(),
                        pageID + ".xml");
                if (isWithin(baseDir, pageFile) && !pageFile.delete()) {
                    pageFile.deleteOnExit();
                }
                File pageDataDir = new File(prog.getBaseDir(),
                        pageID + File.separator);
                if (isWithin(baseDir, pageDataDir) && pageDataDir.exists()) {
                    FileUtils.wipedir(pageDataDir, false);
                }
            }
        }
    }

    /**
     * Deletes all files associated with each deleted photo in the provided
     * photo list.
     * @param prog the program containing the missing photos
     * @param photos list of photos to be deleted.
     */
    protected void deletePhotos(AbstractPepperProgram prog, List photos) {
        File dataDir = new File(prog.getBaseDir(), "data");

        int removedSize = photos.size();
        for (int i=0; i < removedSize; i++) {
            Element photoElt = (Element)photos.get(i);
            File tempFile;
            File photoDir;
            String tempFileName = photoElt.getChildText("photoFileName");
            if (Env.isPadOS()) {
                photoDir = new File(Env.getDefaultUserDirectory(1));
                tempFile = new File (photoDir, tempFileName);
            }
            else {
                photoDir = new File(prog.getBaseDir(), "data/photos");
                tempFile = new File(photoDir, tempFileName);
            }
            deleteFileWithin(photoDir, tempFile);
            tempFileName = photoElt.getChildText("slideFileName");
            tempFile = new File(dataDir, "slides" + File.separator + tempFileName);
            deleteFileWithin(new File(dataDir, "slides"), tempFile);
            tempFileName = photoElt.getChildText("thumbnailFileName");
            tempFile = new File(dataDir, "thumbnails" + File.separator + tempFileName);
            deleteFileWithin(new File(dataDir, "thumbnails"), tempFile);
            tempFileName = photoElt.getChildText("originalFileName");
            tempFile = new File(dataDir, "originals" + File.separator + tempFileName);
            deleteFileWithin(new File(dataDir, "originals"), tempFile);
        }
    }

    /**
     * Deletes a file if it exists and lies inside the given directory.
     * @param baseDir directory the file has to be located in
     * @param file file to delete
     */
    private static void deleteFileWithin(File baseDir, File file) {
        if (isWithin(baseDir, file) && file.exists() && !file.delete()) {
            file.deleteOnExit();
        }
    }

    /**
     * Tests whether a file resolves to a location inside a directory.
     * @param baseDir the directory
     * @param file the file to test
     * @return true if <code>file</code> lies inside <code>baseDir</code>
     */
    private static boolean isWithin(File baseDir, File file) {
        try {
            String basePath = baseDir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator)
                ? basePath : basePath + File.separator;
            return filePath.equals(basePath) || filePath.startsWith(prefix);
        } catch (IOException e) {
            log.error("Couldn't resolve path of " + file, e);
            return false;
        }
    }

    /**
     * Tests whether a file name from a package resolves to a location
     * outside the directory it is meant to be written to.
     * @param fileName the file name within the package
     * @return true if the name leads outside its target directory
     */
    private boolean isOutsideTargetDir(String fileName) {
        if ((Env.isPadOS()) &&
         (fileName.startsWith(Env.getDefaultUserDirectory(1)))) {
            return !isWithin(new File(Env.getDefaultUserDirectory(1)),
                new File(fileName));
        }
        return !isWithin(packageDir, new File(packageDir, fileName));
    }

    /**
     * Deletes all files associated with each deleted album in the provided
     * album list.
     * @param prog the program containing the missing albums
     * @param albums list of albums to be deleted.
     */
    protected void deleteAlbums(AbstractPepperProgram prog, List albums) {
        File dataDir = new File(prog.getBaseDir(), "data");
        File albumsDir = new File(dataDir, "albums");

        Iterator albumsIter = albums.iterator();
        while (albumsIter.hasNext()) {
            Element albumElt = (Element)albumsIter.next();
            String albumId = albumElt.getAttributeValue(ALBUM_ID_ATTR);
            File albumFile = new File(albumsDir, "album-" + albumId + ".xml");
            if (isWithin(albumsDir, albumFile) && albumFile.exists()) {
                log.debug("Deleting album file: " + albumFile.getAbsolutePath());
                if (!albumFile.delete()) {
                    albumFile.deleteOnExit();
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean excludeSourceElement(Object[] srcArr, int srcIndex) {
        NameValue srcFilePair = (NameValue)srcArr[srcIndex];
        String fileName = srcFilePair.getName();
        File file = (File)srcFilePair.getValue();

        if (fileName.equals("package.ppld")) {
            //old ppld file.  ignoring
            return true;
        } else if (fileName.endsWith("MANIFEST.MF")) {
            //manifest file
            return true;
        } else if (file.isDirectory()) {
            return true;
        } else if (isOutsideTargetDir(fileName)) {
            log.error("Ignoring file outside of package directory: "
                + fileName);
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public void sameObject(Object[] srcArr, int srcIndex,
            Object[] destArr, int destIndex) {
        NameValue srcFilePair = (NameValue)srcArr[srcIndex];
        int resolutionPolicy;
        File localFile = getLocalFile(srcFilePair);
        long destModTime = ((Long)((Map.Entry)destArr[destIndex]).getValue()).
            longValue();
        if (localFile.lastModified() == destModTime) { //no local changes
            updateLocalData(srcFilePair, localFile, snap, prog);
            return;
        } else {
            //conflict!
            log.debug("Conflict detected! " + localFile.toString() +
                    " has been modified locally"
                    + " (localtime: " + localFile.lastModified() + ", snaptime: "
                    + destModTime + ")");
            resolutionPolicy = SENDER_POLICY;
            switch (resolutionPolicy) {
                case SENDER_POLICY:
                    //mirror the snapshot
                    updateLocalData(srcFilePair, localFile, snap, prog);
                    break;
                case RECIPIENT_POLICY:
                    //don't touch the recipient's version of the file
                    break;
                case OWNER_POLICY:
                    break;
                case DUPLICATE_POLICY:
                    break;
                default:
                    log.error("Got unexpected conflict resolution policy(was " +
                              resolutionPolicy + ")");
                    break;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public void newSource(Object[] srcArr, int srcIndex) {
        NameValue srcFilePair = (NameValue)srcArr[srcIndex];
        File localFile = getLocalFile(srcFilePair);
        updateLocalData(srcFilePair, localFile, snap, prog);
    }

    /**
     * {@inheritDoc}
     */
    public void newDest(Object[] destArr, int destIndex) {
       //the package in the snapshot doesnt know anywhere about this local file
        log.debug(destArr[destIndex] + " not in .pepper....skipping");
    }

    /**
     * {@inheritDoc}
     * <p>
     * Aggregates and commits local section file changes
     * </p>
     */
    public void finish() {
        List removedPages = new ArrayList();
        //merge all of the altered local section files with the
        //appropriate sychronized files
        SectionMerger merger = new SectionMerger(prog);
        int changedSize = changedSectionFiles.size();
        for (int i=0; i < changedSize; i++) {
            NameValue sectionFile = (NameValue)changedSectionFiles.get(i);
            File srcFile = (File) sectionFile.getValue();
            File destFile = new File(packageDir, sectionFile.getName());
            if (srcFile.getName().equals("photolist.xml")) {
                log.debug("Processing photolist file for sync: " + srcFile.getAbsolutePath());
                PhotoListMerger plMerger = new PhotoListMerger();
                plMerger.mergePhotoLists(srcFile, destFile);
                deletePhotos(prog, plMerger.removedPhotos);
            }
            else if (srcFile.getName().equals("albumlist.xml")) {
                log.debug("Processing albumlist file for sync: " + srcFile.getAbsolutePath());
                AlbumListMerger alMerger = new AlbumListMerger();
                alMerger.mergeAlbumLists(srcFile, destFile);
                deleteAlbums(prog, alMerger.removedAlbums);
            }
            else if (srcFile.getName().startsWith("album-")) {
                 log.debug("Processing album file for sync: " + srcFile.getAbsolutePath());
                 AlbumFileMerger afMerger = new AlbumFileMerger();
                 afMerger.mergeAlbumFiles(srcFile, destFile);
            }
            else {
                merger.mergeSectionPages(srcFile, destFile);
                removedPages.addAll(merger.removedPages);
            }
            if (prog != null) {
                notifyProgramOfFileChange(prog, sectionFile.getName());
            }
            snap.addFile(sectionFile.getName(), srcFile.lastModified());
        }
        deletePageFiles(prog, removedPages);
    }

}
