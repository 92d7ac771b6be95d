/*
 * Paints a thought-balloon border: a rounded body with an outline in the border color, plus a
 * trail of three shrinking circles in the corner named by the settings' pointer location.
 * paintBorder recomputes the cloud band size and the content rectangle usableArea on every call,
 * and both getBorderInsets forms read those values back, so insets follow the geometry of the last
 * paint and come from the superclass before one. When the new content rectangle differs from the
 * previous one, the component is invalidated and validated so its layout picks up the changed
 * insets.
 */
package com.pelnono.guiutils;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is similar to a balloon border. Except the bottom looks like a thinks icon rather
 * than a pointer.
 *
 */

public class ThinkBalloonBorder extends BalloonBorder {
  static Log log=LogFactory.getLog("com.pelnono.guiutils");

  /**
   * Corner arc diameters as fractions of the body rectangle's width and height; at 0.75 and 0.9
   * the body reads as an oval more than a box.
   */
  private double arcWidthPercent=0.75;
  private double arcHeightPercent=0.9;
  
  /**
   * Share of the full border height and width reserved for the cloud band beside the body.
   */
  private double cloudHeightPercent=0.3;
  private double cloudWidthPercent=0.2;
  /**
   * The first cloud's box is this fraction of the cloud band; the second and third percents are
   * fractions of a leftover box the size of the first cloud's box.
   */
  private double cloud1Percent=0.5;
  private double cloud2Percent=0.6;
  private double cloud3Percent=0.4;

  /**
   * Written by paintBorder and read by getBorderInsets, so they describe the most recent paint.
   */
  private int cloudHeight;
  private int cloudWidth;
  
  public ThinkBalloonBorder(BalloonBorderSettings settings){
    super(settings);
  }

  public Insets getBorderInsets(Component c){
    if(usableArea==null){
      return super.getBorderInsets(c);
    }
    log.debug("getBorderInsets c="+c);
    // Bottom locations add the cloud band to the bottom inset, since the body sits above it; top
    // locations subtract it because usableArea.y already includes the band.
    if (getSettings().getPointerLocation().equals("bottomLeft")){
      return new Insets(usableArea.y,usableArea.x,usableArea.y+cloudHeight,usableArea.x);
    }
    else if (getSettings().getPointerLocation().equals("bottomRight")){
      return new Insets(usableArea.y,usableArea.x,usableArea.y+cloudHeight,usableArea.x);    
    }
    else if (getSettings().getPointerLocation().equals("topLeft")){
      return new Insets(usableArea.y,usableArea.x,usableArea.y-cloudHeight,usableArea.x);    
    }
    else if (getSettings().getPointerLocation().equals("topRight")){
      return new Insets(usableArea.y,usableArea.x,usableArea.y-cloudHeight,usableArea.x);
    }
    // Any other location string also falls back to the superclass insets.
    return super.getBorderInsets(c);
  }

  /**
   * The insets argument is not filled in. For top locations this form returns the same insets as
   * the single-argument form.
   */
  public Insets getBorderInsets(Component c,Insets insets){
    log.debug("getBorderInsets 2 args..");

    if(usableArea==null){
      return super.getBorderInsets(c,insets);
    }

    log.debug("getBorderInsets c="+c);

    if (getSettings().getPointerLocation().equals("bottomLeft")){
      return new Insets(usableArea.y,usableArea.x,usableArea.y+cloudHeight,usableArea.x);
    }
    else if (getSettings().getPointerLocation().equals("bottomRight")){
      return new Insets(usableArea.y,usableArea.x,usableArea.y+cloudHeight,usableArea.x);    
    }
    else if (getSettings().getPointerLocation().equals("topLeft")){
      return new Insets(usableArea.y,usableArea.x,usableArea.y-cloudHeight,usableArea.x);    
    }
    else if (getSettings().getPointerLocation().equals("topRight")){
      return new Insets(usableArea.y,usableArea.x,usableArea.y-cloudHeight,usableArea.x);
    }

    return super.getBorderInsets(c,insets);
  }

