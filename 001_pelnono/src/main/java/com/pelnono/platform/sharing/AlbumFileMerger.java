/*
 * Merges the photo entries of one album XML document into another and writes the result back over
 * the destination file. The albumPhotos children of both documents are filtered to photo and
 * erasedPhoto elements and sorted by an ID built from dateCreated plus photoFileName.
 * ChangeDetector.findChanges then walks both sorted lists and calls back into this class for each
 * match and for each entry found on one side only. The callbacks edit a live JDOM view of the
 * destination's photo list held in destElements, and finish rewrites albumPhotos in ID order.
 * destRoot and destElements hold the state of a single merge, so mergeAlbumFiles(Document,
 * Document) must run before the callbacks fire.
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
 * Merges two album xml files together.
 * 
 */
public class AlbumFileMerger implements ChangeDetectorCallback, Comparator {

    private static final int NOT_FOUND = -1;
    private static final String ALBUM_EL = "album";
    private static final String TITLE_EL = "title";
    private static final String DESCRIPTION_EL = "description";
    private static final String ALBUM_PHOTOS_EL = "albumPhotos";
    private static final String PHOTO_EL = "photo";
    private static final String ERASEDPHOTO_EL = "erasedPhoto";

    private static final String DATE_CREATED = "dateCreated";
    private static final String DATE_IMPORTED = "dateImported";
    private static final String PHOTO_FILE_NAME = "photoFileName";

    static Log log = LogFactory.getLog("com.pelnono.platform.sharing");

    /**
     * Live content view of the destination albumPhotos element, filtered to photo and erasedPhoto;
     * adding or removing through it changes the destination document itself, which is how the
     * callbacks edit it.
     */
    private List destElements;
    /**
     * The destination albumPhotos element that finish rewrites; it is set only by
     * mergeAlbumFiles(Document, Document), so calling mergePhotoElements alone leaves it unset or
     * pointing at an earlier merge.
     */
    private Element destRoot;

    /**
     * Destination photo elements whose source counterpart is an erasedPhoto marker; sameObject
     * appends to it and nothing here clears it, so it grows across merges on the same instance.
     */
    List removedPhotos = new ArrayList();

