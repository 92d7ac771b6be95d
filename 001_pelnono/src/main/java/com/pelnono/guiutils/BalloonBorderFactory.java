package com.pelnono.guiutils;

/**
 * A class for creating balloon borders
 *
 */
public class BalloonBorderFactory
{
   /**
    * Returns a talk or think border by balloon type and null for any other type. A null type
    * throws a NullPointerException from equals.
    */
   public static BalloonBorder create(BalloonBorderSettings settings)
   {
      if (settings.getBalloonType().equals(BalloonBorderSettings.TALK_TYPE))
         return new TalkBalloonBorder(settings);
      else if (settings.getBalloonType().equals(BalloonBorderSettings.THINK_TYPE))
         return new ThinkBalloonBorder(settings);
      else
         return null;
   }
}
