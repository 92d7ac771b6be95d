package com.pelnono.platform.launch.cache;

import com.pelnono.platform.page.Page;
import com.pelnono.platform.page.PageService;

import java.io.File;
import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.Element;

public class SectionFileUpdater {

	static Log log = LogFactory.getLog("com.pelnono.programs.launch");

	/**
	 * Update pages in the destPageFile from pages in the src stream
	 *
	 * @param src the XML to be merged
	 * @param destPageFile the file to be updated
	 */

	public void updateSectionPages(InputStream src, File destPageFile)
	{
		if (src == null) {
			throw new IllegalArgumentException("srcPageFile must not be null");
		}
		if (destPageFile == null) {
			throw new IllegalArgumentException("destPageFile must not be null");
		}
		if (!destPageFile.exists()) {
			throw new IllegalArgumentException("destPageFile " + destPageFile + " must exist on disk");
		}

		try {
			// create source page
			Page sourcePage = PageService.loadPage(src);
			// create dest page
			Page destPage = PageService.loadPage(destPageFile);
			Document sourceData = sourcePage.getPageData();
			Document destData = destPage.getPageData();

			// both documents are locked while they are merged
			synchronized(sourceData)
			{
				synchronized(destData){
					Element srcRoot = sourceData.getRootElement();
					Element destRoot = destData.getRootElement();

					// only section or package list pages are merged
					if(!isSectionPage( srcRoot)) {
						return;
					}
					if(!isSectionPage(destRoot)) {
						return;
					}

					ElementMerger merger = new ElementMerger();

					merger.mergeElements(srcRoot, destRoot);
				}
			}

			// Saved only after the merge, outside the locks.
			destPage.save();
		}
		catch (Exception e) {
			// All failures, including parse errors, are only logged, and the caller is not told.
			log.error("Exception while updating section pages: " + e.getMessage(), e);
		}
	}

	/**
	 * A way to inform if the the passed element is a section.
	 *
	 * @param element
	 * @return a true if the element is a section
	 */
	protected boolean isSectionPage(Element element)
	{
		String elName = element.getName();
		// Names are compared case-sensitively.
		if(elName != null && (elName.equals("section")||elName.equals("packageList"))) {
			return true;
		}
		return false;
	}

}
