/*
 * Keeps the device clock shown in the system tray and on the date/time settings pages, and applies
 * time, time-zone and network-time changes by running system commands. The constructor registers
 * six page actions with the binder, builds the tray entry and starts a repeating timer, then
 * builds a shared list of zone mappings from a localized resource bundle, sorted by raw UTC offset
 * and labelled with a formatted offset. Each timer tick refreshes the tray text and, when the
 * settings page has been initialized and is not being edited, pushes the current date and time
 * fields to the page's JavaScript. A zone change arrives as a localized label, is mapped back to a
 * zone ID, and is recorded in the user.timezone system property.
 */
package com.pelnono.programs.binder.padhelpers;

import com.pelnono.guiutils.SystemTrayObject;
import com.pelnono.guiutils.mozilla.MozillaBrowserView;
import com.pelnono.platform.i18n.MessageCatalog;
import com.pelnono.platform.program.ActionEventWithParams;
import com.pelnono.platform.program.actions.ProgramAbstractAction;
import com.pelnono.platform.program.actions.ShowPepperPageAction;
import com.pelnono.platform.util.PepperTimer;
import com.pelnono.platform.util.StringUtils;
import com.pelnono.programs.binder.BinderProgram;

import java.awt.event.ActionEvent;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import netscape.javascript.JSObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DateTimeHelper {
  
  /**
   * updatePage pushes clock values only while the current page ID equals one of these two.
   */
  private static final String DATETIME_SETTINGS_PAGE = "data/Settings/Date";
  private static final String SETUP_PAGE             = "data/Setup/Date";
  
  /**
   * Names under which the actions below are registered with the binder, so page scripts can invoke
   * them.
   */
  private static final String ACTION_INIT            = "InitTime";
  private static final String ACTION_SETTIME         = "SetTime";
  private static final String ACTION_SETTIMEZONE     = "SetTimeZone";
  private static final String ACTION_GETTIME         = "GetNetworkTime";
  private static final String ACTION_STARTUPDATER    = "StartUpdater";
  private static final String ACTION_STOPUPDATER     = "StopUpdater";
  
  private static final String TIMEZONE_CATALOG_NAME  = "TimezoneCatalog";
  private static final String TIMEZONE_KEY           = "Settings.Date.TimezoneFormat";
  private static final String TIMEZONE_PROPERTY      = "user.timezone";
  private static final String DEFAULT_TIMEZONE_ID    = "America/New_York";
  
  private static final String SHOWDATE_KEY           = "Date.Label.ShowDate";
  private static final String TIME_ID                = "TimeLabel";

  private static int TIMER_INTERVAL                  = 2000;

  static Log log = LogFactory.getLog("com.pelnono.programs.binder.padhelpers");
  private BinderProgram binder;

  // localized zoneIDs
  private ResourceBundle localizedZoneIDs;

  // tracks whether or not we've loaded the datetime settings page
  private boolean datepageloaded = false;

  // tracks whether or not we are editing the datetime form
  private boolean editing = false;
  
  // timer that updates the clock display and the time/date settings page
  private PepperTimer timeUpdater;
  
  // menu of the system tray clock entry
  JPopupMenu popup = new JPopupMenu();
  JMenuItem timeItem;
  
  /**
   * Static, so it is shared by every instance and replaced whenever a DateTimeHelper is
   * constructed; after sorting it holds one mapping per bundle key in ascending raw offset.
   */
  private static ArrayList zoneMaps = null;

  public DateTimeHelper(BinderProgram program) {
    log.debug("DateTimeHelper");
    binder = program;

    binder.registerAction(ACTION_INIT, new InitDateTimeAction(this));
    binder.registerAction(ACTION_SETTIME, new SetTimeAction(this));
    binder.registerAction(ACTION_SETTIMEZONE, new SetTimeZoneAction(this));
    binder.registerAction(ACTION_GETTIME, new GetNetworkTimeAction(this));
    binder.registerAction(ACTION_STARTUPDATER, new StartUpdaterAction(this));
    binder.registerAction(ACTION_STOPUPDATER, new StopUpdaterAction(this));

    // Must run before the zone check at the end of the constructor, because setTimeZoneByID calls
    // resetTimer, which needs the timer created here.
    initTimeDisplay();

    try {
      localizedZoneIDs =
          ResourceBundle.getBundle("resources.catalog." + TIMEZONE_CATALOG_NAME, 
                                   Locale.getDefault(), 
                                   this.getClass().getClassLoader());
    } catch (Exception e) {
      log.error("Couldn't load timezone localizations", e);
    }
    
    // Each bundle key is taken as a zone ID and its value as that zone's localized name.
    Enumeration keys = localizedZoneIDs.getKeys();
    zoneMaps = new ArrayList();
    MessageCatalog binderCat = program.getMessageCatalog();
    String key = null;
    while (keys.hasMoreElements()) {
      key = (String) keys.nextElement();
      zoneMaps.add(new ZoneMapping(key, 
                                   localizedZoneIDs.getString(key), 
                                   TimeZone.getTimeZone(key)));
    }
    // Collections.sort is stable, so zones with equal raw offsets keep the bundle's enumeration
    // order; the label loop below relies on equal offsets being adjacent.
    Collections.sort(zoneMaps, new ZoneMappingComparator());
    
    // Create the full localized strings
    int size = zoneMaps.size();
    // MAX_VALUE is no real raw offset, so the first mapping always computes its offset string;
    // later ones recompute only when the offset changes.
    int lastOffset = Integer.MAX_VALUE;
    String gmtStr = "";
    for (int i = 0; i < size; i++) {
      ZoneMapping zoneMap = (ZoneMapping) zoneMaps.get(i);
      int offset = zoneMap.zone.getRawOffset();
      if (offset != lastOffset) {
        lastOffset = offset;
        gmtStr = getGMTStr(offset);
      }
      // The full label is the catalog message for TIMEZONE_KEY filled with the offset string and
      // the localized name; these labels are what the page shows and sends back to SetTimeZone.
      zoneMap.localizedFullName = binderCat.getMessage(TIMEZONE_KEY, 
                                                       gmtStr, 
                                                       zoneMap.localizedID);
    }
    
    // verify user.timezone system property is set to a valid timezone
    // id, otherwise fall back to the default timezone.
    String current = System.getProperty(TIMEZONE_PROPERTY);
    // A blank or unlisted ID, including an unset property, falls back to the default, which is
    // applied through the same path as a user change.
    if (!isValidZoneID(current)) {
      log.error(
          "user.timezone system property not set correctly, " + 
          "defaulting to " + DEFAULT_TIMEZONE_ID);
      System.setProperty(TIMEZONE_PROPERTY, DEFAULT_TIMEZONE_ID);
      current = DEFAULT_TIMEZONE_ID;
      setTimeZoneByID(DEFAULT_TIMEZONE_ID);
    }
  }

  /**
   * Builds the tray entry showing the short time, with a popup offering the settings page and a
   * disabled item that only displays the long date; both texts are refreshed by TimeUpdater.
   */
  void initTimeDisplay() {
    SystemTrayObject trayObject = new SystemTrayObject(TIME_ID, getTimeString());

    JMenuItem showTime = new JMenuItem(
      new ShowPepperPageAction(binder.getPackageId(),
        binder.getMessage(SHOWDATE_KEY), DATETIME_SETTINGS_PAGE, "data/Settings"));
    timeItem = new JMenuItem(getDateString());
    timeItem.setEnabled(false);
    popup.add(showTime);
    popup.addSeparator();
    popup.add(timeItem);

    trayObject.setMenu(popup);
    binder.getSystemTray().add(trayObject);
    startTimer();
  }

  /**
   * Called on every timer tick; returns the short time prefixed with a space.
   */
  private String getTimeString() {
    // assign the current timezone to the timeFormat
    DateFormat dateFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
    // The default zone is reset and read again on each call, so each tick formats with the default
    // the runtime resolves at that moment.
    TimeZone.setDefault(null);
    dateFormat.setTimeZone(TimeZone.getDefault());
    
    return " " + dateFormat.format(new Date());
  }

  private String getDateString() {
    // assign the current timezone to the dateFormat
    DateFormat theFormat = DateFormat.getDateInstance(DateFormat.LONG);
    TimeZone.setDefault(null);
    theFormat.setTimeZone(TimeZone.getDefault());

    return theFormat.format(new Date());
  }

  /**
   * Formats a raw offset in milliseconds as sign, two-digit hours, colon, two-digit minutes:
   * -18000000 gives -300 minutes, hours -5 and minutes 0, so "-05:00"; -12600000 gives -210
   * minutes, hours -3 (integer division truncates toward zero) and minutes 30, so "-03:30".
   */
  private String getGMTStr(int offset) {
    offset = offset / 1000 / 60; // get minutes
    int offsetHrs = offset / 60;
    int offsetMins = Math.abs(offset % 60);
    String gmtStr = offsetHrs < 0 ? "-" : "+";
    if (Math.abs(offsetHrs) < 10) {
      gmtStr += "0";
    }
    gmtStr += Math.abs(offsetHrs);
    gmtStr += ":";
    if (offsetMins < 10) {
      gmtStr += "0";
    }
    gmtStr += offsetMins;
    return gmtStr;
  }
  
  /**
   * Returns the default locale's short time pattern split into tokens by decodePattern; a pattern
   * such as "h:mm a" becomes h, :, mm, space, a.
   */
  public static String[] getTimeFormat() {
    Locale locale = Locale.getDefault();
    SimpleDateFormat timeFormat = (SimpleDateFormat) 
        DateFormat.getTimeInstance(SimpleDateFormat.SHORT, locale);
    return decodePattern(timeFormat.toPattern());
  }

  /**
   * Same as getTimeFormat for the short date pattern, but the year is widened to four letters
   * first so the page always gets a yyyy field.
   */
  public static String[] getDateFormat() {
    Locale locale = Locale.getDefault();
    SimpleDateFormat dateFormat = (SimpleDateFormat)
        DateFormat.getDateInstance(SimpleDateFormat.SHORT, locale);
    String pattern = dateFormat.toPattern();
    pattern = ensure4DigitYear(pattern);
    return decodePattern(pattern);
  }
  
  /**
   * Tests from the longest run down so an existing yyyy is untouched: "M/d/yy" becomes "M/d/yyyy"
   * and "d.M.y" becomes "d.M.yyyy"; a pattern with no y is returned unchanged.
   */
  public static String ensure4DigitYear(String pattern) {
    // Require 4 digit year in representation
    // if Java locale pattern contains "yyyy" use as is
    if (pattern.indexOf("yyyy") > -1) {
      // nothing to do
    // else if it contains "yy" expand to "yyyy"
    } else if (pattern.indexOf("yy") > -1) {
      pattern = StringUtils.replace(pattern, "yy", "yyyy");
    // else if it contains "y" expand to "yyyy"
    } else if (pattern.indexOf("y") > -1) {
      pattern = StringUtils.replace(pattern, "y", "yyyy");
    }
    return pattern;
  }
  
  /**
   * Splits a SimpleDateFormat pattern into runs of one repeated letter plus single-character
   * literal tokens; quote marks are dropped and two quotes in a row add one apostrophe to the
   * current token. Tracing "M/d/yyyy" gives M, /, d, /, yyyy.
   */
  public static String[] decodePattern(String pattern) {
    ArrayList output = new ArrayList();
    StringBuffer token = new StringBuffer();
    boolean inQuote = false;
    char outputi = 0;
    char lastChar = 0;
    int count = 0;
    int size = pattern.length();
    for (int i = 0; i < size; i++) {
      outputi = pattern.charAt(i);
      // A pending letter run ends as soon as a different character arrives, whether a letter, a
      // literal or a quote.
      if (outputi != lastChar && count > 0) {
        output.add(token.toString());
        token = new StringBuffer();
        count = 0;
      }
      if (outputi == '\'') {
        if (i + 1 < size && pattern.charAt(i + 1) == '\'') {
          token.append(outputi);
          i++;
        } else {
          // A lone quote toggles literal mode; the quote itself is not kept.
          inQuote = !inQuote;
        }
      } else if (!inQuote &&
          ((outputi >= 'a' && outputi <= 'z') || (outputi >= 'A' && outputi <= 'Z'))) {
        // Outside quotes, letters accumulate into the current run; lastChar keeps the run's letter
        // so a repeat of it continues the run.
        lastChar = outputi;
        token.append(outputi);
        count++;
      } else {
        // Literals, and letters inside quotes, each become a token of their own immediately.
        token.append(outputi);
        output.add(token.toString());
        token = new StringBuffer();
      }
    }
    // Flushes a letter run that reaches the end of the pattern.
    if (count > 0) {
      output.add(token.toString());
    }
    return (String[]) output.toArray(new String[0]);
  }


  ///////////
  // JAVASCRIPT CALL-THROUGH HELPER FUNCTIONS
  ///////////
  

  private void initializeDateAndTime() {
    // Sends the date and time token arrays to the page's initFields function through the active
    // browser view; datepageloaded becomes true only if that call returns, which lets updatePage
    // start pushing.
    MozillaBrowserView mbv = (MozillaBrowserView) binder.getBrowserContainer().getActiveView();
    JSObject js = mbv.getJSObject();
    Object args[] = new Object[2];
    try {
      args[0] = getDateFormat();
      args[1] = getTimeFormat();
      js.call("initFields", args);
      datepageloaded = true;
    } catch (Exception e) {
      log.error("Error calling SettingsDatetime JS function 'initFields'", e);
    }
  }

  /**
   * Sends the page every full zone label in offset order plus the label of the zone named by
   * user.timezone, or an empty string when no mapping matches it.
   */
  private void initializeTimezones() {
    MozillaBrowserView mbv = (MozillaBrowserView) binder.getBrowserContainer().getActiveView();
    JSObject js = mbv.getJSObject();
    Object args[] = new Object[2];

    String currentDisplay = new String("");
    String current = System.getProperty(TIMEZONE_PROPERTY);

    // Find current timezone display name
    int size = zoneMaps.size();
    for (int i = 0; i < size; i++) {
      ZoneMapping zoneMap = (ZoneMapping) zoneMaps.get(i);
      if (zoneMap.zoneID.equals(current)) {
        currentDisplay = zoneMap.localizedFullName;
        break;
      }        
    }
    
    // Get list of timezone full localized strings
    ArrayList displayList = new ArrayList();
    for (int i = 0; i < size; i++) {
      ZoneMapping zoneMap = (ZoneMapping) zoneMaps.get(i);
      displayList.add(zoneMap.localizedFullName);
    }
    String[] displayTzs = (String[]) displayList.toArray(new String[0]);
    
    try {
      args[0] = displayTzs;
      args[1] = currentDisplay;
      js.call("setTimezones", args);
    } catch (Exception e) {
      log.error("Error calling SettingsDatetime JS function 'setTimezones'", e);
    }
  }

  /**
   * Stops any existing timer first so only one TimeUpdater runs at a time.
   */
  private void startTimer() {
    stopTimer();
    timeUpdater = new PepperTimer(TIMER_INTERVAL, new TimeUpdater(), true);
    timeUpdater.start();
  }

  private void stopTimer() {
    if (timeUpdater != null) {
      timeUpdater.stop();
      timeUpdater = null;
    }
  }
  
  /**
   * Requires startTimer to have run, since timeUpdater is used here without a null check.
   */
  public void resetTimer() {
    log.debug("Resetting time updater");
    timeUpdater.restart();
  }

  /**
   * True only for a non-blank ID matching some mapping's zoneID, so IDs absent from the bundle
   * count as invalid even if TimeZone knows them.
   */
  private boolean isValidZoneID(String zoneID) {
    if (StringUtils.isBlank(zoneID)) return false;
    int size = zoneMaps.size();
    for (int i = 0; i < size; i++) {
      ZoneMapping map = (ZoneMapping) zoneMaps.get(i);
      if (map.zoneID.equals(zoneID)) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Maps a full localized label, as sent to the page, back to its zone ID; the first match in
   * offset order wins, and an unknown label only logs an error.
   */
  private void setTimeZone(String localizedZone) {
    int size = zoneMaps.size();
    boolean found = false; 
    for (int i = 0; i < size; i++) {
      ZoneMapping zoneMap = (ZoneMapping) zoneMaps.get(i);
      if (zoneMap.localizedFullName.equals(localizedZone)) {
        log.info("Found zoneID: " + zoneMap.zoneID + 
                 " for localized zone: " + localizedZone);
        setTimeZoneByID(zoneMap.zoneID);
        found = true;
        break;
      }        
    }
    if (!found) {
      log.error("No zoneID found for localized zone: " + localizedZone);
    }
  }
  
  /**
   * Runs the settimezone command first; the property is updated and the timer reset only if exec
   * throws nothing, so a failed call leaves the previous ID in user.timezone.
   */
  private void setTimeZoneByID(String zoneID) {
    try {
      ExecProcess.exec(new String[]{"/usr/bin/settimezone", zoneID});
      System.setProperty(TIMEZONE_PROPERTY, zoneID);
      resetTimer();
    } catch (Exception e) {
      log.error("Exception while executing system call: /usr/bin/settimezone "
          + zoneID, e);
    }
  }

  /**
   * Pushes hour, minute, day, month and year to the page's clockUpdated function; does nothing
   * while the form is being edited or before InitTime has initialized the page.
   */
  final void updatePage() {
    if (editing || !datepageloaded) {
      return;
    }
    // When the user has left both date pages, the flag is cleared and pushes stop until InitTime
    // runs again.
    String currentId = binder.getCurrentPage().getId();
    // if on the datetime settings page, update
    if (currentId.equals(DATETIME_SETTINGS_PAGE) || 
        currentId.equals(SETUP_PAGE)) {
      MozillaBrowserView mbv = (MozillaBrowserView) binder.getBrowserContainer().getActiveView();
      JSObject js = mbv.getJSObject();
  
      try {
        Calendar cal = Calendar.getInstance(Locale.getDefault());
        // Uses the zone ID from user.timezone rather than the runtime default, so the page follows
        // the property set by setTimeZoneByID.
        cal.setTimeZone(TimeZone.getTimeZone(System.getProperty(TIMEZONE_PROPERTY)));
        cal.setTime(new Date());
        
        // Calendar.MONTH is zero-based, so January arrives as 0.
        Object dateTime[] = {
            new Integer(cal.get(Calendar.HOUR_OF_DAY)),
            new Integer(cal.get(Calendar.MINUTE)),
            new Integer(cal.get(Calendar.DAY_OF_MONTH)),
            new Integer(cal.get(Calendar.MONTH)),
            new Integer(cal.get(Calendar.YEAR))
        };
        
        js.call("clockUpdated", dateTime);
      } catch (Exception e) {
        log.error("Error calling SettingsDatetime JS function 'clockUpdated'", e);
      }
    } else {
      // we are no longer showing the datetime page, don't update
      datepageloaded = false;
    }
  }
  
  /**
   * If the clock reads earlier than the fixed cutoff below, a network time fetch is started at
   * once; the null event is fine because that action ignores its event.
   */
  public void padOnline() {
    long now = System.currentTimeMillis();
    long sync = 1117584000000L; // June 01 2005 00:00 UTC
    if (now < sync) {
      log.error("System clock set before 6/1/2005, running rdate");
      GetNetworkTimeAction action = new GetNetworkTimeAction(this);
      action.actionPerformed(null);
    }
  }

  /**
   * Timer task: computes both strings on the timer's thread, applies them to the menu item and
   * tray on the Swing event thread, then refreshes the page.
   */
  private class TimeUpdater implements Runnable {

    public void run() {
      final String date = getDateString();
      final String time = getTimeString();
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          timeItem.setText(date);
          binder.getSystemTray().setText(TIME_ID, time);
        }
      });
      updatePage();
    }

  }

  /**
   * localizedFullName is filled in by the constructor after sorting and stays null until then.
   */
  private class ZoneMapping {
    public String zoneID;
    public String localizedID;
    public String localizedFullName;
    public TimeZone zone;
    public ZoneMapping(String zoneID, String localizedID, TimeZone zone) {
      this.zoneID = zoneID;
      this.localizedID = localizedID;
      this.zone = zone;
    }
  }
  
  /**
   * Orders mappings by raw offset only, ignoring daylight saving; equal offsets compare as 0.
   */
  private class ZoneMappingComparator implements Comparator {
    public int compare(Object o1, Object o2) {
      int tz1 = ((ZoneMapping) o1).zone.getRawOffset(); 
      int tz2 = ((ZoneMapping) o2).zone.getRawOffset(); 
      if (tz1 < tz2) {
        return -1;
      }  else if (tz1 == tz2) {
        return 0;
      } else {
        return 1;
      }
    }
    
  }

  ///////////
  // Action Handlers
  ///////////

  static class InitDateTimeAction extends ProgramAbstractAction {
    private final DateTimeHelper helper;
    InitDateTimeAction(DateTimeHelper helper) {
      this.helper = helper;
    }
    /**
     * Fills the date/time fields first, then the zone list.
     */
    public void actionPerformed(ActionEvent event) {
      log.debug("Initializing");
      helper.initializeDateAndTime();
      helper.initializeTimezones();
    }
  }

  static class GetNetworkTimeAction extends ProgramAbstractAction {
    final DateTimeHelper helper;
    
    GetNetworkTimeAction(DateTimeHelper helper) {
      this.helper = helper;
    }
    
    /**
     * Runs on a new thread so the caller is not blocked while the network time command runs.
     */
    public void actionPerformed(ActionEvent event) {
      log.info("Getting date from time server");
      Thread t = new Thread(new Runnable() {
        public void run() {
          try {
            // Waits for the fetch before syncing clocks; the sync command is started without
            // waiting, so the page and timer refresh may run before it finishes, and any exception
            // skips all later steps.
            ExecProcess.exec(Pad.NETWORKTIME, true);
            // sync the clocks after fetching the network time
            ExecProcess.exec("/usr/bin/syncclocks");
            helper.updatePage();
            helper.resetTimer();
          } catch (Exception e) {
            log.error("Exception while executing system call: " + Pad.NETWORKTIME, e);
          }
        }
      });
      t.start();
    }
  }

  static class SetTimeAction extends ProgramAbstractAction {
    
    private final DateTimeHelper helper;
    
    SetTimeAction(DateTimeHelper helper) {
      this.helper = helper;
    }

    /**
     * Ignores events without parameters; the parameter is passed as-is to peppertime -s, whose
     * call is waited on before the timer is reset.
     */
    public void actionPerformed(ActionEvent event) {
      if (event instanceof ActionEventWithParams) {
        String date = ((ActionEventWithParams) event).getParam();
        log.info("Setting date and time to: " + date);
        try {
          ExecProcess.exec(new String[] { "/sbin/peppertime", "-s", date }, true);
          helper.resetTimer();
        } catch (Exception e) {
          log.error("Exception while executing system call: /sbin/peppertime"
              + "date: " + date, e);
        }
      }
    }
  }
  
  static class SetTimeZoneAction extends ProgramAbstractAction {

    private final DateTimeHelper helper;
    
    SetTimeZoneAction(DateTimeHelper helper) {
      this.helper = helper;
    }

    /**
     * The parameter must be a full localized label as produced in the constructor, not a zone ID.
     */
    public void actionPerformed(ActionEvent event) {
      if (event instanceof ActionEventWithParams) {
        String tz = ((ActionEventWithParams) event).getParam();
        log.info("Setting timezone to: " + tz);
        helper.setTimeZone(tz);
        helper.updatePage();
      }
    }
  }

  static class StopUpdaterAction extends ProgramAbstractAction {
    private final DateTimeHelper helper;
    
    StopUpdaterAction(DateTimeHelper helper) {
      this.helper = helper;
    }

    /**
     * Only pauses page pushes in updatePage; the timer keeps running and the tray clock keeps
     * updating.
     */
    public void actionPerformed(ActionEvent event) {
      helper.editing = true;
    }
  }

  static class StartUpdaterAction extends ProgramAbstractAction {
    private final DateTimeHelper helper;
    
    StartUpdaterAction(DateTimeHelper helper) {
      this.helper = helper;
    }
    
    public void actionPerformed(ActionEvent event) {
      // Lets updatePage resume pushing on the next tick.
      helper.editing = false;
    }
  }
}
