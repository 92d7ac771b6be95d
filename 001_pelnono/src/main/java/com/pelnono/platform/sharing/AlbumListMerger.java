/*
 * Merges the album entries of one album-list XML document into another and saves the result over
 * the destination file. The album and erasedAlbum children of both root elements are sorted by
 * their albumId attribute. ChangeDetector.findChanges then walks both sorted lists and calls back
 * here for each matched ID and for each ID present on one side only. The callbacks edit the
 * destination through a live JDOM view stored in destElements, and finish replaces the root's
 * content with that list sorted by albumId. The Document overload sets destRoot, so it has to run
 * before the walk.
 */
package com.pelnono.platform.sharing;

import com.pelnono.platform.xml.JDOMUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.filter.Filter;

/**
 * Merges two album list xml files together.
 * 
 */
public class AlbumListMerger implements ChangeDetectorCallback, Comparator {

    private static final int NOT_FOUND = -1;
    private static final String ALBUM_EL = "album";
    private static final String ALBUM_ID_ATTR = "albumId";
    private static final String ERASEDALBUM_EL = "erasedAlbum";

    static Log log = LogFactory.getLog("com.pelnono.platform.sharing");

    /**
     * Live view of the destination root's album and erasedAlbum children; edits made through it
     * land directly in the destination document.
     */
    private List destElements;
    /**
     * The destination root element that finish rewrites; it is set only in
     * mergeAlbumLists(Document, Document).
     */
    private Element destRoot;

    /**
     * Destination album elements whose source counterpart is an erasedAlbum; sameObject appends to
     * it and nothing here clears it.
     */
    List removedAlbums = new ArrayList();

    /**
     * @param srcFile
     * @param destFile
     */
    public void mergeAlbumLists(File srcFile, File destFile) {
        if (srcFile == null) {
            throw new IllegalArgumentException("srcFile must not be null");
        }
        if (!srcFile.exists()) {
            throw new IllegalArgumentException("srcFile " + srcFile
                    + " must exist on disk");
        }
        if (destFile == null) {
            throw new IllegalArgumentException("destFile must not be null");
        }
        if (!destFile.exists()) {
            throw new IllegalArgumentException("destFile " + destFile
                    + " must exist on disk");
        }
        // Parsing and merging both come before saveDocument, so on any exception the destination
        // file is not rewritten and the error is only logged.
        try {
            // work on copies in memory
            Document sourceData = JDOMUtils.parse(srcFile);
            Document destData = JDOMUtils.parse(destFile);
            mergeAlbumLists(sourceData, destData);
            // write out merged data
            JDOMUtils.saveDocument(destData, destFile);
        } catch (Exception e) {
            log.error("Couldn't modify page", e);
        }
    }

    /**
     * @param sourceData
     * @param destData
     */
    public void mergeAlbumLists(Document sourceData, Document destData) {
        // Locks the source document, then the destination, for the whole merge, so code
        // synchronizing on either one waits until the rewrite is done.
        synchronized (sourceData) {
            synchronized (destData) {
                Element srcEl = sourceData.getRootElement();
                Element destEl = destData.getRootElement();
                destRoot = destEl;
                mergeElements(srcEl, destEl);
            }
        }
    }

    /**
     * Merges all album elements in srcEl into destEl.
     * 
     * @param srcEl
     * @param destEl
     */
    protected void mergeElements(Element srcEl, Element destEl) {

        // true lets erasedAlbum elements through alongside album, so deletions are matched by
        // albumId just like live albums.
        Filter pageFilter = new AlbumFilter(true);

        List sourceKids = srcEl.getContent(pageFilter);
        List destKids = destEl.getContent(pageFilter);
        Element[] srcarr = (Element[]) (sourceKids.toArray(new Element[0]));
        Element[] destarr = (Element[]) (destKids.toArray(new Element[0]));

        destElements = destKids;

        int srcStart = 0;
        int destStart = 0;
        // Both arrays must be sorted by this comparator, because findChanges pairs elements by
        // walking them in step.
        Arrays.sort(srcarr, srcStart, srcarr.length, this);
        Arrays.sort(destarr, destStart, destarr.length, this);

        ChangeDetector.findChanges(srcarr, destarr, this, this, null);
    }
    
