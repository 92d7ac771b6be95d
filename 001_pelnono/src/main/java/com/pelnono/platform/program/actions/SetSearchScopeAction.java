package com.pelnono.platform.program.actions;

import com.pelnono.platform.program.ClientManager;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

/**
 * Action to change the scope of a search.
 * The search scope is part of the GUI state and not program data.
 *
 */
public class SetSearchScopeAction extends ProgramAbstractAction {
  private int searchType = 0;
  
  public SetSearchScopeAction(int type,String title, Icon icon) {
    super(title,icon);
    searchType = type;
  }
  
  /**
   * The scope value is handed to the GUI services provider unchanged. No program data is touched.
   */
  public void actionPerformed(ActionEvent event) {
    ClientManager.getInstance().getGuiServicesProvider().setSearchScope(searchType);
  }
  
}
