package com.pelnono.programs.binder;

import com.pelnono.guiutils.FlagUI;
import com.pelnono.guiutils.PepperTabPanel;
import com.pelnono.guiutils.TabButton;
import com.pelnono.guiutils.TabConfig;
import com.pelnono.platform.process.ProcessMgr;
import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.ClientManager;
import com.pelnono.platform.program.HyperlinkHelper;
import com.pelnono.platform.program.PackageContext;
import com.pelnono.platform.program.PackageLocator;
import com.pelnono.platform.program.PepperProgramProcess;
import com.pelnono.platform.program.TabConfigHelper;
import com.pelnono.platform.program.actions.PackageQuitAction;
import com.pelnono.platform.program.actions.ProgramAbstractAction;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * FlagPanel implements all interactions/behavior with the Flag
 * panel representing the currently running programs.
 * <p/>
 * <p/>
 * Each TabButton is displayed as a Tab (a 'Flag') in the Panel.
 */
public class FlagPanel extends PepperTabPanel {

    static Log log = LogFactory.getLog("com.pelnono.programs.binder.FlagPanel");

    /**
     * Maximum number of chars to display on a Flag button.
     */
    private final static int DISPLAY_MAX_CHARS = 20;

    private BinderProgram binder;
    private TabConfigHelper tabConfigHelper;

    // id of a flag whose action is fired on the next pid update
    private String pendingFlagId = null;

    /**
     * ctor
     *
     * @param binder Holds the instance of the Binder program that created the FlagPanel.
     */
    public FlagPanel(BinderProgram binder) {
        super(1, new FlagUI());

        setOpaque(false);
        // Hidden until the owning program shows the panels.
        setVisible(false);
        this.binder = binder;

        initTabConfigHelper();
        setBackgroundGradient(UIManager.getColor("PepperFlagPanel.background"),
                UIManager.getColor("PepperFlagPanel.background2"));

    }

    /**
     * Reloads the flag config and applies config 1 to every existing flag, so changes take effect
     * without re-adding flags.
     */
    public void updateTabConfig() {
        initTabConfigHelper();
        //reset all Tab buttons with the new TabConfig.
        TabButton button = null;
        int count = getTabCount();
        for(int i=0; i<count; i++){
            button = getTabButton(i);
            button.setTabConfig(tabConfigHelper.getTabConfigAt(1));
        }
    }

    /**
     * A failed load is only logged. The field still holds the new helper whose load failed.
     */
    private void initTabConfigHelper() {
        try {
            tabConfigHelper = new TabConfigHelper();
            tabConfigHelper.loadConfig(binder, TabConfigHelper.PACKAGE_FLAGS_XML);
        } catch (Exception e) {
            log.error("Exception loading flags info: " + e);
        }
    }

    /**
     * Find the flag's PackageContext by packageId.
     *
     * @param packageId id of the package to find.
     * @return PackageContext
     */
    public PackageContext getContext(String packageId) {
        // Ids are compared ignoring case, and non-package contexts are skipped. Returns null when
        // no flag matches.
        List contextList = getContexts();
        PackageContext context = null;

        for (int i = 0; i < contextList.size(); i++) {
            context = (PackageContext) contextList.get(i);
            // only check package contexts

            if (context.isPackage()) {
                if (context.getPackageId().equalsIgnoreCase(packageId)) {
                    return context;
                }
            }
        }
        return null;
    }

    /**
     * Changes the package name on the flag.
     *
     * @param packageId   the package id of the program being renamed.
     * @param newName the new name.
     */
    public void changePackageName(String packageId, String newName) {
        // An unknown id is only logged. No flag is created.
        PackageContext context = getContext(packageId);
        if (context != null) {
            context.setDisplayName(newName);
            updateFlag(context);
        } else {
            log.debug("couldn't find PackageContext for packageId=" + packageId);
        }
    }

