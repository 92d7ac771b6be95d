/*
 * Turns browser progress, state and status callbacks for one package's views into feedback on the
 * shared GUI: the progress bar, the status line, the busy animation, the Stop and DeleteSection
 * actions and the program's loading flag. onStateChange handles start and stop events. A start
 * resets the count, clears this view's popup-blocker tray entry, marks the program as loading and
 * primes the bar. A stop goes through handleStop, may give focus back to the view, then clears the
 * loading flag and the view's newly-created mark. onProgressChange adds each event's progress to
 * the bar and names the host being transferred. Swing changes are posted through
 * SwingUtilities.invokeLater so they run on the event dispatch thread.
 */
package com.pelnono.guiutils.browser;

import com.pelnono.guiutils.GuiServicesProvider;
import com.pelnono.guiutils.SystemTrayObject;
import com.pelnono.guiutils.mozilla.MozillaBrowserView;
import com.pelnono.guiutils.mozilla.MozillaPopupListener;
import com.pelnono.platform.process.ProcessMgr;
import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.ClientManager;
import com.pelnono.platform.program.PageChangeEvent;
import com.pelnono.platform.program.actions.CommonActionMgr;
import com.pelnono.platform.program.actions.StopAction;

import java.awt.Component;
import java.awt.KeyboardFocusManager;

