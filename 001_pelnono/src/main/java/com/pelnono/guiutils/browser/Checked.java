package com.pelnono.guiutils.browser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.html.HTMLCollection;
import org.w3c.dom.html.HTMLDocument;
import org.w3c.dom.html.HTMLFormElement;
import org.w3c.dom.html.HTMLInputElement;

public class Checked {
	static Log log = LogFactory.getLog("com.pelnono.guiutils.browser");

	/**
	 * Returns an Info for every checked, tagged checkbox that has id, checkType and sectionId
	 * attributes, whatever its type.
	 */
	public static List getCheckedElements(Document doc) {
		return getChecked(doc, Info.ALL_TYPES);
	}

	/**
	 * Checks every checkbox that has a nonblank checktype; checkboxes without that attribute are
	 * left as they are. A null document is ignored.
	 */
	public static void selectAllCheckBoxes(Document doc) {
		if (doc == null)
			return;
		List checkboxList = findCheckboxElements(doc, false);
		for (int i = 0; i < checkboxList.size(); ++i) {
			ElementInfo elementInfo = (ElementInfo) checkboxList.get(i);
			elementInfo.getInputElement().setChecked(true);
		}
	}

	/**
	 * Precondition: doc must be an HTMLDocument, or the cast fails. With checkedOnly false every
	 * tagged checkbox is returned, and with true only those currently checked; form order and the
	 * element order within each form are kept.
	 */
	public static List findCheckboxElements(Document doc, boolean checkedOnly) {
		List results = new ArrayList();
		HTMLCollection forms = ((HTMLDocument) doc).getForms();
		HTMLFormElement formElement = null;
		HTMLCollection formElements = null;
		int numForms = forms.getLength();
		Node theNode = null;
		String nodeName = null;
		for (int i = 0; i < numForms; ++i) {
			formElement = (HTMLFormElement) forms.item(i);
			log.info("getting FormsElements");
			formElements = formElement.getElements();
			int len = formElements.getLength();
			for (int j = 0; j < len; ++j) {
				theNode = formElements.item(j);
				nodeName = theNode.getNodeName();
				if (nodeName.equalsIgnoreCase("input")) {
					HTMLInputElement inputEl = (HTMLInputElement) theNode;
					// The second clause lets every checkbox through when checkedOnly is false and
					// only checked ones when it is true.
					if (inputEl.getType().equals("checkbox")
							&& (!checkedOnly || (checkedOnly && inputEl
									.getChecked()))) {
						log.info("getting attributes");
						ElementInfo elementInfo = new ElementInfo(inputEl);
						String checkType = elementInfo
								.getAttrValue("checktype");
						// Checkboxes with a missing or blank checktype are skipped; the lookup
						// ignores case because ElementInfo lowercases attribute names.
						if (checkType == null || checkType.trim().equals(""))
							continue;
						results.add(elementInfo);
					}
				}
			}

		}
		return results;
	}

	/**
	 * Unchecks only boxes that are both checked and tagged, so asking for checked boxes alone
	 * leaves all the others untouched.
	 */
	public static void deSelectAllCheckBoxes(Document doc) {
		if (doc == null)
			return;
		List checkboxList = findCheckboxElements(doc, true); // get checked boxes
		for (int i = 0; i < checkboxList.size(); ++i) {
			ElementInfo elementInfo = (ElementInfo) checkboxList.get(i);
			elementInfo.getInputElement().setChecked(false);
		}
	}

	/**
	 * Collects the raw value of attribute attr from each checked, tagged checkbox in document
	 * order. Boxes lacking it add nothing, so the list may be shorter than the number of checked
	 * boxes; a null doc gives an empty list.
	 */
	public static List getCheckedElements(Document doc, String attr) {

		List values = new ArrayList();
		if (doc == null)
			return values;
		List checkboxList = findCheckboxElements(doc, true); // get checked boxes
		for (int i = 0; i < checkboxList.size(); ++i) {
			ElementInfo elementInfo = (ElementInfo) checkboxList.get(i);
			String attrValue = elementInfo.getAttrValue(attr);
			if (attrValue == null)
				continue;
			values.add(attrValue);
		}

		return values;
	}

	public static List getCheckedPrograms(Document doc) {
		return getChecked(doc, Info.PROGRAM_TYPE);
	}

	public static List getCheckedPages(Document doc) {
		return getChecked(doc, Info.PAGE_TYPE);
	}

	public static List getCheckedWebSessionDates(Document doc) {
		return getChecked(doc, Info.WEB_SESSION_DATE_TYPE);
	}

	public static List getCheckedWebSessionHosts(Document doc) {
		return getChecked(doc, Info.WEB_SESSION_HOST_TYPE);
	}

