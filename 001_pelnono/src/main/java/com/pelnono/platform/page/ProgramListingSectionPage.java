/*
 * Maintains a page's XML listing of programs, where each entry is a "program" child of the page
 * document's root. Each entry carries id, packageId, name, type and updateStatus attributes, plus
 * description, thumbImage, mimeType and downloadDomain children built by makeProgramElement.
 * Methods that read or edit the listing directly first load the page if needed, then lock the
 * shared page Document so that concurrent edits and lookups on the same page run one at a time.
 * Entries are added keyed by the config's URL in the id attribute, updated and looked up by
 * packageId, and found for removal by a case-insensitive name match.
 */
package com.pelnono.platform.page;

import com.pelnono.platform.program.PepperProgramConfig;

import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

public class ProgramListingSectionPage extends SectionPage {
	/**
	 * Attribute, not child element, that getProgramFromDisplayName matches against;
	 * makeProgramElement writes the display name under the same key.
	 */
	private static final String PROGRAM_NAME_EL = "name";

	public ProgramListingSectionPage(String id, String packageID) {
		
		super(id, packageID);
		
	}
	
	/**
	 * Appends an already built program element without any duplicate check and always returns
	 * true.
	 */
	public boolean addProgram( Element progElement) throws Exception {
		if ( ! isLoaded() ) {
			load();
		}
		Document doc = getPageData();
		synchronized (doc) {
			Element rootElement = doc.getRootElement();
			// A JDOM node can have only one parent, so the element is detached from wherever it
			// came from before being appended; addContent rejects content that is still attached
			// elsewhere.
			progElement.detach();
			rootElement.addContent(progElement);
		}

		return true;
	}
	
	/**
	 * @param config - program configuration object
	 * @param updateStatus
	 * @return false if program is already listed,  true after successfully added.
	 * @throws Exception
	 */
	public boolean addProgram( PepperProgramConfig config, String updateStatus) throws Exception {
		String id = config.getURL();
		if ( ! isLoaded() ) {
			load();
		}
		Document doc = getPageData();
		synchronized (doc) {
			Element rootElement = doc.getRootElement();
			
			// need to confirm that the program isn't already listed, don't add it twice
			List list = rootElement.getChildren("program");
			// Duplicates are found by comparing the trimmed id attribute with the config URL, so a
			// stored id of " prog1 " matches a URL of "prog1"; the URL itself is not trimmed.
			for ( int i = 0; i < list.size(); i++ ) {
				Element tmpElement = (Element)list.get(i);
				String tmpId = tmpElement.getAttributeValue("id");
				if ( tmpId != null && tmpId.trim().equals(id) ) {
					return false;
				}
			}

			// Only reached when no existing entry matched; the check and the add both run under
			// the document lock, so two callers cannot both add the same id.
			rootElement.addContent( makeProgramElement( config, updateStatus ) );
		}

		return true;
	}

	/**
	 * Updates the first listed program whose trimmed packageId equals the config's unique id and
	 * returns true, or returns false when none matches.
	 */
	public boolean modifyProgram( PepperProgramConfig config ) throws Exception {
		
		if ( ! isLoaded() ) {
			load();
		}
		String packageId = config.getUniqueId();
		
		Document doc = getPageData();
		synchronized (doc) {
			Element rootElement = doc.getRootElement();
			
			// find the listed program with the matching package id
			List list = rootElement.getChildren("program");
			Element progElement = null;
			for ( int i = 0; i < list.size(); i++ ) {
				progElement = (Element)list.get(i);
				String tmpId = progElement.getAttributeValue("packageId");
				if ( tmpId != null && tmpId.trim().equals(packageId) ) {
					log.debug( "in modifyProgram for package=" + packageId);
					List mimeTypeList = (List)(config.getObjectProperty( PepperProgramConfig.MIME_TYPES ));
					List downloadTypeList = (List)(config.getObjectProperty( PepperProgramConfig.DOWNLOAD_DOMAIN_TYPES ));
					// Existing mimeType and downloadDomain children are dropped first so the
					// config's lists replace them rather than add to them; the new copies go after
					// the entry's other children.
					progElement.removeChildren("mimeType");	
					progElement.removeChildren("downloadDomain");	
					
					Element newEl = null;
					if ( mimeTypeList != null ) {
						
						log.debug("in modifyProgram adding " + mimeTypeList.size() + " mimeType entries");
						
						for (int j = 0; j < mimeTypeList.size(); j++ ) {
							newEl = (Element) mimeTypeList.get(j);
							// Cloned because a JDOM element can have only one parent, which keeps
							// the config's own elements unattached and usable again on later
							// calls.
							progElement.addContent( (Element) newEl.clone() );
						}
					}
					if ( downloadTypeList != null ) {						
						log.debug("in modifyProgram adding " + downloadTypeList.size() + " downloadDomain entries");
						for (int j = 0; j < downloadTypeList.size(); j++ ) {
							newEl = (Element) downloadTypeList.get(j);
							progElement.addContent( (Element) newEl.clone() );
						}
					}
					Element thumbnailEl = progElement.getChild("thumbImage");
					String thumbImg = config.getThumbImage();
					// A null thumbnail leaves the current one untouched; otherwise the thumbImage
					// child is created if missing and its text is replaced.
					if ( thumbImg != null ) {
						log.debug("ProgramListingSectionPage updating thumbImage to " + thumbImg );
						if ( thumbnailEl == null ) {
							thumbnailEl = new Element("thumbImage");
							progElement.addContent( thumbnailEl );
						}
						thumbnailEl.setText(thumbImg);
					}
					return true;
				}
			}
		}
	
		return false;		
	}
	