import javax.swing.JComboBox;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BaseProgressListener implements PepperProgressListener
{
	static Log log = LogFactory.getLog("com.pelnono.guiutils.browser");
	protected GuiServicesProvider gsp = null;
	/**
	 * Localized status texts, read once in the constructor from the common string bundle and
	 * reused on every event.
	 */
	private String loadingPrefix = null;
	private String loadingString = null;
	private String doneString = null;
	private String transferringString = null; 
	private String readString = null;
	private JProgressBar progressBar = null; 
	/**
	 * Reset to 0 by each start event and raised by one for each progress event of a visible view.
	 */
	private int progressCount = 0;
	private CommonActionMgr actionMgr = null;
	/**
	 * Shared Stop action; its stopInProgress state decides whether progress events may turn
	 * loading feedback back on.
	 */
	private StopAction stopAction = null;
	private String packageId=null;

	/**
	 * Creates a new <code>BaseProgressListener</code> object and sets its
	 * instance variable gsp with <code>GuiServicesProvider</code> obtained
	 * from the <code>ClientManager</code> object.
	 *
	 */
	public BaseProgressListener(String packageId)
	{
		log.debug("New BaseProgressListener");
		this.packageId = packageId;
		this.gsp = (GuiServicesProvider) ClientManager.getInstance().getGuiServicesProvider();
		this.progressBar = this.gsp.getProgressBar(); 

		this.loadingPrefix = AbstractPepperProgram.getCommonStrings().getString("Browser.loadprefix.status");
		this.loadingString = AbstractPepperProgram.getCommonStrings().getString("Browser.loading.status");
		this.doneString    = AbstractPepperProgram.getCommonStrings().getString("Browser.loading.done");
		this.transferringString = AbstractPepperProgram.getCommonStrings().getString("Browser.loading.transferring");
		this.readString    = AbstractPepperProgram.getCommonStrings().getString("Browser.loading.read");
		this.actionMgr = CommonActionMgr.getInstance();
		this.stopAction = (StopAction)this.actionMgr.getAction("Stop");
	}

	/**
	 * Displays the event description in the guiservice provider's status bar.
	 *
	 * @param event The <code>StatusEvent</code> object containing the status
	 * message. 
	 */
	public void onLinkStatusChange(StatusEvent event)
	{
		// Hover text for links is written only while nothing is loading, so it never replaces the
		// loading or transfer status.
		AbstractPepperProgram theProg = (AbstractPepperProgram) ProcessMgr.getInstance().getPackage(packageId);
		// Only print link status info while nothing is loading...
		if(!theProg.isLoading() ){
			gsp.writeStatus(event.getStatusMessage());
		}
	}

	/**
	 * Called when the last call to load has positioned on a new page.
	 *
	 * @param event  proxy for the JRex ProgressChangeEvent.
	 */
	public void onLocationChange(PepperProgressEvent event)
	{
		log.debug( "onLocationChange event=" + event.toString() );
		if (isViewVisible(event)) {
			gsp.updateURL(event.getRequestName());
		}
	}

	/**
	 * A view whose UI component is null or not currently showing counts as hidden, and hidden
	 * views get no status or URL updates.
	 */
	private boolean isViewVisible(BrowserEvent event)
	{
		AbstractPepperProgram theProg = (AbstractPepperProgram) ProcessMgr.getInstance().getPackage(packageId);
		WebBrowserView view = theProg.getBrowserContainer().getView(event.getViewID());
		Component comp =  view.getUIComponent();
		boolean visible = (comp==null)?false:comp.isShowing();
		return visible;
	}
	
	private boolean isPepperRequest(String reqName)
	{
		boolean isPepper = false;
		if( reqName!= null) {
			// Hmmm...what are we supposed to do with the about:blank on startup? For now ignoring it...
			if (reqName.startsWith("jar:file")
					|| reqName.startsWith("pepper://") 
					|| reqName.startsWith("about:")
					|| reqName.startsWith("wyciwyg://")) {
				isPepper = true;
			}
		}
		return isPepper;
	}
	
	
	/**
	 * Updates progress bar in the guiservice provider and redisplays
	 * status message with the host delivering the content.
	 *
	 * @param event  proxy for the JRex ProgressChangeEvent.
	 */
	public void onProgressChange(PepperProgressEvent event)
	{
		log.debug( "ProgressChange: event=" + event.toString() );
		final String viewId=event.getViewID();
		final AbstractPepperProgram theProg = (AbstractPepperProgram) ProcessMgr.getInstance().getPackage(packageId);
		if( theProg == null ) return;
		// Events for hidden views, or arriving while the program is stopping or deleting, change
		// nothing, not even the count.
		if( !isViewVisible(event) || theProg.isStopping() || theProg.isDeleting()) return;
		String reqName = event.getRequestName();
		boolean isPepper = isPepperRequest(reqName);		
		
		WebBrowserView view = theProg.getBrowserContainer().getView(viewId);
				
		boolean firstLoad = (view!=null)?view.getNewlyCreated():true;
		
		// Counted before the internal-request check, so internal loads also raise the count.
		progressCount++;

		if( isPepper) return;
		// Once the user has pressed Stop, late progress events do not re-enable Stop or set the
		// loading flag.
		if( !stopAction.stopInProgress() ){
			theProg.setIsLoading(true, false);
			stopAction.setEnabled(true);
			gsp.animate(true);
		}
		

		// Update the progress meter depending on real progress...
		org.mozilla.jrex.event.progress.ProgressChangeEventParam pcep = 
			(org.mozilla.jrex.event.progress.ProgressChangeEventParam) event.getEventParam(); 
		
		int maxVal = pcep.getMaximumSelfProgress();
		final int curVal = pcep.getCurrentSelfProgress();
		log.debug("ProgressEvent: req="+event.getRequestName()+" currSelf="+curVal+" maxSelf="+maxVal+" currTotal="+pcep.getCurrentTotalProgress()+" maxTotal="+pcep.getMaximumTotalProgress());
		
		SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						// Self progress is added on top of the bar's value, and the maximum grows
						// by a quarter when it would be passed; for example max 100000, value
						// 90000, curVal 20000 gives max 150000 and value 110000.
						int progMax = progressBar.getMaximum();
						int progVal = progressBar.getValue();
						if( progMax  < progVal+curVal )
							progressBar.setMaximum((int)((progMax+curVal)*1.25));
						progressBar.setValue(progVal+curVal);		
					}
				});

		if( reqName!=null) {
			String hostName = null;
			
			int startPos = reqName.indexOf("://");
			if( startPos != -1 ) { 
				int endPos = reqName.indexOf("/",startPos+3);
				if( endPos !=-1){
					  hostName = reqName.substring(startPos+3, endPos);
				}
				else{
					hostName = reqName.substring(startPos+3);
				}
				if( hostName != null && !hostName.equals("")) {
					gsp.writeStatus(transferringString+" "+hostName+"...", false, false);
				}
			}
		}
	}

	/**
	 * Shows StartRequest and StopRequest messages in the guiservice
	 * provider's status bar.
	 *
	 * @param event  proxy for the JRex StateChangeEvent.
	 */
	public void onStateChange(final StateChangeEvent event)
	{
		final AbstractPepperProgram theProg = (AbstractPepperProgram) ProcessMgr.getInstance().getPackage(packageId);
		if(  theProg.isStopping() || theProg.isDeleting()) 		return;

		// 1 = start request, 16 = stop request
		boolean isStart = (event.getEventType() == 1);
		boolean isStop  = (event.getEventType() == 16);
		String uri = event.getRequestName();
		
		boolean isPepperPage = isPepperRequest(uri);

		if(isStart){
			// The count restarts with every new request.
			progressCount=0;
			// Clear any old "PopupBlocker" system tray menu for this view... 
			if (!isPepperPage) {
				// Only the tray entry owned by this same view is removed and reset; the object
				// under that id is cast to PopupBlockedTrayObject.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						SystemTrayObject trayObj = theProg.getGSP()
								.getSystemTray().getSystemTrayObject(
										"popupBlockerTrayId");
						if (trayObj != null) {
							MozillaPopupListener.PopupBlockedTrayObject pto = (MozillaPopupListener.PopupBlockedTrayObject) trayObj;
							String viewId = pto.getViewId();
							if (event.getViewID().equals(viewId)) {
								theProg.getGSP().getSystemTray().remove(
										trayObj.getId());
								log.debug("start event clearing popup menu");
								pto.reset();
							}
						}
					}
				});
			}
		}

		// Initialize the frame once the page has finished fetching...
		if (isStop && gsp != null) {
			// Runs on every stop, internal pages included, before the loading and visibility
			// handling below.
			gsp.initializeFrame();
		}

		// Any failure here re-enables DeleteSection, so a failed start or stop does not leave it
		// disabled.
		try {
			String viewId = event.getViewID();
			final WebBrowserView view = theProg.getBrowserContainer().getView(
					viewId);
			// Read before a stop clears it further down, so it reflects the state before this
			// event.
			boolean firstLoad = view.getNewlyCreated();
			if (isStart) {
				theProg.setIsLoading(true, isPepperPage);
				if (!isPepperPage) {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							stopAction.setEnabled(true);
							actionMgr.getAction(
									"DeleteSection")
									.setEnabled(false);
						}
					});
				}
				
				log.debug("start event..");
				if( isViewVisible(event)) {
					// Request the pointer after a short delay for views that are reused
					if( !firstLoad) {
						// For reused views the pointer is requested on a separate thread after 300
						// ms, and skipped if the program has begun stopping in the meantime.
						Thread t = new Thread() {
							public void run() {
								try {
									sleep(300); 
									if( theProg != null && !theProg.isStopping()) {
										((MozillaBrowserView)view).requestPointer();
									}
								}
								catch( Exception e)
								{
									log.error("error calling requestPointer",e);
								}
							}		
						};
						t.start();
					}
		
					gsp.animate(true);
					gsp.setProgressBarIndeterminate(false);
					// Each visible start sets the bar to 0 of 100000; progress events then push
					// the value and grow the maximum.
					gsp.setProgressBarMax(100000);
					gsp.setProgressBarValue(0);
					if( uri != null && !isPepperPage) {
						gsp.writeStatus(loadingPrefix+" "+uri);
					}
					else {
						gsp.writeStatus(loadingString);
					}
				}
			} else if (isStop) {
				log.debug("stop event:"+event);

				// handleStop runs before the loading flag and the newly-created mark are cleared,
				// so it still sees the program as loading.
				handleStop(theProg, event, isPepperPage);
				
				// Only reused, visible views get focus back; a newly created view is left alone on
				// its first stop.
				if (isViewVisible(event) && !firstLoad) {
					log.debug("stop event requesting focus for view="
									+ viewId);
					handleRequestFocus(theProg, view, false);
				}
				
				actionMgr.getAction(
						"DeleteSection").setEnabled(
						true);
				theProg.setIsLoading(false, isPepperPage);
				view.setNewlyCreated(false);
			}
		} catch (Exception e) {
			actionMgr.getAction(
					"DeleteSection")
					.setEnabled(true);
		}
	}
	
	
	/**
	 * Fills the bar for non-internal pages and then resets it to 0 in the same call, writes the
	 * done text, disables Stop and stops the animation. History buttons are updated only for
	 * visible views, and internal pages fire pageDisplayed with the current page and section.
	 * Failures in that step are logged.
	 */
	private void handleStop( AbstractPepperProgram prog,  StateChangeEvent event, boolean isPepperPage)
	{
		log.debug("STOP EVENT");
		String viewID = event.getViewID(); // ok for STOP
		event.getRequestName();
		if( !isPepperPage)
			gsp.setProgressBarValue(progressBar.getMaximum());
		gsp.writeStatus(doneString);
		gsp.setProgressBarValue(0);
		stopAction.setEnabled(false);
		gsp.animate(false);
		
		if( !prog.isStopping() && !prog.isDeleting() ){
			// Only do nav button update if the view is being shown
			try {
				if( isViewVisible(event) )
					CommonActionMgr.updateHistoryButtons(prog, viewID);
				if (isPepperPage) {
					PageChangeEvent pcEvent = new PageChangeEvent(this, prog
							.getCurrentPage(), prog.getCurrentSection());
					prog.pageDisplayed(pcEvent);
				}
			} catch (Exception e) {
				log.error("Couldn't initialize fwd/back buttons",e);
			}
		}
	}
	
	/**
	 * Skips when the URL field's editor owns keyboard focus, so typing in the address box is not
	 * interrupted. pointerOnly chooses requestPointer over requestFocus, and the view is cast to
	 * MozillaBrowserView.
	 */
	private void handleRequestFocus( final AbstractPepperProgram prog, final WebBrowserView view, final boolean pointerOnly)
	{
		if(prog.isStopping()||prog.isDeleting()) return;
		SwingUtilities.invokeLater(new Runnable(){
			public void run()
			{
				KeyboardFocusManager fm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
				Component comp = fm.getFocusOwner();
				JComboBox urlField = gsp.getURLField();
				Component urlComp = null;
				if(urlField!= null)
					urlComp = urlField.getEditor().getEditorComponent();
				
				if( comp!=null && urlComp != null && comp==urlComp){
					log.debug("ignoring request for requestFocus");
				}	
				else {
					log.debug("Progress or Stop event calling requestFocus on browserView="+view.getViewId());
					if( pointerOnly){
						log.debug("Progress event calling requestPointer on browserView="+view.getViewId());
						((MozillaBrowserView)view).requestPointer();
					}
					else {
						log.debug("Stop event calling requestFocus on browserView="+view.getViewId());
						((MozillaBrowserView)view).requestFocus();
					}
				}
			}
		});
	}

	/**
	 * Just a stub here with the JRex API. Log call and the event for debug.
	 *
	 * @param event  proxy for the JRex ProgressChangeEvent.
	 */
	public void onSecurityChange(PepperProgressEvent event)
	{
		log.info("onSecurityChange event="+event);
	}

	/**
	 * Writes the status message to the status bar if the view is visible.
	 *
	 * @param event  proxy for the JRex StatusChangeEvent.
	 */
	public void onStatusChange(StatusEvent event)
	{
		log.debug("StatusChange: event="+event.getStatusMessage());
		// Uses the same two-flag writeStatus form as the transfer message in onProgressChange.
		if (isViewVisible(event)) {
			gsp.writeStatus(event.getStatusMessage(),false,false);
		}
	}
}
