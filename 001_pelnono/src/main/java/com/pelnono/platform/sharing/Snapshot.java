/*
 * Records the sharing state of one package between a local and a remote user, and stores it as XML
 * through JDOM. The state covers file timestamps, send and receive sequence counters, the section
 * and page IDs sent in the last batch, and whether external files are included. The package ID,
 * user IDs and last send time come from ShareInfo. write turns the object into a document with
 * snapshotToDocument and saves it. read parses a file back into the same fields, adding to the
 * current collections rather than clearing them first.
 */
package com.pelnono.platform.sharing;

import com.pelnono.platform.xml.JDOMUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * Package-private subclass of ShareInfo, whose accessors supply the package ID, both user IDs and
 * the last send time used in toString and in the XML form.
 */
class Snapshot extends ShareInfo
{
    // root element
    private final static String SNAPSHOT_EL = "snapshot";

    // Package attributes
    //see superclass
    private final static String PACKAGE_ID_ATTR = "packageID";
    /**
     * Attribute names on the root element. read looks them up by these exact strings, so renaming
     * a required one makes previously written files fail with SharingException.
     */
    private final static String LOCALUSER_ATTR = "localUserID";
    private final static String REMOTEUSER_ATTR = "remoteUserID";
    private final static String SENDSEQ_ATTR = "sendSequence";
    private final static String RECVSEQ_ATTR = "recvSequence";
    private final static String LASTSENDTIME_ATTR = "lastSendTime";
    
    //whether or not we should add files from the package's external folder
    private final static String INCLUDEEXTERNAL_ATTR = "includeExternalFiles";

    // Package files
    private final static String PACKAGEFILES_EL = "packageFiles";
    /**
     * Each entry of packageFiles is written as one file element carrying name and timestamp
     * attributes.
     */
    private final static String FILE_EL = "file";
    private final static String FILENAME_ATTR = "name";
    private final static String TIMESTAMP_ATTR = "timestamp";
    
    //last batch sections+pages
    private static final String LASTBATCHSECTIONS_EL = "lastBatchSections";
    /**
     * Section and page elements both hold their identifier in the same ID attribute, under
     * separate parent elements.
     */
    private static final String SECTION_EL = "section";
    private static final String LASTBATCHPAGES_EL = "lastBatchPages";
    private static final String PAGE_EL = "page";
    private static final String ID_ATTR = "ID";
   

    
    /**
     * read uses this to report null child entries, which it skips instead of failing.
     */
    static Log log = LogFactory.getLog("com.pelnono.platform.sharing");

    // Map of files in the package.
    // Keyed by filename, holds last modified dates.
    private SortedMap packageFiles = new TreeMap();
    
    //the batch sections sent the last time
    private Set lastBatchSections = new HashSet();
    
    //batch pages sent the last time
    private Set lastBatchPages = new HashSet();
    
    //number of items we've sent
    private int sendSequence = 0;
    //number of items we've received
    private int recvSequence = 0;
    
    //include files from the package's external directory
    private boolean includeExternalFiles = true;
    

    /**
     * Starts with an empty file map and empty batch sets, zero sequences and includeExternalFiles
     * true; read or the setters fill in the rest.
     */
    public Snapshot()
    {
    }




    public int getSendSequence()
    {
        return sendSequence;
    }

    public void setSendSequence(int sendSequence)
    {
        // read passes parsed attribute values through this setter, so a negative sendSequence in a
        // file ends the read with IllegalArgumentException rather than SharingException.
        if (sendSequence < 0)
        {
            throw new IllegalArgumentException("send sequence cannot be < 0");
        }
        
        this.sendSequence = sendSequence;
    }

    public int getRecvSequence()
    {
        return recvSequence;
    }
    
    public void setRecvSequence(int recvSequence)
    {
        // Same non-negative rule as setSendSequence, and read applies it in the same way.
        if (recvSequence < 0)
        {
            throw new IllegalArgumentException("receive sequence cannot be < 0");
        }
        
        this.recvSequence = recvSequence;
    }




