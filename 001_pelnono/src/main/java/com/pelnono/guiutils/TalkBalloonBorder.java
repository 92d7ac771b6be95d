package com.pelnono.guiutils;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class renders a border with the look of a dialog callout.
 *
 */
public class TalkBalloonBorder extends BalloonBorder {
  /**
   * Shared by every instance and logs under the package name rather than the class name.
   */
  static Log log=LogFactory.getLog("com.pelnono.guiutils");  
  
  /**
   * Corner arcs as fractions of the body's size: a 200x80 body gets arcs of 150x72.
   */
  private double arcWidthPercent=0.75;
  private double arcHeightPercent=0.9;
  
  /**
   * Set by paintBorder from the current bounds and read by getBorderInsets, so the insets follow
   * the most recent paint.
   */
  private int arrowWidth;
  private int arrowHeight;

  private double arrowHeightPercent=0.15;
  private double arrowWidthPercent=0.75;


  public TalkBalloonBorder(BalloonBorderSettings settings){
    super(settings);
    
  }
  
  /**
   * Until the first paint sets usableArea, the superclass insets apply. After that they come from
   * the last painted geometry, so they can change once painting starts.
   */
  public Insets getBorderInsets(Component c){
    if(usableArea==null){
      return super.getBorderInsets(c);
    }
    log.debug("getBorderInsets c="+c);
    
    // getPointerLocation() must not be null. Any value other than the four known locations falls
    // back to the superclass insets.
    if (getSettings().getPointerLocation().equals("bottomLeft")){
      return new Insets(usableArea.y,usableArea.x,usableArea.y+arrowHeight,usableArea.x);
    }
    else if (getSettings().getPointerLocation().equals("bottomRight")){
      return new Insets(usableArea.y,usableArea.x,usableArea.y+arrowHeight,usableArea.x);    
    }
    else if (getSettings().getPointerLocation().equals("topLeft")){
      return new Insets(usableArea.y,usableArea.x,usableArea.y-arrowHeight,usableArea.x);    
    }
    else if (getSettings().getPointerLocation().equals("topRight")){
      return new Insets(usableArea.y,usableArea.x,usableArea.y-arrowHeight,usableArea.x);
    }
    return super.getBorderInsets(c);
  }

  /**
   * The insets argument is not filled in; a new Insets is returned whenever usableArea is set.
   */
  public Insets getBorderInsets(Component c,Insets insets){
    if(usableArea==null){
      return super.getBorderInsets(c);
    }

    log.debug("getBorderInsets c="+c);

    if (getSettings().getPointerLocation().equals("bottomLeft")){
      return new Insets(usableArea.y,usableArea.x,usableArea.y+arrowHeight,usableArea.x);
    }
    else if (getSettings().getPointerLocation().equals("bottomRight")){
      return new Insets(usableArea.y,usableArea.x,usableArea.y+arrowHeight,usableArea.x);    
    }
    else if (getSettings().getPointerLocation().equals("topLeft")){
      return new Insets(usableArea.y,usableArea.x,usableArea.y-arrowHeight,usableArea.x);    
    }
    else if (getSettings().getPointerLocation().equals("topRight")){
      return new Insets(usableArea.y,usableArea.x,usableArea.y-arrowHeight,usableArea.x);
    }

    return super.getBorderInsets(c,insets);
  }
    
