package com.pelnono.platform.page;

import org.jdom.Element;

/**
 * Builds a section page from its xml element.
 */

public interface SectionBuilder {

	/**
	 * Fills the given section from its XML element. Failures are thrown to the caller.
	 */
	public void buildSection( PageService pageService, SectionPage section, String pageID, Element sectionElement, boolean saveSectionInfo ) throws Exception;
}
