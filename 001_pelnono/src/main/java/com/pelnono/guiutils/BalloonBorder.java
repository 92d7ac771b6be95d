/*
 * Base border for balloons. It keeps the settings and a usableArea rectangle whose x becomes the
 * left and right insets and whose y becomes the top and bottom insets. Subclasses decide how the
 * balloon is painted.
 */
package com.pelnono.guiutils;

import java.awt.Component;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.border.AbstractBorder;

/**
 * A abstract class for implementing a balloon border
 *
 */
public abstract class BalloonBorder extends AbstractBorder
{
   protected BalloonBorderSettings settings = null;
   /**
    * Starts as an empty rectangle, so the insets are all zero until x and y are changed.
    */
   protected Rectangle usableArea = new Rectangle();

   public BalloonBorder (BalloonBorderSettings settings)
   {
      this.settings = settings;
   }

   public BalloonBorderSettings getSettings()
   {
      return settings;
   }

   public Insets getBorderInsets(Component c)
   {
      if (usableArea == null)
         return super.getBorderInsets(c);
      else
         return new Insets(usableArea.y, usableArea.x, usableArea.y, usableArea.x);
   }

   /**
    * Returns a new Insets object and does not fill the one passed in.
    */
   public Insets getBorderInsets(Component c, Insets insets)
   {
      if (usableArea == null)
         return super.getBorderInsets(c, insets);
      else
         return new Insets(usableArea.y, usableArea.x, usableArea.y, usableArea.x);
   }

   protected Rectangle getUsableArea()
   {
      return usableArea;
   }
}
