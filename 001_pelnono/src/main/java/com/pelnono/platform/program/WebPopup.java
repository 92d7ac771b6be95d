/*
 * Builds and shows the popup menu that lets the user pick a web page of one section. showPopup
 * reads the section page's JDOM document while holding a lock on it. Each "page" element with a
 * name and a type becomes a ShowPageAction, and bookmarks and clippings go into two lists ordered
 * by ActionComparator. The menu gets a "Manage Bookmarks" entry on top, then the homepage
 * bookmark, then the two groups. Choosing an item hands its URL to the GUI services provider of
 * ClientManager, and the popup itself is shown later on the Swing event thread.
 */
package com.pelnono.platform.program;

import com.pelnono.guiutils.ActionEventPopupShower;
import com.pelnono.platform.page.SectionPage;
import com.pelnono.platform.util.Env;
import com.pelnono.platform.util.SortedArrayList;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.Element;

/**
 * Manages the contents of the popup menu used to select a Web page to display.
 *
 */
public class WebPopup
{
	private static Log log = LogFactory.getLog( "com.pelnono.programs.remoteControl" );

	/**
	 * program supplies the current-page state, message text, package id and data directory, and
	 * section supplies the section page whose document lists the pages.
	 */
	private AbstractPepperProgram   program      = null;
	private Section                section        = null;
	private ImageIcon              homepageIcon   = null;
	/**
	 * Reset to null at the start of each showPopup call, then set to the last web-bookmark whose
	 * homepage attribute is true; if several are flagged, only the last one found is kept.
	 */
	private Action                 homepageAction = null;

	public WebPopup( AbstractPepperProgram program, Section section )
	{
		this.program      = program;
		this.section       = section;
		// Loaded once from the classpath and attached as the small icon of whichever action
		// becomes the homepage.
		this.homepageIcon  = new ImageIcon( getClass().getResource( "/resources/icons/home16.gif" ) );
	}

