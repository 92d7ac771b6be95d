/*
 * Keeps one process-wide browsing history. It holds a list of day records, newest first, where
 * each day maps a host to a map of URL to entry, and a list of the most recent URLs. getInstance
 * builds the object, then reads both lists from a serialized file in the client home directory.
 * save writes the lists back in the same order, but only after some change has set the dirty flag.
 * Where both a day list and a day record are locked, the day list is taken first. On pad systems a
 * repeating timer calls save every two minutes.
 */
package com.pelnono.guiutils.browser;

import com.pelnono.platform.program.ClientManager;
import com.pelnono.platform.util.Env;
import com.pelnono.platform.util.PepperTimer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Global History thingy for Pepper Web Browser views.  
 */
public class GlobalHistory implements Serializable  {
  static final long serialVersionUID = -8623476116795218177L;
  private static GlobalHistory instance;
  
  
  /**
   * addEntry trims the oldest URL from the recent list whenever its size goes past this cap.
   */
  public static final int MAX_MOST_RECENT = 25;
  
  /**
   * Holds DateInfo records with the newest at index 0; addEntry keeps at most 7 of them.
   */
  private ArrayList dateList = null;
  private Vector mostRecentList = null;
  private static Log log = LogFactory.getLog("com.pelnono.guiutils.browser");
  private static final String HISTORY_FILE = "history.ser";
  
  /**
   * DateInfo and HistoryEntry are inner classes, so writing them also writes this object;
   * transient keeps the file, timer and flags out of that stream.
   */
  private transient File hisFile = null;
  private transient boolean needsSaving = false;
  private transient PepperTimer timer = null;
  /**
   * Counted in minutes; initTimer turns 2 into 2*60*1000 = 120000 ms.
   */
  private transient int autoSaveInterval = 2; // two minutes
  private transient boolean isPad = false;  
  
  private GlobalHistory() {  
    
    if(dateList == null)
      dateList = new ArrayList();
    
    if(mostRecentList == null)
      mostRecentList = new Vector();
    
    isPad = Env.isPadOS();
    
        
    // Only pad systems autosave; elsewhere changes reach the file only when save or clear is
    // called.
    if(isPad) {
      this.initTimer();
    }    
  }
  
  /**
   * fetches the singleton global history object
   *
   * @return the GlobalHistory singleton
   */
  public static GlobalHistory getInstance() {
    if(instance == null) {
      // The constructor leaves both lists empty, so if load finds no file or fails, the instance
      // is still usable with whatever lists it holds.
      instance = new GlobalHistory();
      
      try {
        // load also sets hisFile, which save writes through.
        instance.load();
      } catch(Exception e) {
        log.error("error loading GlobalHistory file", e);
      }
    }
    return instance;
  }
  
  /**
   * inits timer
   */
  private void initTimer() {
    // Stops any earlier timer so that re-initialising never leaves two autosaves running.
    if(timer != null)
      timer.stop();
    
    long rate = autoSaveInterval*60*1000;
    timer = new PepperTimer(rate, new AutoSave(), true);
    timer.start();
  }
  
  /**
   * stops timer
   */
  public void stopTimer() {
    if(timer != null) {
      timer.stop();
      timer = null;
    }
  }
  
  /**
   *  loads history from file
   */
  private void load() throws Exception {    
    
    hisFile = new File(ClientManager.getInstance().getPepperHome(), HISTORY_FILE);
    // createNewFile returns true only when it made an empty file; a new or zero-length file has
    // nothing to read, so the lists stay as the constructor made them.
    boolean newFile = hisFile.createNewFile();
    
    if(newFile || hisFile.length() == 0)
      return;
    
    log.debug("GlobalHistory loading history file:"+hisFile.getPath());
    FileInputStream fis = new FileInputStream(hisFile);

    ObjectInputStream ois = null;
    if(fis != null)  {
      try {
        ois = new ObjectInputStream(fis);
        if(ois != null) {
          // The read order must match SecureHistorySaver's write order: the day list first, then
          // the recent list.
          dateList = (ArrayList)ois.readObject();
          mostRecentList = (Vector)ois.readObject();
          ois.close();
          fis.close();
        }
      } catch(Exception e) {
        // Closes both streams, then rethrows so getInstance logs the failure.
        if(ois != null)
          ois.close();
        if(fis != null) 
          fis.close();
        throw e;
      }
    }
  } 
  
