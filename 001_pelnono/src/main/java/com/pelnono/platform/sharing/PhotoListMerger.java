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
 * Merges <photo> and <erasedPhoto> children of two document roots, matched by a key of creation
 * date plus file name. The per-merge state lives in fields, so one instance runs one merge at a
 * time.
 */
public class PhotoListMerger implements ChangeDetectorCallback, Comparator {

    private static final int NOT_FOUND = -1;
    
    private static final String PHOTO_EL = "photo";
    private static final String ERASEDPHOTO_EL = "erasedPhoto";
    private static final String DATE_CREATED = "dateCreated";
    private static final String DATE_IMPORTED = "dateImported";
    private static final String PHOTO_FILE_NAME = "photoFileName";
    
    static Log log = LogFactory.getLog("com.pelnono.platform.sharing");
    
    private List destElements;
    private Element destRoot;
    
    /**
     * Holds dest <photo> elements that the source has erased. It is never cleared, so it keeps
     * growing across merges on the same instance.
     */
    List removedPhotos = new ArrayList();
    
    
    public void mergePhotoLists(File srcFile, File destFile) {
        if (srcFile == null)
            throw new IllegalArgumentException("srcFile must not be null");
        
        if (!srcFile.exists())
            throw new IllegalArgumentException("srcFile "+srcFile+" must exist on disk");
        
        if (destFile == null)
            throw new IllegalArgumentException("destFile must not be null");
        
        if (!destFile.exists())
            throw new IllegalArgumentException("destFile "+destFile+" must exist on disk");
        
        // Parse, merge or save failures are only logged, and destFile is written only if all
        // earlier steps succeeded. The caller gets no exception.
        try {
            Document sourceData = JDOMUtils.parse(srcFile);
            Document destData = JDOMUtils.parse(destFile);
            mergePhotoLists(sourceData, destData);
            
            JDOMUtils.saveDocument(destData, destFile);
            
        } catch (Exception e) {
            log.error("Couldn't modify page", e);
        }
    }
    
    /** 
     * Merge the photos from sourceData into destData.
     * 
     * @param sourceData The document to use as the source for the merge
     * @param destData The document to merge into.  The results of the merge
     *    will be in this document
     */
    public void mergePhotoLists(Document sourceData, Document destData) {
        // Both documents stay locked for the whole merge, so code that synchronizes on either one
        // never sees a half-merged tree.
        synchronized (sourceData) {
            synchronized (destData) {
                Element srcEl = sourceData.getRootElement();
                Element destEl = destData.getRootElement();
                // This must be set before merging, because finish() rebuilds this root's content.
                this.destRoot = destEl;
                mergeElements(srcEl, destEl);
            }
        }
    }
    
    protected void mergeElements(Element srcEl, Element destEl) {
        Filter pageFilter = new PhotoFilter(true);
        // In JDOM, getContent(Filter) returns a live view, so editing destElements edits destEl
        // directly. The arrays below are snapshots, so sorting them leaves document order
        // unchanged.
        List sourceKids = srcEl.getContent(pageFilter);
        List destKids = destEl.getContent(pageFilter);
        Element[] srcarr = (Element[])sourceKids.toArray(new Element[0]);
        Element[] destarr = (Element[])destKids.toArray(new Element[0]);
        
        destElements = destKids;
        
        int srcStart = 0;
        int destStart = 0;
        // Both arrays are sorted with this comparator, the same one passed to ChangeDetector.
        Arrays.sort(srcarr, srcStart, srcarr.length, this);
        Arrays.sort(destarr, destStart, destarr.length, this);
        
        ChangeDetector.findChanges(srcarr, destarr, this, this, null);
    }
    
    // Build a composite key for insert into a sorted list
    protected String getPhotoID(Element elt) {
        String dateCreated;
        String photoFileName;
        String srcElName = elt.getName();
        
        if (srcElName.equals(PHOTO_EL)) {
            dateCreated = elt.getChildText(DATE_CREATED);
            photoFileName = elt.getChildText(PHOTO_FILE_NAME);
        } else if (srcElName.equals(ERASEDPHOTO_EL)) {
            dateCreated = elt.getAttributeValue(DATE_CREATED);
            photoFileName = elt.getAttributeValue(PHOTO_FILE_NAME);
        } else {
            throw new IllegalArgumentException("Must be a <"+PHOTO_EL+"> or <"
                +ERASEDPHOTO_EL+"> element");
        }
            
        // A <photo> supplies the key from child elements and an <erasedPhoto> from attributes, so
        // both forms of one photo get the same key, e.g. "100" + "a.jpg" gives "100a.jpg". A
        // missing value is concatenated as "null".
        return dateCreated+photoFileName;
    }
    
