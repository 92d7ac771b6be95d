/*
 * Decodes a GIF from a URL when the panel is built and draws one frame at a time, 4 pixels from
 * the left edge. animate(true) starts a background thread that advances the frame index with
 * wrap-around, fetches that frame, repaints through getGraphics and update, and then sleeps for
 * the frame's delay. animate(false) only sets a flag that the thread checks on each pass. On exit
 * the thread clears its own reference, so a later animate(true) can start a new one. A main method
 * puts the panel next to a button that toggles the animation.
 */
package com.pelnono.guiutils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

import com.madgag.gif.fmsware.GifDecoder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A component that plays an image sequence
 *
 */

public class AnimatedPanel extends JPanel
{  
   private GifDecoder decoder = null;
   private Thread animateThread = null;
   private boolean stopAnim = false;
   private BufferedImage currentFrame = null;
   private int currentFrameIndex = 0;
   private int frameCount = 0;
   private Dimension gifSize = null;
   static Log log = LogFactory.getLog("com.pelnono.guiutils");

   /**
    * Any exception is logged and not rethrown. Fields not yet assigned keep their defaults, so a
    * null currentFrame and a frameCount of 0 leave paint drawing nothing.
    */
   public AnimatedPanel(URL imageURL)
   {
      try
      {
         decoder = new GifDecoder();
         decoder.read(imageURL.openStream());         
         gifSize = decoder.getFrameSize();
         currentFrame = decoder.getFrame(0);
         frameCount = decoder.getFrameCount();
         setOpaque(false);  
      }
      catch (Exception e)
      {
         log.error(e);
      }  
   }

   public Dimension getPreferredSize()
   {
      if (gifSize == null)
         return super.getPreferredSize();
      // Eight extra pixels cover the 4-pixel left offset used in paint plus a matching 4-pixel
      // margin on the right.
      return new Dimension(gifSize.width+8, gifSize.height);
   }

   public void paint(Graphics g)
   {
      if (currentFrame != null && g != null && isShowing())
         g.drawImage(currentFrame, 4, 0, this);
   }

   /**
    * Synchronized so that two callers cannot both see a null thread and start two animators. If a
    * thread is still alive, clearing the flag lets it keep running instead of starting a second
    * one.
    */
   public synchronized void animate(boolean start)
   {
      if (start)
      {
         if (isVisible())
         {
            stopAnim = false;
            if (animateThread == null)
            {
               animateThread = new AnimateThread("AnimatedPanel Thread");
               animateThread.start();
            }
         }
      }
      else      
         stopAnim = true;      
   }

   public boolean isRunning()
   {
      return animateThread != null && animateThread.isAlive();
   }

   class AnimateThread extends Thread
   {
      public AnimateThread(String name)
      {         
         super(name);
      }

      public void run()
      {
         while (! stopAnim)
         {            
            try
            {
               // Cycles the index, so with 3 frames it goes 0, 1, 2, 0. With 0 frames it stays at
               // 0.
               if (currentFrameIndex < frameCount-1)
                  currentFrameIndex++;
               else
                  currentFrameIndex = 0;
              
               currentFrame = decoder.getFrame(currentFrameIndex);
             
               Graphics g = getGraphics();
               // getGraphics can return null when the panel is not displayable. update passes that
               // on to paint, which checks for null.
               update(g);
               if (g != null)
                  g.dispose();
                     
               // Skips the sleep when a stop was requested during this step, so the loop ends
               // without waiting out the frame delay.
               if (! stopAnim)
               {
                 int delay = decoder.getDelay(currentFrameIndex);
                 if (delay > 0)
                 {
                    Thread.sleep(delay); 
                 }                        
               }
            }
            catch (Exception e)
            {
               e.printStackTrace();
               // Any failure while fetching, drawing or sleeping ends the animation instead of
               // retrying.
               break;
            }
         }
         // The thread clears its own reference, which lets the next animate(true) create a new
         // thread.
         animateThread = null;
      }
   }

   public static void main(String args[])
   {
      try
      {
         JFrame frame = new JFrame("Animation Test");
         // Expects args[0] to be a file path, which is appended to the file URL prefix.
         final AnimatedPanel panel = new AnimatedPanel(new URL("file:///" + args[0]));
         JPanel buttonPanel = new JPanel();
         JButton startButton = new JButton("Start/Stop");
   
         buttonPanel.add(panel);
         buttonPanel.add(startButton);
        
         startButton.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent event)
            {
               // Toggles: starts when no live thread exists and stops otherwise.
               panel.animate(! panel.isRunning());
            }
         });

         frame.getContentPane().add(buttonPanel, BorderLayout.CENTER);
         frame.pack();
         frame.setVisible(true);
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
   }
}