    /**
     * Processes updates to a package.
     * <p/>
     * Updates the name, and image for the package on the flag.
     */
    public void updateFlag(PackageContext context) {
        // A null context is only logged.
        if (context != null) {
            int tabIndex = indexOfTabById(context.getId());

            // The flag is rebuilt by removal and re-insertion at the same index, which also
            // selects it. The panel stays hidden afterwards unless flags are enabled.
            setVisible(false);
            remove(tabIndex);

            addFlag(context, tabIndex, true);

            if(binder.getShowFlags()) setVisible(true);

        } else {
            log.warn("Updating flag with invalid package context");
        }
    }

    /**
     * Add a flag for a new PackageContext at the specified index.
     *
     * @param context     the context for the process.
     * @param index       the index to insert the flag at.
     * @param selectFlag  if true, the flag is selected.
     */
    public void addFlag(PackageContext context, int index, boolean selectFlag) {
        // A negative index is rejected before anything changes.
        if (index < 0) {
            throw new IllegalArgumentException("index must be >= 0");
        }

        // A flag with the same context id is reused, so repeated calls never add a duplicate. For
        // a reused flag only the action's context is replaced, and it does not get focus.
        TabButton button = findFlag(context);
        FlagSelectedAction flagAction = null;

        // Names longer than 20 characters are cut to their first 19; a 25-character name becomes
        // 19 characters. The context itself is changed, not just the label.
        if (context.getDisplayName().length() > DISPLAY_MAX_CHARS) {
            context.setDisplayName(context.getDisplayName().substring(0, DISPLAY_MAX_CHARS - 1));
        }

        //button not found
        if (button == null) {
            // The icon is set on the config for index 1 before the tab is inserted.
            TabConfig flagConfig = tabConfigHelper.getTabConfigAt(1);
            if (context.getIcon() != null) {
                flagConfig.setImage((new ImageIcon(context.getIcon())).getImage());
            }

            button = insertTab(context.getId(), context.getDisplayName(), null, index, flagConfig, true);

            // Every flag carries a FlagSelectedAction. Other methods cast getAction() to that
            // type, so a flag with any other action breaks them.
            flagAction = new FlagSelectedAction(this, context);
            button.setAction(flagAction);

            if (selectFlag) {
                // The index is looked up after insertion rather than assumed to equal the
                // requested one.
                int idx = indexOfTab(button);
                setSelectedIndex(idx);
                button.requestFocus();
            }
        } else {
            // button was found, update the Action's context
            flagAction = (FlagSelectedAction) button.getAction();
            flagAction.setContext(context);

            if (selectFlag) {
                int idx = indexOfTab(button);
                setSelectedIndex(idx);
            }

        }
    }

    /**
     * Startup flags get pid -1, so selecting one launches the package. The passed context itself
     * is modified. There is no duplicate check, and the selection is cleared afterwards.
     */
    public void addFlagAtStartup(PackageContext context) {
        PackageContext flagContext = context;
        flagContext.setPid(-1);

        FlagSelectedAction flagAction = new FlagSelectedAction(this, flagContext);
        TabConfig flagConfig = tabConfigHelper.getTabConfigAt(1);
        if(context.getIcon() != null){
            flagConfig.setImage((new ImageIcon(context.getIcon())).getImage());
        }
        TabButton button = addTab(context.getId(), context.getDisplayName(), null, flagConfig, false, true);

        button.setAction(flagAction);
        clearSelected();
    }

    /**
     * Find the flag for a given package context.
     *
     * @param context  the context to find.
     * @return TabButton flag button found, null if not found.
     */
    private TabButton findFlag(PackageContext context) {
        return findFlag(context.getId());
    }

    /**
     * Find the flag for a given package context.
     *
     * @param packageId  the package ID to find.
     * @return TabButton flag button found, null if not found.
     */
    private TabButton findFlag(String packageId) {
        TabButton button = null;

        // Returns null when the panel has no tabs or no tab has this id.
        if (getTabCount() > 0) {
            TabInfo ti = getTabInfo(packageId);

            if (ti != null) {
                return ti.getTabButton();
            }
        }
        return button;
    }

