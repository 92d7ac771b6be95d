package com.pelnono.platform.media;

import com.pelnono.platform.page.Page;
import com.pelnono.platform.page.PageInitializer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

/**
 * MediaPageInit          <br>
 * @see Page
 * @see Media
 */
public class MediaPageInit implements PageInitializer
{
	/**
	 *  Initialize the data in a Page from a Media object. The Page's 
	 *  data is a parsed xml doc. The Media object's status is used to
	 *  initialize the root element of the page data's Document.
	 *
	 * @param newPage
	 *            the <code>Page</code> object to be updated
	 * @param type
	 *            the page creation type, needed when the page initializer can
	 *            handle multiple Page types.
	 * @param initData
	 *            the <code>Media</code> object which provides the data
	 * @see com.pelnono.platform.page.PageInitializer.initializeData(Page newPage, String type, Object initData)
	 */
	public void initializeData(Page newPage, String type, Object initData)
		throws Exception
	{
		// Any initData that is not a Media leaves the page untouched, and no error is raised.
		if (initData instanceof Media)
		{
			Document pageDoc = newPage.getPageData();
			// Locks on the page's Document so the merge runs in series with other code that locks
			// the same Document.
			synchronized (pageDoc)
			{
				Element rootEl = pageDoc.getRootElement();
				Media media = (Media) initData;
				List initElements = media.toContentList();
				List addElements = new ArrayList();
				Element pageEl = null;
				Element theEl = null;
				String name = null;
				Iterator it = initElements.iterator();
				while (it.hasNext())
				{
					theEl = (Element) it.next();
					name = theEl.getName();
					// getChild returns only the first child with this name. Further children with
					// the same name on the page are never updated.
					pageEl =rootEl.getChild(name);
					if (pageEl != null)
					{
						// An existing element keeps its attributes and position; only its text is
						// replaced.
						pageEl.setText(theEl.getText());
					} 
					else
					{
						// Unmatched elements are held back and added after the loop. That way the
						// lookups above see only the page's original children.
						addElements.add(theEl);
					}
				}
				rootEl.addContent(addElements);
			}
		}
	}
}
