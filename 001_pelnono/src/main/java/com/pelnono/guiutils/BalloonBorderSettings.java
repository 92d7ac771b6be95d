/*
 * Mutable holder for a balloon's colours, border thickness, pointer location, balloon type and
 * save-as-default flag. It also holds a back-reference to the panel whose border was built from
 * it. The no-argument constructor takes the first entry of each array as the default, plus white
 * fill, black border and thickness 5.
 */
package com.pelnono.guiutils;

import java.awt.Color;

/**
 * Holds balloon settings
 *
 */
public class BalloonBorderSettings
{
   public static final String BOTTOM_LEFT = "bottomLeft";
   public static final String BOTTOM_RIGHT = "bottomRight";
   public static final String TOP_LEFT = "topLeft";
   public static final String TOP_RIGHT = "topRight";
   /**
    * The order matters: DEFAULT_POINTER_LOC is the first entry, bottomLeft.
    */
   public static final String[] POINTER_LOCATIONS = {BOTTOM_LEFT, BOTTOM_RIGHT, TOP_LEFT, TOP_RIGHT };

   public static final String TALK_TYPE = "talk";
   public static final String THINK_TYPE = "think";
   /**
    * The order matters: DEFAULT_BALLOON_TYPE is the first entry, talk.
    */
   public static final String[] BALLOON_TYPES = {TALK_TYPE, THINK_TYPE };

   public static final int DEFAULT_BORDER_THICKNESS = 5;
   public static final Color DEFAULT_BALLOON_COLOR = Color.white;
   public static final Color DEFAULT_BORDER_COLOR = Color.black;
   public static final String DEFAULT_BALLOON_TYPE = BALLOON_TYPES[0];
   public static final String DEFAULT_POINTER_LOC = POINTER_LOCATIONS[0];


   private int borderThickness;
   private Color balloonColor;
   private Color borderColor;
   private String balloonType;
   private String pointerLoc;
   private boolean saveAsDefault = false;
   /**
    * Set by BalloonPanel.createBorder, linking these settings to the panel that uses them.
    */
   private BalloonPanel balloonPanel = null;
   private static final String DELIM = ",";

   public BalloonBorderSettings()
   {
      this(DEFAULT_BALLOON_COLOR, DEFAULT_BORDER_COLOR, DEFAULT_BORDER_THICKNESS, DEFAULT_POINTER_LOC, DEFAULT_BALLOON_TYPE);
   }

   /**
    * Values are not checked. The type must equal TALK_TYPE or THINK_TYPE for BalloonBorderFactory
    * to produce a border.
    */
   public BalloonBorderSettings(Color balloonColor, Color borderColor, int borderThickness, String pointerLocation, String type)
   {
      this.balloonColor = balloonColor;
      this.borderColor = borderColor;
      this.borderThickness = borderThickness;
      this.pointerLoc = pointerLocation;
      this.balloonType = type;
   }

   public Color getBalloonColor()
   {
      return balloonColor;
   }

   public void setBalloonColor(Color c)
   {
      balloonColor = c;
   }

   public Color getBorderColor()
   {
      return borderColor;
   }

   public void setBorderColor(Color c)
   {
      borderColor = c;
   }

   public int getBorderThickness()
   {
      return borderThickness;
   }

   public void setBorderThickness(int thickness)
   {
      borderThickness = thickness;
   }

   public String getBalloonType()
   {
      return balloonType;
   }

   public void setBalloonType(String t)
   {
      balloonType = t;
   }

   public String getPointerLocation()
   {
      return pointerLoc;
   }

   public void setPointerLocation(String pointerLoc)
   {
      this.pointerLoc = pointerLoc;
   }

   public void setSaveAsDefault(boolean b)
   {
      saveAsDefault = b;
   }

   public boolean getSaveAsDefault()
   {
      return saveAsDefault;
   }

   public void setBalloonPanel(BalloonPanel panel)
   {
      balloonPanel = panel;
   }

   public BalloonPanel getBalloonPanel()
   {
      return (balloonPanel);
   }
}