    /**
     * Blinks the flag associated to a given packageId.
     *
     * @param packageId  blinks the flag associated with this package id.
     */
    public void blinkFlag(String packageId) {
        TabButton button = findFlag(packageId);
        if (button != null) {
            // Does nothing when no flag has this id.
            button.startTimer(true);
        }
    }

    /**
     * Removes the flag for a given Package from the panel.
     *
     * @param packageId  the package id of the program being removed.
     */
    public void removeFlag(String packageId) {
        if (packageId == null) {
            return;
        }

        TabButton button = null;
        int idx = 0;

        // With no tabs this silently does nothing. With tabs but no matching id it logs an error.
        if (getTabCount() > 0) {
            TabInfo ti = getTabInfo(packageId);

            if (ti == null) {
                log.error("no flag found for " + packageId);
                return;
            }

            button = ti.getTabButton();

            if (button != null) {
                int index = indexOfTab(button);
                // The selected index is read before removal, because removing shifts the indices
                // of later tabs.
                idx = getSelectedIndex();
                removeTabAt(index);

                // if we're removing the selected flag, clear the selection
                if (index == idx) {
                    clearSelected();
                }
            }
        }
    }

    /**
     * Select the flag for a given packageId
     *
     * @param packageId  select the flag associated with packageId.
     */
    public void select(String packageId) {
        if (packageId == null) {
            return;
        }

        TabButton flag = findFlag(packageId);

        // An unknown id clears the selection instead of keeping the old one.
        if (flag != null) {
            int index = indexOfTab(flag);
            setSelectedIndex(index);
        } else {
            // not found, clear the current selection
            clearSelected();
        }
    }

    /**
     * Returns the PackageContext for a given flag's packageId
     *
     * @param packageId  the package id to get context for.
     * @return PackageContext
     */
    public PackageContext getContextForFlag(String packageId) {
        TabButton flag = findFlag(packageId);

        // Returns null when no flag has this id.
        if (flag != null) {
            FlagSelectedAction action = (FlagSelectedAction) flag.getAction();
            return (action.getFlagContext());
        }

        return null;
    }

    /**
     * Utility to grab a list of all Flag Context's for the panel.
     *
     * @return List
     */
    public List getContexts() {
        ArrayList results = new ArrayList();

        int count = getTabCount();
        TabButton button = null;
        // Contexts come back in tab order. A flag without a FlagSelectedAction makes the cast
        // fail.
        for (int i = 0; i < count; i++) {
            button = getTabButton(i);

            FlagSelectedAction action = (FlagSelectedAction) button.getAction();
            results.add(action.getFlagContext());
        }

        return results;
    }