    /**
     * Any element other than <photo> or <erasedPhoto> throws IllegalArgumentException, which is
     * why the filter admits only those two.
     */
    public int compare(Object src, Object dest) {
        String srcID = getPhotoID((Element)src);
        String destID = getPhotoID((Element)dest);
        
        return srcID.compareTo(destID);
    }
    
    public boolean excludeSourceElement(Object[] srcArr, int srcIndex) {
        return false;
    }

    /*  
     * The dest element is replaced with the source element, except when a
     * photo exists on the source side and is erased on the dest side; then
     * it is only replaced if the import timestamps differ.
     */
    public void sameObject(Object[] srcArr, int srcIndex, Object[] destArr, int destIndex) {
        Element srcEl = (Element)srcArr[srcIndex];
        Element destEl = (Element)destArr[destIndex];
        
        String srcName = srcEl.getName();
        String destName = destEl.getName();
        
        // Photo was erased on the source side, so erase it on the dest side.
        if (srcName.equals(ERASEDPHOTO_EL) && destName.equals(PHOTO_EL)) {
            
            log.debug("Photo erased on the source side");
            // The dest <photo> is recorded here and then replaced by the source <erasedPhoto> in
            // the else branch below.
            removedPhotos.add(destEl);
        }
        
        // When we replace an object, we are going to make it the same as the
        // source object.  In some cases (such as photos), the two objects may not
        // be _exactly_ the same but they are considered to be the same content so 
        // the merger should consider them to be equivalent.
        
        if (srcName.equals(PHOTO_EL) && destName.equals(ERASEDPHOTO_EL)) {
            
            // Check on timestamps to see if the photo was resurrected
            if (!srcEl.getAttributeValue(DATE_IMPORTED).equals(
                    destEl.getAttributeValue(DATE_IMPORTED))) {
                
                log.debug("Photo was resurrected");
                
                // JDOM elements can have only one parent, so the source element is detached before
                // it goes in at the old dest position.
                int origDestIndex = destElements.indexOf(destEl);
                destElements.remove(origDestIndex);
                srcEl.detach();
                destElements.add(origDestIndex, srcEl);
            }
            
        } else {
            log.debug("replacing dest element w/ source element");
            int origDestIndex = destElements.indexOf(destEl);
            destElements.remove(origDestIndex);
            srcEl.detach();
            destElements.add(origDestIndex, srcEl);
        }
    }

    /*
     * These photos are not on the dest list, so they are appended to it.
     * finish() sorts the list afterwards.
     */
    public void newSource(Object[] srcArr, int srcIndex) {
        Element srcEl = (Element)srcArr[srcIndex];
                
        log.debug("photo "+getPhotoID(srcEl)+" is new on the source side");
        
        srcEl.detach();
        // The element is appended at the end, and finish() restores key order.
        destElements.add(srcEl);
    }
    
    public void newDest(Object[] destArr, int destIndex) {
        Element destEl = (Element)destArr[destIndex];
            
        log.debug("photo "+getPhotoID(destEl)+" is new on the dest side");
        
        // Do nothing
    }

    /**
     * Replace the content of the dest root with the merged photo list, sorted.
     */
    public void finish() {
        //
        // get a new sorted list.  It might be faster to cycle thru this list
        // once, removing each element that is no longer needed from destEl and
        // add the element to destRoot.  However, this approach is more maintainable.
        //
        List sortedList = new ArrayList(destElements);
        // The sort runs on a copy, because the live list is about to be cleared.
        Collections.sort(sortedList, this);
        
        //
        // Replace the element list in destRoot w/ the list in sortedElements.
        // In replacing the list, this function detaches all the elements, so
        // I don't have to do it.
        //
        destRoot.setContent((List)null);
        destRoot.setContent(sortedList);
    }
    
    /**
     * Filter out all elements other than <photo></photo>, and also
     * <erasedPhoto></erasedPhoto> if removed elements are wanted
     */
    private class PhotoFilter implements Filter {

        private boolean removed;
        
        public PhotoFilter(boolean removed) {
            this.removed = removed;
        }
        
        public boolean matches(Object obj) {
            if (obj instanceof Element) {
                Element el = (Element)obj;
                
                String elName = el.getName();
                if (elName.equals("photo")) {
                    return true;
                } else if (removed && elName.equals("erasedPhoto")) {
                    return true;
                }
            }
            return false;
        }
        
    }
}
