package com.pelnono.platform.program.actions;

import com.pelnono.guiutils.GuiServicesProvider;
import com.pelnono.platform.process.ProcessMgr;
import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.ClientManager;
import com.pelnono.platform.program.PepperProgramConfig;
import com.pelnono.platform.program.PepperProgramProcess;

import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The base class for all Actions within a Pepper program. An Action is an
 * abstract description of an activity to be performed by a Swing component
 * (especially a menu item or toolbar button) when added to that component with
 * the setAction(javax.swing.Action) method. The getProgram method on this class
 * returns the program for the package id given when creating this action
 * object, or the current program if none was given.
 */

public abstract class ProgramAbstractAction extends AbstractAction {

    /**
     * The leading slash makes Class.getResource resolve from the classpath root, not this package.
     */
    public static final String IMAGE_DIR = "/resources/images/";

    /**
     * Key under which a larger icon can be stored alongside the standard Action values.
     */
    public static final String LARGE_ICON = "LargeIcon";
    
    /**
     * Stores the package id. It is used to look up the program and process
     * every time one is needed rather than storing a reference to one of them.
     */
    private String packageId = null;
    
    protected static Log log = LogFactory.getLog("com.pelnono.platform.program.actions");
    
    /**
     * Constructs the action. (Blank name, null icon).
     */
    public ProgramAbstractAction() {
    }

    /**
     * Constructs the action with program. (Blank name, null icon).
     * @param packageId the package id.
     */
    public ProgramAbstractAction(String packageId) {
        // A null id keeps the fallback to the client's current program and process.
        this.packageId = packageId;
    }

    /**
     * Constructs the action with a name (null icon).
     * 
     * @param name
     *            The action name.
     */
    public ProgramAbstractAction(String packageId, String name) {
        super(name);
        this.packageId = packageId;
    }

    /**
     * Constructs the action with the given name and the given image.
     * 
     * @param name
     *            The action name.
     * @param icon
     *            an image view to use for this action.
     */
    public ProgramAbstractAction(String name, Icon icon) {
        // This constructor leaves packageId null, so the action always follows the current
        // program.
        super(name, icon);
    }

    public String getPackageId() {
        return this.packageId;
    }
    
    /**
     * @return AbstractPepperProgram the program that the application is
     *         running currently.
     */
    public AbstractPepperProgram getProgram() {
        // Without a package id fall back to the current program
        if (this.packageId == null) {
            return ClientManager.getInstance().getCurrentProgram();
        }
        // Looked up on every call, so the action follows whatever process is registered under the
        // id; null while the package isn't running.
        PepperProgramProcess process = ProcessMgr.getInstance().getProcess(this.packageId);
        return process == null ? null : process.getProgram();
    }

    /**
     * @return PepperProgramProcess the process that the program is running in currently.
     */
    public PepperProgramProcess getProcess() {
        // Without a package id fall back to the current process
        if (this.packageId == null) {
            return ClientManager.getInstance().getCurrentProcess();
        }
        return ProcessMgr.getInstance().getProcess(this.packageId);
    }

    /**
     * @return PepperProgramConfig returns the instance of PepperProgramConfig
     *         used for configuring the current program.
     */
    public PepperProgramConfig getConfig() {
        // Follows the same lookup as getProgram, including the current-program fallback.
        return getProgram().getProgramConfig();
    }

    /**
     * @return GuiServicesProvider the services provider that this action can
     *         use to get itself populated.
     */
    public GuiServicesProvider getGSP() {
        return ClientManager.getInstance().getGuiServicesProvider();
    }

    /**
     * Returns null when the key is unset. The getters below cast and throw ClassCastException if
     * another type was stored under the key.
     */
    public String getActionCommand() {
        return (String) this.getValue(Action.ACTION_COMMAND_KEY);
    }

    //method returns the SHORT_DESCRIPTION String for the current ACTION
    public String getShortDescription() {
        return (String) this.getValue(Action.SHORT_DESCRIPTION);
    }

    //method returns the LONG_DESCRIPTION String for the current ACTION
    public String getLongDescription() {
        return (String) this.getValue(Action.LONG_DESCRIPTION);
    }

    //method returns the NAME String for the current ACTION
    public String getName() {
        return (String) this.getValue(Action.NAME);
    }

    //method returns the MNEMONIC_KEY value for the current ACTION
    public Integer getMnemonicKey() {
        return (Integer) this.getValue(Action.MNEMONIC_KEY);
    }

    /**
     * Get reference to icon located within the resources/images dir of the
     * program tied to this action
     * 
     * @param imageName
     *            The path of the image
     * @return ImageIcon the reference to the image
     */
    public ImageIcon getIcon(String imageName) {

        // For example "save.gif" becomes "/resources/images/save.gif".
        String path = IMAGE_DIR + imageName;

        URL url = null;
        // getProgram resolves afresh on each call. With a program the image comes from its design
        // resources, otherwise from this class's classpath.
        if (getProgram() != null) {
            url = getProgram().getDesignResource(path);
        } else {
            url = this.getClass().getResource(path);
        }

        if (url != null) {
            return new ImageIcon(url);
        }
        // A missing image yields null, so callers must accept an action without an icon.
        return null;
    }

}
