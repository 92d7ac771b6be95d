package com.pelnono.guiutils;

import com.pelnono.platform.util.PepperTimer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicProgressBarUI;

import modelobjects.layout.PartitionLayout;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The status bar is used as the footer of the program, and is meant to provide status messages
 * to the user, as well as display the current state of any background tasks (through the
 * ProgressBar). Additional panels/components can be added to the JPanel - e.g. text fields,
 * buttons, etc.
 *
 */
public class ProgramStatusBar extends GradientPanel 
{
	static Log log = LogFactory.getLog("com.pelnono.guiutils");

	private static final int STATUS_MESSAGE_TIMEOUT = 5000;

	private SystemTray m_systemTray;

	private PepperProgressBar m_progressBar;

	/**
	 * Each status bar has its own timer, created at construction.
	 */
	private PepperTimer m_statusTimer;

	private JPanel mainPanel = null;

	public ProgramStatusBar(boolean showSystemTray)
	{
		super(
			UIManager.getColor("PepperStatusBar.background1"),
			UIManager.getColor("PepperStatusBar.background2"));
		initUI(showSystemTray);
	}


	private void initUI(boolean showSystemTray) 
	{
		// With the tray there are two partitions, the progress panel then the tray panel, matching
		// the add order below; without it only the progress panel is added.
		if (showSystemTray)
			setLayout(
				new PartitionLayout(false, "r,p", 2, 1,1,"mainLayout"));
		else
			setLayout(
				new PartitionLayout(false, "r", 2, 0,0,"mainLayout"));

		JPanel progressPanel = new JPanel();
		progressPanel.setLayout(new PartitionLayout(true, "p", 0, 0, 0, "foo"));
		progressPanel.setMinimumSize(new Dimension(0,16));
		progressPanel.setMaximumSize(new Dimension(2000,16));
		progressPanel.setOpaque(false);
		progressPanel.setBorder(BorderFactory.createEmptyBorder());

		m_progressBar = makeDefaultProgressBar();
		m_progressBar.setVisible(true);
		m_progressBar.setOpaque(false);
		progressPanel.add(m_progressBar);

		if (showSystemTray)
		{
			mainPanel = new JPanel();
			mainPanel.setLayout(new PartitionLayout(false, "p", 2, 0, 2, "binderStatus"));
			mainPanel.setOpaque(false);

			m_systemTray = new SystemTray();
			m_systemTray.setOpaque(false);
			m_systemTray.addPropertyChangeListener(new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent event) 
				{
					// Re-lay out the tray panel whenever the tray gains or loses a component, so
					// its width follows its contents.
					if (event.getPropertyName().equals("add")
						|| event.getPropertyName().equals("remove"))
					{
						mainPanel.invalidate();
						mainPanel.validate();
						mainPanel.repaint();
					}
				}
			});
			mainPanel.add(m_systemTray);
		}
		
		// After STATUS_MESSAGE_TIMEOUT (5000 ms) ClearStatus blanks the bar's string, but only if
		// that string is still marked transient.
		m_statusTimer = new PepperTimer(STATUS_MESSAGE_TIMEOUT, new ClearStatus(), false);

		add(progressPanel);
		if (showSystemTray)
			add(mainPanel);
		// Minimum, preferred and maximum heights are all 16, so the bar keeps a fixed 16-pixel
		// height.
		setMinimumSize(new Dimension(300,16));
		setPreferredSize(new Dimension(800,16));
		setMaximumSize(new Dimension(2000,16));
	}


	/**
	 * Invalidate/validate the status bar after adding new components.
	 */
	public void refresh() 
	{
		invalidate();
		validate();
	}


	public SystemTray getSystemTray()
	{
		return m_systemTray;
	}


	private PepperProgressBar makeDefaultProgressBar() 
	{
		PepperProgressBar progressBar = new PepperProgressBar();

		progressBar.setValue(0);
		progressBar.setBorder(BorderFactory.createEmptyBorder());
		progressBar.setPreferredSize(new Dimension(800,16));
		progressBar.setMaximumSize(new Dimension(2000,16));
		return progressBar;
	}

	/**
	 * Shows (or updates) the message on the statusbar.
	 * 
	 * @param message - the message
	 */
	public void showStatusMessage(final String message) 
	{
		// Messages shown this way are transient and clear after the timeout.
		updateText(m_progressBar, message, true);
	}


	/**
	 * Shows (or updates) the message on the statusbar.
	 * 
	 * @param message - the message
	 * @param now - not used
	 */
	public void showStatusMessage(final String message, boolean now) 
	{
		// The now flag is ignored; the message is always transient.
		updateText(m_progressBar, message, true);
	}


	/**
	 * Shows (or updates) the message on the statusbar.
	 * 
	 * @param message - the message
	 * @param now - not used
	 * @param isTransient if the message is transient, it will clear on a timer
	 */
	public void showStatusMessage(final String message, boolean now, boolean isTransient) 
	{
		updateText(m_progressBar, message, isTransient);
	}


	/**
	 * On the event dispatch thread the text is set at once; from other threads it is queued, so
	 * the change lands later.
	 */
	protected void updateText(final JLabel label, final String text, boolean clear)  
	{
		TextUpdater textUpdater = new TextUpdater(label, text, clear);
		if (SwingUtilities.isEventDispatchThread())
			textUpdater.run();
		else
			SwingUtilities.invokeLater(textUpdater);
	}


	protected void updateText(final PepperProgressBar progressBar, final String text, boolean clear)  
	{
		TextUpdater textUpdater = new TextUpdater(progressBar, text, clear);
		if (SwingUtilities.isEventDispatchThread())
			textUpdater.run();
		else
			SwingUtilities.invokeLater(textUpdater);
	}


	/**
	 * Show the progress bar on the status bar.
	 * 
	 * @param label - the message to show in the progress bar
	 * @param indeterminate - true if this is an indeterminate progress bar; false if 0-100%
	 */
	public void showProgressBar(String label, boolean indeterminate) 
	{
		// A null label is shown as an empty string.
		if (label == null)
			label = "";

		// PepperProgressBar ignores setVisible(false), so once shown the bar stays visible.
		if (!m_progressBar.isVisible())
			m_progressBar.setVisible(true);

		// assume min-max is already set
		m_progressBar.setIndeterminate(indeterminate);
		// The label is painted by the bar itself, so string painting must be on.
		m_progressBar.setStringPainted(true);
		// show the label as a non-transient string
		m_progressBar.setString(label, false);
	}


	/**
	 * Hides the progress bar from the status bar.
	 */
	public void hideProgressBar() 
	{
		hideProgressBar(true);
	}


	/**
	 * Hides the progress bar from the status bar.
	 * 
	 * @param clearString - true to clear the message string
	 */
	public void hideProgressBar(boolean clearString) 
	{
		// This resets the value and stops the animation; the bar component stays visible because
		// PepperProgressBar ignores setVisible(false).
		m_progressBar.setValue(0);
		m_progressBar.setIndeterminate(false);
		if (clearString)
			m_progressBar.setString("");
	}


	/**
	 * Sets the minimum value of the progress bar (only applies to progress bar shown in status bar).
	 * @param min
	 */
	public void setProgressBarMin(int min) 
	{
		m_progressBar.setMinimum(min);
	}


	/**
	 * Sets the maximum value on the progressbar.
	 * @param max
	 */
	public void setProgressBarMax(int max) 
	{
		m_progressBar.setMaximum(max);
	}


	/**
	 * Sets the current value of the progressbar.
	 * @param val
	 */
	public void setProgressBarValue(int val) 
	{
		m_progressBar.setValue(val);
	}


	/**
	 * Get the current value of the progress bar.
	 * @return
	 */
	public int getProgressBarValue() 
	{
		return m_progressBar.getValue();
	}


	/* 
	 * Sets the state of the progress bar.
	 * @param state
	 */
	public void setProgressBarIndeterminate(boolean state) 
	{
		m_progressBar.setIndeterminate(state);
	}


	/**
	 * Get the progress bar component
	 * @return JProgressBar
	 */
	public JProgressBar getProgressBar() 
	{
		return m_progressBar;
	}


	/*
	 * Resize the specified component to be the size of numChars.
	 * Note: the parameter is the number of characters for the 'N' character in the component's current font.
	 * */

	public void setStatusFieldSizeInChars(JComponent comp, int numChars) 
	{
		// The 40x16 default is used when numChars is 0 or less, or when no font or metrics are
		// found; insets are always added afterwards.
		Dimension sz = new Dimension(40,16);
		Insets m = comp.getInsets();

		if (numChars > 0)
		{
			Font f = comp.getFont();
			if (f != null)
			{
				FontMetrics fm = getFontMetrics(f);
				if (fm != null)
				{
					// For example, an 'N' 7 pixels wide, 10 chars and 2-pixel left and right
					// insets give 7*10+2+2 = 74 pixels wide.
					sz = new Dimension(fm.charWidth('N') * numChars, fm.getHeight());
				}
			}
		}
		sz.width += m.left + m.right;
		sz.height += m.top + m.bottom;
		comp.setPreferredSize(sz);
		// A count of 0 or less hides the component, but it still gets a preferred size.
		comp.setVisible(numChars > 0);
		invalidate();
		validate();
	}

	/**
	 * Internal class used to update the JLabel or progress bar text on the event dispatch thread.
	 */
	class TextUpdater implements Runnable
	{
		private JLabel label;
		private PepperProgressBar progressBar;
		private String text;
		private boolean clear;

		public TextUpdater(JLabel label, String text, boolean clear) 
		{
			this.label = label;
			// Null text becomes an empty string, so the bar never holds null.
			this.text = (text == null ? "" : text);
			this.clear = clear;
		}

		public TextUpdater(PepperProgressBar progressBar, String text, boolean clear) 
		{
			this.progressBar = progressBar;
			this.text = (text == null ? "" : text);
			this.clear = clear;
		}

		public void run() 
		{
			// A label, if given, takes precedence; otherwise the progress bar gets the text.
			if (label != null)
				label.setText(text);
			else
			{
				progressBar.setStringPainted(true);
				progressBar.setString(text, clear);
			}

			// Each transient message restarts the countdown, so it clears 5000 ms after the latest
			// one; non-transient text does not restart it.
			if (clear)
				m_statusTimer.restart();
		}
	}  // end of TextUpdater inner class


	public static void main(String[] args) 
	{
		JFrame window = new JFrame("StatusBar Test");
		window.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		window.setBounds(300,300,700,400);

		// the colors the Keeper's theme (Boot) gives the bar
		UIManager.put("PepperStatusBar.background1", Color.white);
		UIManager.put("PepperStatusBar.background2", Color.lightGray);
		JButton buttonCancel = new JButton("Cancel");
		final ProgramStatusBar statusBar = new ProgramStatusBar(true);
		JButton buttonStart = new JButton("Start");
		buttonStart.addActionListener(new ActionListener()
		{
			boolean running = false;
			public void actionPerformed(ActionEvent e)
			{
				running = !running;
				if (running)
				{
					statusBar.showProgressBar("downloading...", true);
				}
				else
					statusBar.hideProgressBar();
			}
		});

		window.getContentPane().add(buttonStart, BorderLayout.NORTH);
		window.getContentPane().add(statusBar, BorderLayout.SOUTH);
		window.setVisible(true);
	}  // end of main();


	private class ClearStatus implements Runnable 
	{
		public void run() 
		{
			// Non-transient text, such as a progress label, survives the timer.
			if (m_progressBar.isStringTransient())
				m_progressBar.setString("");
		}
	}

	class PepperProgressBar extends JProgressBar
	{
		/**
		 * Starts true, so text set before any flag is given clears on the timer.
		 */
		private boolean isStringTransient = true;

		public PepperProgressBar()
		{
			setUI(new PepperProgressBarUI());
			setFont(UIManager.getFont("PepperStatusBar.font"));
		}

		/**
		 * Calls with false are dropped, so the bar cannot be hidden this way.
		 */
		public void setVisible(boolean state) 
		{
			if (state)
				super.setVisible(true);
		}

		public void setString(String theString) 
		{
			super.setString(theString);
			isStringTransient = true;
		}


		public void setString(String theString, boolean isTransient) 
		{
			super.setString(theString);
			isStringTransient = isTransient;
		}

		public boolean isStringTransient() 
		{
			return isStringTransient;
		}
	}

	class PepperProgressBarUI extends BasicProgressBarUI
	{
		/**
		 * Box used to paint the indeterminate animation.
		 */
		Rectangle rect;

		protected Point getStringPlacement(Graphics g, String progressString, int x, int y, int width, int height)
		{
			Point point =  super.getStringPlacement(g, progressString, x ,y ,width, height);
			// The string is left-aligned 5 pixels in from the bar's left edge instead of centred;
			// y keeps the base placement.
			point.x = x + 5;
			return point;
		}

		protected void paintString(Graphics g, int x, int y, int width, int height, int amountFull, Insets b)
		{
			// Only a Graphics2D accepts rendering hints.
			if (g instanceof Graphics2D)
			{
				((Graphics2D)g).setRenderingHint(
					RenderingHints.KEY_TEXT_ANTIALIASING,
					RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			}
			super.paintString(g, x, y, width, height, amountFull, b);
		}

		/**
		 * If the progress bar is indeterminate then scroll the shiny bit.
		 */
		protected void paintIndeterminate(Graphics g, JComponent c)
		{
			// Only horizontal bars get the gradient painting; vertical ones use the base look.
			if (progressBar.getOrientation() == JProgressBar.VERTICAL)
			{
				super.paintIndeterminate(g, c);
				return;
			}
	
			Insets b = progressBar.getInsets(); // area for border
	
			// area inside the border
			int width = progressBar.getWidth();
			int height = progressBar.getHeight();
			// barRectX and barRectY hold the inner width and height; e.g. width 200 with 1-pixel
			// left and right insets gives 198.
			int barRectX = width - (b.right + b.left);
			int barRectY = height - (b.top + b.bottom);
	
	
			// draw the cells
			Graphics2D g2 = (Graphics2D)g;
	
			Color color = progressBar.getForeground();
			// The fill shades from light grey at the top to the foreground colour at the bottom.
			GradientPaint gradient = new GradientPaint(0, 0, new Color(0xEEEEEE), 0, height, color, false);
			g2.setPaint(gradient);
			// The base UI computes the current box of the animation and may reuse rect.
			rect = getBox(rect);
			g2.fillRect(rect.x, rect.y, rect.width, rect.height);
	
			// Deal with possible text painting 
			if (progressBar.isStringPainted()) 
			{
			    // The full inner width is passed as amountFull, so the text is placed as over a
			    // completely filled bar.
			    paintString(g, b.left, b.top, barRectX, barRectY, barRectX, b);
			}
		}


		protected void paintDeterminate(Graphics g, JComponent c)
		{
			if (progressBar.getOrientation() == JProgressBar.VERTICAL) 
			{
				super.paintDeterminate(g, c);
				return;
			}

			Insets b = progressBar.getInsets(); // area for border

			// area inside the border
			int width = progressBar.getWidth();
			int height = progressBar.getHeight();
			int barRectX = width - (b.right + b.left);
			int barRectY = height - (b.top + b.bottom);


			// draw the cells
			Graphics2D g2 = (Graphics2D)g;

			Color color = progressBar.getForeground();
			GradientPaint gradient = new GradientPaint(0, 0, new Color(0xEEEEEE), 0, height, color, false);
			g2.setPaint(gradient);
			// The fill width scales with percent complete; e.g. 50% of a 198-pixel inner width
			// fills 99 pixels.
			int amountFull = getAmountFull(b, barRectX, barRectY);
			g2.fillRect(b.left, b.top, amountFull, barRectY);
			// Deal with possible text painting
			if (progressBar.isStringPainted()) 
			{
				paintString(g, b.left, b.top, barRectX, barRectY, amountFull, b);
			}

		}  // end of paintDeterminate();
	}  // end of PepperProgressBarUI inner class

}  // end of ProgramStatusBar class
