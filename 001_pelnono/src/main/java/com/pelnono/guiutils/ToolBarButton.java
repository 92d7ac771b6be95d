/*
 * Builds a flat toolbar button that paints no border, content area or focus ring and takes its
 * font and colors from the look-and-feel's toolbar defaults. The three-argument constructor does
 * all the setup, and the other two pass a null icon or null text to it. Mouse presses and releases
 * switch the button between select and deselect, which toggle opacity and foreground so the
 * selection background shows only while the button is held down. Focus is refused entirely.
 */
package com.pelnono.guiutils;

import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.UIManager;

public class ToolBarButton extends JButton {

  /**
   * These are read once from UIManager when the class loads, so a later look-and-feel change does
   * not update buttons built afterwards.
   */
  protected static final Font TOOLBAR_FONT = (Font) UIManager.get("ToolBar.font");

  protected static final Color TOOLBAR_FONT_COLOR = UIManager
      .getColor("ToolBar.foreground");

  protected static final Color TOOLBAR_SELECTION_BACKGROUND_COLOR = UIManager
      .getColor("ToolBar.selectionBackground");

  protected static final Color TOOLBAR_SELECTION_FOREGROUND_COLOR = UIManager
      .getColor("ToolBar.selectionForeground");

  public ToolBarButton(Action action, String text) {
    this(action, null, text);
  }

  public ToolBarButton(Action action, Icon icon) {
    this(action, icon, null);
  }

  public ToolBarButton(Action action, Icon icon, String text) {
    super(action);

    if (icon != null) {
      setIcon(icon);
      // Places the text to the right of the icon when both are given.
      setHorizontalTextPosition(JButton.RIGHT);
    }
    if (text != null) {
      setText(text);
    }

    setFocusPainted(false);

    setMargin(new Insets(0, 0, 0, 0));

    // The button starts transparent, so the background set below is not painted until select()
    // makes it opaque.
    setOpaque(false);
    setBorderPainted(false);
    setContentAreaFilled(false);

    setFont(TOOLBAR_FONT);
    setForeground(TOOLBAR_FONT_COLOR);
    // The background is always the selection color, but it only shows while select() has made the
    // button opaque.
    setBackground(TOOLBAR_SELECTION_BACKGROUND_COLOR);
  }

  /**
   * @see java.awt.Component#isFocusable()
   */
  public boolean isFocusable() {
    // Together with the empty requestFocus, this keeps clicks on the button from moving keyboard
    // focus.
    return false;
  }

  /**
   * @see java.awt.Component#requestFocus()
   */
  public void requestFocus() {
  }

  protected void processMouseEvent(MouseEvent evt) {
    Action action = getAction();
    // With no action or a disabled action there is no highlight, but the event still reaches super
    // below, so normal button handling continues.
    if (action != null && action.isEnabled()) {
      switch (evt.getID()) {
        case MouseEvent.MOUSE_PRESSED:
          select();
          break;
        case MouseEvent.MOUSE_RELEASED:
          deselect();
          break;
        // Leaving the button while it is pressed clears the highlight, so dragging off does not
        // leave it lit.
        case MouseEvent.MOUSE_EXITED:
          deselect();
          break;
        default:
      }
    }
    super.processMouseEvent(evt);
  }

  protected void select() {
    setOpaque(true);
    setForeground(TOOLBAR_SELECTION_FOREGROUND_COLOR);
  }

  protected void deselect() {
    setOpaque(false);
    setForeground(TOOLBAR_FONT_COLOR);
  }

}
