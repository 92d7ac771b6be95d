package com.pelnono.guiutils;

import com.pelnono.platform.media.MediaListener;
import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.PepperProgramProcess;
import com.pelnono.platform.program.Section;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JProgressBar;
import javax.swing.JTextField;

import modelobjects.framework.threads.CancellableThread;

/**
 * One interface for the main window's services: status line, progress bar and cancellable threads,
 * program and process selection, URL and search fields, flags, chat, web pages, media, menu
 * toggles, power settings and sounds.
 */
public interface GuiServicesProvider
{
  /* Define the search targets */
  public static final int SEARCH_LOCAL    = 0;
  /**
   * The search targets are distinct ints counting up from SEARCH_LOCAL at 0. A new target needs a
   * value not yet taken.
   */
  public static final int SEARCH_GOOGLE   = 1;
  public static final int SEARCH_AMAZON   = 2;
  public static final int SEARCH_YAHOO    = 3;

  // IM sounds
  public static final String SOUND_AOL_NEW_MESSAGE    = "aimInstantMessage";
  /**
   * Sound names are plain identifier strings. Each instant-message event has an AOL and a local
   * variant, so a new event of that kind usually needs both.
   */
  public static final String SOUND_LOCAL_NEW_MESSAGE  = "localInstantMessage";
  public static final String SOUND_AOL_BUDDY_ONLINE   = "aimBuddyOnline";
  public static final String SOUND_LOCAL_BUDDY_ONLINE = "localBuddyOnline";
  public static final String SOUND_AOL_BUDDY_OFFLINE  = "aimBuddyOffline";
  public static final String SOUND_LOCAL_BUDDY_OFFLINE = "localBuddyOffline";
  /**
   * Sharing requests have a single sound with no AOL or local split.
   */
  public static final String SOUND_SHARING_REQUEST    = "sharingRequest";


  // Public spot for a tray icon
  public static final String POPUP_BLOCKING_TRAY_ID         = "popupBlockerTrayId";


  /**
   * 
   * @param b
   */
  public void animate(boolean b);

  /**
   * 
   * @param b
   * @param b2
   */
  public void animate(boolean b, boolean b2);

  /**
   * 
   * @param msg
   */
  public void writeStatus(String msg);

  /**
   * 
   * @param msg
   * @param isError
   */
  public void writeStatus(String msg, boolean isError);

  /**
   * 
   * @param msg
   * @param isError
   * @param clearAfter
   */
  public void writeStatus(String msg, boolean isError, boolean clearAfter);

  /**
   * 
   * @param label
   * @param cancellable
   */
  public void showProgressBar(String label, boolean cancellable);

  /**
   * 
   * @param b
   */
  public void setProgressBarIndeterminate(boolean b);

  /**
   * 
   * @param runnable
   * @param name
   * @param cancellable
   * @return
   */
  public CancellableThread showProgressBar(Runnable runnable, String name, boolean cancellable);

  /**
   * 
   * @param runnable
   * @param name
   * @param cancellable
   * @param rendezvous
   * @return
   */
  public CancellableThread showProgressBar(Runnable runnable, String name, boolean cancellable, boolean rendezvous);

  /**
   * 
   * @param runnable
   * @param name
   * @param cancellable
   * @param rendezvous
   * @param useProgressDialog
   * @return
   */
  public CancellableThread showProgressBar(Runnable runnable, String name, boolean cancellable, boolean rendezvous, boolean useProgressDialog);

  /**
   * 
   * @return
   */
  public ProgressDialog getProgressDialog();

  public void hideProgressBar();

  /**
   * 
   * @param val
   */
  public void setProgressBarMin(int val);

  /**
   * 
   * @param val
   */
  public void setProgressBarMax(int val);

  /**
   * 
   * @param val
   */
  public void setProgressBarValue(int val);

  /**
   * 
   * @return
   */
  public JProgressBar getProgressBar();

  /**
   * 
   * @param runnable
   * @param name
   * @return
   */
  public CancellableThread createCancellableThread(Runnable runnable, String name);

  /**
   * 
   * @param runnable
   * @param name
   * @param interruptInterval
   * @return
   */
  public CancellableThread createCancellableThread(Runnable runnable, String name, int interruptInterval);

  /**
   * 
   * @param index
   */
  public void setCurrentProcess(int index);

  /**
   * 
   * @param process
   */
  public void setCurrentProcess(PepperProgramProcess process);

  /**
   * 
   * @return
   */
  public AbstractPepperProgram getVisibleProgram();

  /**
   * 
   * @return
   */
  public PepperProgramProcess getVisibleProcess();

  /**
   * 
   * @return
   */
  public SystemTray getSystemTray();

  /**
   * 
   * @return
   */
  public JFrame getMainFrame();

  /**
   * Finishes setting up the main window once the first page has loaded; calls after it has
   * finished do nothing.
   */
  public void initializeFrame();

  /**
   * 
   * @return
   */
  public JComboBox getURLField();

  /**
   * 
   * @param url
   */
  public void updateURL(String url);

  /**
   * 
   * @return
   */
  public JTextField getSearchField();

  /**
   * 
   * @param scope
   */
  public void setSearchScope(int scope);

  /**
   * 
   * @param program
   * @param message
   * @param url
   */
  public void setPackageAttr(String program, String message, String url);

  /**
   * 
   * @param program
   * @param message
   * @return
   */
  public String getPackageAttr(String program, String message);

  /**
   * 
   * @param str
   * @return
   */
  public boolean isActiveFlag(String str);

  /**
   * 
   * @param str
   */
  public void removeFlag(String str);

  /**
   * 
   * @param str
   */
  public void selectFlag(String str);

  /**
   * 
   * @param str
   */
  public void blinkFlag(String str);

  /**
   * 
   * @param icon
   */
  public void blinkFrame(ImageIcon icon);

  /**
   * 
   * @param show
   */
  public void showChatWindow(boolean show);

  /**
   * 
   * @return
   */
  public String getCurrentBuddy();

  /**
   * 
   * @param program
   * @param url
   * @param urlCode
   */
  public void showWebPage(AbstractPepperProgram program, String url, String urlCode);

  /**
   * 
   * @param program
   * @param url
   * @param target
   * @param location
   */
  public void showWebPage(AbstractPepperProgram program, String url, String target, int location);

  /**
   * Takes no credentials and returns nothing, so callers get no result from it.
   */
  public void doLogin();

  public void resetMusicControls();

  /**
   * 
   * @return
   */
  public MediaListener getMediaListener();


  /* Menu commands */
  public void toggleFullScreen();

  public void toggleTabs();

  public void toggleFlags();

  public void toggleToolbar();

  public void toggleNavbar();

  /**
   * The toggle commands take no arguments and return nothing, so callers can neither choose nor
   * read the resulting state through them.
   */
  public void toggleMedia();

  /**
   * 
   * @return
   */
  public Component getLastFocusedComponent();

  /**
   * 
   * @param component
   */
  public void setLastFocusedComponent(Component component);

  /**
   * 
   * @param b
   */
  public void powerSaveOff(boolean b);

  /**
   * 
   * @return
   */
  public boolean getPowerSaveOff();

  /**
   * 
   * @param b
   */
  public void powerSleepOff(boolean b);

  /**
   * 
   * @return
   */
  public boolean getPowerSleepOff();

  /**
   * 
   * @param sound
   */
  public void playSound(String sound);


  public void pointerJRex();

  public void clearJRexView();

  /**
   * 
   * @param show
   */
  public void showWebToolBar(boolean show);

  public void showPopupBlockingIcon(AbstractPepperProgram program, Section section);
}