    /**
     * Updates a flag in the panel with a new pid.
     *
     * @param context The flag context to add/update with a pid.
     */
    public void updatePids(PackageContext context) {
        String packagePath = context.getPackagePath();
        List contextList = getContexts();

        // Only journey contexts whose package path matches, ignoring case, take the new pid. All
        // others keep theirs.
        for (int i = 0; i < contextList.size(); i++) {
            PackageContext pc = (PackageContext) contextList.get(i);
            if (pc.isJourney()) {
                if (pc.getPackagePath().equalsIgnoreCase(packagePath)) {
                    pc.setPid(context.getPid());
                }
            }
        }

        // A pending flag's action fires on the next pid update and is then cleared, so each
        // request fires at most once.
        if (pendingFlagId != null) {
            final TabButton button = findFlag(pendingFlagId);
            // The event's source is the flag button and its command is the flag id.
            final ActionEvent e = new ActionEvent(button, ActionEvent.ACTION_PERFORMED, pendingFlagId);

            // fire the pending flag's action on the gui thread
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    button.getAction().actionPerformed(e);
                }
            });

            // Selection happens now, while the action itself runs later on the GUI thread.
            select(pendingFlagId);
            pendingFlagId = null;
        }
    }

    /**
     * Action that is fired when a flag is selected
     */
    static class FlagSelectedAction extends ProgramAbstractAction {

        /**
         * Not final, because addFlag swaps the context of an existing flag through setContext.
         */
        PackageContext context;
        private final FlagPanel flagPanel;

        /**
         * FlagSelectedAction holds the context of the TabButton and is
         * used to launch the program associated with the flag (launch if pid == -1)
         * or switch to the active page/app.
         *
         * @param flagPanel the panel owning the flag.
         * @param context This is the context of the Tab.
         */
        public FlagSelectedAction(FlagPanel flagPanel, PackageContext context) {
            super();

            this.flagPanel = flagPanel;
            this.context = context;
            putValue(AbstractAction.NAME, context.getDisplayName());
            putValue(AbstractAction.SHORT_DESCRIPTION, context.getDescription());

            int pid = context.getPid();

            // A pid of -1 marks a package that is not running. Such a context gets no action
            // command.
            if (pid != -1) {
                putValue(AbstractAction.ACTION_COMMAND_KEY, Integer.toString(pid));
            }
        }

        /**
         * Returns the Tab context
         */
        public PackageContext getFlagContext() {
            return context;
        }

        public void setContext(PackageContext context) {
            this.context = context;
        }


        /**
         * Action handler called when a Tab is selected.
         */
        public void actionPerformed(ActionEvent event) {
            // The pid is read once from the current context, before any branch.
            int pid = context.getPid();
            TabButton button = (TabButton)event.getSource();

            // Closing a flag that is not the visible package falls through and is handled like a
            // selection below.
            if (button.isCloseEvent()) {
                // flags of context type 3 can't be closed
                if (context.getType() == PackageContext.KEEPER) {
                    return;
                }

                AbstractPepperProgram visible = this.flagPanel.binder.getVisibleProgram();
                // if the package is being closed as the current package, proceed as if
                // we are quitting and not just closing the flag
                if (context.getId().equals(visible.getPackageContext().getId())) {
                    // A visible package with pid -1 has nothing to quit. The close returns either
                    // way.
                    if (pid != -1) {
                        final PepperProgramProcess process =
                                (PepperProgramProcess) ProcessMgr.getInstance().getProcess(pid);

                        // quit the package on the gui thread
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                PackageQuitAction.quitPackage(process);
                            }
                        });
                    }
                    return;
                }
            }

            // A package that is not running is launched, unless a launch for it is already in
            // progress.
            if (pid == -1) {
                try {
                    // if the package is already being launched, bail out
                    if (HyperlinkHelper.isLaunchInProgress(context.getPackageId())) {
                        return;
                    }

                    // show the program's splash screen
                    this.flagPanel.binder.showPackageSplashScreen(context.getPackageId(), context.getDisplayName(),
                            context.getThumbPath(), true);

                    // launch the package
                    PackageLocator.launchPackage(context.getPackageId(), null, null, true);

                    // clear the url field...
                    this.flagPanel.binder.updateURL("");
                } catch (Exception e) {
                    log.error("Busted URL", e);
                    this.flagPanel.binder.writeStatus(e.getMessage());
                }

                // After a launch attempt nothing else runs, even if it failed.
                return;
            }

            // A running, already visible package is left alone. Any other package is switched to.
            AbstractPepperProgram visible = this.flagPanel.binder.getVisibleProgram();

            // if reselecting the visible package, skip the rest
            if (context.getId().equals(visible.getPackageContext().getId())) {
                return;
            }

            // switch to the flag's process on the gui thread
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    switchTab(context);
                }
            });
        }

        /**
         * Switches to the flag's process.
         */
        final void switchTab(PackageContext context) {
            // The process is looked up by the context's current pid.
            PepperProgramProcess process =
                    (PepperProgramProcess) ProcessMgr.getInstance().getProcess(context.getPid());

            ClientManager.getInstance().getCurrentProcess().getPid();

            this.flagPanel.binder.setCurrentProcess(process, true, false, true);
        }
    }
}
