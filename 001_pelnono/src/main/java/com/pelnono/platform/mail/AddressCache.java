package com.pelnono.platform.mail;

import com.pelnono.guiutils.Searchable;
import com.pelnono.platform.program.ClientManager;
import com.pelnono.platform.util.Env;
import com.pelnono.platform.util.PepperTimer;

import java.awt.event.KeyEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import javax.mail.Address;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/***
 * This class acts as an interface for addresses used for an address cache.
 * The class is implemented as a singleton whose constructor is private.
 * The package local implementation of individual addresses is done
 * using an arraylist.
 */
public class AddressCache implements Searchable {
    public static final int FORMAT_EMAIL_FIRST = 0;

    public static final int FORMAT_NAME_FIRST = 1;

    private static AddressCache addressCacheSingleton;

    private static ArrayList addressList;

    private static final String ADDRESS_CACHE_FILE = "addresses.ser";

    // cache a reference to the file
    private transient File addressCacheFile = null;

    // a timer to do autosaves.
    private transient PepperTimer timer = null;

    // the interval on which autosaves are done.
    private transient int autoSaveInterval = 2;

    // should the address cache be saved?
    private transient boolean needsSaving = false;
    
	static Log log = LogFactory.getLog("com.pelnono.platform.mail"); 
    
    /**
     * Private Constructor  to prevent instantiation.
     * Use getInstance() instead.
     */
    private AddressCache() {
        addressList = new ArrayList();
        // auto save the address cache only on PadOS.
        if (Env.isPadOS()) {
            initTimer();
        }
    }

    /**
     * This method is used to get the only instance of the Address Cache.
     *
     * @return an instance of the address
     */
    public static AddressCache getInstance() {
        if (addressCacheSingleton == null) {
            addressCacheSingleton = new AddressCache();
            try {
                addressCacheSingleton.load();
                addressCacheSingleton.add("Help Desk <support@mail.example>");
            } catch (Exception e) {
            	log.error("Exception while loading the address cache list: " + e);
            }
        }
        
        return addressCacheSingleton;
    }

    public Vector find(String searchString) {
        if (searchString.equals("")) {
            return new Vector();
        }
        String searchStringLower = searchString.toLowerCase();
        Vector matchingAddresses = new Vector();
        InternetAddress address;
        synchronized (addressList) {
            Iterator addressesIter = addressList.iterator();
            while (addressesIter.hasNext()) {
                address = (InternetAddress) (addressesIter.next());
                if (address.getAddress().toLowerCase().startsWith(searchStringLower)) {
                    matchingAddresses.add(formatAddress(address, FORMAT_EMAIL_FIRST));
                }
                else if (address.getPersonal() != null && 
                		 !address.getPersonal().equals("") &&
                		 address.getPersonal().toLowerCase().startsWith(searchStringLower)) {
                    matchingAddresses.add(formatAddress(address, FORMAT_NAME_FIRST));
                }
            }
        }
        return matchingAddresses;

    }

    public Vector find(String searchString, KeyEvent event) {
        return find(searchString);
    }
    
    public void clear() {
    	
    }

    /**
     * Add an InternetAddress to the front of the address list to be stored
     *
     * @param address an internet address to be added
     */
    public void add(InternetAddress address) {
        synchronized (addressList) {
            if (addressList.contains(address)) {
            	log.debug("The address cache already contains address being added: " + address);
                String newAddressName = address.getPersonal();
                InternetAddress addressToBeUpdated = (InternetAddress) addressList.remove(addressList.indexOf(address));
                if ((addressToBeUpdated.getPersonal() == null || 
                		addressToBeUpdated.getPersonal().equals("")) &&
                		newAddressName != null &&
                		!newAddressName.equals("")) {
                    log.debug("Updating existing address name to : " + newAddressName);
                    try {
                        addressToBeUpdated.setPersonal(newAddressName);
                    } catch (UnsupportedEncodingException uee) {
                    	log.warn("Unsupported encoding exception while updating address: " + uee);
                    }
                }
                addressList.add(0, addressToBeUpdated);
            } else {
                addressList.add(0, address);
            }
        }
        // mark that these address need to be saved
        needsSaving = true;
    }

    /**
     * add the string to the cache.
     *
     * @param addressString an e-mail address
     */
    public void add(String addressString) {
        try {
            InternetAddress[] addresses = InternetAddress.parse(addressString);
            for (int i = 0; i < addresses.length; i++) {
                add(addresses[i]);
            }
        } catch (AddressException ae) {
            log.warn("AddressException while parsing the recipient string: " + addressString +
            		", " + ae + ", addresses NOT added to cache");
        }
    }

    /**
     * remove an InternetAddress from the address list to be stored
     *
     * @param address an internet address to be removed
     */
    public void remove(InternetAddress address) {
        synchronized (addressList) {
            addressList.remove(address);
        }

        // mark that these address need to be saved
        needsSaving = true;

    }