  /**
   *  saves to flat serialized file
   */
  public void save() {
    // Skips writing when nothing has changed; the flag is cleared only after a write completes.
    if (needsSaving) {
      // doPrivileged runs the file write with this class's own permissions rather than those of
      // its callers.
      AccessController.doPrivileged(new SecureHistorySaver());
    }
  }  
  
  
  /**
   * clears current History
   *
   */
  public void clear() {    
    synchronized (this.dateList) {
      this.dateList.clear();  
    }
    
    synchronized (this.mostRecentList) {
      this.mostRecentList.clear();
    }
    // Saving at once empties the file immediately instead of waiting for the timer.
    this.needsSaving = true;
    save();
  }
 
  /**
   * call for most recent 
   *
   */
  public Vector getMostRecentList() {
    // Returns the live Vector, so the caller sees later additions and trims.
    return this.mostRecentList;
  }

  /**
   * returns match by host
   *
   */
  public List getHistoryEntries(String host, boolean startsWith) {
    // Collects one URL-to-entry map per matching host per day, newest day first; the maps are the
    // stored ones, not copies. host must not be null.
    List results = new ArrayList();
    int size;
    DateInfo dateInfo = null;
    HashMap hostMap = null, foundMap = null;
    String strippedHost = null;

    if (host.startsWith("www.")) {
      strippedHost = host.substring(4);
    }

    synchronized (this.dateList) {
      size = this.dateList.size();
      for (int i=0; i<size; i++) {
        dateInfo = (DateInfo)this.dateList.get(i);
        hostMap = dateInfo.getHostMap();
        if (startsWith) {
          // Iterates the host keys under the day's lock, because addEntry adds hosts while holding
          // that same lock.
          synchronized (dateInfo) {
            Iterator iter = hostMap.keySet().iterator();
            String hostKey = null;
            while (iter.hasNext()) {
              hostKey = (String)iter.next();
              if (hostKey.startsWith(host) || (strippedHost != null && hostKey.startsWith(strippedHost))) {
                results.add((HashMap)hostMap.get(hostKey));
              }
            }
          }
        } else {
          foundMap = (HashMap)hostMap.get(host);
          if (foundMap != null)
            results.add(foundMap);
        }
      }
    }
    return results;
  }
  
  /**
   * Scans the days linearly, comparing the date strings with equals; returns null when no day
   * matches.
   */
  private DateInfo findDate(String dateId) {
    synchronized (this.dateList) {
      int size = this.dateList.size();
      DateInfo dateInfo = null;
      for(int i=0; i<size; i++) {
        dateInfo = (DateInfo)this.dateList.get(i);
        if(dateInfo.getDate().equals(dateId)) {
          return dateInfo; // that was easy
        }
      }  
      return null;
    }
  }
  
  /**
   *  adds a history entry
   */
  public void addEntry(String dateId, String host, String url) {
    // A date not yet present is inserted at the front; adding an 8th distinct date removes the
    // oldest, last one.
    DateInfo dateInfo = findDate(dateId);
     
    if(dateInfo == null) {
       dateInfo = new DateInfo(dateId); 
       synchronized (this.dateList) {
         this.dateList.add(0, dateInfo);
         log.debug("added new date:"+dateId);  
         if(this.dateList.size() > 7)
           this.dateList.remove(this.dateList.size()-1);
       }
    }
    
    synchronized (this.dateList) { synchronized (dateInfo) {
      HashMap urlMap = (HashMap)dateInfo.getHostMap().get(host); 
      if(urlMap == null) {
        HashMap newUrlMap = new HashMap();
        newUrlMap.put(url, new HistoryEntry(url));
        dateInfo.getHostMap().put(host, newUrlMap);
        
        log.debug("added new host:"+host+" url="+url);
      } else {
        // Putting the same URL again replaces its entry, so any title set by updateEntry is lost.
        urlMap.put(url, new HistoryEntry(url));
        log.debug("added new url to host:"+host+" url="+url);
      }
    } }
    synchronized(this.mostRecentList) {
      // Moves the URL to the front and removes any older copy, so each URL appears only once. For
      // example, [a,b,c] plus b becomes [b,a,b,c], then index 2 is removed, giving [b,a,c]. After
      // that the list is trimmed to 25.
      this.mostRecentList.add(0, url);
      int mrIndex = this.mostRecentList.indexOf(url, 1);
      if (mrIndex > 0)
        this.mostRecentList.remove(mrIndex);
      
      if(this.mostRecentList.size() > MAX_MOST_RECENT) 
        this.mostRecentList.remove(this.mostRecentList.size()-1);
    }
    // The change is only flagged here; it reaches disk on the next save.
    this.needsSaving = true;
  }
  
