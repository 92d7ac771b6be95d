/*
 * A JButton that shows nothing but its icon: initButton strips focus painting, margins, border and
 * background, and the overrides keep the button out of keyboard focus. The sized constructors
 * delegate to the plain ones before setting the size.
 */
package com.pelnono.guiutils;

import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.border.EmptyBorder;

public class IconButton extends JButton
{
  public IconButton(Icon icon)
  {
    super(icon);

    initButton();
  }

  public IconButton(Action action, Icon icon)
  {
    super(action);

    // super(action) may already take an icon from the action; setIcon then replaces it with the
    // given one.
    setIcon(icon);

    initButton();
  }

  public IconButton(Icon icon, int width, int height)
  {
    this(icon);
    setSize(new Dimension(width, height));
  }

  public IconButton(Action action, Icon icon, int width, int height)
  {
    this(action, icon);
    setSize(new Dimension(width, height));
  }

  private void initButton()
  {
    setFocusPainted(false);
    setMargin(new Insets(0,0,0,0));
    setBorder(new EmptyBorder(0,0,0,0));
    setOpaque(false);
    setBorderPainted(false);
    setContentAreaFilled(false);    
  }

  /**
   * Returning false makes focus traversal skip the button, and requestFocus below ignores direct
   * requests as well.
   */
  public boolean isFocusable()
  {
    return false;
  }

  public void requestFocus()
  {

  }
}
