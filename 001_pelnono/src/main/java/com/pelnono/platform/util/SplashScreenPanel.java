/*
 * Lays out the splash image, with an optional progress bar and status label beneath it, and
 * animates an estimated progress from a timer. Texts come from the common message catalog.
 * startTimer creates a TimerListener and hands it to a PepperTimer. Each run of the listener
 * advances a count toward an estimated total and turns it into a percentage shown in the label.
 * remove stops the timer and, if the estimate was not yet reached, sets the bar to its end with
 * the finishing message.
 */
package com.pelnono.platform.util;

import com.pelnono.guiutils.BackgroundImageBorder;
import com.pelnono.platform.i18n.MessageCatalog;
import com.pelnono.platform.program.CommonStrings;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import modelobjects.layout.PartitionLayout;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base panel, that contains the application SplashScreen image, and a Progress
 * Bar
 *
 */

public class SplashScreenPanel extends Panel {

	/**
	 * Created only by makeProgressPanel, so it and statusField stay null when showProgress is
	 * false; updateProgress and setProgressBarMax need both.
	 */
	private JProgressBar progressBar = null;

	private JLabel statusField = null;

	//timer components
	private PepperTimer timer = null;
	private TimerListener timerListener = null;

	String startingString = null;
	String finishingString = null;

	static final String LOADING_KEY = "SplashScreen.Loading.Message";
	static final String STARTING_KEY = "SplashScreen.Starting.Message";
	static final String FINISHING_KEY = "SplashScreen.Finished.Message";

	MessageCatalog messageCatalog = null;

	static Log log = LogFactory.getLog("com.pelnono.platform.util");

	public SplashScreenPanel(URL imageURL, boolean showProgress ) {
		messageCatalog = CommonStrings.getInstance();
		// Looked up once at construction and reused by every tick.
		startingString = messageCatalog.getString(STARTING_KEY);
		finishingString = messageCatalog.getString(FINISHING_KEY);

		initUI(imageURL, showProgress);
	}

	private void initUI(URL imageURL, boolean showProgress) {

		setLayout(new BorderLayout());
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());

		Image splashImage = null;

		//get the image
		try {
			ImageIcon splashIcon = new ImageIcon(imageURL);
			// Any load status other than COMPLETE falls back to the text placeholder below.
			if (splashIcon.getImageLoadStatus() == MediaTracker.COMPLETE) {
				splashImage = splashIcon.getImage();
			} else {
				log.error("Could not load splash image url=" + imageURL);
			}
		} catch (Exception e) {
			log.error("Exception reading splash image url=" + imageURL, e);
		}

		//  if we have the image, its dimensions; otherwise, some bad text might do
		if (splashImage != null) {
			// The panel takes the image's own size and paints the image as its border background.
			mainPanel.setPreferredSize(new Dimension(splashImage.getWidth(this), splashImage
					.getHeight(this)));
			mainPanel.setBorder(new BackgroundImageBorder(this, splashImage));
		} else {
			// Fixed size used when no image could be loaded.
			mainPanel.setPreferredSize(new Dimension(600, 400));
			mainPanel.add(new JLabel("Error occurred reading image file.."));
		}

		if (showProgress) {
			JPanel progressPanel = makeProgressPanel();
			mainPanel.add(progressPanel, "South");
		}

