/*
 * Shows the contents of the currently selected tab again by passing its index to the tabbed
 * section manager.
 */
package com.pelnono.platform.program.actions;

import com.pelnono.platform.program.TabbedSectionMgr;

import java.awt.event.ActionEvent;

/**
 * Action to show the tab contents in tabbed mode
 */
public class ShowTabContentsAction extends ProgramAbstractAction {

  
  public ShowTabContentsAction() {
    super();
  }
    
  public void actionPerformed(ActionEvent event) {
    // The cast requires the program's section manager to be a TabbedSectionMgr, so this action
    // works only in tabbed mode.
    TabbedSectionMgr pageMgr = (TabbedSectionMgr)getProgram().getSectionMgr();
    pageMgr.handleSectionChange(pageMgr.getTabPanel().getSelectedIndex(),true,false);
  }

}
