package com.pelnono.platform.sharing;

import com.pelnono.platform.xml.JDOMUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * Represents a pending change queue for sync operations.  The queue is an array
 * of queue entries associating a Pepper file with the buddy for whom it has not
 * yet been sent.
 */
public class PendingChangeQueue {
	/**
	 * Element and attribute names of the on-disk format. Changing them stops older queue files
	 * from being read.
	 */
	private static final String QUEUE_EL = "pendingChangeQueue"; 
	private static final String ENTRY_EL = "queueEntry";
	private static final String PACKAGEID_ATTR = "packageID";
	private static final String FILENAME_ATTR = "file";
	private static final String BUDDYID_ATTR = "buddyID";
    private static final String REQUESTID_ATTR = "requestID";
	
    /** The log used for debugging / logging messages. */
    static Log log = LogFactory.getLog("com.pelnono.platform.sharing");

    // array list of object of class QueueEntry
    private ArrayList queue;
    
    public PendingChangeQueue() {
    	queue = new ArrayList();
    }
    
    /**
     * Addes a file to the queue.
     * @param packageID the package from which the file came.
     * @param file the file to add to the queue.
     * @param buddyID the ID of the buddy for whom the file is destined.
     * @param requestID the request ID of the shared request. 
     */
    public void addFile(String packageID, String file, String buddyID, String requestID) {
        // packageID, file and buddyID are required; requestID may be null and is then left out
        // when the queue is written.
        if (packageID == null) {
            throw new IllegalArgumentException("Cannot add null packageID to pending chagne queue");
		}
        if (file == null) {
           throw new IllegalArgumentException("Cannot add null file to pending change queue");
		}
        if (buddyID == null) {
           throw new IllegalArgumentException("Cannot add null buddy to pending change queue");
		}
		QueueEntry entry = new QueueEntry(packageID, file, buddyID, requestID);
    	// Duplicates are kept; entries stay in the order they were added.
    	queue.add(entry);    		    	
    }
    
    /**
     * Returns the actual queue.
     * @return the actual queue.
     */
    public List getQueue() {
    	// Returns the live list, not a copy. Anything added through it must be a QueueEntry, or
    	// toString and queueToDocument throw ClassCastException.
    	return queue;
    }
    
    public String toString() {
    	// An empty queue gives "". Two entries give "[entry1],[entry2]", with a comma only between
    	// them.
    	String ret = "";

		Iterator entryIter = queue.iterator();
    	while (entryIter.hasNext()) {
    	    QueueEntry entry = (QueueEntry)entryIter.next();
    	    ret += "[" + entry.toString() + "]";

    	    if (entryIter.hasNext()) {
    	    	ret += ",";
    	    }
    	}
    	
    	return ret;
    }
    
    /**
     * Writes a XML representation of the queue to file.
     * @param file the file to which the queue is to be written.
     * @throws IOException if the queue cannot be written to disk for
     * any reason.
     */
    public void write(File file) throws IOException {
    	Document doc = queueToDocument(this);
    	JDOMUtils.saveDocument(doc, file);
    }
    
    /** 
     * Gives an XML representation of the queue.
     * @return an XML representation of the queue.
     */
    protected static Document queueToDocument(PendingChangeQueue queue) {
	Element root = new Element(QUEUE_EL);
    	
	Iterator iter = queue.getQueue().iterator();
	while (iter.hasNext()) {
	    QueueEntry entry = (QueueEntry)iter.next();
	    Element entryEl = new Element(ENTRY_EL);
	    entryEl.setAttribute(PACKAGEID_ATTR, entry.getPackageID());
	    // getPepperFile already returns the file name as a String, stored as the "file" attribute.
	    entryEl.setAttribute(FILENAME_ATTR, entry.getPepperFile().toString());
	    entryEl.setAttribute(BUDDYID_ATTR, entry.getBuddyID());
	    // the request ID is optional; a null attribute value is not allowed
	    if (entry.getRequestID() != null) {
            entryEl.setAttribute(REQUESTID_ATTR, entry.getRequestID());
	    }
	    
	    root.addContent(entryEl);
	}
	
	Document doc = new Document(root);
	return doc;
    }
        
    /**
     * Restores the queue from the given XML file.
     * @param file the file from which to restore the queue.
     * @throws IOException if the XML cannot be read
     * @throws JDOMException if the XML is not valid
     */
    public void read(File file) throws IOException, JDOMException {
    	Document doc = JDOMUtils.parse(file);
    	
    	// A null document leaves the queue unchanged and raises no error.
    	if (doc == null) {
	    return;
    	}
    	
    	Element root = doc.getRootElement();
    	// An unexpected root element is logged and nothing is added.
    	if (!root.getName().equals(QUEUE_EL)) {
    	    log.error("Not a valid queue");
	    return;
    	}
    	
    	// Only queueEntry children are read; other child elements are ignored.
    	List entries = root.getChildren(ENTRY_EL);
    	if (entries != null) {
        	Iterator iter = entries.iterator();
    	
	    	while (iter.hasNext()) {
				Element entryEl = (Element)iter.next();
				if(entryEl != null){
		    		String packageID = entryEl.getAttributeValue(PACKAGEID_ATTR);
		    		// An entry missing a required attribute is skipped on its own; the rest are
		    		// still loaded.
		    		if (packageID == null) {
		    		    log.error("queue entry has no package ID");
		    		    continue;
		    		}
		    		String filename = entryEl.getAttributeValue(FILENAME_ATTR);
		    		if (filename == null) {
		    	   	 	log.error("queue entry has no filename");
		    	    	continue;
		    		}
		    		String buddyID = entryEl.getAttributeValue(BUDDYID_ATTR);
		    		if (buddyID == null) {
		    	    	log.error("queue entry has no buddyID");
		    	    	continue;
		    		}
			    String requestID = entryEl.getAttributeValue(REQUESTID_ATTR);
		    		// read appends to the current entries without clearing them, so reading twice
		    		// duplicates entries.
		    		addFile(packageID, filename, buddyID, requestID);
				} else {
		    		log.error("read null entry from queue");

				}
	    	}
    	}
    
    }
    
    /**
     * A non-static inner class, and its constructor is private, so entries are created only
     * through addFile.
     */
    public class QueueEntry {
    	private String packageID;
		private String pepperFile;
		private String buddyID;
        private String requestID;
		
		private QueueEntry(String packageID, String pepperFile, String buddyID, String requestID) {
		    this.packageID = packageID;
		    this.pepperFile = pepperFile;
		    this.buddyID = buddyID;
            this.requestID = requestID;
		}
		
		public String toString() {
		    return "packageID:" + packageID + ",filename:" 
                    + pepperFile + ",buddyID:" + buddyID + ",requestID: " + requestID;
		}
		
		public String getPackageID() {
		    return packageID;
		}
		
		public String getPepperFile() {
		    return pepperFile;
		}

		public String getBuddyID() {
		    return buddyID;
		}
		
        public String getRequestID() {
            return requestID;
        }
    }
}