  public void paintBorder(Component c,Graphics g,int xAbs,int yAbs,int widthAbs,int heightAbs){
    
    String pointerLocation=getSettings().getPointerLocation();
    
    // The body sits one pixel inside the border thickness on each side.
    int xOffset=getSettings().getBorderThickness()+1;
    int yOffset=getSettings().getBorderThickness()+1;
    
    // For a 200x100 border, arrowHeight is 15 and arrowWidth is 150.
    arrowHeight=(int)Math.round(arrowHeightPercent*heightAbs);
    arrowWidth=(int)Math.round(arrowWidthPercent*widthAbs);
    
    int x=xAbs+xOffset;
    int y=0;
   
    // Bottom pointers keep the body at the top. Top pointers push it down by the arrow height.
    if (pointerLocation.equals("bottomLeft")||getSettings().getPointerLocation().equals("bottomRight")){
      y=yAbs+yOffset;
    }
    else{
      y=yAbs+yOffset+arrowHeight;
    }
    
    int width=widthAbs-(2*xOffset);
    // With thickness 2 (offset 3) and heightAbs 100, height is 100-15-6 = 79.
    int height=heightAbs-arrowHeight-(2*yOffset);
    
    
    // used to draw the pointer
    Rectangle arrowArea=null;
    
    int[] xPoints=new int[3];
    int[] yPoints=new int[3];
    
    
    if (pointerLocation.equals("bottomLeft")){
      // The arrow area starts at the body's vertical middle, so the triangle's base is hidden
      // behind the body.
      arrowArea=new Rectangle(xAbs,y+(height/2),arrowWidth,heightAbs-(y+(height/2))-1);// leave one off the height so the triangle fits;.

      // The tip is the area's bottom-left corner. The base runs along the area's top from one
      // third of its width to its full width.
      xPoints[0]=arrowArea.x;
      yPoints[0]=arrowArea.y+arrowArea.height;
  
      xPoints[1]=arrowArea.x+arrowArea.width;
      yPoints[1]=arrowArea.y;
  
      xPoints[2]=arrowArea.x+(arrowArea.width/3);
      yPoints[2]=arrowArea.y;

    }
    else if (pointerLocation.equals("topLeft")){
      arrowArea=new Rectangle(xAbs,yAbs,arrowWidth,arrowHeight+(height/2)+yOffset);

      xPoints[0]=arrowArea.x;
      yPoints[0]=arrowArea.y;
  
      xPoints[1]=arrowArea.x+arrowArea.width;
      yPoints[1]=arrowArea.y+arrowArea.height;
  
      xPoints[2]=arrowArea.x+(arrowArea.width/3);
      yPoints[2]=arrowArea.y+arrowArea.height;

    }
    else if (pointerLocation.equals("bottomRight")){
      // Right-side arrows are placed from widthAbs rather than xAbs and mirror the left triangle,
      // with the base from two thirds of the width back to its left edge.
      arrowArea=new Rectangle(widthAbs-arrowWidth-1,y+(height/2),arrowWidth,heightAbs-(y+(height/2))-1);// leave one off the height so the triangle fits;.
     
      xPoints[0]=arrowArea.x+arrowArea.width;
      yPoints[0]=arrowArea.y+arrowArea.height;
  
      xPoints[1]=arrowArea.x;
      yPoints[1]=arrowArea.y;
  
      xPoints[2]=arrowArea.x+((arrowArea.width*2)/3);
      yPoints[2]=arrowArea.y;
    
    }
    else if (pointerLocation.equals("topRight")){
      arrowArea=new Rectangle(widthAbs-arrowWidth-1,yAbs,arrowWidth,arrowHeight+(height/2)+yOffset);

      xPoints[0]=arrowArea.x+arrowArea.width;
      yPoints[0]=arrowArea.y;
  
      xPoints[1]=arrowArea.x;
      yPoints[1]=arrowArea.y+arrowArea.height;
  
      xPoints[2]=arrowArea.x+((arrowArea.width*2)/3);
      yPoints[2]=arrowArea.y+arrowArea.height;

    }
    
    int borderThickness=getSettings().getBorderThickness();    

    // draw the border of the pointer
    g.setColor(getSettings().getBorderColor());
    
    int[] xPoints1=new int[3];
    int[] yPoints1=new int[3];    

    // Paint order matters. The outer triangle and the border are filled in border colour first.
    // The inner triangle then covers the border where the arrow meets the body, and the body is
    // filled last.
    makeEqualTriangle(xPoints,yPoints,xPoints1,yPoints1,borderThickness);

    g.fillPolygon(xPoints,yPoints,3);

    
    // draw the border of the circle
    int arcWidth =(int)Math.round(((double)(width+(2*borderThickness)))*arcWidthPercent);
    int arcHeight=(int)Math.round(((double)(height+(2*borderThickness)))*arcHeightPercent);
    g.fillRoundRect(x-borderThickness,y-borderThickness,width+(2*borderThickness),height+(2*borderThickness),arcWidth,arcHeight);

    // draw the pointer
    g.setColor(getSettings().getBalloonColor());
    g.fillPolygon(xPoints1,yPoints1,3);
    
    // draw the acutal circle.
    arcWidth=(int)Math.round(((double)width)*arcWidthPercent);
    arcHeight=(int)Math.round(((double)height)*arcHeightPercent);
    
    g.fillRoundRect(x,y,width,height,arcWidth,arcHeight);

    // inset the Rectangle area for the actual rendering
    log.debug("Rect="+usableArea);
    
    int leftXArcStart=x+(arcWidth/2);
    int leftYArcStart=y+(arcHeight/2);
    
    // The component is re-laid out only when the usable area changes, so repeated paints at the
    // same size do not trigger layout.
    Rectangle oldRect=usableArea==null?null:new Rectangle(usableArea.x,usableArea.y,usableArea.width,usableArea.height);

    usableArea=new Rectangle();
    
    // The content area is inset one third of the way toward the arc centre. With arcWidth 150,
    // leftXArcStart is x+75 and usableArea.x is x+25.
    usableArea.x=(leftXArcStart-x)/3+x;
    usableArea.y=(leftYArcStart-y)/3+y;
    // The same margin is removed from both sides: 200 wide with a 25 margin leaves 150.
    usableArea.width=width-(2*usableArea.x)+(2*x);
    usableArea.height=height-(2*usableArea.y)+(2*y);

    if (oldRect==null||!oldRect.equals(usableArea)){
      log.debug("INVALIDATING BORDER COMPONENT!!!!");
      c.invalidate();
      c.validate();
    }
  }
    
