/*
 * Keeps the page shown in the embedded browser, or a URL the user types, as a web clipping or a
 * bookmark in a chosen section of the current program. actionPerformed reads optional "edit" or
 * "add" parameters into the outer fields, checks that target sections exist, and shows a KeepPanel
 * in an OK/Cancel dialog; on OK, keepPanel.keepPage is queued on the event thread. Bookmarks go
 * through BookmarkFactory or, when editing, rewrite the loaded page's root element. Clippings are
 * written as HTML under a new data directory, either at once from the browser selection or through
 * saveDocument with a KeepProgressListener; both clipping paths end in onSaveComplete, which
 * inserts the clip.
 */
package com.pelnono.platform.program.actions;

import com.pelnono.guiutils.browser.WebBrowserContainer;
import com.pelnono.guiutils.browser.WebBrowserView;
import com.pelnono.guiutils.mozilla.MozillaBrowserView;
import com.pelnono.platform.page.Page;
import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.ActionEventWithParams;
import com.pelnono.platform.program.BookmarkFactory;
import com.pelnono.platform.program.ClipInfo;
import com.pelnono.platform.program.Section;
import com.pelnono.platform.util.URLUtils;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import modelobjects.layout.PartitionLayout;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.Element;
import org.mozilla.jrex.event.progress.ProgressEvent;
import org.mozilla.jrex.event.progress.ProgressListener;
import org.mozilla.jrex.event.progress.StateChangeEventParam;

public class KeepAction extends ProgramAbstractAction {

	/**
	 * Message keys passed to getMessage; the String constructor swaps most of them for Bookmark
	 * keys, while KEEP_KEEPING, KEEP_KEEPING_SEL and ERROR_TEXT_SECTIONS stay the same for both
	 * kinds.
	 */
	private String TITLE_TEXT ="Keep.title";
	private String STATUS_TEXT ="Keep.status";
	private String KEEP_KEEPING = "Keep.keeping";
	private String KEEP_KEEPING_SEL = "Keep.keeping.selected";
	private String CANCEL_TEXT = "Keep.cancel";
	private String ERROR_TEXT ="Keep.error";
	private String ERROR_TEXT_SECTIONS="Keep.error.nosections";
	private String KEEP_ERROR_TEXT="Keep.error.keeping";
	
	static Log log = LogFactory.getLog("com.pelnono.platform.program.actions");
	public final static String OPT_BOOKMARK = "Bookmark";
	public final static String OPT_CLIPPING = "Clipping";
	private String pageType = OPT_CLIPPING;
	/**
	 * target is the section kind handed to CommonActionHelper.getSectionList, so it decides which
	 * sections the dialog offers.
	 */
	private String target = "web-clipping";
	
	/**
	 * Per-invocation state shared with KeepPanel: editMode carries the page being edited and its
	 * root element, and addMode means the URL row is shown for the user to type instead of being
	 * taken from the browser.
	 */
	boolean editMode = false;
	boolean addMode = false;
	String bookmarkPageId = null;
	Page bookmarkPage = null;
	Element bookmarkElement = null;
	
