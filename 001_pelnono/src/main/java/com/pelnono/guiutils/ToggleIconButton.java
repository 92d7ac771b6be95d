package com.pelnono.guiutils;

import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JToggleButton;
import javax.swing.border.EmptyBorder;

/**
 * This class implements a Button that is intended to just show an icon.
 * This button has no focus, no opaqueness, etc. Its purpose is to just show a button 
 * icon and allow ActionListeners when it is clicked on.
 *
 */
public class ToggleIconButton extends JToggleButton {

  public ToggleIconButton(Icon icon){
    super(icon);
    initButton();
  }

  /**
   * setIcon runs after super(action), so the given icon replaces any icon taken from the action.
   */
  public ToggleIconButton(Action action,Icon icon){
    super(action);
    setIcon(icon);
    initButton();
  }

  public ToggleIconButton(Icon icon,int width,int height){
    this(icon);
    // setSize sets only the current size; a layout manager can still resize the button.
    setSize(new Dimension(width,height));    
  }

  public ToggleIconButton(Action action,Icon icon,int width,int height){
    this(action,icon);
    setSize(new Dimension(width,height));
  }

  private void initButton(){
    setFocusPainted(false);
    setMargin(new Insets(0,0,0,0));
    setBorder(new EmptyBorder(0,0,0,0));    
    setOpaque(false);

    setBorderPainted(false);
  }

  /**
   * The button never takes focus, and requestFocus below does nothing.
   */
  public boolean isFocusable(){
    return false;
  }

  public void requestFocus(){
    ;
  }

}