    /**
     * A timestamp of zero is allowed; only negative values are refused.
     */
    public void addFile(String filename, long timestamp)
    {
        if (filename == null)
        {
            throw new IllegalArgumentException("Cannot add null filename to snapshot");
        }
        
        if (timestamp < 0)
        {
            throw new IllegalArgumentException("cannot add negative file timestamp to snapshot");
        }
        
        // The TreeMap keeps names sorted in String order, so "B.txt" comes before "a.txt". Adding
        // the same name twice keeps only the later timestamp.
        packageFiles.put(filename, new Long(timestamp));
    }    

    /**
     * Keyed by File.getPath(), so one file reached through a relative path and an absolute path
     * becomes two entries. lastModified gives 0 for a file that does not exist, and that 0 is
     * stored.
     */
    public void addFile(File file)
    {
        if (file == null)
        {
            throw new IllegalArgumentException("Cannot add null file to snapshot");
        }
        
        packageFiles.put(file.getPath(), new Long(file.lastModified()));
    }


    /**
     * Returns the live entry set of the sorted map, in filename order. Keys are String names and
     * values are Long timestamps, and removing entries through it changes the snapshot.
     */
    public Set getEntries()
    {
        return packageFiles.entrySet();
    }
    
    

    public void addBatchSection(String sectionID)
    {
        // The set keeps one copy of a repeated section ID.
        lastBatchSections.add(sectionID);
    }

    /**
     * null resets the field to a new empty set. Any other set is stored itself rather than copied,
     * so later changes made by the caller or through this object are shared.
     */
    public void setLastBatchSections(Set sectionIDs)
    {
        if (sectionIDs == null)
        {
            this.lastBatchSections = new HashSet();
        }
        else
        {
            this.lastBatchSections = sectionIDs;
        }
    }
    
    
    /**
     * Returns the live set, so additions made through it appear in the next write.
     */
    public Set getLastBatchSections()
    {
        return lastBatchSections;
    }
    
    
    public void addBatchPage(String pageID)
    {
        lastBatchPages.add(pageID);
    }
    
    /**
     * Same null handling and shared storage as setLastBatchSections.
     */
    public void setLastBatchPages(Set pageIDs)
    {
        if (pageIDs == null)
        {
            this.lastBatchPages = new HashSet();
        }
        else
        {
            this.lastBatchPages = pageIDs;
        }
        
    }
    
    public Set getLastBatchPages()
    {
        return lastBatchPages;
    }

    public void setIncludeExternalFiles(boolean includeExternalFiles)
    {
        this.includeExternalFiles = includeExternalFiles;
    }

    public boolean isIncludeExternalFiles()
    {
        return includeExternalFiles;
    }
    
    /**
     * Scalar fields come first, then one bracketed group per file in sorted order, e.g.
     * ",[filename:foofile.txt,timestamp:1055865052100]". Batch sections and pages are left out.
     */
    public String toString()
    {
        String ret = "packageID:" + getPackageID() + ",localUserID:" + getLocalUserID()
            + ",remoteUserID:" + getRemoteUserID() + ",sendSequence:" + sendSequence
            + ",recvSequence:" + recvSequence + ",lastSendTime:" + getLastSendTime()
            + ",includeExternalFiles:" + includeExternalFiles;
            
        
        Set fileSet = packageFiles.entrySet();
        Iterator fileIter = fileSet.iterator();
        while (fileIter.hasNext())
        {
            Map.Entry entry = (Map.Entry)fileIter.next();
            ret += ",[filename:" + entry.getKey() + ",timestamp:" + entry.getValue()
                + "]";
        }
        
        return ret;
    }
    
    
    /**
     * Builds the document with snapshotToDocument and hands it to JDOMUtils.saveDocument; an
     * IOException from saving propagates to the caller.
     */
    public void write(File file) throws IOException
    {
        Document doc = snapshotToDocument(this);
        JDOMUtils.saveDocument(doc, file);
    }