		this.add(mainPanel, "Center");
	}

	/**
     * Start the timer
     */
    public void startTimer() {
      timerListener = new TimerListener();
      //Create a timer.
      timer = new PepperTimer( 1000, timerListener, true );
      timer.start();
    }


	/**
	 * updates the progress value and status field
	 *
	 * @param value
	 *            progress value
	 * @param message
	 *            status text
	 */
	public void updateProgress(int value, String message) {
		progressBar.setValue(value);
		statusField.setText(message);
	}

	/**
	 * sets the max value of the progress bar
	 *
	 * @param value
	 *            maximum value
	 */
	public void setProgressBarMax(int value) {
		progressBar.setMaximum(value);
	}

	private JPanel makeProgressPanel() {

		JPanel progPanel = new JPanel(new PartitionLayout(true, "p", 2));
		progPanel.setOpaque(false);

		JPanel innerPanel =
			new JPanel(
				new PartitionLayout(
					false,
					"r",
					2,
					10,
					20,
					"progPanel"));
		innerPanel.setOpaque(false);
		//create the progress bar
		progressBar = new JProgressBar(JProgressBar.HORIZONTAL);
		progressBar.setOpaque(false);
		progressBar.setBorder(BorderFactory.createLineBorder(java.awt.Color.black, 1));
		progressBar.setMinimumSize(new Dimension(200, 24));
		progressBar.setPreferredSize(new Dimension(250, 24));
		progressBar.setMaximumSize(new Dimension(600, 24));

		//create a label
		statusField = new JLabel(startingString);
		statusField.setOpaque(false);
		statusField.setMinimumSize(new Dimension(0, 16));

		//add them both
		innerPanel.add(progressBar);
		innerPanel.add(statusField);

		progPanel.add(innerPanel);
		return progPanel;
	}

	public void remove() {

		if (timer != null) {
			timer.stop();
			// The listener is non-null whenever the timer is, since startTimer sets both.
			timerListener.handleFinish();
		}

	}
	
	/////////////////////////////////////////////////////////////////////////

    /**
     * Class listens for timer ticks. Updates statusfield value
     */
    class TimerListener implements Runnable {

      int delay = 1; // seconds
			int estimateTime = 20;
			int count = 0;
      boolean stopped = false;
      double percentFactor = 0;

      public TimerListener() {
					if (Env.isPad3())       {
						estimateTime = 10;
          }
          // Percent per tick: with delay 1 and estimateTime 20 this is 5, so count 10 shows 50%.
          // On pad3 the estimate is 10, so each tick adds 10%.
          percentFactor = (double)delay/(double)estimateTime*100d;
      }

      /**
       * called when the splash screen is removed
       */
      public void handleFinish()    {
        // Acts only if the animation has not reached the estimate. The bar is pushed to its
        // maximum with the finishing text, on the Swing event thread as Swing components require.
        if (count < estimateTime)   {
					if (SwingUtilities.isEventDispatchThread())	{
							updateProgress(estimateTime, finishingString);
          }
          else {
             SwingUtilities.invokeLater(new Runnable() {
                  public void run() {
										updateProgress(estimateTime, finishingString);
                  }
              });
          }
        }
      }

      public void run() {

        // The first tick only sets the bar's maximum to the estimate and shows the starting
        // message; counting begins on the next tick.
        if (count == 0) {
					setProgressBarMax(estimateTime);
					updateProgress(0, startingString);
          count++;
          return;
        }
        int percentInt = (int)(percentFactor*count);
        // Past the estimate the label switches to the finishing text while the count keeps
        // growing; for example, count 21 of 20 gives 105.
        if (percentInt > 100)	{
						updateProgress(count, finishingString);
        } else {
					// The catalog message is formatted with the whole percentage.
					updateProgress(count, messageCatalog.getMessage(SplashScreenPanel.LOADING_KEY, percentInt));
        }
        count++;
        return;
      }
    }

		/**
		 * Demo that puts the panel in a frame's glass pane, runs the timer, and removes the panel
		 * on the event thread after nine seconds.
		 */
		public static void main( String [] args)
		{
			try {

				final JFrame frame = new JFrame("Test Frame");
				final SplashScreenPanel panel = new SplashScreenPanel(new URL("file:///c:/dvlp.pepper.mainline/pepper/platform/resources/splashpad3.jpg"), true);
				frame.setGlassPane(panel);
				JPanel bogusPanel = new JPanel();

				bogusPanel.add(new JLabel("Hey Now.."));
				bogusPanel.add(new JButton("My Button"));

				frame.getContentPane().add(bogusPanel);
				panel.startTimer();

				frame.setSize(new Dimension(800, 480));
				panel.setVisible(true);

				Thread t = new Thread()		{
					public void run()	{
						try 	{
							Thread.sleep(9000);
						}
						catch (Exception e)	{
							e.printStackTrace();
						}
						SwingUtilities.invokeLater(new Runnable()	{
							public void run()	{
								panel.remove();
								frame.getGlassPane().setVisible(false);
							}
						});
					}
				};
				t.start();
				frame.setVisible(true);
			}
			catch (Exception e)	{
				e.printStackTrace();
			}
	  }
}
