/*
 * Polls the pad's gas gauge file every ten seconds on a background thread and shows the result as
 * a system tray battery icon with time and percent menu items. Each poll parses the file's
 * colon-separated lines into a shared static map, and updateGauge then sends the STATE value to
 * the charging or discharging handler or to a fixed display. Static last-seen fields let repeated
 * identical readings skip redrawing. All widget changes are posted to the Swing event thread. A
 * low-battery dialog is shown once and dismissed when ACIN reports wall power.
 */
package com.pelnono.programs.binder.padhelpers;

import com.pelnono.guiutils.SystemTrayObject;
import com.pelnono.platform.program.actions.ShowPepperPageAction;
import com.pelnono.platform.util.Env;
import com.pelnono.programs.binder.BinderProgram;

import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.FileReader;
import java.util.HashMap;
import java.util.StringTokenizer;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class monitors the battery state.
 *
 */

public class GasGauge {

	static Log log = LogFactory.getLog("com.pelnono.programs.binder.padhelpers");

	private static final String CALCULATING_KEY       = "Battery.Label.Calculating";
	private static final String TIME_REMAINING_KEY    = "Battery.Label.TimeRemaining";
	private static final String CHARGING_KEY          = "Battery.Label.Charging";
	private static final String CHARGED_KEY           = "Battery.Label.Charged";
	private static final String INIT_KEY              = "Battery.Label.Initializing";
	private static final String CHARGED_SHORT_KEY     = "Battery.Label.ChargedShort";
	private static final String CHARGING_SHORT_KEY    = "Battery.Label.ChargingShort";
	private static final String BAD_BATTERY_KEY       = "Battery.Label.BatteryErrorShort";
	private static final String INIT_SHORT_KEY        = "Battery.Label.InitializingShort";
	private static final String LOW_BATTERY_MSG       = "Battery.Message.LowBattery";
	private static final String LOW_BATTERY_TITLE     = "Battery.Title.LowBattery";

	private static final String SHOWPOWER_KEY         = "Battery.Label.ShowPower";

	private static final String BATTERY_ICON_NAME     = "battery";

	/**
	 * A single space is put in the percent item when no meaningful percentage can be shown, such
	 * as during initialization or a bad reading.
	 */
	private static final String NO_PCT                = " ";

	/**
	 * While discharging, a percentage at or below this value gets the empty icon and triggers the
	 * one-time warning dialog.
	 */
	private static final int WARNING_THRESHOLD        = 5;
	/**
	 * Readings above this are rejected as unreasonable, while readings from 101 to 120 are clamped
	 * to 100 for display.
	 */
	private static final int    MAX_CHARGE_VALUE      = 120;
	/**
	 * These codes are compared with the integer parsed from the STATE entry.
	 */
	private static final int    STATE_DISCHARGING     = 0;
	private static final int    STATE_CHARGING        = 1;
	private static final int    STATE_FULL            = 2;
	private static final int    STATE_EMPTY           = 3;
	private static final int    STATE_BAD             = 4;

	/**
	 * A reading counts only when the VALID entry parses to exactly this value, and any other value
	 * shows the initializing display.
	 */
	private static final int    GG_VALID              = 1;

	/**
	 * The value is in milliseconds, so the gauge is polled every ten seconds.
	 */
	private static final int TIME_BETWEEN_UPDATES     = 10000;

	/**
	 * Entries are overwritten on each poll but never removed, so a key missing from a later read
	 * keeps its earlier value.
	 */
	static  HashMap gasGaugeValues     = new HashMap();
	static  FileReader ggInputStream   = null;
	static  BufferedReader buffReader  = null;

	/**
	 * These fields are static and so shared by every GasGauge instance, and they are written from
	 * the polling thread.
	 */
	static  boolean displayedLowBatt   = false;
	static  int     lastState          = -1;
	static  int     lastPercent        = -1;
	static  int     lastTime           = -1;
	static  int     lastTimeToFull     = -1;
	/**
	 * Holds the open low-battery dialog so a later poll can close it when wall power appears.
	 */
	static  JDialog wd                 = null;


