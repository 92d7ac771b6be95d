/*
 * Keeps one process-wide list of MailAccount objects. reload fills it from the mail settings page
 * of the running package named by ClientManager.getBinderPackageName, and load fills it from given
 * emailAccount elements. Each load clears the list and rebuilds it in element order.
 * getDefaultAccount picks the account to use, and the getDefault helpers read its address, name
 * and outgoing server, each looking up the default again on every call.
 */
package com.pelnono.platform.mail;

import com.pelnono.platform.program.ClientManager;
import com.pelnono.platform.program.PackageInstance;
import com.pelnono.platform.program.PackageLocator;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Element;

/**
 * All email accounts associated with the user teamname
 *
 */
public class MailAccounts {

    static Log log = LogFactory.getLog("com.pelnono.platform.mail");

    /**
     * Shared by all callers; load and getDefaultAccount hold its lock, so the lookup never sees a
     * list that load has cleared but not yet refilled.
     */
    private static Vector accounts = new Vector();

    public static final String MAIL_SETTINGS_PAGE = "data/Settings/Mail";
    public static final String ACCOUNTS_XPATH = "/page/user/emailAccount";
    private static final String UNABLE_TO_LOAD_KEY = "Status.UnableToLoad";

    private MailAccounts() {
    }

    public static synchronized void reload() {
        List accountEls = null;
        PackageInstance keeper = PackageLocator.findRunningPackage(ClientManager.getBinderPackageName());
        if(keeper != null) {
            accountEls = keeper.findPages(MAIL_SETTINGS_PAGE, ACCOUNTS_XPATH);
            // An empty or null result is only logged; load still runs and leaves the list empty.
            if(accountEls == null || accountEls.size() == 0) {
                // serious error!
                log.error("Keeper didn't return mail settings!");
            }
        } else {
            log.error("Couldn't find Keeper via PackageLocator!");
        }
        // With no package found, accountEls stays null and load clears every account.
        load(accountEls);
    }

    /**
     * Replaces the accounts with those of the given emailAccount elements (none when null).
     */
    public static synchronized void load(List accountEls) {
        synchronized (accounts) {
            accounts.clear();
            if(accountEls != null) {
                Iterator acctIter = accountEls.iterator();
                while(acctIter.hasNext()) {
                    Element accountEl = (Element)acctIter.next();
                    // An element missing either server makes MailAccount throw
                    // IllegalArgumentException, which leaves load with only the accounts built
                    // before it in the list.
                    MailAccount account = new MailAccount(accountEl);
                    accounts.add(account);
                }
            }
        }
    }

    public static int size() {
        return MailAccounts.accounts.size();
    }

    /**
     * Relies on Vector's own locking; an index outside 0 to size()-1 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static MailAccount getAccount(int index) {
        return (MailAccount) accounts.get(index);
    }

    public static MailAccount getDefaultAccount() {
        synchronized (accounts) {
            // look for a default
            Iterator iter = accounts.iterator();
            // The first account in list order that is flagged default wins, even when several are
            // flagged.
            while (iter.hasNext()) {
                MailAccount acct = (MailAccount) iter.next();
                if (acct.isDefault()) {
                    return acct;
                }
            }

            // if no default, return the first
            if (accounts.size() > 0) {
                // With accounts but no default, the first one is used after a warning; with no
                // accounts at all, null is returned.
                log.warn("Found " + accounts.size()
                        + " mail accounts, but none set as default");
                return (MailAccount) accounts.get(0);
            }

            // no mail accounts at all...
            return null;
        }
    }
    
    public static String getDefaultLocalAddress() {
        MailAccount acct = getDefaultAccount();
        return (acct != null) ? acct.getAddress() : null;
    }    

    public static String getLocalName() {
        MailAccount acct = getDefaultAccount();
        return (acct != null) ? acct.getDisplayName() : null;
    }

    public static String getDefaultOutgoingServer() {
        MailAccount acct = getDefaultAccount();
        return (acct != null) ? acct.getOutgoingServer().getHost() : null;
    }
    
    public static int getDefaultOutgoingPort() {
        MailAccount acct = getDefaultAccount();
        // With no account, 25 (the standard SMTP port) is returned, while the other helpers return
        // null.
        return (acct != null) ? acct.getOutgoingServer().getPort() : 25;
    }
     
    public static String getDefaultOutgoingUsername() {
        MailAccount acct = getDefaultAccount();
        return (acct != null) ? acct.getOutgoingServer().getUsername() : null;
    }
    
    public static String getDefaultOutgoingPassword() {
        MailAccount acct = getDefaultAccount();
        return (acct != null) ? acct.getOutgoingServer().getPassword() : null;
    }
}