  /**
   * Example with xAbs=yAbs=0, 200x100, thickness 2 and bottomLeft: cloudHeight 30, cloudWidth 40,
   * body at (3,3) sized 194x64, usableArea (27,12,146,46), insets top 12, left 27, bottom 42,
   * right 27.
   */
  public void paintBorder(Component c,Graphics g,int xAbs,int yAbs,int widthAbs,int heightAbs){
    String pointerLocation=getSettings().getPointerLocation();
    
    // figure out how big the border and cloud is           
    int borderThickness=getSettings().getBorderThickness();
    int xOffset=borderThickness+1;
    int yOffset=borderThickness+1;

    cloudHeight=(int)Math.round(cloudHeightPercent*heightAbs);
    cloudWidth=(int)Math.round(cloudWidthPercent*widthAbs);

    int x=xAbs+xOffset;
    int y=0;

    // Bottom locations put the body at the top; top locations and any unrecognised location push
    // it down by the cloud band.
    if (pointerLocation.equals("bottomLeft")||pointerLocation.equals("bottomRight")){
      y=yAbs+yOffset;
    }
    else{
      y=yAbs+yOffset+cloudHeight;
    }
    
    // Width and height are the inner fill size, leaving room on each side for the outline plus one
    // pixel.
    int width=widthAbs-(2*xOffset);
    int height=heightAbs-cloudHeight-(2*yOffset);

    Rectangle cloudArea=null;

    // With a 40x30 cloud band the first cloud box is 20x15.
    int cloud1W=(int)Math.round(cloudWidth*cloud1Percent);
    int cloud1H=(int)Math.round(cloudHeight*cloud1Percent);

    // also draw the clouds
    if (pointerLocation.equals("bottomLeft")){
      // Starts just below the outline; in the example that is (0,69), giving cloud boxes
      // (20,69,20,15), (8,84,12,9) and (0,93,8,6), shrinking toward the corner.
      cloudArea=new Rectangle(xAbs,y+height+borderThickness,cloudWidth,cloudHeight);

      // draw the first cloud
      Rectangle cloud1Rect=new Rectangle(cloudArea.x+cloud1W,cloudArea.y,cloud1W,cloud1H);
      drawClouds(g,cloud1Rect);
  
      Rectangle remaining=new Rectangle(cloudArea.x,cloudArea.y+cloud1H,cloud1W,cloud1H);

      // draw the second cloud
      int cloud2W=(int)Math.round(remaining.width*cloud2Percent);
      int cloud2H=(int)Math.round(remaining.height*cloud2Percent);
  
      Rectangle cloud2Rect=new Rectangle(cloud1Rect.x-cloud2W,remaining.y,cloud2W,cloud2H);

      drawClouds(g,cloud2Rect);
  
      // draw the third cloud
      int cloud3W=(int)Math.round(remaining.width*cloud3Percent);
      int cloud3H=(int)Math.round(remaining.height*cloud3Percent);
  
      Rectangle cloud3Rect=new Rectangle(remaining.x,remaining.y+cloud2H,cloud3W,cloud3H);
      drawClouds(g,cloud3Rect);
    }
    else if (pointerLocation.equals("topLeft")){
      // Top locations place the band at yAbs, above the body, and mirror the trail vertically so
      // it ends at the top corner.
      cloudArea=new Rectangle(xAbs,yAbs,cloudWidth,cloudHeight);

      // draw the first cloud
      Rectangle cloud1Rect=new Rectangle(cloudArea.x+cloud1W,cloudArea.y+cloud1H,cloud1W,cloud1H);
      drawClouds(g,cloud1Rect);

      Rectangle remaining=new Rectangle(cloudArea.x,cloudArea.y,cloud1W,cloud1H);

     // draw the second cloud
     int cloud2W=(int)Math.round(remaining.width*cloud2Percent);
     int cloud2H=(int)Math.round(remaining.height*cloud2Percent);

     Rectangle cloud2Rect=new Rectangle(cloud1Rect.x-cloud2W,cloud1Rect.y-cloud2H,cloud2W,cloud2H);

     drawClouds(g,cloud2Rect);

     // draw the third cloud
     int cloud3W=(int)Math.round(remaining.width*cloud3Percent);
     int cloud3H=(int)Math.round(remaining.height*cloud3Percent);

     Rectangle cloud3Rect=new Rectangle(remaining.x,remaining.y,cloud3W,cloud3H);
     drawClouds(g,cloud3Rect);
    }
    else if (pointerLocation.equals("bottomRight")){
      // Right locations place the band from widthAbs rather than xAbs, one pixel in from the right
      // edge.
      cloudArea=new Rectangle(widthAbs-cloudWidth-1,y+height+borderThickness,cloudWidth,cloudHeight);

      // draw the first cloud
      Rectangle cloud1Rect=new Rectangle(cloudArea.x,cloudArea.y,cloud1W,cloud1H);
      drawClouds(g,cloud1Rect);

      Rectangle remaining=new Rectangle(cloudArea.x+cloud1Rect.width,cloudArea.y+cloud1Rect.height,cloud1Rect.width,cloud1Rect.height);

     // draw the second cloud
     int cloud2W=(int)Math.round(remaining.width*cloud2Percent);
     int cloud2H=(int)Math.round(remaining.height*cloud2Percent);

     Rectangle cloud2Rect=new Rectangle(remaining.x,remaining.y,cloud2W,cloud2H);

     drawClouds(g,cloud2Rect);

     // draw the third cloud
     int cloud3W=(int)Math.round(remaining.width*cloud3Percent);
     int cloud3H=(int)Math.round(remaining.height*cloud3Percent);

     Rectangle cloud3Rect=new Rectangle(remaining.x+cloud2Rect.width,remaining.y+cloud2Rect.height,cloud3W,cloud3H);
     drawClouds(g,cloud3Rect);


    }

    else if (pointerLocation.equals("topRight")){
      cloudArea=new Rectangle(widthAbs-cloudWidth-1,yAbs,cloudWidth,cloudHeight);

      // draw the first cloud
      Rectangle cloud1Rect=new Rectangle(cloudArea.x,cloudArea.y+cloud1H,cloud1W,cloud1H);
      drawClouds(g,cloud1Rect);

      Rectangle remaining=new Rectangle(cloudArea.x+cloud1Rect.width,cloudArea.y+cloud1Rect.height,cloud1Rect.width,cloud1Rect.height);

     // draw the second cloud
     int cloud2W=(int)Math.round(remaining.width*cloud2Percent);
     int cloud2H=(int)Math.round(remaining.height*cloud2Percent);

     Rectangle cloud2Rect=new Rectangle(cloud1Rect.x+cloud1W,cloud1Rect.y-cloud2H,cloud2W,cloud2H);

     drawClouds(g,cloud2Rect);

     // draw the third cloud
     int cloud3W=(int)Math.round(remaining.width*cloud3Percent);
     int cloud3H=(int)Math.round(remaining.height*cloud3Percent);

     Rectangle cloud3Rect=new Rectangle(remaining.x+cloud2Rect.width,cloudArea.y,cloud3W,cloud3H);
     drawClouds(g,cloud3Rect);

    }

    // draw the border of the circle
    g.setColor(getSettings().getBorderColor());

    // The outline is a larger round-rect filled in the border color; the body filled over it
    // leaves a ring borderThickness wide. Clouds are drawn first, so the body covers any overlap
    // with them.
    int arcWidth=makeArcWidth(width+(2*borderThickness));
    int arcHeight=makeArcHeight(height+(2*borderThickness));

    g.fillRoundRect(x-borderThickness,y-borderThickness,width+(2*borderThickness),height+(2*borderThickness),arcWidth,arcHeight);

    // draw the acutal circle.
    g.setColor(getSettings().getBalloonColor());

    // The arcs are recomputed from the smaller body size, and these values also drive the content
    // inset below.
    arcWidth=makeArcWidth(width);
    arcHeight=makeArcHeight(height);

    g.fillRoundRect(x,y,width,height,arcWidth,arcHeight);

    // inset the Rectangle area for the actual rendering
    int leftXArcStart=x+(arcWidth/2);
    int leftYArcStart=y+(arcHeight/2);

    // A copy of the previous rectangle is kept so the comparison below is not against the new
    // object.
    Rectangle oldRect=new Rectangle(usableArea.x,usableArea.y,usableArea.width,usableArea.height);

    usableArea=new Rectangle();

    // The content inset is one third of the corner arc radius from the body edge, so text stays
    // clear of the curve.
    usableArea.x=(leftXArcStart-x)/3+x;
    usableArea.y=(leftYArcStart-y)/3+y;
    // Equals the body width minus that inset on both sides, since usableArea.x is absolute and x
    // is subtracted back out.
    usableArea.width=width-(2*usableArea.x)+(2*x);
    usableArea.height=height-(2*usableArea.y)+(2*y);

    // Layout only reruns when the geometry changes, so repeated paints at the same size do no
    // relayout.
    if (!oldRect.equals(usableArea)){
      log.debug("INVALIDATING BORDER COMPONENT!!!!");
      c.invalidate();
      c.validate();
    }
  }

  /**
   * Draws one cloud as a circle whose diameter is the smaller side of theRect, then a circle two
   * pixels smaller, one pixel in, in the balloon color, leaving a one-pixel outline; a 20x15 box
   * gives diameters 15 and 13.
   */
  private void drawClouds(Graphics g,Rectangle theRect){

    int circleBorderThickness=1;

    g.setColor(getSettings().getBorderColor());
    g.fillOval(theRect.x,theRect.y,Math.min(theRect.width,theRect.height),Math.min(theRect.width,theRect.height));

    g.setColor(getSettings().getBalloonColor());

    int width=theRect.width-(2*circleBorderThickness);
    int height=theRect.height-(2*circleBorderThickness);

    g.fillOval(theRect.x+circleBorderThickness,theRect.y+circleBorderThickness,
               Math.min(width,height),Math.min(width,height));


  }

  /**
   * Rounds to the nearest pixel, so a 194-pixel width gives round(145.5) = 146.
   */
  private int makeArcWidth(int width){
    return (int)Math.round(((double)width)*arcWidthPercent);
  }

  private int makeArcHeight(int height){
    return (int)Math.round(((double)height)*arcHeightPercent);
  }
}