	public void removeProgram(String programId) throws Exception {

		super.remove("program", programId, false);

	}
	
	/**
	 * Removes the given element by identity from the root's direct children; if it is not one of
	 * them, nothing changes and nothing is logged.
	 */
	public void removeProgram(Element progElement) throws Exception {
		
		if ( ! isLoaded() ) {
			load();
		}
		Document doc = getPageData();
		synchronized (doc) {
			Element rootElement = doc.getRootElement();
			
			boolean results = rootElement.removeContent(progElement);
			
			if ( results ) {
				log.debug("Program sucessfully removed from PLSP");
			}
		}
	}

	public void removeProgramFromDisplayName(String programDisplayName) throws Exception {

		// the name is an attribute, so the program is found by it and removed by its id
		Element program = getProgramFromDisplayName(programDisplayName);
		if (program != null) {
			removeProgram(program.getAttributeValue("id"));
		}

	}
	
	/**
	 * Calls remove for a "program" entry keyed by the page id and, only when that returns false,
	 * falls back to the superclass removePage.
	 */
	public void removePage( Page page ) throws Exception {
		boolean success = remove( "program", page.getId(), false );
		if ( success == false ) {
			super.removePage(page, false);
		}
	}
	
	/**
	 * Gets the program element whose name attribute matches the display name, ignoring case.
	 * 
	 * @param displayName
	 * @return the matching program element, or null if none is found
	 */
	public Element getProgramFromDisplayName( String displayName ) {
		// Returns the first match in document order; a null displayName never matches, and any
		// exception from loading is logged and turned into null.
		try {
			if ( ! isLoaded() ) {
				load();
			}
			Document doc = getPageData();
			synchronized (doc) {
				Element rootElement = doc.getRootElement();
				List pageChildren = rootElement.getChildren( "program" );
				for ( int i = 0; i < pageChildren.size(); i++ ) {
					Element el = (Element)pageChildren.get(i);
					String theChildValue = el.getAttributeValue( PROGRAM_NAME_EL);
					if ( theChildValue != null && theChildValue.equalsIgnoreCase( displayName) ) {
						return el;
					}
				}
				return null;
			}
		} catch (Exception e) {
			log.error("couldn't get program " + displayName, e);
		}
		return null;	
	}
	
	/**
	 * Gets the program element with the given packageId attribute.
	 * 
	 * @param packageID
	 * @return the matching program element, or null if none is found
	 */
	public Element getProgram( String packageID ) {
		try {
			if ( ! isLoaded() ) {
				load();
			}
			Document doc = getPageData();
			synchronized (doc) {
				Element rootElement = doc.getRootElement();
				List pageChildren = rootElement.getChildren( "program" );
				int size = pageChildren.size(); 
				for ( int i = 0; i < size; i++ ) {
					Element el = (Element)pageChildren.get(i);
					// Unlike modifyProgram, this compares the packageId attribute exactly, without
					// trimming, and a null packageID matches nothing.
					if ( packageID != null && packageID.equals( el.getAttributeValue( "packageId") ) ) {
						return el;
					}
				}
				return null;
			}
		} catch (Exception e) {
			log.error("Couldn't get program", e);
		}
		return null;	
	}

	
	@SuppressWarnings("unchecked")
	public static Element makeProgramElement( PepperProgramConfig config, String updateStatus ) {
		String id = null;
		try {
			id = config.getURL();
		} catch (Exception e) {
			log.error(e);
			return null;
		}
		String name = config.getDisplayName();
		String desc = config.getProgramDescription();
		String thumbImg = config.getThumbImage();
		
		String progType = config.getProgramType();
		
		List mimeTypeList = (List)(config.getObjectProperty( PepperProgramConfig.MIME_TYPES ));
		List downloadDomainList = (List)(config.getObjectProperty( PepperProgramConfig.DOWNLOAD_DOMAIN_TYPES ));

		Element programElement = new Element("program");
		programElement.setAttribute("id", id );
		programElement.setAttribute("packageId", config.getUniqueId() );
		
		programElement.setAttribute("name", name );
		programElement.setAttribute("type", progType );
		programElement.setAttribute("updateStatus", updateStatus );
		Element descElement = new Element("description");
		descElement.setText(desc);
		programElement.addContent( descElement );
		// Children are added in this order: description, thumbImage, then cloned mimeType and
		// downloadDomain elements; modifyProgram relies on those tag names when it replaces them.
		programElement.addContent( new Element("thumbImage").setText(thumbImg) );
		if ( mimeTypeList != null && mimeTypeList.size() > 0 ) {
			for ( int i = 0; i < mimeTypeList.size(); i++ ) {
				programElement.addContent( (Element) ((Element) mimeTypeList.get(i)).clone() );
			}
		}
		if ( downloadDomainList != null && downloadDomainList.size() > 0 ) {
			for ( int i = 0; i < downloadDomainList.size(); i++ ) {
				programElement.addContent( (Element) ((Element) downloadDomainList.get(i)).clone() );
			}
		}
		return programElement;
	}

}
