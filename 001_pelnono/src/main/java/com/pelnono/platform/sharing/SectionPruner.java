package com.pelnono.platform.sharing;

import com.pelnono.platform.page.Page;
import com.pelnono.platform.page.PageService;
import com.pelnono.platform.process.ProcessMgr;
import com.pelnono.platform.program.AbstractPepperProgram;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * This class contains methods for pruning away pageData from section pages when
 * a package file is being sent.
 */

public class SectionPruner {
	
	static Log log = LogFactory.getLog("com.pelnono.platform.sharing");

	/**
	 * This method takes the section file referred to by sectionID and removes any
	 * elements from it that have IDs not present in the pages Collection.  The result
	 * is saved in a separate file named after prunedID.
	 *
	 * @param sectionID the ID of the section file (i.e. something like "sectionfile1" in the package)
	 * @param prunedID  the ID of the separate output file (i.e. something like "temp/foo")
	 * @param pages     the Collection of Page objects containing all the IDs that are kept in the section file
	 * @param packageBaseDir the package basedir (i.e. packages/testPackage)
	 * @param packageID  the ID of the package (i.e. "testPackage")
	 */	 	
	public static void pruneSectionFile(String sectionID,
									   String prunedID,
									   Collection pages,
									   File packageBaseDir,
									   String packageID
									   ) {
		if (sectionID == null) {
			throw new IllegalArgumentException("sectionID must not be null");
		}
		if (prunedID == null) {
			throw new IllegalArgumentException("prunedID must not be null");
		}
	
		try {
			AbstractPepperProgram prog = ProcessMgr.getInstance().getPackage(packageID);
			if (prog == null) {
				log.error("Couldn't find running package " + packageID);
				return;
			}
			
			PageService service = new PageService(prog.getClass().getClassLoader(),
												  packageBaseDir.getAbsolutePath(),
												  "design/PageTemplates.xml",
												  packageID);
			
			Page sectionPage = service.loadPage(sectionID);

			SectionPruner.pruneSectionPage(sectionPage, pages);
			
			Document data = sectionPage.getPageData();
			synchronized(data) {
				Element root = data.getRootElement();
				sectionPage.setId(prunedID);
				String rootID = root.getAttributeValue("id");
				if (rootID != null && rootID.equals(prunedID)) {
					// when saving package.xml, the id attribute is removed
					if (sectionID.equals("data/package")) {
						root.removeAttribute(root.getAttribute("id"));
					}
					else {
						root.setAttribute("id", sectionID);
					}
				}
			}
			
			sectionPage.save();
		} catch (JDOMException e) {
			log.error("Exception reading page data", e);
		} catch (IOException e) {
			log.error("IOException reading or saving page data", e);
		} catch (Exception e) {
			log.error("Exception reading or saving page data", e);
		}
	}

	/**
	 * This method takes the section page and removes any elements from it that have 
	 * IDs not present in the pages Collection.  The result is applied directly to sectionPage.
	 *
	 * @param sectionPage a Page object corresponding to the section file
	 * @param pages       the Collection of Page objects containing all the IDs that are kept in the section file
	 */
	protected static void pruneSectionPage(Page sectionPage, Collection pages) {
		Document data = sectionPage.getPageData();
		synchronized(data) {
			Element root = data.getRootElement();
			List kids = root.getChildren();
			
			pruneElementList(kids,  pages);
		}
	}

	/**
	 * This method takes a list of Elements and removes any page or section elements 
	 * that have IDs not present in the pages Collection.  The result is applied directly to the list.
	 *
	 * @param elements the List of Elements that should be pruned
	 * @param pages    the Collection of Page objects containing all the IDs that are kept in the list of Elements
	 */
	protected static void pruneElementList(List elements, Collection pages) {
		Iterator elIter = elements.iterator();
		while (elIter.hasNext()) {
			Element pageEl = (Element) elIter.next();
			
			String elName = pageEl.getName();
			if (!elName.equals("page") && !elName.equals("section")) continue;
			
			String elID = pageEl.getAttributeValue("id");
			String elType = pageEl.getAttributeValue("type");
			if (elType != null &&
				(elType.equals("cover") || elType.equals("main") || elType.equals("help"))) {
				// keep any of these types
				log.debug("keeping " + elType + " element: " + pageEl + " " + elID); 
				continue;
			}

			boolean found = false;
			Iterator pageIter = pages.iterator();
			while (pageIter.hasNext()) {
				Page page = (Page) pageIter.next();
				
				if (elID.equals(page.getId())) {
					log.debug("keeping element: " + pageEl + " " + elID);
					
					// recurse on section pages
					if (SyncOnReceiveCallback.isSection(page)) {
						List kids = pageEl.getChildren();
						pruneElementList(kids, pages);
					}
					found = true;
					break;
				}
			}
			if (!found) {
				// didn't find page, remove Element
				log.debug("throwing out element: " + pageEl + " " + elID);
				elIter.remove();
			}
		}
	}
		 	
	
}
