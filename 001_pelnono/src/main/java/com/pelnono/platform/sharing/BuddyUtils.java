package com.pelnono.platform.sharing;

import com.pelnono.platform.chat.BuddyInfo;
import com.pelnono.platform.chat.ChatService;
import com.pelnono.platform.chat.ChatServiceType;
import com.pelnono.platform.chat.toc.TocUtils;
import com.pelnono.platform.program.ClientManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility functions for converting between SharingBuddy(s) and Buddy(s).
 * 
 */
public class BuddyUtils {

    static Log log = LogFactory.getLog("com.pelnono.platform.sharing");

    /**
     * Get the buddy ID (the network ID) from a SharingBuddy.
     *
     * @param buddy
     * @return the buddy ID, or null if it can't be determined
     */
    public static String getBuddyID(SharingBuddy buddy) {
        // info may be a BuddyInfo or a plain ID string. Anything else, including null, yields
        // null.
        Object info = buddy.getInfo();
        if (info instanceof BuddyInfo) {
            return getBuddyID((BuddyInfo) info);
        } else if (info instanceof String) {
            return (String) info;
        } else {
            log
                    .info("Can't get buddyID for SharingBuddy info : " + info);
            return null;
        }
    }

    private static String getBuddyID(BuddyInfo buddy) {
        if (buddy == null) {
            throw new IllegalArgumentException("Buddy must not be null");
        }
        // The AOL username is preferred, then LOCAL. The result is null if neither is set.
        String buddyID = buddy.getUsername(ChatServiceType.AOL);
        if (buddyID == null) {
            buddyID = buddy.getUsername(ChatServiceType.LOCAL);
        }
        if (buddyID == null) {
            log
                    .error("warning: returning null buddy ID for buddy: "
                            + buddy);
        }
        return buddyID;
    }

    /**
     * Try to find the full BuddyInfo for the given buddy name.
     *
     * @param buddyName
     * @return buddyInfo, the full BuddyInfo
     */
    public static BuddyInfo getBuddyInfo(String buddyName) {
        if (buddyName == null) {
            throw new IllegalArgumentException("buddyName must not be null");
        }

        ChatService chatService = ClientManager.getInstance()
                .getChatService();
        BuddyInfo buddies[] = chatService.getBuddies(true);
        BuddyInfo shareBuddy = null;
        BuddyInfo buddyInfo;
        String displayName, userName;

        if (buddies != null) {
            for (int i = 0; i < buddies.length; i++) {
                buddyInfo = buddies[i];
                displayName = BuddyUtils.getBuddyName(buddyInfo);
                userName = BuddyUtils.getBuddyID(buddyInfo);
                // Matches on either display name or username. The first match wins.
                if (buddyName.equals(displayName)
                        || buddyName.equals(userName)) {
                    shareBuddy = buddyInfo;
                    break;
                }
            }
        }

        // we haven't found a BuddyInfo: as a fallback, we create one by hand
        // with an AOL username.
        if (shareBuddy == null) {
            log
                    .error("Didn't find a BuddyInfo for buddyName: "
                            + buddyName + ", creating AOL BuddyInfo");
            // Never returns null here, since buddyName is non-null.
            shareBuddy = createAOLBuddyInfo(buddyName);
        }
        return shareBuddy;
    }

    /**
     * Get the buddy name (the screen name) from a Buddy
     *
     * @param buddy
     * @return the buddy name
     */
    public static String getBuddyName(BuddyInfo buddy) {
        if (buddy == null) {
            throw new IllegalArgumentException("Buddy must not be null");
        }
        // The AOL display name is preferred, then LOCAL.
        String buddyName = buddy.getDisplayname(ChatServiceType.AOL);
        if (buddyName == null) {
            buddyName = buddy.getDisplayname(ChatServiceType.LOCAL);
        }
        if (buddyName == null) {
            log
                    .error("warning: returning null display name for buddy: "
                            + buddy);
        }
        return buddyName;
    }

    /**
     * Test if the BuddyInfo is activated for the local service.
     *
     * @return boolean true if the BuddyInfo is activated for the local service.
     */
    public static boolean isLocal(BuddyInfo buddy) {
        if (buddy == null) {
            throw new IllegalArgumentException("Buddy must not be null");
        }
        // Only the LOCAL display name is checked; the username is not.
        String buddyName = buddy.getDisplayname(ChatServiceType.LOCAL);
        return (buddyName != null);
    }

    private static BuddyInfo createAOLBuddyInfo(String username) {
        if (username == null) {
            throw new IllegalArgumentException("username must not be null");
        }
        BuddyInfo ret = new BuddyInfo();
        // normalize the screen name
        username = TocUtils.normalize(username);
        ret.setUsername(ChatServiceType.AOL, username);
        return ret;
    }

}
