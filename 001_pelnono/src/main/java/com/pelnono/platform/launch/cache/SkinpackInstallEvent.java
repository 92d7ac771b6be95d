package com.pelnono.platform.launch.cache;

import java.util.EventObject;

/**
 * Event triggered when a skinpack is installed. Contains the full name of the skinpack, such as
 * <pre>skinpack-PepperJamKeeper-baseburnin.zip</pre>.
 * 
 * @see SkinpackInstallListener
 */
public class SkinpackInstallEvent extends EventObject {

    /**
     * Both fields are set once, in the constructor, and never change afterwards.
     */
    private String skinpackName;
    private String packageId;

    /**
     * Instantiates a new event for installation of the <code>skinpackName</code> from the
     * <code>packageId</code>.
     * 
     * @param source  Object candidate in case listener also wants more information
     * @param skinpackName  Name of the installed skinpack ZIP
     * @param packageId  Global package ID of the package that contained the skinpack
     */
    public SkinpackInstallEvent(Object source, String skinpackName, String packageId) {
        super(source);
        this.skinpackName = skinpackName;
        this.packageId = packageId;
    }

    /**
     * The full name of the skinpack that was installed, such as
     * <pre>skinpack-PepperJamKeeper-baseburnin.zip</pre>.
     * 
     * @return Full name of the skinpack that was installed
     */
    public String getSkinpackName() {
        return skinpackName;
    }

    /**
     * The name of the skin, minus any package product code or the <code>.zip</code> extension. For
     * instance if the skinpack name is <pre>skinpack-PepperJamKeeper-baseburnin.zip</pre>, this
     * method will return <code>baseburnin</code>.
     * 
     * @return Name of the skin
     */
    public String getSkinName() {
        // This strips a fixed 9-character prefix without checking it, then everything up to the
        // first "-", then from ".zip" on. For example, "skinpack-PepperJamKeeper-baseburnin.zip"
        // becomes "PepperJamKeeper-baseburnin.zip", then "baseburnin.zip", then "baseburnin". A
        // name without ".zip" makes the last substring throw StringIndexOutOfBoundsException.
        String skinName = getSkinpackName().substring("skinpack-".length());
        // Remove the product code so it is left with just skin name
        skinName = skinName.substring(skinName.indexOf("-") + 1);
        // Remove the .zip extension
        skinName = skinName.substring(0, skinName.indexOf(".zip"));
        
        return skinName;
    }
    
    /**
     * Package ID of the skinpack that was installed
     * 
     * @return Package ID of the skinpack that was installed
     */
    public String getPackageId() {
        return packageId;
    }

}
