package com.pelnono.platform.launch.cache;

import com.pelnono.platform.sharing.ChangeDetector;
import com.pelnono.platform.sharing.ChangeDetectorCallback;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.jdom.Element;
import org.jdom.filter.Filter;

/**
 * Class that performs the logic of merging two elements.
 * 
 * NOTE: This class assumes that it knows nothing about the structure of the element's
 * children other than the facts that they may possibly be page elements.
 */
public class ElementMerger implements ChangeDetectorCallback, Comparator {
	
	/**
	 * This is the live filtered content list of the current destination element, so adding to it
	 * changes the JDOM tree; newSource depends on it.
	 */
	private List destElements;

	/**
	 * Sentinel from getInsertSectionIndex when no builtin section exists.
	 */
	private static final int NOT_FOUND = -1;
	
	/**
	 * Merges the page-oriented children of the source element into the destination element.
	 *
	 * @param srcEl   the element holding the newer content
	 * @param destEl  the element that receives the new content
	 */
	public void mergeElements(Element srcEl, Element destEl) {
		
		Filter pageFilter = new PageFilter();
		
		// get the children of each element
		List sourceKids =
			srcEl.getContent(pageFilter);
		List destKids =
			destEl.getContent(pageFilter);

		// first test to see if there are no elements, and if so return, because
		// there's nothing to do here.
		if ((sourceKids.size() == 0) && (destKids.size() == 0)) {
			// Work continues if only one side is empty, so all-new source sections are still
			// inserted and extra destination elements are kept.
			return;
		}
		
		// The arrays are copies, so sorting them below does not reorder the document.
		Element[] srcarr = (Element[]) sourceKids.toArray(new Element[0]);
		Element[] destarr = (Element[]) destKids.toArray(new Element[0]);

		//TODO: rewrite how this works so we don't need to keep a class-level field here which
		// ends up being a pointer to the jdom object for the destination
		destElements = destKids;
		
		// sort the arrays, call compare/sameObject/newSource/newDest
		Arrays.sort(srcarr,0,srcarr.length,this);
		// Both sides are sorted by the same id order before findChanges pairs them up.
		Arrays.sort(destarr,0,destarr.length,this);
		// This object is both the comparator and the callback that receives each match, addition
		// and leftover.
		ChangeDetector.findChanges(srcarr, destarr, this, this, null);
	}

	/**
	 * Convenience method to sort two page elements by their IDs.
	 */
	public int compare(Object src, Object dest) {
		// return 0 if the ids are the same, negative if source id is 'less', positive if 'greater'.
		String srcID = ((Element)src).getAttributeValue("id");
		String destID = ((Element)dest).getAttributeValue("id");
		// Every page, section and pageRemoved element needs an id attribute; a missing id gives
		// null and compareTo throws NullPointerException.
		return srcID.compareTo(destID);
	}

	/* (non-Javadoc)
	 * @see com.pelnono.platform.sharing.ChangeDetectorCallback#excludeSourceElement(java.lang.Object[], int)
	 */
	public boolean excludeSourceElement(Object[] srcArr, int srcIndex) {
		// No source element is ever skipped.
		return false;
	}

	/* (non-Javadoc)
	 * @see com.pelnono.platform.sharing.ChangeDetectorCallback#sameObject(java.lang.Object[], int, java.lang.Object[], int)
	 */
	public void sameObject(
			Object[] srcArr,
			int srcIndex,
			Object[] destArr,
			int destIndex) {
		// for now, assume that the source and destination are both page elements, and that
		// the source is the newer version but we don't need to check that here; however,
		// don't alter anything in the destination file.		
		Element srcEl = (Element) srcArr[srcIndex];
		Element destEl = (Element) destArr[destIndex];
		
		String destName = destEl.getName();
		
		/*
		 * Consider the case where a user deletes some pages or sections,
		 * such that there is now an element in the destination model that 
		 * does not appear in the source model at the appropriate location.
		 * We need to account for deletions!  For now, the solution is to
		 * use the destinationModel tree that has tagged elements with 'removed', 
		 * such that a pattern like this will be detected and not create change.
		 *   <sectionRemoved id="Misc">
		 *       <pageRemoved id="1234abc">
		 *          <page id="abc1234" builtin="true" preload="true">
		 *       </pageRemoved>
		 *   </sectionRemoved>
		 *   <page id="12345abcdef" />
		 * 
		 * The new model coming from the source would have their builtins, just not
		 * the 'removeds' element that is symbolically in the final model
		 */
		if (destName.equals("pageRemoved")) {
			// TODO: don't just return here; we need to check to see if the user wants the
			// page back since they could recycle their trash...
			return;
		}
		
		// here, we call this class recursively on the sections, such that the algorithm
		// never really cares that it's at a page or section or what.
		ElementMerger merger = new ElementMerger();
		// A fresh merger keeps the nested call from overwriting this instance's destElements while
		// the outer findChanges is still running.
		merger.mergeElements(srcEl, destEl);
	}

	/* (non-Javadoc)
	 * @see com.pelnono.platform.sharing.ChangeDetectorCallback#newSource(java.lang.Object[], int)
	 */
	public void newSource(Object[] srcArr, int srcIndex) {
		// Here, we have to increase the destination model to accomodate the new
		// elements, by copying and inserting the sources.
		// start by getting the altered element from the source
		Element srcEl = (Element) srcArr[srcIndex];
		String srcElName = srcEl.getName();
		
		// perform a copy, such that removing it from its source does not affect its new home
		Element newSrcEl = (Element) srcEl.clone();
		// Only new sections are inserted; a page that exists only in the source is not added.
		if (srcElName.equals("section")) {
			// insert the new section right above the first 'builtin' section
			// in the list of sections, or at the end if there is none.
			int insertSectionIndex = getInsertSectionIndex(destElements);
			if (insertSectionIndex == NOT_FOUND) {
				destElements.add(newSrcEl);
			} else {
				destElements.add(insertSectionIndex, newSrcEl);
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.pelnono.platform.sharing.ChangeDetectorCallback#newDest(java.lang.Object[], int)
	 */
	public void newDest(Object[] destArr, int destIndex) {
		// if the destination has an element that the source does not have, just keep it
	}

	public void finish() {
		// nothing to do here per se
	}
	
	/**
	 * Returns the index within the group of sections where a new section should be added.
	 *
	 * @param sectionList  List containing (Element), where Element(s) are type 'section'.
	 * @return             int the index of the first builtin section, or NOT_FOUND.
	 */
	public int getInsertSectionIndex(List sectionList) {
		
		// Returns the first builtin match; an empty list gives NOT_FOUND.
		for (int i = 0; i < sectionList.size(); i++) {
			Element element = (Element) sectionList.get(i);
			String value = element.getAttributeValue("builtin");
			
			// The match is exact and case-sensitive, so "TRUE" or "yes" does not count as builtin.
			if ((value != null) && (value.equals("true"))) {
				return i;
			}
		}
		
		return NOT_FOUND;
	}	

	
	/**
	 * A filter for weeding out Nodes that do not contain 'page-oriented' elements.
	 */
	private class PageFilter implements Filter {
		
		/**
		 * Method determines if this Element is page-oriented.
		 */
		public boolean matches(Object obj) {
			// Text, comments and every other element name are left out of the merge.
			if (obj instanceof Element) {
				Element el = (Element)obj;
				if (el.getName().equals("page") || el.getName().equals("section")
					|| el.getName().equals("pageRemoved")) {
					return true;
				}
			}
			return false;
		}
	}
}
