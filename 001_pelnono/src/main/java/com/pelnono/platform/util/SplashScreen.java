/*
 * Shows a borderless window holding a SplashScreenPanel, centred on the screen. createSplash
 * builds and displays the window and, when progress is wanted, starts the panel's timer. Callers
 * then push progress through the window to the panel and finally call remove, which stops the
 * timer before disposing the window.
 */
package com.pelnono.platform.util;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.net.URL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SplashScreen extends Window {

	private SplashScreenPanel splashScreenPanel = null;
	Frame owner = null;

	static Log log = LogFactory.getLog("com.pelnono.platform.util");

	/**
	 * Returns an instance of SplashScreen
	 *
	 * @return SplashScreen
	 */
	public static SplashScreen createSplash(Frame owner, URL imageUrl, boolean showProgress) {

		SplashScreen sc = new SplashScreen(owner, imageUrl, showProgress);
		sc.show();
		sc.toFront();
		if (showProgress) {
			// Started only with showProgress, because the timer's ticks update the progress bar
			// that exists only in that case.
			sc.getSplashScreenPanel().startTimer();
		}
		return sc;

	}

	private SplashScreen(Frame owner, URL imageUrl, boolean showProgress) {
		super(owner);
		this.owner = owner;
		setBackground(Color.white);
		splashScreenPanel = new SplashScreenPanel(imageUrl, showProgress);
		this.add(splashScreenPanel, "Center");
		pack();
		Toolkit tk = Toolkit.getDefaultToolkit();
		Dimension screenSize = tk.getScreenSize();
		// Centring uses the panel's preferred size: on a 1024 by 768 screen, a 600 by 400 panel
		// sits at (212, 184).
		int xOffset = (screenSize.width - splashScreenPanel.getPreferredSize().width) / 2;
		int yOffset = (screenSize.height - splashScreenPanel.getPreferredSize().height) / 2;
		setLocation(xOffset, yOffset);

	}

	public SplashScreenPanel getSplashScreenPanel() {
		return splashScreenPanel;
	}

	//UI Methods

	/**
	 * updates the progress value and status field
	 *
	 * @param value
	 *            progress value
	 * @param message
	 *            status text
	 */
	public void updateProgress(int value, String message) {
		// Forwards to the panel, which needs its progress bar, so this is only valid when the
		// splash was created with showProgress true.
		splashScreenPanel.updateProgress(value, message);
	}

	/**
	 * sets the max value of the progress bar
	 *
	 * @param value
	 *            maximum value
	 */
	public void setProgressBarMax(int value) {
		splashScreenPanel.setProgressBarMax(value);
	}

	public void remove() {
		if (splashScreenPanel != null) {
			// Stops the timer and lets it jump the bar to its finished state before the window is
			// disposed.
			splashScreenPanel.remove();
		}
		dispose();
	}



}
