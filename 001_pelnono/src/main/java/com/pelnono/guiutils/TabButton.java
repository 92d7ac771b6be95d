package com.pelnono.guiutils;

import com.pelnono.platform.util.PepperTimer;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

import javax.swing.JToggleButton;
import javax.swing.plaf.ButtonUI;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is intended to be used by {@link PepperTabPanel} to
 * implement a buttons for selecting a tab.
 *
 * @see         PepperTabPanel
 */
public class TabButton extends JToggleButton {
	static Log log = LogFactory.getLog("com.pelnono.guiutils");
	/**
	 * calcSize treats only ROTATE_RIGHT as vertical; every other value lays the tab out
	 * horizontally.
	 */
	public static final int ROTATE_DEFAULT = 0;
	public static final int ROTATE_NONE = 1;
	public static final int ROTATE_LEFT = 2;
	public static final int ROTATE_RIGHT = 4;

	/**
	 * The {@link ButtonUI} object for uniquely rendering the button.
	 */
	private ButtonUI buttonUI;

	private PepperTimer timer = null;
	private TimerListener timerListener = null;

	/**
	 * Holds the direction that the button tab need to rotate for rendering.
	 */
	private int buttonRotation = ROTATE_RIGHT;

	/**
	 * Holds all the standard configuration information to display the button's
	 * representation on screen.
	 *
	 * @serial
	 */
	private TabConfig tabConfig;

	private Point mousePoint;
	
	protected int blinkMode = 0;

	/**
	 * Creates a button with text and no aligned icon.
	 * @param text the text of the button
	 */
	public TabButton(String text) {
		// Defaults are right rotation and layout 3, handed to PepperButtonUI.
		this(text, ROTATE_RIGHT, 3);
	}

	/**
	 * Creates a button with text and no aligned icon.
	 * @param text the text of the button
	 */
	public TabButton(String text, int rotation) {
		this(text, rotation, 3);
	}

	/**
	 * Creates a button with text
	 * @param text the text of the button
	 * @param hTextPosition the layout handed to a {@link PepperButtonUI}
	 */
	public TabButton(String text, int rotation, int hTextPosition) {
		this(text, rotation, hTextPosition, new PepperButtonUI());
	}

	public TabButton(String text, int rotation, int hTextPosition, ButtonUI buttonUI) {

		setText(text);
		this.buttonRotation = rotation;
		this.buttonUI = buttonUI;

		ButtonPressedListener buttonListener = new ButtonPressedListener();
		this.addActionListener(buttonListener);
		this.addMouseListener(buttonListener);
		this.addMouseMotionListener(buttonListener);
		timerListener = new TimerListener();
		// The timer drives TimerListener, which flips the blink mode on each run.
		// startTimer(false) stops it and returns the mode to 0.
		timer = new PepperTimer(750, timerListener, true);
		// Only a PepperButtonUI receives hTextPosition; any other ButtonUI ignores it.
		if (buttonUI instanceof PepperButtonUI)
			((PepperButtonUI)buttonUI).setLayout(hTextPosition);
	}

	public void setBlinkMode(int blinkMode) {
		this.blinkMode = blinkMode;
	}
	
	public int getBlinkMode() {
		return blinkMode;
	}
	
	/**
	 * Returns whether the click event occurred on the tab which
	 * should close the tab.
	 *
	 * @return
	 */
	public boolean isCloseEvent() {
		return isCloseEvent(mousePoint);
	}
	/**
	 * Returns whether the mouse position is where the user
	 * will intent to close the tab.
	 * @param pt
	 * @return
	 */
	public boolean isCloseEvent(Point pt) {
		boolean isCloseEvent = false;		
		if (pt == null) return isCloseEvent;
		Rectangle closeBounds = getTabConfig().getCloseAreaBounds();
		if (closeBounds == null) return isCloseEvent;
		// The bounds are inclusive on every edge. With close bounds (10, 2, 8, 8), x from 10
		// through 18 counts.
		if (pt.x >= closeBounds.x && pt.y >= closeBounds.y && 
			 pt.x <= (closeBounds.x + closeBounds.width) &&
			 pt.y <= (closeBounds.y + closeBounds.height)) isCloseEvent = true;
		return isCloseEvent;		 	
	}

	/**
	 * Sets the tab configuration information for rendering
	 * the image on screen.  Also, initializes much of the
	 * state information based on the configuration profile.
	 *
	 * @param tabConfig - the configuration and image resource information
	 */
	public void setTabConfig(TabConfig tabConfig) {
		this.tabConfig = tabConfig;
		// init reads tabConfig, so the font, preferred size and UI are set up only once a config
		// is given.
		init();
	}

