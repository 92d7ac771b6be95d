package com.pelnono.platform.program.actions;

import java.awt.event.ActionEvent;

/**
 * Store action for getting more skins for this program.
 * 
 */
public class GetMoreSkinsAction extends PepperStoreAction {
    
    /** Product code prefix used to identify the various skinpacks available */
    private static final String SKINS_CATEGORY_CODE_PREFIX = "skins-";
    
    /** ID of the package to which the action will attempt to install the skins desired */
    private static String srcPkgId;
    
    /** ID of the package that was chosen to handle the skin pack installation. Can be null */
    private static String handledByPkgId;
    
    
    /**
     * Instantiates a new instance of <code>GetMoreSkinsAction</code>.
     */
    public GetMoreSkinsAction() {
        // No product code is set here. actionPerformed sets it on every invocation.
        super(null);
    }
    
    /**
     * The ID of the package to which the action will attempt to install the skins desired.
     * 
     * @return ID of the package to which the action will attempt to install the skins desired
     */
    public static String getSourcePackageId() {
        return srcPkgId;
    }
    
    /**
     * Sets the package ID that will be the target of the skinpack download.
     * 
     * @param packageId  ID of package to set as the active target
     */
    public static void setSourcePackageId(String packageId) {
        // This is static, so every instance and every program share one value, and the last action
        // performed wins.
        srcPkgId = packageId;
    }
    
    /**
     * The ID of the package that was chosen to handle the skin pack installation. Can be null. 
     * 
     * @return ID of the package that was chosen to handle the skin pack installation. Can be null.
     */
    public static String getHandledByPackageId() {
        return handledByPkgId;
    }
    
    /**
     * Sets the ID of the package that was chosen to handle the skin pack installation. Set to null
     * if no decision has been made.
     * 
     * @param handledById  Package ID of the chosen package. Can be null, in which case it is
     *        assumed no decision has been made. 
     */
    public static void setHandledByPackageId(String handledById) {
        // Null means no package has been chosen yet.
        handledByPkgId = handledById;
    }
    
    
    /**
     * The <code>product</code> of this action is set to <code>skins-<i>type</i></code>,
     * where <i>type</i> is this program's type, and the program's package becomes the
     * source package before the store action runs.
     */
    public void actionPerformed(ActionEvent event) {
        // For example, program type "keeper" gives "skins-keeper". Both assignments come before
        // delegating, so this program's values are in place when the superclass's actionPerformed
        // starts.
        productCode = SKINS_CATEGORY_CODE_PREFIX + getProgram().getProgramConfig().getProgramType();
        setSourcePackageId(getProgram().getPackageId());
        super.actionPerformed(event);
    }

}
