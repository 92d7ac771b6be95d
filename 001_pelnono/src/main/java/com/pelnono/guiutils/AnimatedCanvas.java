package com.pelnono.guiutils;

import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

import com.madgag.gif.fmsware.GifDecoder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class plays gif animation. You can start and stop the animation.
 * The GifDecoder class is used to decode the gifs. GIF Animations have the
 * following attributes. 1. Each GIF has many frames that are rendered on top
 * of each other.<br>
 * The rendered frame should be an off screen image, then be rendered on the
 * component.<br>
 * 2. Each GIF has a loop count (number of times that the all frames should be
 * displayed).<br>
 * This class ignores such number and loops until the animation is stopped.<br>
 * 3. Each Frame has a delay before the next frame is shown.
 *
 * @TODO We might enhance this component later to:<br>
 *       1. Track the loop number.<br>
 *       2. Taking the size of this component and adjust its internals to the
 *       size itself.<br>
 *       3. Click on this component should play the next frame.
 */
public class AnimatedCanvas extends Canvas {
    private Image theImage = null;
    private GifDecoder decoder = null;
    private Thread animateThread = null;
    private volatile boolean stopAnim = false;
    private Image currentFrame = null;
    private int currentFrameIndex = 0;
    private Dimension gifSize = null;
    static Log log = LogFactory.getLog("com.pelnono.guiutils");

    /**
     * A read failure is only logged. gifSize then stays null, and getPreferredSize returns null.
     */
    public AnimatedCanvas(URL imageURL, Color bgColor) {
        try {
            decoder = new GifDecoder();

            decoder.read(imageURL.openStream());
            gifSize = decoder.getFrameSize();
            if (bgColor != null) {
                setBackground(bgColor);
            }
        } catch (Exception e) {
            log.error(e);
        }
    }

    public Dimension getPreferredSize() {
        return gifSize;
    }

    /**
     * Until the first animated frame exists, the background is filled and frame 0 is drawn.
     */
    public void paint(Graphics g) {
        if (currentFrame != null) {
            g.drawImage(currentFrame, 0, 0, this);
        } else if (gifSize != null) {
            g.setColor(getBackground());
            g.fillRect(0, 0, gifSize.width, gifSize.height);
            g.drawImage(decoder.getFrame(0), 0, 0, this);
        }
    }

    /**
     * If the old thread has not exited yet, start just clears the flag and that thread keeps
     * running.
     */
    public synchronized void animate(boolean start) {
        if (start) {
            stopAnim = false;
            if (animateThread == null) {
                animateThread = new AnimateThread();
                animateThread.start();
            }
        } else {
            stopAnim = true;
        }
    }

    public boolean isRunning() {
        return ((animateThread != null) && animateThread.isAlive());
    }

    /**
     * Canvas.update would clear the background before painting. Painting directly avoids that
     * flash between frames.
     */
    public void update(Graphics g) {
        paint(g);
    }

    class AnimateThread extends Thread {
        public AnimateThread() {
        }

        public void run() {
            int n = decoder.getFrameCount();
            log.debug("frame count=" + n);

            Image offscreenImg = null;
            Graphics offscreenGraphics = null;

            // Each pass builds the frame offscreen, paints it, then sleeps for that frame's delay.
            // The stop flag is checked between steps. The frame index persists across stop and
            // start, so playback resumes where it stopped.
            while (!stopAnim) {
                try {
                    if (gifSize == null) {
                        log.error("no frame size, breaking out of animation");
                        stopAnim = true;
                        break;
                    }

                    offscreenImg = decoder.getFrame(currentFrameIndex);
                    // createImage returns null when the canvas is not displayable or the
                    // environment is headless.
                    currentFrame = createImage(gifSize.width, gifSize.height);

                    if (currentFrame == null) {
                        // probably a headless environment
                        log.error("createImage failed, breaking out of animation");
                        stopAnim = true;

                        break;
                    }

                    offscreenGraphics = currentFrame.getGraphics();
                    offscreenGraphics.drawImage(offscreenImg, 0, 0, null);

                    if (stopAnim) {
                        break;
                    }

                    Graphics g = getGraphics();
                    paint(g);
                    g.dispose();

                    offscreenGraphics.dispose();

                    // The index wraps; with 3 frames it runs 0, 1, 2, 0.
                    int t = decoder.getDelay(currentFrameIndex++);

                    if (currentFrameIndex >= n) {
                        currentFrameIndex = 0;
                    }

                    if (stopAnim) {
                        break;
                    }

                    // wait for the frame's delay
                    try {
                        Thread.sleep(t);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (stopAnim) {
                        break;
                    }
                } catch (Exception e) {
                    // A failing frame is reported and the loop moves on.
                    e.printStackTrace();
                }
            }

            // Cleared so the next animate(true) starts a new thread. If a start arrived while
            // this thread was leaving its loop, a new thread is started here.
            synchronized (AnimatedCanvas.this) {
                animateThread = null;
                if (!stopAnim) {
                    animate(true);
                }
            }
        }
    }

    /**
     * This class is for testing only.
     *
     * @param args   args[0] = a gif file
     */
    public static void main(final String[] args) {
        try {
            final JFrame frame = new JFrame("Animation Test");
            final AnimatedCanvas canvas = new AnimatedCanvas(new URL("file:///"
                    + args[0]), Color.white);

            JPanel buttonPanel = new JPanel();
            JButton startButton = new JButton("Start/Stop");

            buttonPanel.add(canvas);
            buttonPanel.add(startButton);

            startButton.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent event) {
                        canvas.animate(!canvas.isRunning());
                    }
                });

            frame.getContentPane().add(buttonPanel, BorderLayout.CENTER);
            frame.pack();
            frame.setVisible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