	public KeepAction() {
		
	}
	/**
	 * Any value other than OPT_BOOKMARK keeps the clipping target and keys but is still stored as
	 * pageType; a null argument throws at equals.
	 */
	public KeepAction(String pageType) {
		this.pageType = pageType;
		if (pageType.equals(OPT_BOOKMARK)) {
			target = "web-bookmark";
			TITLE_TEXT ="Bookmark.title";
			STATUS_TEXT ="Bookmark.status";
			CANCEL_TEXT = "Bookmark.cancel";
			ERROR_TEXT ="Bookmark.error";
			KEEP_ERROR_TEXT="Bookmark.error.keeping";
		}
	}
	public void actionPerformed(ActionEvent event) {
		
		final AbstractPepperProgram theProg = getProgram();
		
		// These fields live on the action, not on the event, so they are cleared first or a
		// previous edit's page and element would carry into this run.
		editMode = false;
		addMode = false;
		bookmarkPageId = null;
		bookmarkElement = null;
		bookmarkPage = null;
		
		if (event instanceof ActionEventWithParams) {
		
			// The parameter array must hold at least one entry, and "edit" also reads params[1] as
			// the page id; an empty array throws here.
			String[] params = ((ActionEventWithParams)event).getParamArray();
			
			if (params[0].equals("edit")) {
				editMode = true;
				bookmarkPageId = params[1];
				
				log.debug("editMode is true pageId="+bookmarkPageId);
				try {
					// The page is loaded before getPageData is read; any failure, including a null
					// page, writes the error status and ends the action without showing a dialog.
					bookmarkPage = getProgram().getPage(bookmarkPageId);
					if (!bookmarkPage.isLoaded()) {
						bookmarkPage.load();
					}
					Document doc = bookmarkPage.getPageData();
					bookmarkElement = doc.getRootElement();
					
				} catch (Exception e) {
					log.error("error loading bookmark page for editing", e);
					theProg.writeStatus(theProg.getMessage(KEEP_ERROR_TEXT), false);
					return;
				}
				
			} else if (params[0].equals("add")) {
				log.debug("addMode is true!!");
				addMode = true;
			}
		}
		
		// While a program page is showing there is no browser page to clip, so clippings are
		// refused; bookmarks switch to add mode so the user types the URL.
		if(theProg.isPepperPageShowing()) {
			if(!pageType.equals(OPT_BOOKMARK)){
				theProg.writeStatus(theProg.getMessage(ERROR_TEXT), false);
    			JOptionPane.showMessageDialog(theProg.getMainFrame(), 
    					theProg.getMessage(ERROR_TEXT));
    			return;
			}
			addMode = true;
		}
		
		List webSections = CommonActionHelper.getSectionList(getProgram(),target);
 
		// With no section of the target kind there is nowhere to keep the page, so the user is
		// told and the dialog is never shown.
		if (webSections == null || webSections.size() == 0) {
			theProg.writeStatus(theProg.getMessage(ERROR_TEXT_SECTIONS), false);
			JOptionPane.showMessageDialog(theProg.getMainFrame(), 
					theProg.getMessage(ERROR_TEXT_SECTIONS));
			return;
		}

		final KeepPanel keepPanel = new KeepPanel(webSections);
		int response = JOptionPane.showConfirmDialog(theProg.getMainFrame(), keepPanel, 
				theProg.getMessage(TITLE_TEXT), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		
		// Any response other than OK writes the cancel status. Only OK goes on to keep
		// the page.
		if(response != JOptionPane.OK_OPTION) {
			theProg.writeStatus(theProg.getMessage(CANCEL_TEXT));
		} else {
			
			// showConfirmDialog is modal, so keepPage is queued on the event thread only after the
			// dialog has closed.
			SwingUtilities.invokeLater(
			new Runnable() {
				public void run() {
					keepPanel.keepPage();					
				}
			});
		}
	}
	
	
	/**
	 * Form whose fields are filled according to the outer editMode and addMode at construction;
	 * keepPage later reads those same fields back.
	 */
	class KeepPanel extends JPanel {
		
		private static final String ERROR_TARGET_CLIP = "Keep.error.target.clip";
		private static final String ERROR_TARGET_BM = "Keep.error.target.bookmark";
		private static final String ERROR_TEXT = "Keep.dialog.error";
		private static final String SELECTPACKAGE_LABEL ="Keep.dialog.package";
		private static final String SELECTSECTION_LABEL ="Keep.dialog.section";
		private static final String TITLE_LABEL ="Keep.dialog.title";
		private static final String URL_LABEL ="Keep.dialog.url";
		
		private static final int TITLE_SIZE = 25;
		private JTextField titleField = null;
		private JTextField urlField = null;
		private JCheckBox homepageCheckbox = null;
		private JComboBox sectionCombo = null;
		private List sectionList;
		private AbstractPepperProgram theProg;
		private JPanel packageSectionPanel;
		
		public KeepPanel(List webSections) {
			super();
			sectionList = webSections;
			theProg = getProgram();
			
			setLayout(new PartitionLayout(false,"p,r",2));
				
    		// The checkbox is always built but only added for bookmarks; keepPage still reads it
    		// for clippings, where it stays unselected.
    		homepageCheckbox = new JCheckBox(theProg.getMessage("Bookmark.homepage.text"));
    		urlField = new JTextField(35);
    			
			titleField = new JTextField(35);
			
			// In add or edit mode the URL row is shown and editable; otherwise no URL row is added
			// and the hidden field carries the active browser view's current URL.
			if (addMode || editMode) {
    		
				add(new JLabel(getProgram().getMessage(URL_LABEL)));
				add(urlField);
				
				if (editMode) {
		    		urlField.setText(bookmarkElement.getChild("url").getText());
				}
    		} else { // use the url of the current page
    			urlField.setText(getProgram().getWebBrowserContainer().getActiveView().getCurrentURL());
    		}
			String title = null;
			
			// Edit mode takes the title from the name attribute, add mode leaves it null so the
			// field starts empty, and any other case asks BookmarkFactory for the current page's
			// title.
			if (addMode || editMode) {
				if (editMode) {
					title = bookmarkElement.getAttributeValue("name");
				}
			} else {
				title = BookmarkFactory.getTitleFromPage();
			}
			titleField.setText(title);
			// Caret at 0 shows the start of a long title in the 35-column field.
			titleField.setCaretPosition(0);
			
			
			// title
			add(new JLabel(getProgram().getMessage(TITLE_LABEL)));
			add(titleField);
			add(new JLabel(getProgram().getMessage(SELECTSECTION_LABEL)));
			Object[] sectionNames =  sectionList.toArray();
			sectionCombo = new JComboBox(sectionNames);
			
			// reset the default value to the current section
			String currentSectionName = null;
			
			currentSectionName = getProgram().getCurrentSectionName();
			
			// When the current section name is not among the combo items, Swing leaves the first
			// item selected because the combo is not editable.
			if (currentSectionName != null) {
				sectionCombo.setSelectedItem(currentSectionName);
			}
			add(sectionCombo);
			if (OPT_BOOKMARK.equals(pageType)) {
				add(new JLabel(""));
				add(homepageCheckbox);
				if (editMode) {
					// Compared ignoring case, so "TRUE" ticks the box; a missing attribute or any
					// other value clears it.
					String homepage = bookmarkElement.getAttributeValue("homepage");
					if (homepage != null && homepage.equalsIgnoreCase("true")) {
						homepageCheckbox.setSelected(true);
					} else {
						homepageCheckbox.setSelected(false);
					}
				}
			}

		}
		
		
		
		private void keepPage() {
			
			// The package title call's result is discarded; the destination is always this
			// action's own program.
			getProgram().getPackageTitle();
			AbstractPepperProgram destProgram = getProgram();
			if(destProgram == null) {
				log.info("Null program for selected package name");
				return;
			}
			
				
			// Combo items come from sectionList and are cast to String to find the Section by
			// name.
			Section section = destProgram.getSectionByName((String)sectionCombo.getSelectedItem());
			
			
			boolean isHomepage = homepageCheckbox.isSelected();
			
			String title = titleField.getText();
			String url = urlField.getText();
			// When checkURL yields a URL, its string form replaces the typed text; when it returns
			// null the text is kept as typed.
			URL theURL = URLUtils.checkURL(url);
			if (theURL != null) {
				url = theURL.toString();
			}
				
			// Special handling for bookmarks and normal clips
			if (pageType.equals(OPT_BOOKMARK)) {
				if (!editMode) {
					try {
						BookmarkFactory.createBookmark(destProgram, section, title, url, isHomepage);
						// Refreshing while a program page is showing lets the new bookmark appear
						// without leaving that page.
						if (addMode && destProgram.isPepperPageShowing()) {
							destProgram.refreshCurrentPage();
						}
					} catch (Exception e) {
						log.error("Error creating bookmark", e);
						getGSP().writeStatus(getProgram().getMessage(KEEP_ERROR_TEXT));
					}
				} else {
					// edit mode
					
					try {
						
						// The bookmark is rewritten in place only when the chosen section is the
						// current one; moving it elsewhere deletes the old page and creates a
						// fresh bookmark in the new section.
						if (section.getId().equals(destProgram.getCurrentSection().getId())) {
							if (isHomepage) {
								// Runs before this bookmark's homepage attribute is set to true
								// below.
								BookmarkFactory.clearHomepage(destProgram, section);
							}
							bookmarkElement.setAttribute("name", title);
							bookmarkElement.setAttribute("homepage", isHomepage?"true":"false");
							// The url child is expected to exist; if it is missing the exception
							// lands in the catch below, which only logs.
							bookmarkElement.getChild("url").setText(url);
							
							Element titleEl = bookmarkElement.getChild("title");
							
							// Older bookmark elements without a title child get one added, so name
							// attribute and title child end up equal.
							if (titleEl != null) {
								titleEl.setText(title);
							} else {
								titleEl = new Element("title");
								titleEl.setText(title);
								bookmarkElement.addContent(titleEl);
							}
							destProgram.savePage(bookmarkPage, section, false);
						} else {
							DeletePageAction deleteAction = (DeletePageAction)destProgram.getAction("DeletePage");
							deleteAction.deletePages(new String[]{bookmarkPage.getId()}, destProgram);
							BookmarkFactory.createBookmark(destProgram, section, title, url, isHomepage);
						}
						destProgram.refreshCurrentPage();
					} catch (Exception ef) {
						log.error("error editing page", ef);
					}
					
				}
			} else {
				
				try {
					saveHtml(destProgram, url, section, title);
				} catch(Exception e) {
					log.error("Coudn't get HTML for page", e);
				}
			}
				
			
		}
		
		/**
		 * Paths are built from the current time, for example base "/p/" at 1000 ms gives
		 * "/p/data/1000/keep.html" with relPath "data/1000/keep.html"; lastIndexOf finds that
		 * appended "data" because the id digits and file name never contain it.
		 */
		private void saveHtml(AbstractPepperProgram destProgram, String theURL, 
				Section section, String title) throws Exception {
			WebBrowserContainer container = getProgram().getBrowserContainer();
			String html = null;
			long uniqueId = System.currentTimeMillis();
			String dataPath = destProgram.getBaseDirPath() + "data"
					+ System.getProperty("file.separator") + uniqueId;
			String theFile = dataPath + System.getProperty("file.separator")
					+ "keep.html";
			WebBrowserView view = container.getActiveView();
			
			KeepProgressListener listener;
			// canCopy selects the path: when true only the current selection is saved
			// synchronously, otherwise the whole document is saved through saveDocument.
			boolean canCopy = view.canCopy();
			log.debug("view.canCopy()="+view.canCopy());
			String relPath = theFile.substring(theFile.lastIndexOf("data")).replace('\\', '/');
			log.debug("relPath = "+relPath);
			if (canCopy) {
				
				String keepingString = getProgram().getMessage(KEEP_KEEPING_SEL);
				getGSP().writeStatus(keepingString);
				
				// Casts the active view to MozillaBrowserView to fetch the selection as HTML, then
				// wraps it in a minimal page titled with the user's title.
				String selectionString = ((MozillaBrowserView)view).getContentString("text/html", 0x00000083);

				StringBuffer htmlBuffer = new StringBuffer("<html><head><title>").append(title).append("</title></head><body>");
				htmlBuffer = htmlBuffer.append(selectionString);
				htmlBuffer = htmlBuffer.append("</body></html>");

				html = htmlBuffer.toString();
				
				
				
				File savedFile = null;
				FileOutputStream outStream = null;

				try {

					File dataDir = new File(dataPath);

					dataDir.mkdir();

					savedFile = new File(theFile);

					// An existing keep.html at this path is deleted and recreated so the write
					// starts from an empty file.
					if (!savedFile.exists()) {

						savedFile.createNewFile();
					} else {

						savedFile.delete();

						savedFile.createNewFile();
					}

					log.debug("selectedText: attempting to save html to file="
							+ theFile);

					outStream = new FileOutputStream(savedFile);
					// getBytes encodes with the platform default charset.
					outStream.write(html.getBytes());
					outStream.flush();
					outStream.close();
					
					// The clip is inserted only after the file is closed, and the success status
					// is written after that.
					onSaveComplete(destProgram, relPath, theURL, section, title);
					getGSP().writeStatus(getProgram().getMessage(STATUS_TEXT));

				} catch (Exception e) {
					log.error("Error saving file=" + theFile, e);
					getGSP().writeStatus(getProgram().getMessage(KEEP_ERROR_TEXT));
					try {

						if (outStream != null)
							outStream.close();
					} catch (IOException ioe) {
					}
					return;
				}
			} else {

				// The listener holds the destination data because the clip is inserted from its
				// stop event, not from this method.
				listener = new KeepProgressListener(destProgram, theURL, section, title, relPath);

				try {
					((MozillaBrowserView) view).saveDocument(theFile, dataPath,
							"text/html", 2, 80, listener);
				} catch (Exception e) {
					// If saveDocument throws, the listener is detached from the visible program's
					// active view so it receives no later events.
					log.error("error calling saveDocument", e);
					((MozillaBrowserView) getGSP().getVisibleProgram()
							.getBrowserContainer().getActiveView())
							.removeProgressListener(listener);
					
				}
				
			}	
		}
		
	}
	
	/**
	 * Refreshes only when the destination is a different program from this action's and that
	 * program is showing the section's own page.
	 */
	private void refreshSection(AbstractPepperProgram destProgram, Section destSection) {
		if(destProgram != getProgram()) { // add to different pepper program
			Page sectionPage = destSection.getSectionPage();
			if(sectionPage != null && sectionPage == destProgram.getCurrentPage()) {
				destProgram.refreshCurrentPage();
			}
		}
	}
	
	/**
	 * A null path does nothing; if inserting the clip throws, the user gets an error dialog and
	 * the exception is logged.
	 */
	void onSaveComplete(AbstractPepperProgram destProgram, String savedFilePath,
			String theURL, Section section,String title) {

		if (savedFilePath != null) {

			try {
				
				
				destProgram.insertWebClip(new ClipInfo(section,title, savedFilePath, theURL));
				
				refreshSection(destProgram, section);

			} catch (Exception e) {
				JOptionPane.showMessageDialog(getProgram().getMainFrame(), 
						getProgram().getMessage(KEEP_ERROR_TEXT));
				log.error("Couldn't insert web clip", e);
			}
		}
	}


	/**
	 * Waits for the save started by saveDocument and finishes the clip when its network stop event
	 * arrives.
	 */
	class KeepProgressListener implements ProgressListener {

		Section section;

		AbstractPepperProgram destProgram;

		String title;

		String theURL;

		String relPath;

		public KeepProgressListener(AbstractPepperProgram destProgram,
				String theURL, Section section, String title,
				String savedFileRelPath) {
				
			this.destProgram = destProgram;
			this.theURL = theURL;
			this.section = section;
			this.title = title;
			relPath = savedFileRelPath;
		}

		public void onStateChange(final ProgressEvent event) {

			// Work is moved to the Swing thread because it updates the status line and the
			// progress bar.
			SwingUtilities.invokeLater(new Runnable() {

				public void run() {
					StateChangeEventParam scep = (StateChangeEventParam) event
							.getEventTypeParam();
					int theStatus = scep.getStatus();
					int statusFlag = scep.getStateFlags();
					// state flags: start, document, stop, network
					boolean isStart = (statusFlag & 0x1) != 0;
					boolean isDoc = (statusFlag & 0x20000) != 0;
					boolean isStop = (statusFlag & 0x10) != 0;
					boolean isNetwork = (statusFlag & 0x40000) != 0;
					boolean isLoadingDoc = event.isLoadingDocument();
					// Only start and stop events that also carry the network flag act; every other
					// combination is ignored.
					if (isStart && isNetwork) {
						log.debug("Got start stateChange event");
						String keepingString = getProgram().getMessage(KEEP_KEEPING);
						getGSP().writeStatus(keepingString);
						getGSP().showProgressBar(keepingString, true);

					} else if (isStop && isNetwork) {
						// The listener detaches itself before judging the result. A status of 0 or
						// more with no document loading counts as success and inserts the clip; a
						// negative status gives the error message; a positive status while a
						// document is loading matches neither branch, so the bar stays up.
						log.debug("Got stop stateChange event");
						log.debug("removing save progressListener:"
								+ KeepProgressListener.this);
						((MozillaBrowserView) getGSP().getVisibleProgram()
								.getBrowserContainer().getActiveView())
								.removeProgressListener(KeepProgressListener.this);
						// Get error status of the download.
						if (!isLoadingDoc && theStatus >= 0) {
							
							onSaveComplete(destProgram, relPath, theURL,
									section, title);
							getGSP().hideProgressBar();
							getGSP().writeStatus(getProgram().getMessage(STATUS_TEXT));

						} else if (theStatus <= 0) {
							getGSP().hideProgressBar();
							getGSP()
									.writeStatus(getProgram().getMessage(KEEP_ERROR_TEXT));

						}

					}

				}
			});
		}

		/**
		 * The remaining callbacks are left empty because only state changes drive the save.
		 */
		public void onLinkStatusChange(ProgressEvent event) {

		}

		public void onLocationChange(ProgressEvent event) {

		}

		public void onProgressChange(ProgressEvent event) {

		}

		public void onSecurityChange(ProgressEvent event) {

		}

		public void onStatusChange(ProgressEvent event) {

		}
	}


}