    /**
     * Writes every scalar as a string attribute on the root, then three child lists in this order:
     * packageFiles, lastBatchSections, lastBatchPages. An empty collection still produces an empty
     * parent element, which read accepts. SnapshotTest calls this directly to compare documents
     * without writing files.
     */
    protected static Document snapshotToDocument(Snapshot snap)
    {
        Element root = new Element(SNAPSHOT_EL);
        root.setAttribute(PACKAGE_ID_ATTR, snap.getPackageID());
        root.setAttribute(LOCALUSER_ATTR, snap.getLocalUserID());
        root.setAttribute(REMOTEUSER_ATTR, snap.getRemoteUserID());
        // Appending "" turns each number into decimal text, e.g. 11 becomes "11", which read
        // parses back with Integer.parseInt.
        root.setAttribute(SENDSEQ_ATTR, snap.getSendSequence() + "");
        root.setAttribute(RECVSEQ_ATTR, snap.getRecvSequence() + "");
        root.setAttribute(LASTSENDTIME_ATTR, snap.getLastSendTime() + "");
        // Gives "true" or "false"; read turns the text back into a boolean with new
        // Boolean(String), which ignores case.
        root.setAttribute(INCLUDEEXTERNAL_ATTR, (new Boolean(snap.isIncludeExternalFiles())).toString());

        Element packageFilesEl = new Element(PACKAGEFILES_EL);
        Set entries = snap.getEntries();
        Iterator iter = entries.iterator();
        while (iter.hasNext())
        {
            Map.Entry entry = (Map.Entry)iter.next();
            Element entryEl = new Element(FILE_EL);
            entryEl.setAttribute(FILENAME_ATTR, (String)entry.getKey());
            entryEl.setAttribute(TIMESTAMP_ATTR, (Long)entry.getValue() + "");
            packageFilesEl.addContent(entryEl);
        }
        root.addContent(packageFilesEl);
        
        
        Element lastBatchEl = new Element(LASTBATCHSECTIONS_EL);
        // HashSet iteration order is not fixed, so section and page elements may come out in a
        // different order each time the same data is written.
        entries = snap.getLastBatchSections();
        iter = entries.iterator();
        while (iter.hasNext())
        {
            String sectionID = (String)iter.next();
            Element entryEl = new Element(SECTION_EL);
            entryEl.setAttribute(ID_ATTR, sectionID);
            lastBatchEl.addContent(entryEl);
        }
        root.addContent(lastBatchEl);
        
        lastBatchEl = new Element(LASTBATCHPAGES_EL);
        entries = snap.getLastBatchPages();
        iter = entries.iterator();
        while (iter.hasNext())
        {
            String pageID = (String)iter.next();
            Element entryEl = new Element(PAGE_EL);
            entryEl.setAttribute(ID_ATTR, pageID);
            lastBatchEl.addContent(entryEl);
        }
        root.addContent(lastBatchEl);
        
        Document doc = new Document(root);
        return doc;
    }
    