    public void update(InternetAddress address) {
        synchronized (addressList) {
            if (addressList.contains(address)) {
                log.debug("Updating address: " + address);
                String newAddressName = address.getPersonal();
                InternetAddress addressToBeUpdated = (InternetAddress) addressList.get(addressList.indexOf(address));
                if ((addressToBeUpdated.getPersonal() == null || 
                		addressToBeUpdated.getPersonal().equals("")) &&
                		newAddressName != null &&
                		!newAddressName.equals("")) {
                    log.debug("Updating existing address name to : " + newAddressName);
                    try {
                        addressToBeUpdated.setPersonal(newAddressName);
                        // mark that these address need to be saved
                        needsSaving = true;
                    } catch (UnsupportedEncodingException uee) {
                    	log.warn("Unsupported encoding exception while updating address: " + uee);
                    }
                }
                // address is not upadted when the personal does not exists or a 
                // new personal was not specified
            }            
        }
    }
    
    public void update(String addressString) {
        try {
            InternetAddress[] addresses = InternetAddress.parse(addressString);
            for (int i = 0; i < addresses.length; i++) {
                update(addresses[i]);
            }
        } catch (AddressException ae) {
        	log.warn("AddressException while parsing the recipient string: " + addressString +
        			", " + ae + ", addresses NOT added to cache");
        }
    }
    
    public void update(Address[] addresses) {
		for (int i = 0; i < addresses.length; i++) {
		    update((InternetAddress) addresses[i]);
		}
    }

    /**
     * Loads up the address list.
     */
    public void load() throws Exception {

        addressCacheFile = new File(ClientManager.getInstance().getPepperHome(), ADDRESS_CACHE_FILE);

        try {
            AccessController.doPrivileged(new SecureAddressCacheLoader());
        } catch (PrivilegedActionException e) {
            throw e.getException();
        }
    }

    /**
     * Saves the entire address list
     */
    public void save() {

        if (needsSaving) {
            AccessController.doPrivileged(new SecureAddressCacheSaver());
        }
    }

    /**
     * This method is used so that the timer that handles the auto saving of
     * the address cache can be stopped and nulled.
     */
    public void stopTimer() {
        if (timer != null) {
            timer.stop();
            timer = null;
        }
    }

    protected String formatAddress(InternetAddress address, int format) {
        String emailAddress = address.getAddress();
        String name = address.getPersonal();

        switch (format) {
        case FORMAT_NAME_FIRST:
            return (name == null ? "" : name + " ") +
            "<" + emailAddress + ">";
        case FORMAT_EMAIL_FIRST: // and default
        default:
            return "<" + emailAddress + ">" +
            (name == null ? "" : " (" + name + ")");
        }
    }

    /**
     * Inner class to handle autosaves, since the implementation
     * we are using, requires the method called is just "run()"
     */
    private class AutoSave implements Runnable {
        public void run() {
            save();
        }
    }


    /**
     * Starts up the autosave timer.
     * Should only be called on PadOS.
     */
    private void initTimer() {
        // stop any existing timer first
        stopTimer();
        long rate = autoSaveInterval * 60 * 1000;
        timer = new PepperTimer(rate, new AutoSave(), true);
        timer.start();
    }

    // loads the address cache from its file into addressList
    private class SecureAddressCacheLoader implements PrivilegedExceptionAction {
        public Object run() throws PrivilegedActionException {
            try {
                // ensure the file exists
                boolean newFile = addressCacheFile.createNewFile();

                if (newFile || addressCacheFile.length() == 0) {
                    return null;
                }

                BufferedInputStream bis = new BufferedInputStream(new FileInputStream(addressCacheFile));
                ObjectInputStream ois = null;
                if (bis != null) {
                    try {
                        ois = new ObjectInputStream(bis);

                        if (ois != null) {
                            addressList = (ArrayList) ois.readObject();
                        }
                    } finally {
                        if (ois != null) {
                            try {
                                ois.close();
                            } catch (IOException e) {
                            }
                        }
                        if (bis != null) {
                            try {
                                bis.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                }
            } catch (Exception e) {
                throw new PrivilegedActionException(e);
            }
            return null;
        }
    }

    private class SecureAddressCacheSaver implements PrivilegedAction {
        SecureAddressCacheSaver() {
        }

        public Object run() {
        	log.debug("Saving address cache to file:" + addressCacheFile.getPath());                

            synchronized(addressList) {
                BufferedOutputStream bos = null;
                ObjectOutputStream oos = null;
                try {
                    bos = new BufferedOutputStream(new FileOutputStream(addressCacheFile));
                    if (bos != null) {
                        oos = new ObjectOutputStream(bos);
                        if (oos != null) {
                            //this is where it actually saves
                            oos.writeObject(addressList);
                            oos.flush();
                            needsSaving = false;
                        }
                    }
                } catch (Exception e) {
                    // catch all exceptions and log them
                	log.error(e);
                } finally {
                    if (oos != null) {
                        try {
                            oos.close();
                        } catch (IOException e) {
                        }
                    }
                    if (bos != null) {
                        try {
                            bos.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
            return null;
        }
    }
}