	public static List getCheckedWebSessionEntries(Document doc) {
		return getChecked(doc, Info.WEB_SESSION_ENTRY_TYPE);
	}

	public static List getCheckedSections(Document doc) {
		return getChecked(doc, Info.SECTION_TYPE);
	}

	public static boolean anyCheckedElements(Document doc) {
		return anyChecked(doc, Info.ALL_TYPES);
	}

	public static boolean anyCheckedPrograms(Document doc) {
		return anyChecked(doc, Info.PROGRAM_TYPE);
	}

	public static boolean anyCheckedPages(Document doc) {
		return anyChecked(doc, Info.PAGE_TYPE);
	}

	public static boolean anyCheckedPages(Document doc,
			boolean includeSectionPages) {
		if (includeSectionPages) {
			return anyChecked(doc, Info.PAGE_TYPE);
		} else {
			return anyChecked(doc, Info.NON_SECTION_PAGE_TYPE);
		}
	}

	/**
	 * Builds an Info for each checked box that makeCheckedInfo accepts for requestedType, in
	 * document order; a null doc yields an empty list, never null.
	 */
	private static List getChecked(Document doc, int requestedType) {
		List ids = new ArrayList();
		if (doc == null)
			return ids;

		log.info("calling findCheckboxElements");
		Info checkedInfo = null;
		List checkboxList = findCheckboxElements(doc, true);
		for (int i = 0; i < checkboxList.size(); ++i) {
			ElementInfo elementInfo = (ElementInfo) checkboxList.get(i);
			log.info("calling makeCheckedInfo");
			checkedInfo = makeCheckedInfo(elementInfo, requestedType);
			if (checkedInfo != null)
				ids.add(checkedInfo);
		}
		log.info("done");
		return ids;

	}

	/**
	 * Returns null when id, checkType or sectionId is missing, or when the element's type is not
	 * accepted by requestedType. Any checkType value not named below becomes PAGE_TYPE. Example:
	 * checkType="sessionEntry", date="d", host="h", id="5", sectionId="2" with ALL_TYPES yields
	 * Info(7, "5", "2", "d", "h", packageId).
	 */
	private static Info makeCheckedInfo(ElementInfo elementInfo,
			int requestedType) {

		String sessionDate = null;
		String sessionHost = null;
		String id = elementInfo.getAttrValue("id");
		if (id == null) {
			log.error("id is null");
			return null;
		}

		String type = elementInfo.getAttrValue("checkType");
		if (type == null) {
			log.error("checkType is null");
			return null;
		}
		int iType = Info.NONE;
		// Matching ignores case, so "Program" and "program" both map to PROGRAM_TYPE.
		if (type.equalsIgnoreCase("program")) {
			iType = Info.PROGRAM_TYPE;
		} else if (type.equalsIgnoreCase("section")) {
			iType = Info.SECTION_TYPE;
		} else if (type.equalsIgnoreCase("webSession")) {
			iType = Info.WEB_SESSION_DATE_TYPE;
		} else if (type.equalsIgnoreCase("webHost")) {
			// Host entries carry the session date, and session entries carry both date and host;
			// every other type leaves both null.
			sessionDate = elementInfo.getAttrValue("date");
			iType = Info.WEB_SESSION_HOST_TYPE;
		} else if (type.equalsIgnoreCase("sessionEntry")) {
			sessionDate = elementInfo.getAttrValue("date");
			sessionHost = elementInfo.getAttrValue("host");
			iType = Info.WEB_SESSION_ENTRY_TYPE;
		} else {
			iType = Info.PAGE_TYPE;
		}
		// ALL_TYPES accepts every mapped type, and NON_SECTION_PAGE_TYPE accepts pages. No
		// element is ever mapped to ALL_TYPES or NON_SECTION_PAGE_TYPE.
		if (iType != requestedType && requestedType != Info.ALL_TYPES
				&& !(requestedType == Info.NON_SECTION_PAGE_TYPE && iType == Info.PAGE_TYPE))
			return null;
		else {
			String sectionId = elementInfo
					.getAttrValue("sectionId");
			// sectionId is required, while packageId is optional and may be null in the result.
			if (sectionId != null) {

				String packageId = elementInfo
						.getAttrValue("packageId");
				Info si = new Info(iType, id, sectionId, sessionDate,
						sessionHost, packageId);
				return si;
			} else {
				log.error("sectionId is null");
				return null;
			}
		}
	}