	BinderProgram binder               = null;
	/**
	 * The helper is built on the calling thread, which loads the icons and registers the tray
	 * entry, before the polling thread starts, and that thread loops forever with no stop path.
	 */
	public GasGauge(BinderProgram binder) {
		this.binder = binder;
		Thread t = new Thread(new BatteryStateHelper());
		t.start();
	}

	class BatteryStateHelper implements Runnable {

		JPopupMenu popup      = new JPopupMenu();
		JMenuItem timeItem    = null;
		JMenuItem percentItem = null;
		SystemTrayObject trayObject = null;
		int LEVELS            = 8;
		/**
		 * With 8 levels each icon covers 12.5 percentage points.
		 */
		double STEP           = 100.0/LEVELS;
		String iconPrefix     = "/design/images/battery/";
		String levelPrefix    = iconPrefix+"level-";
		String iconExt        = ".png";
		String iconName       = null;
		ImageIcon[] levelIcons = new ImageIcon[LEVELS];
		ImageIcon batc, batf, bati, bate;

		public BatteryStateHelper() {
			for (int i=0; i<LEVELS; i++) {
				String iconName = levelPrefix  + i + iconExt;
				// A leading slash makes getResource look up the path from the root of the binder
				// class's classpath, giving names like level-0.png through level-7.png.
				levelIcons[i] = new ImageIcon(binder.getClass().getResource(iconName));
			}
			batc = new ImageIcon(binder.getClass().getResource
								 (iconPrefix+"charging.png"));
			batf = new ImageIcon(binder.getClass().getResource
								 (iconPrefix+"full.png"));
			bati = new ImageIcon(binder.getClass().getResource
								 (iconPrefix+"init.png"));
			bate = new ImageIcon(binder.getClass().getResource
								 (iconPrefix+"empty.png"));

			// The tray entry starts with the init icon until the first reading is drawn.
			trayObject = new SystemTrayObject(BATTERY_ICON_NAME, "", bati);

			// Both items are disabled, so they act as read-only labels in the popup.
			timeItem = new JMenuItem(binder.getMessage(CALCULATING_KEY));
			timeItem.setEnabled(false);
			percentItem = new JMenuItem(binder.getMessage(CALCULATING_KEY));
			percentItem.setEnabled(false);

			JMenuItem showPower = new JMenuItem
									(new ShowPepperPageAction(binder.getPackageId(),
									binder.getMessage(SHOWPOWER_KEY),
									"data/Settings/Power", "data/Settings"));

			popup.add(showPower);
			popup.addSeparator();
			popup.add(timeItem);
			popup.add(percentItem);
			trayObject.setMenu(popup);
			binder.getSystemTray().add(trayObject);
		}


		/**
		 * Each line is split at colons and only its first two tokens are kept, so a line without a
		 * colon makes nextToken throw and aborts this poll.
		 */
		public void getGasGaugeValues()
		throws Exception {
			try {
				ggInputStream = new FileReader(Env.padPath("/proc/gasgauge"));
				buffReader    = new BufferedReader(ggInputStream);

				String tmp = buffReader.readLine();
				while(tmp != null) {
					StringTokenizer st = new StringTokenizer(tmp,":");
					String key     = st.nextToken();
					String value   = st.nextToken();
					gasGaugeValues.put(key,value);
					tmp = buffReader.readLine();
				}

			} finally {
				if(ggInputStream != null) {
					try {
						ggInputStream.close();
					}catch (Exception e) {
						// Nothing to do
					}
				}
			}
		}

		/**
		 * An exception in one poll is logged and the loop still sleeps and polls again, so a bad
		 * read never stops monitoring.
		 */
		public void run() {
            while (true) {
                try {
                    updateGauge();
                } catch (Exception e) {
                    log.error("Caught exception while updating battery state",e);
                }

                try {
                    Thread.sleep(TIME_BETWEEN_UPDATES);
                } catch (Exception e) {
                    log.error("Caught exception while sleeping", e);
                }
            }
		}