	/************************************************************************************************/
	/*                                                                                              */
	/* METHOD:  showPopup                                                                           */
	/*                                                                                              */
	/* DESCRIPTION:                                                                                 */
	/*                                                                                              */
	/*   Shows a popup window containing the Web pages being managed by the program.                */
	/*                                                                                              */
	/************************************************************************************************/
	public void showPopup(Component sourceComponent)
	{
		// A new menu is built on every call, so it always reflects the page data as it is now.
		JPopupMenu popup = new JPopupMenu();

		// A section page is already showing --> "Manage Bookmarks ..." is disabled
		boolean isSectionPage = program.isPepperPageShowing() && program.getCurrentPage() instanceof SectionPage;

		// Add "Manage Bookmarks ..."
		String pepperURL = Env.makePepperURL( section.getSectionPage().getId(), section.getId(), program.getPackageId(), true );
		// The "Manage Bookmarks" entry points at the section page's URL with displayBookmarks=true
		// added.
		pepperURL = pepperURL + "&displayBookmarks=true";

		Action showPageAction = new ShowPageAction( program.getMessage("Bookmark.manage.menu.text"), pepperURL );

		// Disabled when the section page itself is already the current pepper page.
		showPageAction.setEnabled( !isSectionPage );

		// Inserted at index 0 so it stays above the separators and page entries added later.
		popup.add( new JMenuItem( showPageAction ), 0 );

		// Sort components for the popup menu
		Comparator actionComparator = new ActionComparator();

		// Bookmarks and clippings are kept in separate lists so each forms its own group, ordered
		// by lowercased name.
		SortedArrayList bookmarkList = new SortedArrayList();
		bookmarkList.setComparator( actionComparator );

		SortedArrayList clippingList = new SortedArrayList();
		clippingList.setComparator( actionComparator );

		// Put components in the popup menu
		homepageAction      = null;
		Document  theDoc = section.getSectionPage().getPageData();
		// Holding the document's monitor keeps other code that synchronizes on the same document
		// from changing its children during iteration; the lock is released before the popup is
		// shown.
		synchronized (theDoc)
		{
			Element sectionEl        = theDoc.getRootElement();
			List     pageList         = sectionEl.getChildren("page");
			Iterator pageIt           = pageList.iterator();

			while (pageIt.hasNext())
			{
				// Elements without a name or type attribute are skipped, and types other than
				// web-bookmark and web-clipping are ignored. A 50-character name is shown as its
				// first 45 characters plus "...".
				Element pageEl = (Element) pageIt.next();

				// Get component basic info
				String name = pageEl.getAttributeValue("name");

				// No name --> skip it
				if (name == null)
					continue;

				// Truncate names with more than 45 chars
				if (name.length() > 45)
					name = name.substring(0, 45) + "...";

				// Is it a bookmark or a clipping ?
				String type = pageEl.getAttributeValue("type");

				// No type --> skip it
				if (type == null)
					continue;

        		String url = null;

				// Turns the page element into an action to be put in the popup menu.
				if (type.equals("web-bookmark"))
				{
					// A bookmark opens the text of its "url" child element.
					Action theAction = new ShowPageAction(name, pageEl.getChildText("url"));

					String homepage = pageEl.getAttributeValue("homepage");
					if (homepage != null && homepage.equalsIgnoreCase("true"))
					{
						// The homepage action is kept out of bookmarkList so that the insert at
						// index 0 afterwards puts it first, ahead of the alphabetical order.
						homepageAction = theAction;
						homepageAction.putValue("SmallIcon", homepageIcon);
					}
					else
					{
						bookmarkList.add(theAction);
					}
				}
				else if (type.equals("web-clipping"))
				{
					// A clipping opens a local HTML file under the program's data directory; for
					// example, data directory "/data" and htmlFile "a.html" give "/data/a.html".
					clippingList.add(new ShowPageAction( name, program.getDataDir() + "/" + pageEl.getChildText("htmlFile")));
				}
			}

			// Put the homepage at the top of the menu
			if (homepageAction != null)
				bookmarkList.insert(0, homepageAction);

			int bookmarkCount = bookmarkList.size();

			// A separator is added only when its group has entries, so empty groups leave no stray
			// separators.
			if (bookmarkCount > 0)
			{
				popup.addSeparator();

				for (int i = 0; i < bookmarkCount; i++)
					popup.add((Action) bookmarkList.get(i));
			}

			int clippingCount  = clippingList.size();

			if (clippingCount > 0)
			{
				popup.addSeparator();

				for (int i = 0; i < clippingCount; i++)
					popup.add((Action) clippingList.get(i));
			}
		}

		// The shower receives a synthetic ACTION_PERFORMED event whose source is the component
		// passed in.
		final ActionEventPopupShower popupShower = new ActionEventPopupShower( popup );
		final ActionEvent event = new ActionEvent( sourceComponent, ActionEvent.ACTION_PERFORMED, "ChooseBookmark");

		// invokeLater runs the display on the event dispatch thread after the current event is
		// handled; the captured locals are final so the anonymous Runnable can use them.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				popupShower.showPopUp(event);
			}
		});
	}

	/************************************************************************************************/
	/*                                                                                              */
	/* INNER CLASS:  ShowPageAction                                                                 */
	/*                                                                                              */
	/* DESCRIPTION:                                                                                 */
	/*                                                                                              */
	/*   Takes care of showing a Web page.                                                          */
	/*                                                                                              */
	/************************************************************************************************/
	private class ShowPageAction extends AbstractAction
	{
		/**
		 * Either a web URL or a local file path, as built in showPopup.
		 */
		String url = null;

		public ShowPageAction(String name, String url)
		{
			super(name);

			this.url = url;
		}

		public void actionPerformed(ActionEvent event)
		{
			ClientManager mgr = ClientManager.getInstance();
			// Display is delegated to the client's GUI services provider, with the owning program
			// passed along and null as the third argument.
			mgr.getGuiServicesProvider().showWebPage(program, url, null);
		}
	}

	/************************************************************************************************/
	/*                                                                                              */
	/* INNER CLASS:  ActionComparator                                                               */
	/*                                                                                              */
	/* DESCRIPTION:                                                                                 */
	/*                                                                                              */
	/*   The comparator used to sort components of the popup menu.                                  */
	/*                                                                                              */
	/************************************************************************************************/
	class ActionComparator implements Comparator 
	{
		/**
		 * Compares the actions' Name values after lowercasing, so "apple" sorts before "Banana".
		 */
		public int compare(Object o1, Object o2)
		{
			String s1 = (String) ((Action) o1).getValue("Name");
			String s2 = (String) ((Action) o2).getValue("Name");

			return s1.toLowerCase().compareTo(s2.toLowerCase());
		}

		/**
		 * Reports no other comparator as equal to this one, which the Comparator contract allows.
		 */
		public boolean equals(Object obj)
		{
			return false;
		}
	}
}
