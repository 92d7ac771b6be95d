/*
 * Shows a popup menu of a browser view's back or forward history, as chosen by the flag given at
 * construction. Each time the action fires, configurePopup rebuilds the menu from the visible
 * program's active view, and the popup is then shown on the event thread through a reused
 * ActionEventPopupShower. Each menu item is a GoToHistoryAction that remembers a history index and
 * a view id. When chosen, it activates that view, saves the current page and jumps to the index.
 */
package com.pelnono.platform.program.actions;

import com.pelnono.guiutils.ActionEventPopupShower;
import com.pelnono.guiutils.PopupMenuAction;
import com.pelnono.guiutils.browser.WebBrowserContainer;
import com.pelnono.guiutils.browser.WebBrowserView;
import com.pelnono.guiutils.browser.WebHistory;
import com.pelnono.guiutils.browser.WebHistoryEntry;
import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.ClientManager;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * Action requesting display of history popup menu
 */
public class HistoryPopupMenuAction extends PopupMenuAction
{
    /**
     * True for back history, false for forward history.
     */
    private boolean back;
    /**
     * The limit is checked after each add using '>', so a menu can hold up to 19 entries.
     */
    public static final int MAX_HISTORY_MENU_ITEMS = 18;

    public HistoryPopupMenuAction(boolean back)
    {
        // The popup menu is created once here and refilled on every use.
        super(null, new JPopupMenu());

        this.back = back;
        //Use a heavyweight popup
        getPopupMenu().setLightWeightPopupEnabled(false);
    }

    public void actionPerformed(final ActionEvent event)
    {
        final JPopupMenu thePopupMenu = getPopupMenu();
        configurePopup(thePopupMenu);

        // The shower is created lazily and then reused, with the same menu set on it each time.
        if (popupShower == null)
        {
            popupShower = new ActionEventPopupShower(thePopupMenu);
        }

        popupShower.setPopupMenu(thePopupMenu);
        // Showing is deferred to the event thread, after the menu has been refilled.
        SwingUtilities.invokeLater(
            new Runnable()
            {
                public void run()
                {
                    popupShower.showPopUp(event);
                }
            }
        );


    }

    /**
 * Fills the popup with the back or forward history entries of the active view
 */
    private void configurePopup(JPopupMenu menu)
    {
        // Uses the currently visible program, looked up on each call.
        AbstractPepperProgram prog=ClientManager.getInstance().getGuiServicesProvider().getVisibleProgram();
        WebBrowserContainer container=prog.getBrowserContainer();
        if (container==null)
        {
            //no browser container available
            return;
        }
        try
        {
            WebBrowserView view=container.getActiveView();
            WebHistory hist=view.getHistory();
            // Entries on either side of this index are the ones listed.
            int currentIndex=view.getSelectedHistoryIndex();
            //Test whether we are displaying back or forward history items
            if (back)
            {
                //populate history menu with back history
                menu.removeAll();
                // With nothing to go back to, the menu stays empty, and both this action and the
                // shared Back action are disabled.
                if (!view.canGoBack())
                {
                    //disable the topbar and toolbar back
                    setEnabled(false);
                    CommonActionMgr.getInstance().enableAction("Back",false);
                    return;
                }
                int count=hist.getCount();
                log.info("in back- history count="+count+" currentIndex="+currentIndex);
                int counter=0;
                Action action=null;
                // Walks backward from the entry just before the current one, so the most recent
                // page comes first; for example, currentIndex 3 lists entries 2, 1 and 0.
                for (int i=currentIndex-1;i>=0;i--)
                {
                    try
                    {
                       // Each item carries the absolute history index, not its menu position, so
                       // choosing it jumps straight there.
                       action=new GoToHistoryAction(hist.getEntryAtIndex(i,false),i,view.getViewId());
                       menu.add(action);
                       counter++;
                       if (counter>MAX_HISTORY_MENU_ITEMS)
                        return;
                    }
                    catch(Exception e)
                    {
                        // A failing entry is skipped and the loop continues with older ones.
                        log.error("Error getting history entry at index="+i,e);
                    }
                }
            }
            else if (back)
            {
                return;
            }
            else
            {
                // populate history menu with forward history
                menu.removeAll();
                // Mirrors the back case, disabling this action and the shared Forward action.
                if (!view.canGoForward())
                {
                    //disable the topbar and toolbar forward
                    setEnabled(false);
                    CommonActionMgr.getInstance().enableAction("Forward",false);
                    return;
                }
                int count=hist.getCount();
                log.info("in forward- history count="+count+" currentIndex="+currentIndex);
                int counter=0;
                Action action=null;
                // Lists from the entry after the current one to the end of the history, nearest
                // first; for example, currentIndex 1 with count 4 lists entries 2 and 3.
                for (int i=currentIndex+1;i<count;i++)
                {
                    try
                    {
                       action=new GoToHistoryAction(hist.getEntryAtIndex(i,false),i,view.getViewId());
                       menu.add(action);
                       counter++;
                       if (counter>MAX_HISTORY_MENU_ITEMS)
                        return;
                
                    }
                    catch(Exception e)
                    {
                        log.error("Error getting history entry at index="+i,e);
                    }
                }
            }
        }
        catch(Exception e)
        {
            // Any other failure, such as a null active view, leaves the menu in whatever state it
            // had reached.
            log.error("Couldn't configure popup",e);
        }
    }
    /**
     * Logs each history entry's URI, one line per index.
     */
    private void printHistory(WebHistory history)
    {
        int count=history.getCount();
        for (int i=0;i<count;i++)
            log.info("entry["+i+"]="+history.getEntryAtIndex(i,false).getURI());
    }
    /**
     * Menu item for one history entry, bound to a view id so that it still targets its own view if
     * another view has become active.
     */
    class GoToHistoryAction extends AbstractAction
    {
        WebHistoryEntry entry=null;
        int index=0;
        String viewId=null;
        public GoToHistoryAction(WebHistoryEntry entry,int index,String viewId)
        {
            // The label is the title cut to its first 45 characters when longer, or the URI when
            // there is no title; for example, a 60-character title shows its first 45.
            super((entry.getTitle()==null ? entry.getURI() : (entry.getTitle().length()>45 ? entry.getTitle().substring(0,45) : entry.getTitle())));
            this.entry=entry;
            this.index=index;
            this.viewId=viewId;
        }
        public void actionPerformed(ActionEvent event)
        {
            AbstractPepperProgram prog=ClientManager.getInstance().getGuiServicesProvider().getVisibleProgram();
            try
            {
                WebBrowserContainer container=prog.getBrowserContainer();
                WebBrowserView destView=container.getView(viewId);
                WebBrowserView currentView=container.getActiveView();
                // Switches to the entry's view first if it is no longer the active one.
                if (destView!=currentView)
                    container.setActiveView(destView);
                // before we change the current URL, make sure the current page is saved
                if (!prog.saveDataHandleErrors(false))
                {
                    log.error("error saving page");
                    return;
                }
                else
                {
                    // Jumps by absolute index, so the index captured when the menu was built must
                    // still be valid in that view's history.
                    destView.goToIndex(index);
                }
            }
            catch(Exception e)
            {
                log.error("Couldn't go to index "+index,e);
            }
        }
    }
}