	/**
	 * Applies the same filtering as getChecked but returns on the first accepted element; the full
	 * checkbox list is still built first.
	 */
	private static boolean anyChecked(Document doc, int requestedType) {
		if (doc == null)
			return false;
		log.info("calling findCheckboxElements");
		List checkboxList = findCheckboxElements(doc, true);
		for (int i = 0; i < checkboxList.size(); ++i) {
			ElementInfo elementInfo = (ElementInfo) checkboxList.get(i);
			log.info("calling makeCheckedInfo");
			Info checkedInfo = makeCheckedInfo(elementInfo, requestedType);
			if (checkedInfo != null) {
				log.info("done");
				return true;
			}
		}
		log.info("done");
		return false;

	}

	/**
	 * Scans a DOM attribute map linearly, matching names without regard to case, and returns the
	 * first matching value or null.
	 */
	private static String getAttrValue(NamedNodeMap map, String name) {
		Attr a = null;
		for (int j = 0; j < map.getLength(); ++j) {
			a = (Attr) map.item(j);
			log.debug(new StringBuffer().append("Attribute ").append(j)
					.append(" is ").append(a.getName()).toString());
			if (name.equalsIgnoreCase(a.getName())) {
				return a.getValue();
			}
		}
		return null;
	}

	/**
	 * Filters Info objects by exact type. makeCheckedInfo never assigns ALL_TYPES or
	 * NON_SECTION_PAGE_TYPE, so those values select nothing here. Every list entry must be an
	 * Info, or the cast fails.
	 */
	public static List getElementsByType(List checkedElements, int type) {
		List results = new ArrayList();
		int len = checkedElements.size();
		Info info = null;
		for (int i = 0; i < len; ++i) {
			info = (Info) checkedElements.get(i);
			if (info.getType() == type) {
				results.add(info);
			}
		}
		return results;
	}

	/*---------------------------------------------------------*
	 *                         STATIC CLASSES                     * 
	 *---------------------------------------------------------*/
	private static class ElementInfo {
		private HashMap attrMap = null;

		private HTMLInputElement inputEl = null;

		/**
		 * Copies the element's attributes once, keyed by lowercased name, so later lookups ignore
		 * case. Attribute changes made after construction are not seen, and if two names differ
		 * only in case, the one later in the map wins.
		 */
		public ElementInfo(HTMLInputElement inputEl) {
			this.inputEl = inputEl;
			NamedNodeMap theAttrMap = inputEl.getAttributes();
			int len = theAttrMap.getLength();
			Attr a = null;
			this.attrMap = new HashMap(len);
			for (int i = 0; i < len; ++i) {
				a = (Attr) theAttrMap.item(i);
				attrMap.put(a.getName().toLowerCase(), a.getValue());
			}
		}

		public String getAttrValue(String attrName) {
			return (String) attrMap.get(attrName.toLowerCase());
		}

		public HTMLInputElement getInputElement() {
			return inputEl;
		}
	}

	/**
	 * Immutable record of one checked box. The constants serve both as element types and as
	 * request filters: ALL_TYPES and NON_SECTION_PAGE_TYPE are used only as filters, and NONE is
	 * the placeholder before a type is chosen.
	 */
	public static class Info {
		public final static int PAGE_TYPE = 0;

		public final static int PROGRAM_TYPE = 1;

		public final static int SECTION_TYPE = 2;

		public final static int ALL_TYPES = 3;

		public final static int NON_SECTION_PAGE_TYPE = 4;

		public final static int WEB_SESSION_DATE_TYPE = 5;

		public final static int WEB_SESSION_HOST_TYPE = 6;

		public final static int WEB_SESSION_ENTRY_TYPE = 7;

		public final static int NONE = -1;

		private String id = null;

		private String sectionId = null;

		private String sessionDate = null;

		private String sessionHost = null;

		private int type = PAGE_TYPE;

		private String packageId = null;

		/**
		 * Leaves the session date, session host and package id null.
		 */
		public Info(int type, String id, String sectionId) {
			this.type = type;
			this.id = id;
			this.sectionId = sectionId;
		}

		public Info(int type, String id, String sectionId, String sessionDate,
				String sessionHost, String packageId) {
			this.type = type;
			this.id = id;
			this.sectionId = sectionId;
			this.sessionDate = sessionDate;
			this.sessionHost = sessionHost;
			this.packageId = packageId;
		}

		public String getPackageId() {
			return packageId;
		}

		public String getSessionDate() {
			return sessionDate;
		}

		public String getSessionHost() {
			return sessionHost;
		}

		public int getType() {
			return type;
		}

		public String getId() {
			return id;
		}

		public String getSectionId() {
			return sectionId;
		}

		public String toString() {
			return new StringBuffer().append("type=").append(type).append(
					" id=").append(id).append(" sectionId=").append(sectionId)
					.append(" sessionDate=").append(sessionDate).append(
							" sessionHost=").append(sessionHost).append(
							" packageId=").append(packageId).toString();
		}
	}
}
