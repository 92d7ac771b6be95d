package com.pelnono.guiutils;

import javax.swing.JToolBar;
import javax.swing.border.EmptyBorder;

/**
 * This class was created to encapsulate how our toolbars should look.
 * The addButton methods are here so that all of the ToolBarButtons
 * have the correct margins.
 *
 */

public class ToolBar extends JToolBar{
  /**
   * Only a one-pixel bottom margin separates the toolbar from what follows.
   */
  public final static int TOOLBAR_TOP_MARGIN=0;
  public final static int TOOLBAR_LEFT_MARGIN=0;
  public final static int TOOLBAR_BOTTOM_MARGIN=1;
  public final static int TOOLBAR_RIGHT_MARGIN=0;
  
  /**
   * Default per-button padding used by addButton(ToolBarButton).
   */
  public final static int TOOLBAR_BUTTON_TOP_MARGIN=4;
  public final static int TOOLBAR_BUTTON_LEFT_MARGIN=10;
  public final static int TOOLBAR_BUTTON_BOTTOM_MARGIN=4;
  public final static int TOOLBAR_BUTTON_RIGHT_MARGIN=10;

  public ToolBar(){
    super();
    setBorder(new EmptyBorder(TOOLBAR_TOP_MARGIN,TOOLBAR_LEFT_MARGIN,TOOLBAR_BOTTOM_MARGIN,TOOLBAR_RIGHT_MARGIN));
    // The toolbar cannot be dragged out of its container.
    setFloatable(false);
  }
  
  public void addButton(ToolBarButton button){
    addButton(button,TOOLBAR_BUTTON_TOP_MARGIN,TOOLBAR_BUTTON_LEFT_MARGIN,TOOLBAR_BUTTON_BOTTOM_MARGIN,TOOLBAR_BUTTON_RIGHT_MARGIN);
  }
  
  /**
   * The button's border is replaced with an EmptyBorder, so these margins become its padding and
   * any border it had is dropped.
   */
  public void addButton(ToolBarButton button,int topMargin, int leftMargin,int bottomMargin,int rightMargin){
    add(button);
    button.setBorder(new EmptyBorder(topMargin,leftMargin,bottomMargin,rightMargin));
  }
}
