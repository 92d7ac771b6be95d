package com.pelnono.platform.util;

import com.pelnono.guiutils.AnimatedCanvas;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.Window;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SplashScreenAWT extends Window {
  private Image splashImage = null;

  private AnimatedCanvas animator = null;

  static Log log = LogFactory.getLog("com.pelnono.platform.util");

  /**
   * Creates a new SplashScreenAWT object, centered on the screen.
   */
  public SplashScreenAWT(Frame owner, AnimatedCanvas comp) {
    super(owner);
    setBackground(Color.white);
    animator = comp;
    add(comp, BorderLayout.CENTER);

    // Sizes the window to the canvas's preferred size.
    pack();

    Dimension prefSize = comp.getPreferredSize();
    Toolkit tk = Toolkit.getDefaultToolkit();
    Dimension screenSize = tk.getScreenSize();
    // Centers using the canvas's preferred size. For example, a 1920-wide screen and a 400-wide
    // canvas give x = 760. A canvas larger than the screen gives a negative offset.
    int xOffset = (screenSize.width - prefSize.width) / 2;
    int yOffset = (screenSize.height - prefSize.height) / 2;
    setLocation(xOffset, yOffset);
  }

  public void setVisible(boolean state) {
    // The window is shown before the animation starts, and hidden before it stops.
    super.setVisible(state);

    // Switch on the animation if this component
    // is set to visible. And switch off the
    // animation if this component is set to
    // invisible.
    if (animator != null) {
      animator.animate(state);
    }
  }

  public void paint(Graphics g) {
    super.paint(g);
  }
}