    /**
     * @param srcFile
     * @param destFile
     */
    public void mergeAlbumFiles(File srcFile, File destFile) {
        // Both files are checked before any parsing, so a missing argument fails with
        // IllegalArgumentException rather than being logged by the catch below.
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
        // Parsing and merging both happen before saveDocument, so on any exception the destination
        // file is not rewritten and the error is only logged, not rethrown.
        try {
            // work on copies in memory
            Document sourceData = JDOMUtils.parse(srcFile);
            Document destData = JDOMUtils.parse(destFile);
            mergeAlbumFiles(sourceData, destData);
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
    public void mergeAlbumFiles(Document sourceData, Document destData) {
        // Holds the monitors of both documents for the whole merge, so other code that
        // synchronizes on either document cannot edit it midway.
        synchronized (sourceData) {
            synchronized (destData) {
                Element srcEl = sourceData.getRootElement();
                Element srcTitleEl = srcEl.getChild(TITLE_EL);
                Element srcDescriptionEl = srcEl.getChild(DESCRIPTION_EL);
                Element srcAlbumPhotosEl = srcEl.getChild(ALBUM_PHOTOS_EL);

                Element destEl = destData.getRootElement();
                Element destTitleEl = destEl.getChild(TITLE_EL);
                Element destDescriptionEl = destEl.getChild(DESCRIPTION_EL);
                Element destAlbumPhotosEl = destEl.getChild(ALBUM_PHOTOS_EL);

                // finish needs this element to replace the destination's children, so it is
                // captured before the walk starts.
                destRoot = destAlbumPhotosEl;

                mergePhotoElements(srcAlbumPhotosEl, destAlbumPhotosEl);
            }
        }
    }

    /**
     * Merges all photo elements in srcEl into destEl.
     * 
     * @param srcEl
     * @param destEl
     */
    protected void mergePhotoElements(Element srcEl, Element destEl) {

        // Passing true makes the filter accept erasedPhoto as well as photo, so erased markers
        // take part in matching and are kept in the merged list.
        Filter pageFilter = new PhotoFilter(true);

        List sourceKids = srcEl.getContent(pageFilter);
        List destKids = destEl.getContent(pageFilter);
        Element[] srcarr = (Element[]) (sourceKids.toArray(new Element[0]));
        Element[] destarr = (Element[]) (destKids.toArray(new Element[0]));

        // The live list is kept rather than the array copy: the arrays are sorted snapshots used
        // only for the walk, while edits must go through the list to reach the document.
        destElements = destKids;

        int srcStart = 0;
        int destStart = 0;
        // findChanges pairs elements by walking both arrays in step, so both must be sorted with
        // the same comparator it is given, or matching IDs would be reported as new on each side.
        Arrays.sort(srcarr, srcStart, srcarr.length, this);
        Arrays.sort(destarr, destStart, destarr.length, this);

        ChangeDetector.findChanges(srcarr, destarr, this, this, null);
    }
    
    /**
     * Builds the matching key by concatenating dateCreated and photoFileName, read from child
     * elements on a photo but from attributes on an erasedPhoto, so a live photo and its erased
     * marker get the same key. For dateCreated 100 and photoFileName a.jpg the key is 100a.jpg; a
     * missing value contributes the text null.
     */
    protected String getPhotoID (Element elt) {
        String srcElName = elt.getName();
        String childText; 
        String childText1;
        if (srcElName.equals(PHOTO_EL)) {
            childText = elt.getChildText(DATE_CREATED);
            childText1 = elt.getChildText(PHOTO_FILE_NAME);            
        } else if (srcElName.equals(ERASEDPHOTO_EL)) {
            childText = elt.getAttributeValue(DATE_CREATED);
            childText1 = elt.getAttributeValue(PHOTO_FILE_NAME);
        } else {
            throw new IllegalArgumentException("Must be a <photo> or <erasedPhoto> element");                            
        }
        return childText + childText1;
    }

    /**
     * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
     */
    public int compare(Object src, Object dest) {
        // Orders purely by that string key, so a photo and an erasedPhoto with the same key
        // compare as equal and reach sameObject together.
        String srcID = getPhotoID ((Element)src);
        String destID = getPhotoID ((Element)dest);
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
        // An erased source over a live destination photo is recorded here and then also falls into
        // the else branch below, so the erasedPhoto marker replaces the destination photo.
        if ((srcName.equals(ERASEDPHOTO_EL))
                && (destName.equals(PHOTO_EL))) {
            log.debug("Photo erased on the source side");
            removedPhotos.add(destEl);
        }
        // A live source photo over an erased destination marker replaces it only when their
        // dateImported attributes differ; otherwise the marker stays. Every other pairing swaps
        // the source element in at the destination element's position.
        if ((srcName.equals(PHOTO_EL))
                   && (destName.equals(ERASEDPHOTO_EL))) {
            if (!srcEl.getAttributeValue(DATE_IMPORTED).equals(destEl.getAttributeValue(DATE_IMPORTED))) {
                log.debug("Photo was resurrected");
                int origDestIndex = destElements.indexOf(destEl);
                // Removing and re-adding at the same index keeps sibling order until finish
                // re-sorts; the source element is detached first because JDOM will not add an
                // element that still has a parent.
                destElements.remove(origDestIndex);
                srcEl.detach();
                destElements.add(origDestIndex, srcEl);
            }
             
        } else {
            // those are the same, so replace data in destFile
            log.debug("replacing dest element w/ source element");
            int origDestIndex = destElements.indexOf(destEl);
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
        log.debug("photo " + getPhotoID(srcEl) + " is new on the source side");
        // Detached from the source tree so it can be appended to the destination; its final
        // position comes from the sort in finish.
        srcEl.detach();
        destElements.add(srcEl);
    }

    /**
     * @see com.pelnono.platform.sharing.ChangeDetectorCallback#newDest(java.lang.Object[],
     *      int)
     */
    public void newDest(Object[] destArr, int destIndex) {
        // Photos that exist only in the destination are left in place; this callback only logs.
        Element destEl = ((Element) destArr[destIndex]);
        log.debug("photo " + getPhotoID(destEl) + " is new on the dest side");
    }

    /**
     * @see com.pelnono.platform.sharing.ChangeDetectorCallback#finish()
     */
    public void finish() {
        // The copy must be taken before setContent(null), which also empties the live destElements
        // view. After both calls albumPhotos holds only photo and erasedPhoto elements in ID
        // order, and any other content under it is dropped.
        List sortedList = new ArrayList(destElements);
        Collections.sort(sortedList, this);
        destRoot.setContent((List) null);
        destRoot.setContent(sortedList);
    }

    /**
     * Content filter for getContent: it always accepts photo elements and also accepts erasedPhoto
     * when built with removed set to true; text and other nodes are rejected.
     */
    private class PhotoFilter implements Filter {

        private boolean removed;

        public PhotoFilter(boolean removed) {
            this.removed = removed;
        }

        public boolean matches(Object obj) {
            if (obj instanceof Element) {
                Element el = (Element) obj;
                String elName = el.getName();
                if (elName.equals(PHOTO_EL)) {
                    return true;
                } else if (removed && elName.equals(ERASEDPHOTO_EL)) {
                    return true;
                }
            }
            return false;
        }
    }

}
