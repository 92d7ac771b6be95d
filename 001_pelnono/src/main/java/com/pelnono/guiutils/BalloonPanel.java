/*
 * Transparent BorderLayout panel whose border is a balloon built from settings. createBorder can
 * be called again later to replace the border and record the new type.
 */
package com.pelnono.guiutils;

import java.awt.BorderLayout;
import java.awt.Graphics;

import javax.swing.JPanel;

/**
 * Panel used for displaying balloons
 *
 */
public class BalloonPanel extends JPanel
{
   private BalloonBorder border = null;
   private String balloonType = null;

   public BalloonPanel()
   {
      // With null settings, createBorder returns at once and the panel has no balloon border.
      this(null);
   }

   public BalloonPanel (BalloonBorderSettings balloonSetting)
   {
      super();
      setLayout(new BorderLayout());
      setOpaque(false);
      createBorder(balloonSetting);
   }

   public BalloonBorder getBalloonBorder()
   {
      return border;
   }

   public String getCurrentBalloonType()
   {
      return balloonType;
   }

   public void createBorder(BalloonBorderSettings balloonBorderSettings)
   {
      if (balloonBorderSettings == null)
         return;

      // The factory returns null for an unknown type. setBorder then removes the border, while the
      // type string is still recorded below.
      border = BalloonBorderFactory.create(balloonBorderSettings);
      balloonBorderSettings.setBalloonPanel(this);
      setBorder(border);
      balloonType = balloonBorderSettings.getBalloonType();
      // Re-lays out the panel because the new border's insets can change the space left for
      // children.
      invalidate();
      validate();
   }

   public void printAll(Graphics g)
   {
      super.printAll(g);
   }
}