	/**
	 * Returns the config information.
	 *
	 * @return
	 */
	public TabConfig getTabConfig() {
		return tabConfig;
	}

	/**
	 * Returns which direction the rotation of the text should go.
	 *
	 * @return
	 */
	public int getButtonRotation() {
		return buttonRotation;
	}

	public void startTimer(boolean doStart) {
		if (doStart && timer != null) {
			timer.start();
		} else if (timer != null) {
			timer.stop();
			this.timerListener.reset();
		}
	}
	
	/**
	 * Overrides this method into order to check if the selected property is
	 * changing (to true).  If it is changing and the timer is running, this
	 * will halt the timer.
	 */
	public void setSelected(boolean state) {
		if (state) this.startTimer(false); // stops the timer even if next command throws an exception
		super.setSelected(state);
	}
	
	/**
	 * Always returns false.
	 */
	public boolean isOpaque() {return false;}
	
	/**
	 Need to set the UI to be the instance of the ButtonUI of this class.
	 */
	public void updateUI() {
		// Always installs this button's own ButtonUI, so a look-and-feel change never replaces it.
		setUI(buttonUI);
	}
	
	/**
	 * Calculates the size of the button based on the text and any other bounds.
	 * This will ensure that the button will be fully paint no matter what.
	 */
	Dimension calcSize() {
		// Requires a tabConfig with non-null leftBounds; their height becomes the tab's thickness.
		FontMetrics metrics = this.getFontMetrics(super.getFont());
		TabConfig cfg = this.getTabConfig();
		
		int sWidth = metrics.stringWidth(this.getText());
		int lMargin = cfg.getFontLeftMargin();
		int rMargin = cfg.getFontRightMargin();
		int tWidth = sWidth + lMargin + rMargin;
		int defaultTabWidth = cfg.getTabWidth();
		int minHeight = cfg.getLeftBounds().height;
		
		// ensure that the text is nicely centered within the minimum width of the tab
		if (tWidth < defaultTabWidth) {
			// Text 40 wide with margins 6 and 6 and a minimum of 80 gives (6 + 80 - 40 - 6) / 2 =
			// 20, centering the text at 20..60. The new margin is written back into cfg.
			int newMargin = (lMargin + (defaultTabWidth - sWidth - rMargin))/2;
			cfg.setFontLeftMargin(newMargin);
			lMargin = newMargin;
			tWidth = defaultTabWidth;
		}
		Dimension prefSize = null;
		// ROTATE_RIGHT lays the tab on its side, so width and height swap.
		if (this.buttonRotation == ROTATE_RIGHT) prefSize = new Dimension(minHeight, tWidth);
		else prefSize = new Dimension(tWidth, minHeight);
		return prefSize;
	}

	private void init() {

		// Goes through super because this class's setFont does nothing.
		super.setFont(tabConfig.getFont());
		Dimension prefSize = calcSize();
		setPreferredSize(prefSize);
		// Runs AbstractButton's setup again, which calls updateUI and installs buttonUI. Null text
		// and icon leave both unchanged.
		this.init(null,null);

	}

	/**
	 * No border is ever painted.
	 */
	protected void paintBorder(Graphics g) {}

	/**
	 * Ignores all outside font changes, including look-and-feel ones. The font comes only from
	 * TabConfig in init.
	 */
	public void setFont(Font f) {}
	
	class ButtonPressedListener extends MouseAdapter implements ActionListener, MouseMotionListener {
		
		public ButtonPressedListener() { }

		public void mouseDragged(MouseEvent e) { }

		public void mouseMoved(MouseEvent e) {
			// The last pointer position feeds isCloseEvent(). Exiting clears it, so a later action
			// with the pointer outside is not a close.
			mousePoint = e.getPoint();
		}

		public void mouseExited(MouseEvent e) {
			mousePoint = null;
		}

		public void actionPerformed(ActionEvent event) {
			// Any click stops the blinking.
			startTimer(false);
		}

		public void mousePressed(MouseEvent event) {
			log.debug("buttonpressedlistener: mousePressed");
			mousePoint = event.getPoint();			
			startTimer(false);
		}

	}

	class TimerListener implements Runnable {
		boolean selected = false;
		public TimerListener() {}
		public void run() {
			ButtonUI ui = getUI();
			if (ui instanceof PepperButtonUI) {
				// alternate between the two blink modes
				setBlinkMode( selected ? 1 : 2);
				invalidate();
				repaint(0);
			}
			// Flips even when the UI is not a PepperButtonUI. The first run sets mode 2, the next
			// 1, and so on.
			selected = !selected;
		}

		public void reset() {
			selected = false;
			// blinking off
			setBlinkMode( 0 );
		}
	}
}