  /**
   * Sets the title of an existing entry, storing "Untitled" for a null title. A missing day or
   * host is logged, a missing URL is ignored, and the day is marked dirty in every case once it is
   * found.
   */
  public void updateEntry(String dateId, String host, String url, String title) {
    DateInfo dateInfo = findDate(dateId);
    if(dateInfo == null) {
      log.error("couldn't find date="+dateId + " in updateEntry");
      return;
    }
    
    synchronized (dateInfo) {
      HashMap urlMap = (HashMap)dateInfo.getHostMap().get(host);
      if (urlMap != null) {
        HistoryEntry entry = (HistoryEntry)urlMap.get(url);
        if (entry != null) {
          entry.setTitle((title == null)? "Untitled" : title);
          log.debug("updated title for host:" + host + " url=" + url + " title=" + title);
        }
      } else {
        log.error("couldn't update title for host="+host+" url="+url);
      }
    }
    this.needsSaving = true;    
  }
  
  /**
   *  removes an entry
   */
  public synchronized void removeEntry(String dateId, String host, String url) {
    DateInfo dateInfo = findDate(dateId);
     
    if(dateInfo == null) {
      log.error("couldn't find date="+dateId + " in removeEntry");
      return;
    }

    synchronized (this.dateList) {
      synchronized (dateInfo) {
        HashMap urlMap = (HashMap)dateInfo.getHostMap().get(host);
        if(urlMap != null) {
          urlMap.remove(url);
        } else {
          log.error("couldn't remove entry for host="+host+" url="+url);    
        }
      }
    }
    this.needsSaving = true;
  } 

  /**
   * Drops the host and every URL under it for that day only; other days keep their own entries for
   * the host.
   */
  public synchronized void remove(String dateId, String host) {
    DateInfo dateInfo = findDate(dateId);

    if(dateInfo == null) {
       log.error("couldn't find date="+dateId + " in remove");
       return;
    }
    synchronized (this.dateList) {
      synchronized (dateInfo) {
        dateInfo.getHostMap().remove(host);
      }
    }
    this.needsSaving = true;
  }

  /**
   * One day's record, keyed by the dateId string. Its hostMap maps host to a map of URL to
   * HistoryEntry. additionalData is serialized as well, so a value that is not Serializable makes
   * save fail and log; the dirty flag then stays set.
   */
  public class DateInfo implements Serializable {
    static final long serialVersionUID = 8643003461468429123L;
    private HashMap hostMap = null;
    private String date = null;
    private Object additionalData = null;
    public DateInfo(String dateId) {
      this.date = dateId;
      this.hostMap = new HashMap();
    }
    public String getDate() {
      return this.date;
    }
    public HashMap getHostMap() {
      return this.hostMap;
    }
    public void setAdditionalData(Object data) {
      this.additionalData = data;
    }
    public Object getAdditionalData() {
      return this.additionalData;
    }
  }
  
  /**
   * The title stays null until updateEntry sets it.
   */
  public class HistoryEntry implements Serializable {
    static final long serialVersionUID = -8583478016501847168L;
    private String url = null, title = null;
    private Object additionalData = null;
    public HistoryEntry(String url) {
      this(url, null);
    }
    public HistoryEntry(String url, String title) {
      this.url = url;
      this.title  = title;
    }
    public String getUrl() {
      return this.url;
    }

    public String getTitle() {
      return this.title;
    }

    public void setUrl(String url) {
      this.url = url;
    }

    public void setTitle(String title) {
      this.title = title;
    }

    public void setAdditionalData(Object data) {
      this.additionalData = data;
    }
    public Object getAdditionalData() {
      return this.additionalData;
    }
  }
   
  private class AutoSave implements Runnable {
    public void run() {
      GlobalHistory.this.save();
    }    
  }
   
  /**
   * Holds the day-list lock while writing, so addEntry and the removals wait for the write; the
   * recent list is written without its own lock.
   */
  private class SecureHistorySaver implements PrivilegedAction {
    
    SecureHistorySaver() {
    }
        
    public Object run() {
      synchronized (dateList) {
        log.debug("GlobalHistory saving file:"+GlobalHistory.this.hisFile.getPath());
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        try {
          // Opening the stream truncates the file, so a write that fails part-way leaves it short.
          fos = new FileOutputStream(GlobalHistory.this.hisFile);

          if(fos != null) {
            oos = new ObjectOutputStream(fos);
            if(oos != null) {
              oos.writeObject(GlobalHistory.this.dateList);
              oos.writeObject(GlobalHistory.this.mostRecentList);
              oos.flush();
              oos.close();
              // On failure this line is skipped and needsSaving stays true, so the next save
              // retries.
              GlobalHistory.this.needsSaving = false;
            }
          }

        } catch(Exception e){
          // Errors while closing are swallowed so that the original error is the one logged.
          try{
            if(oos != null)
             oos.close();

            if(fos != null)
              fos.close();
          }catch(Exception ef) {
          }
          log.error(e);
        }
      }
      return null;
    }    
  }
}
