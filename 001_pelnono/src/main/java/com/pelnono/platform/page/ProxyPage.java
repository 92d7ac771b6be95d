/*
 * Acts as a page whose data lives in a page of another running package. The target package is
 * found lazily and then cached: for the "keeper" type it is the client manager's binder package,
 * and for other types it is the first package found of that type. Reads take and cache the first
 * document the target returns for the page id at the document root. Writes store the document
 * locally and push it to the target package.
 */
package com.pelnono.platform.page;

import com.pelnono.platform.program.ClientManager;
import com.pelnono.platform.program.PackageInstance;
import com.pelnono.platform.program.PackageLocator;
import com.pelnono.platform.util.NameValue;
import com.pelnono.platform.util.StringUtils;

import java.util.List;

import org.jdom.Document;

public class ProxyPage extends SectionPage {
	private String targetPackageType;
	private String targetPageID;
	private Document theDoc = null;
	private PackageInstance targetPackage;

	public ProxyPage( String packageID, String pageID, String targetPackageType, String targetPageID ) {
		super( pageID, packageID);

		this.targetPackageType = targetPackageType;
		this.targetPageID = targetPageID;		
	}
	public Document getPageData() {
		if (theDoc == null) {
			loadTargetPackage();
			// If the package is not running or has no such page, theDoc stays null and the lookup
			// is tried again on the next call.
			if ( targetPackage != null ) {
				List ret = targetPackage.findPages( targetPageID, "/" );
				if ( ret != null && ret.size() > 0 ) {
					theDoc = (Document)ret.get( 0 );
				}
			}
		}
		return theDoc;
	}

	public void setPageData(Document doc) {
		theDoc = doc;
		loadTargetPackage();
		if ( targetPackage != null ) {
			targetPackage.updatePage( targetPageID, doc );
		} else {
			log.error("Save failed, target package type " + targetPackageType + " not running");
		}
	}
	
	private void loadTargetPackage() {
		// Once a running package is found, it is kept for the life of this proxy and never looked
		// up again.
		if ( targetPackage == null ) {
			String targetPackageID = null;
			
			if ( targetPackageType.equals( KEEPER_TYPE ) ) {
				targetPackageID = ClientManager.getBinderPackageName();
			} else {
				List packageIDList = PackageLocator.findPackages( targetPackageType );
				if ( packageIDList.size() > 0 ) {
					// just use first one available
					NameValue nv = (NameValue)packageIDList.get(0);
					targetPackageID = (String)nv.getValue();
				}
			}
			if ( StringUtils.isBlank( targetPackageID ) == false ) {
				targetPackage = PackageLocator.findRunningPackage( targetPackageID );
			}
		}
	}
	
	private static final String DOCUMENT_XPATH = "/";
	private static final String KEEPER_TYPE = "keeper";
	
	public void save() throws Exception {
		loadTargetPackage();
		if ( targetPackage == null ) {
			throw new Exception("Save failed, target package type " + targetPackageType + " not running");
		}
		// Pushes the cached document, which is null if nothing was ever read or set.
		setPageData( theDoc );
	}
	
}
