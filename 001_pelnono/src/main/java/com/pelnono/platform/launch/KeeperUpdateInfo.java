package com.pelnono.platform.launch;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.Element;

/**
 * The class that represents information from an XML update document for the
 * PepperJam Keeper.
 * 
 */
public class KeeperUpdateInfo {
    protected static Log log = LogFactory.getLog("com.pelnono.platform.launch");

    private String version = "";

    private String updaterURLMac = "";

    private String updaterURLWin = "";

    /**
     * Create a new KeeperUpdateInfo object
     * 
     * @param infoDoc
     *            The XML document that contains information on the latest
     *            version of PepperJam Keeper
     */
    public KeeperUpdateInfo(Document infoDoc) {
        Element infoRoot = infoDoc.getRootElement();
        version = infoRoot.getChildText("version");

        // An absent or empty version element falls back to "0.0.0", so getVersion never returns
        // null or "".
        if (version == null || version.equals("")) {
            log.warn("Keeper update info document has a bad version value");
            version = "0.0.0";
        }

        // The root must have an updaterURL child. The mac and win texts are taken as found, so
        // either can be null when its element is absent.
        updaterURLMac = infoRoot.getChild("updaterURL").getChildText("mac");
        updaterURLWin = infoRoot.getChild("updaterURL").getChildText("win");
    }

    /**
     * Get the version found in the update info document
     * 
     * @return The version found in the update info document
     */
    public String getVersion() {
        return version;
    }

    /**
     * Get the URL of the updater for Mac
     * 
     * @return The URL of the updater for Mac
     */
    public String getUpdaterURLMac() {
        return updaterURLMac;
    }

    /**
     * Get the URL of the updater for Windows
     * 
     * @return The URL of the updater for Windows
     */
    public String getUpdaterURLWin() {
        return updaterURLWin;
    }
}