		private void updateGauge()
            throws Exception
        {
            int validState, chargeState;
            getGasGaugeValues();

            // A missing VALID or STATE entry makes the Integer constructor throw
            // NumberFormatException, which ends this poll.
            validState  = new Integer((String)gasGaugeValues.get("VALID")).intValue();
            chargeState = new Integer((String)gasGaugeValues.get("STATE")).intValue();

            // If we are plugged into the wall, kill the warning dialog
			if (wd != null) {
				// ACIN is read only while a warning dialog is tracked, so its absence matters only
				// in that case.
				int ac = new Integer((String)gasGaugeValues.get("ACIN")).intValue();
                if(ac == 1) {
                    hideWarning(wd);
                    wd = null;
                }
            }

            // An invalid reading still uses the charging icon if STATE says charging, otherwise
            // the init icon.
            if (validState != GG_VALID) {
                if (chargeState == STATE_CHARGING)
                    updateUI(binder.getMessage(INIT_KEY),NO_PCT,batc);
                else{
                    updateUI(binder.getMessage(INIT_KEY),NO_PCT,bati);
                }
                // The saved state and percent are cleared for an invalid reading. The next valid
                // reading then differs from them and is drawn again.
                lastState = -1;
                lastPercent = -1;
                return;
            }

            String msg = null;
            switch (chargeState) {
                case STATE_DISCHARGING:
                    doDischarging();
                    break;

                case STATE_CHARGING:
                    doCharging();
                    displayedLowBatt = false;
                    break;

                case STATE_FULL:
                    // If we are already full, don't keep updating the full state..just return
                    if(lastState == chargeState)
                        return;
                    updateUI(binder.getMessage(CHARGED_KEY),"100%", batf);
                    displayedLowBatt = false;
                    break;

                case STATE_EMPTY:
                    // If we are already empty, don't keep updating the empty state..just return
                    if(lastState == chargeState)
                        return;
                    // The empty display fills the time template with zero hours and zero minutes.
                    msg = binder.getMessageCatalog().getMessage(TIME_REMAINING_KEY,"0","00");
                    updateUI(msg,"0%", bate);
                    log.info("Battery is empty");
                    break;

                case STATE_BAD:
                    // If the battery is bad and we already displayed it, don't keep updating..just return
                    if(lastState == chargeState)
                        return;
					log.error("Battery reports state is bad");
                    updateUI(binder.getMessage(BAD_BATTERY_KEY),NO_PCT, bati);
                    break;

                // An unknown state changes no display, but it still becomes lastState below.
                default:
					log.error("Battery reports unknown state: "+chargeState);
            }

            // Always remember the last state so the logic above works
            lastState = chargeState;
        }

        /**
         * Reads time to full and percent, skips work when both match the last drawn values, and
         * then draws either a placeholder or the formatted time.
         */
        private void doCharging()
        throws Exception {
			String msg        = null;
			int time_tofull   = new Integer((String)gasGaugeValues.get("TIMETOFULL")).intValue();
			int percent       = new Integer((String)gasGaugeValues.get("PCTCHARGED")).intValue();

			// If we are already in this state don't bother updating
			if(percent == lastPercent && time_tofull == lastTimeToFull)
				return;

			// A negative time or percent, or a percent above 120, shows dashes in the time
			// template and the empty icon.
			if(time_tofull < 0 || percent < 0 || percent > MAX_CHARGE_VALUE) {
				log.warn("Gas gauge not being reasonable: percent:" + percent +
						", time_tofull:" + time_tofull);
				msg = binder.getMessageCatalog().getMessage(CHARGING_KEY,"-","--");
				updateUI(msg,NO_PCT,bate);
			}
			else {
	
				if (percent > 100) {
					percent = 100;
				}

				// The time is split into whole hours and remaining minutes, so 135 gives "2" and
				// "15" and 65 gives "1" and "05".
				int hrs   = time_tofull/60;
				int mins  = time_tofull%60;
				String minStr = "";
				if(mins < 10)
					minStr = "0"+mins;
				else
					minStr = mins+"";

				// Construct a message to the user on how much time is left
				msg = binder.getMessageCatalog().getMessage(CHARGING_KEY,hrs+"",minStr);

				log.debug("Battery time to full: "+time_tofull+" ("+hrs+":"+minStr+")");
				updateUI(msg,percent+"%",batc);
			}
			// Saving percent and time to full suppresses identical redraws. lastTime is reset so a
			// later switch to discharging always redraws.
			lastPercent   = percent;
			lastTimeToFull = time_tofull;
			lastTime      = -1;
		}