    /**
     * Required attributes are packageID, remoteUserID, sendSequence, recvSequence and
     * lastSendTime; a missing or empty one throws SharingException. Non-numeric text in the number
     * attributes throws NumberFormatException. Fields are set as parsing goes, so a failure
     * partway through leaves this object partly updated.
     */
    public void read(File file) 
        throws IOException, JDOMException, SharingException
    {
        // Decodes the file explicitly as UTF-8 rather than with the platform default charset.
        InputStreamReader myReader = 
            new InputStreamReader(new FileInputStream(file), "UTF-8");
        Document doc = JDOMUtils.parse(myReader);
        // A null document from the parser leaves the snapshot unchanged and returns without an
        // error.
        if (doc == null)
        {
            return;
        }
        
        Element root = doc.getRootElement();
        if (!root.getName().equals(SNAPSHOT_EL))
        {
            throw new SharingException("Root element is not snapshot");
        }
        
        String pkgID = root.getAttributeValue(PACKAGE_ID_ATTR);
        if (pkgID == null || pkgID.equals(""))
        {
            throw new SharingException("package ID not found in snapshot");
        }
        setPackageID(pkgID);
        
        String localUser = root.getAttributeValue(LOCALUSER_ATTR);
        // An absent or empty localUserID keeps the current value instead of failing the read.
        if (localUser != null && !localUser.equals(""))
        {
            setLocalUserID(localUser);
        }
        
        String remoteUser = root.getAttributeValue(REMOTEUSER_ATTR);
        if (remoteUser == null || remoteUser.equals(""))
        {
            throw new SharingException("remote user ID not found in snapshot");
        }
        setRemoteUserID(remoteUser);
        
        String sendSeq = root.getAttributeValue(SENDSEQ_ATTR);
        if (sendSeq == null || sendSeq.equals(""))
        {
            throw new SharingException("send sequence # not found in snapshot");
        }
        // "-1" parses without error, but setSendSequence then refuses it with
        // IllegalArgumentException.
        this.setSendSequence(Integer.parseInt(sendSeq));
        
        String recvSeq = root.getAttributeValue(RECVSEQ_ATTR);
        if (recvSeq == null || recvSeq.equals(""))
        {
            throw new SharingException("receive sequence # not found in snapshot");
        }
        this.setRecvSequence(Integer.parseInt(recvSeq));
        
        String lastSendTime = root.getAttributeValue(LASTSENDTIME_ATTR);
        if (lastSendTime == null || lastSendTime.equals(""))
        {
            throw new SharingException("lastSendTime not found in snapshot");
        }
        setLastSendTime(Long.parseLong(lastSendTime));
        
        // If the attribute is missing, the flag defaults to true; any text other than "true" in
        // any case gives false, e.g. "yes" becomes false.
        String includeExternal = root.getAttributeValue(INCLUDEEXTERNAL_ATTR);
        if (includeExternal == null || includeExternal.equals(""))
        {
            setIncludeExternalFiles(true);
        }
        else
        {
            setIncludeExternalFiles(new Boolean(includeExternal).booleanValue());
        }
        
        // Only the first packageFiles element is read, and any others are ignored. A file entry
        // without a name or a timestamp fails the whole read.
        List filesList = root.getChildren(PACKAGEFILES_EL);
        if (filesList != null && filesList.size() > 0)
        {
            Element filesEl = (Element)filesList.get(0);
            List entries = filesEl.getChildren(FILE_EL);
            if (entries != null)
            {
                Iterator iter = entries.iterator();
                while (iter.hasNext())
                {
                    Element entryEl = (Element)iter.next();
                    if (entryEl != null)
                    {
                        String filename = entryEl.getAttributeValue(FILENAME_ATTR);
                        if (filename == null)
                        {
                            throw new SharingException("snapshot entry has no filename");
                        }
                
                        String timeStr = entryEl.getAttributeValue(TIMESTAMP_ATTR);
                        if (timeStr == null)
                        {
                            throw new SharingException("snapshot entry has no timestamp");
                        }
                
                        // addFile checks the timestamp again, so a negative value throws
                        // IllegalArgumentException. A name that appears twice keeps the timestamp
                        // read last.
                        addFile(filename, Long.parseLong(timeStr));
                    }
                    else
                    {
                        log.error("read null entry from snapshot");
                    }
                }
            }
        }
        
        // Section IDs are added to the existing set, so values already held before read are kept
        // as well.
        List lastBatchList = root.getChildren(LASTBATCHSECTIONS_EL);
        if (lastBatchList != null && lastBatchList.size() > 0)
        {
            Element sectionsEl = (Element)lastBatchList.get(0);
            List entries = sectionsEl.getChildren(SECTION_EL);
            if (entries != null)
            {
                Iterator iter = entries.iterator();
                while (iter.hasNext())
                {
                    Element entryEl = (Element)iter.next();
                    if (entryEl != null)
                    {
                        String sectionID = entryEl.getAttributeValue(ID_ATTR);
                        if (sectionID == null)
                        {
                            throw new SharingException("snapshot batch entry has no sectionID");
                        }
                        
                        addBatchSection(sectionID);
                    }
                    else
                    {
                        log.error("read null entry from snapshot");
                    }
                }
            }
        }
        
        // Pages follow the same pattern: only the first lastBatchPages element is read, and each
        // entry needs an ID.
        lastBatchList = root.getChildren(LASTBATCHPAGES_EL);
        if (lastBatchList != null && lastBatchList.size() > 0)
        {
            Element pagesEl = (Element)lastBatchList.get(0);
            List entries = pagesEl.getChildren(PAGE_EL);
            if (entries != null)
            {
                Iterator iter = entries.iterator();
                while (iter.hasNext())
                {
                    Element entryEl = (Element)iter.next();
                    if (entryEl != null)
                    {
                        String pageID = entryEl.getAttributeValue(ID_ATTR);
                        if (pageID == null)
                        {
                            throw new SharingException("snapshot batch entry has no pageID");
                        }
                        
                        addBatchPage(pageID);
                    }
                    else
                    {
                        log.error("read null entry from snapshot");
                    }
                }
            }
        }
    }


}
