/*
 * Sets the current page's sortPages attribute from a comma-separated action parameter, then saves
 * the page through the page manager and refreshes the display. The parameter gives sort field,
 * order, case, key and type in that sequence, and order and case default to ascending and
 * lower-first. Requesting the order that is already stored flips it, so repeating the same sort
 * alternates between ascending and descending.
 */
package com.pelnono.platform.program.actions;

import com.pelnono.platform.page.Page;
import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.ActionEventWithParams;

import java.awt.event.ActionEvent;
import java.util.StringTokenizer;

import org.jdom.Document;

/**
 * Action to sort a page and its subpages.
 *
 */
public class SortPageAction extends ProgramAbstractAction {

	public SortPageAction() {
	}
	
	public void actionPerformed(ActionEvent event) {
		AbstractPepperProgram theProg = getProgram();
		Page currentPage = theProg.getCurrentPage();
		
		String actionParam = null;
		
		if (event instanceof ActionEventWithParams) {
		ActionEventWithParams aep = (ActionEventWithParams)event;
		  actionParam = aep.getParam();
		}
		log.debug("SortPageAction - " + actionParam);
		
		if (actionParam == null) {
      log.error("SortPageAction: invalid SortPage parameter - " + actionParam);
      return;
    }
		// StringTokenizer skips empty tokens, so a parameter such as ",," has no tokens and is
		// rejected. An empty position also shifts later values: in "title,,k" the k is read as the
		// order.
		StringTokenizer tk = new StringTokenizer(actionParam,",");
		if (tk.countTokens() < 1) {
      log.error("SortPageAction: invalid SortPage parameter - " + actionParam);
      return;
    }
    String sortBy = tk.nextToken().trim();
    String sortOrder = null;
    String sortCase = null;
    String sortKey = null;
    String sortType = null;
    if (tk.hasMoreTokens()) {
      sortOrder = tk.nextToken().trim();
      // An unknown order or case value is logged and replaced by its default instead of stopping
      // the sort.
      if (!sortOrder.equals("ascending") && !sortOrder.equals("descending")) {
        log.error("SortPageAction: invalid sortOrder - " + sortOrder);
        sortOrder = "ascending";
      }
    }
    if (tk.hasMoreTokens()) {
      sortCase = tk.nextToken().trim();
      if (!sortCase.equals("lower-first") && !sortCase.equals("upper-first")) {
        log.error("SortPageAction: invalid sortOrder - " + sortCase);
        sortCase = "lower-first";
      }
    }
    if (sortOrder == null)
      sortOrder = "ascending";
    if (sortCase == null)
      sortCase = "lower-first";
    
    if (tk.hasMoreTokens()) 
      sortKey = tk.nextToken().trim();
    if (tk.hasMoreTokens()) 
      sortType = tk.nextToken().trim();
    
		// check existing order - if the page is already in the target order, toggle the order
		Document pageDoc = currentPage.getPageData();
		String currentSort = null;
    synchronized (pageDoc) {
      currentSort = pageDoc.getRootElement().getAttributeValue("sortPages");
    }
		// The match is a substring search anywhere in the stored value. With sortPages
		// "date,ascending,lower-first" and the parameter "date", the order defaults to ascending,
		// both strings are found, and the new value becomes "date,descending,lower-first".
		if (currentSort != null) {
			if ((currentSort.indexOf(sortBy) > -1) &&
					(currentSort.indexOf(sortOrder) > -1)) {
				// if the current sort field is the same as the sortField passed, toggle the order
				sortOrder = sortOrder.equals("ascending") ? "descending" : "ascending";
			}
		}
		
		StringBuffer sortPagesParam = new StringBuffer();
		sortPagesParam.append(sortBy);
		sortPagesParam.append(",");
		sortPagesParam.append(sortOrder);
		sortPagesParam.append(",");
		sortPagesParam.append(sortCase);
		// Key and type are appended only when given, so the value has at most five comma-separated
		// parts.
		if (sortType != null) {
      sortPagesParam.append(",");
      if (sortKey != null)
        sortPagesParam.append(sortKey);
      else
        sortPagesParam.append("*");
      sortPagesParam.append(",");
      sortPagesParam.append(sortType);
    }
    else if (sortKey != null) {
      sortPagesParam.append(",");
      sortPagesParam.append(sortKey);
    }
    
		synchronized (pageDoc) {
		  pageDoc.getRootElement().setAttribute("sortPages",sortPagesParam.toString());
    }
		
		// save the page and refresh the display
		try {
			// A save or refresh failure is only logged; the new attribute stays set on the
			// in-memory page.
			theProg.getPageMgr().modify(currentPage, true);
			theProg.refreshCurrentPage();
		}
		catch (Exception e) {
		  log.error("Error sorting page",e);
		}
		
	}

}