		/**
		 * Works like doCharging but uses RUNTIME, picks the icon from the percentage, and may
		 * raise the low-battery dialog.
		 */
		private void doDischarging()
		throws Exception {
			String msg        = null;
			int time_remaining  = new Integer((String)gasGaugeValues.get("RUNTIME")).intValue();
			int percent       = new Integer((String)gasGaugeValues.get("PCTCHARGED")).intValue();

			// If we are already in this state don't bother updating
			if(percent == lastPercent && time_remaining == lastTime)
				return;

			if(time_remaining < 0 || percent < 0 || percent > MAX_CHARGE_VALUE) {
				log.warn("Gas gauge not being reasonable: percent:" + percent +
								", time_remaining:" + time_remaining);
				msg = binder.getMessageCatalog().getMessage
						(TIME_REMAINING_KEY,"-","--");
				updateUI(msg,NO_PCT, bate);
			} else {
				if (percent > 100) {
					percent = 100;
				}

				int hrs   = time_remaining/60;
				int mins  = time_remaining%60;
				String minStr = "";
				if(mins < 10)
						minStr = "0"+mins;
				else
					minStr = mins+"";

					// Construct a message to the user on how much time is left
					msg = binder.getMessageCatalog().getMessage
							(TIME_REMAINING_KEY,hrs+"",minStr);

					log.debug("Battery time remaining: "+time_remaining+" ("+hrs+":"+minStr+")");

					ImageIcon icon = null;
					// A full charge shows the full icon, because the level table covers only 0 to
					// 99 percent.
					if (percent == 100) {
						icon = batf;
					} else {
						// displayedLowBatt keeps the dialog to one appearance until a charging or
						// full state resets it.
						if(percent <= WARNING_THRESHOLD) {
							icon = bate;
							if(!displayedLowBatt) {
								displayedLowBatt = true;
								wd = showWarning();
							}
                        }
                        else {
							// The percentage divided by 12.5 is truncated to an index, so 50 gives
							// level 4, 99 gives 7 and 6 gives 0.
							int index = (int) (percent/STEP);
							icon = levelIcons[index];
						}
					}

					updateUI(msg,percent+"%",icon);
			}
			// lastTimeToFull is reset so a later switch to charging always redraws.
			lastPercent = percent;
			lastTime    = time_remaining;
			lastTimeToFull = -1;
		}

		/**
		 * The values are final so the posted Runnable can capture them, and the change goes to the
		 * event thread because this runs on the polling thread.
		 */
		private void updateUI(final String time, final String percent,final ImageIcon icon) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					timeItem.setText(time);
					percentItem.setText(percent);
					binder.getSystemTray().setIcon(BATTERY_ICON_NAME, icon);
				}
			});
		}
	}

	/**
	 * The dialog is built on the calling thread and shown later on the event thread, so it is
	 * returned at once for the caller to track. The local wd hides the static field.
	 */
	JDialog showWarning() {
		JOptionPane wp = new JOptionPane(binder.getMessage(LOW_BATTERY_MSG),JOptionPane.WARNING_MESSAGE);
		final JDialog wd =  wp.createDialog(binder.getMainFrame(), binder.getMessage(LOW_BATTERY_TITLE));
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				wd.show();
			}
		});
		return wd;
	}

	/**
	 * Hides and then disposes the dialog on the event thread, so its window resources are released
	 * rather than just made invisible.
	 */
	void hideWarning(final JDialog fwd) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					fwd.hide();
					fwd.dispose();
				}
			});
	}

	/**
	 * Displays the Power Management settings page.
	 *
	 */
	static class PowerAction
			extends AbstractAction
	{
			/**
			 * Keeps the GasGauge so the action can reach its binder.
			 */
			final GasGauge gasGauge;

			public PowerAction(GasGauge gasGauge, String name) {
					super(name);
					this.gasGauge = gasGauge;
			}

			public void actionPerformed(ActionEvent event) {
					SwingUtilities.invokeLater(new Runnable() {
							public void run() {
									// The binder's PID is set as the current process before the
									// Power settings page is shown.
									gasGauge.binder.setCurrentProcess(gasGauge.binder.getPID().intValue());
									gasGauge.binder.showPage("data/Settings/Power", "data/Settings");
							}
					});
			}
	}
}