  /**
   * This method takes an existing triangle and computes the coords of a second triangle
   * that must be drawn for the arrow border.
   *
   * This long formula computes the intercepts of two parallel lines which lie theBorder
   * pixels away from the lines formed by the TWO sides of the original triangle defined 
   * by xCoords and yCoords.
   * These third points form enable one to be able to calculate a third
   * line. These coordinates can then be used to draw a new polygon roughly the
   * same shape as the one defined by xCoords and yCoords
   *
   * @param xCoords the x coordinates of the existing arrow.
   * @param yCoords the y coordinates of the existing arrow.
   * @param x1 upon completion contains the x coords of a triangle that should be filled with a different color.
   * @param y1 upon completion contains the y coords of a triangle that should be filled with different color.
   **/
    
  private void makeEqualTriangle(int[] xCoords,int[] yCoords,int[] x1,int[] y1,int theBorder){

    // find slope and yintercepts of two lines that are two sides of the triangle.
    double slope01=((double)yCoords[0]-(double)yCoords[1])/((double)xCoords[0]-(double)xCoords[1]);
    // The sides 0-1 and 2-0 must not be vertical. With an arrow width under 3, points 2 and 0
    // share an x and the slope becomes infinite.
    double slope20=((double)yCoords[2]-(double)yCoords[0])/((double)xCoords[2]-(double)xCoords[0]);

    double intercept01=computeIntercept(xCoords[0],yCoords[0],slope01);
    double intercept20=computeIntercept(xCoords[2],yCoords[2],slope20);

    double pInter01;
    double pInter20;

    // The sign of each shift is chosen per direction so that both shifted sides move toward the
    // inside of the triangle.
    if (getSettings().getPointerLocation().equals("bottomLeft")||getSettings().getPointerLocation().equals("bottomRight")){
      pInter01=computeParellelIntercept(intercept01,slope01,-theBorder);
      pInter20=computeParellelIntercept(intercept20,slope20,theBorder);
    }
    else{
      pInter01=computeParellelIntercept(intercept01,slope01,theBorder);
      pInter20=computeParellelIntercept(intercept20,slope20,-theBorder);
    }
    
    // now find the intersection of the paralell lines with the sides of the arrow (and one another).

    Point point0=computeLineIntersection(slope01,pInter01,0.0d,(double)yCoords[1]);
    // The base line y = yCoords[1] is not shifted, so the inner triangle keeps the base that joins
    // the body.
    Point point1=computeLineIntersection(0.0d,(double)yCoords[1],slope20,pInter20);
    Point point2=computeLineIntersection(slope20,pInter20,slope01,pInter01);

    x1[0]=point0.x;
    x1[1]=point1.x;
    x1[2]=point2.x;

    y1[0]=point0.y;
    y1[1]=point1.y;
    y1[2]=point2.y;
  }
 
  /**
   * Line y = slope*x + b, solved for b.
   */
  private double computeIntercept(int x1,int y1,double slope){
    return (double)y1-(slope*(double)x1);
  }

  private double computeParellelIntercept(double intercept,double slope,int length){
    // This adds length*sqrt(1+slope^2), which moves the line a perpendicular distance of length.
    // Slope 0 shifts it by length, slope 1 by about 1.41*length.
    intercept+=((double)length/Math.sin(Math.atan(slope)+(Math.PI/2)));
    return intercept;
  }

  /**
   * This method calculates where two lines cross.
   *
   * @return the intersection point of each of the lines.
   **/

  private Point computeLineIntersection(double slope1,double inter1,double slope2,double inter2){
    
    // The slopes must differ; equal slopes divide by zero.
    return new Point((int)Math.round((inter2-inter1)/(slope1-slope2)),(int)Math.round((slope1*((inter2-inter1)/(slope1-slope2))+inter1)));

  } 
    
}
