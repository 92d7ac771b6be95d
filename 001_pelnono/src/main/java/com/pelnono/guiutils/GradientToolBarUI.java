package com.pelnono.guiutils;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicToolBarUI;

public class GradientToolBarUI extends BasicToolBarUI {
   Color backgroundColor;
   Color backgroundColor1;
   Color backgroundColor2;
   Color borderColor;

   private BufferedImage image;
   private int gradientHeight;

   static final private int MAX_GRADIENT_WIDTH = 64;

   /**
    * Creates a new UI per toolbar, so each toolbar keeps its own cached gradient.
    */
   public static ComponentUI createUI(JComponent c) {
      return new GradientToolBarUI();
   }

   /**
    * Colours come from UIManager keys. An absent key leaves the colour null.
    */
   protected void installDefaults() {
      super.installDefaults();
      // Define standard colors
      backgroundColor1 = UIManager.getColor("ToolBar.background1");
      backgroundColor2 = UIManager.getColor("ToolBar.background2");
      borderColor = UIManager.getColor("ToolBar.borderColor");
      backgroundColor = UIManager.getColor("Panel.background");
   }

   /**
    * Paints a vertical gradient background and fills the top and bottom insets with the border color.
    * @param g the paint graphics
    * @param c the <code>JComponent</code> to paint
    */
   public void paint(Graphics g, JComponent c) {
      // only paint the background if the hint tells us too, otherwise just return
      if ( !c.isOpaque() ) {
         return;
      }

      Insets insets = c.getInsets();
      int h = c.getHeight() - (insets.top + insets.bottom);
      int w = c.getWidth() - (insets.left + insets.right);
      if(w < h) {
         //We don't handle the sideways toolbar yet, so just fill it
         //with the plain background color
         g.setColor(backgroundColor);
         g.fillRect(0,0, w, h);
         return;
      }

      // Rebuilt only when the inner height changes. The width stays as it was at build time, and
      // the tiling below covers a wider toolbar.
      if ( image == null || gradientHeight != h) {
         GradientPaint gradient = new GradientPaint( 0, 0, backgroundColor1, 0, h,
                                                     backgroundColor2, false );
         image = c.getGraphicsConfiguration().createCompatibleImage( w, h );
         Graphics2D gi = image.createGraphics();
         gi.setPaint( gradient );
         gi.fillRect( 0, 0, w, h );
         gradientHeight = h;
      }

      // now tile the bg image by drawing repeatedly from the image until we've covered the entire panel,
      // but only paint the clipped area to save time
      Rectangle clip = g.getClipBounds();
      int iw = image.getWidth(null);
      // The gradient runs between the top and bottom insets. For example, height 30 with 2-pixel
      // insets gives a 26-pixel gradient starting at y 2.
      g.drawImage( image, clip.x, insets.top, iw, h, null );
      for ( int dx = iw; dx < clip.width; dx += iw ) {
         g.copyArea( clip.x, insets.top, iw, h, dx, 0 );
      }

      //Paint the borders
      g.setColor(borderColor);
      // The inset strips take the border colour across the full inner width.
      if(insets.top > 0)
         g.fillRect(0, 0, w, insets.top);
      if(insets.bottom > 0)
         g.fillRect(0, insets.top + h, w, insets.bottom);
   }

}
