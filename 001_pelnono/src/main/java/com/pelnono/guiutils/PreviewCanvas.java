/*
 * An AWT canvas sized for a preview area, which on Pad3 devices also gets a window id from native
 * code once its peer exists. Listeners can track that id through the "windowId" property change;
 * on other devices it stays null.
 */
package com.pelnono.guiutils;

import com.pelnono.platform.util.Env;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Graphics;

public class PreviewCanvas extends Canvas {

  /**
   * 640*3/4 by 480*3/4 gives 480x360, used as both preferred and minimum size; the canvas may grow
   * to 640x480.
   */
  public static final Dimension PREVIEW_DIM = new Dimension(640 * 3 / 4, 480 * 3 / 4);
  public static final Dimension PREVIEW_MAX_DIM = new Dimension(640, 480);

  private String windowId = null;

  public PreviewCanvas() {
    super();
  }

  public void paint(Graphics g) {
    super.paint(g);
  }

  public Dimension getPreferredSize() {
    return PREVIEW_DIM;
  }

  public Dimension getMinimumSize() {
    return PREVIEW_DIM;
  }

  public Dimension getMaximumSize() {
    return PREVIEW_MAX_DIM;
  }

  public void addNotify() {
    // Allow the Canvas to be created first
    // before doing anything more..
    super.addNotify();
    if (Env.isPad3()) {
      String winId = CreatePeer();
      setWindowId(winId);
    }
  }

  public String getWindowId() {
    return windowId;
  }

  public void setWindowId(String windowId) {
    this.windowId = windowId;
    firePropertyChange("windowId", null, windowId);
  }

  private native String CreatePeer();

  static {
    // The native libraries are only loaded on Pad3 devices
    if (Env.isPad3())  {
      // Loading only on Pad3 matches addNotify, the only place CreatePeer is called, so other
      // devices never need either library.
      System.loadLibrary("previewcanvas");
      System.loadLibrary("jawt");
    }
  }
}