    /**
     * The key is only the albumId attribute; the name check makes compare throw
     * IllegalArgumentException for any element other than album or erasedAlbum.
     */
    protected String getAlbumID (Element elt) {
        String srcElName = elt.getName();
        if ((!srcElName.equals(ALBUM_EL)) && (!srcElName.equals(ERASEDALBUM_EL))){
            throw new IllegalArgumentException("Must be an <album> or <erasedAlbum> element");                                
        }
        String srcAlbumId = elt.getAttributeValue(ALBUM_ID_ATTR);
        return srcAlbumId;        
    }

    /**
     * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
     */
    public int compare(Object src, Object dest) {
        String srcID = getAlbumID ((Element)src);
        String destID = getAlbumID ((Element)dest);
        return srcID.compareTo(destID);
    }

    /**
     * @see com.pelnono.platform.sharing.ChangeDetectorCallback#excludeSourceElement(java.lang.Object[],
     *      int)
     */
    public boolean excludeSourceElement(Object[] srcArr, int srcIndex) {
        return false;
    }

    /**
     * @see com.pelnono.platform.sharing.ChangeDetectorCallback#sameObject(java.lang.Object[],
     *      int, java.lang.Object[], int)
     */
    public void sameObject(Object[] srcArr, int srcIndex, Object[] destArr,
            int destIndex) {
        Element srcEl = ((Element) srcArr[srcIndex]);
        Element destEl = ((Element) destArr[destIndex]);
        String srcName = srcEl.getName();
        String destName = destEl.getName();
        // An erased source over a live destination album is recorded and then also passes the next
        // test, so the erasedAlbum marker replaces the destination album.
        if ((srcName.equals(ERASEDALBUM_EL))
                && (destName.equals(ALBUM_EL))) {
            log.debug("Album erased on the source side");
            removedAlbums.add(destEl);
        } 
        // Only a live source album meeting an erasedAlbum in the destination is skipped, so that
        // marker stays. Example: source album 7 against destination erasedAlbum 7 leaves the
        // destination unchanged; source album 7 against destination album 7 swaps in the source
        // copy.
        if (!((srcName.equals(ALBUM_EL))
                   && (destName.equals(ERASEDALBUM_EL)))) {
            // those are the same, so replace data in destFile
            log.debug("replacing dest element w/ source element");
            int origDestIndex = destElements.indexOf(destEl);
            // Removing and re-adding at the found index keeps sibling order; detach is needed
            // because JDOM will not add an element that already has a parent.
            destElements.remove(origDestIndex);
            srcEl.detach();
            destElements.add(origDestIndex, srcEl);
        }
    }

    /**
     * @see com.pelnono.platform.sharing.ChangeDetectorCallback#newSource(java.lang.Object[],
     *      int)
     */
    public void newSource(Object[] srcArr, int srcIndex) {
        Element srcEl = ((Element) srcArr[srcIndex]);
        log.debug("album " + getAlbumID(srcEl) + " is new on the source side");
        // Detached from the source tree, then appended; finish moves it into albumId order.
        srcEl.detach();
        destElements.add(srcEl);
    }

    /**
     * @see com.pelnono.platform.sharing.ChangeDetectorCallback#newDest(java.lang.Object[],
     *      int)
     */
    public void newDest(Object[] destArr, int destIndex) {
        // Albums found only in the destination are kept untouched; this callback only logs.
        Element destEl = ((Element) destArr[destIndex]);
        log.debug("album " + getAlbumID(destEl) + " is new on the dest side");
    }

    /**
     * @see com.pelnono.platform.sharing.ChangeDetectorCallback#finish()
     */
    public void finish() {
        // The copy must be taken before setContent(null), which also empties the live destElements
        // view. After both calls the root holds only album and erasedAlbum elements in albumId
        // order.
        List sortedList = new ArrayList(destElements);
        Collections.sort(sortedList, this);
        destRoot.setContent((List) null);
        destRoot.setContent(sortedList);
    }

    /**
     * Content filter for getContent: it always accepts album elements and also accepts erasedAlbum
     * when built with removed set to true.
     */
    private class AlbumFilter implements Filter {

        private boolean removed;

        public AlbumFilter(boolean removed) {
            this.removed = removed;
        }

        public boolean matches(Object obj) {
            if (obj instanceof Element) {
                Element el = (Element) obj;
                String elName = el.getName();
                if (elName.equals(ALBUM_EL)) {
                    return true;
                } else if (removed && elName.equals(ERASEDALBUM_EL)) {
                    return true;
                }
            }
            return false;
        }
    }

}
