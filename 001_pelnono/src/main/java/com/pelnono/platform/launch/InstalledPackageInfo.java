/*
 * Holds the name, type, program id and package id read from one program element of the installed
 * program list. The package version is looked up on demand from the cached package descriptor. It
 * is never stored, so each call to getPackageVersion reads and parses package.ppld again.
 */
package com.pelnono.platform.launch;

import com.pelnono.platform.launch.cache.CacheManager;
import com.pelnono.platform.launch.jnlp.JNLPDescriptor;
import com.pelnono.platform.launch.jnlp.JNLPParseException;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Element;

/**
 * Class to capture information about the package, as provided from the installed program list
 */
public class InstalledPackageInfo {

    private String packageName;
    private String packageType;
    private String programId;
    private String packageId;
		private URL ppldURL;

		protected static Log log = LogFactory.getLog("com.pelnono.platform.launch");
		
    /**
     * With JDOM, absent attributes leave the matching field null; ppldURL is not set here.
     */
    public InstalledPackageInfo(Element programElt) {
        packageName = programElt.getAttributeValue("name");
        packageType = programElt.getAttributeValue("type");

        programId = programElt.getAttributeValue("id");
        packageId = programElt.getAttributeValue("packageId");
    }

    public String getPackageName() {
        return packageName;
    }

    public String getPackageType() {
        return packageType;
    }
    
    public String getProgramId() {
        return programId;
    }

    public String getPackageId() {
        return packageId;
    }

    public String getPackageVersion() {
    	// The path is the cache directory for packageId followed by /package.ppld.
    	String packagePPLDPath = CacheManager.getCachePackageDirectory(packageId) + "/package.ppld";
    	File packagePPLDFile = new File(packagePPLDPath);
    	JNLPDescriptor jnlpDesc = null; 
  		try {
  			jnlpDesc = new JNLPDescriptor(packagePPLDFile);
  		}
  		catch (FileNotFoundException fnfe) {
      	log.error("Could not find PPLD file at: " + packagePPLDPath, fnfe);
      	// A missing or unparsable descriptor is logged and yields an empty string, not null, so
      	// callers cannot tell the two failures apart.
      	return "";
      }
      catch (JNLPParseException jpe) {
      	log.error("Error parsing JNLP file at: " + packagePPLDPath, jpe);
      	return "";
      }
      
      // The version comes from the descriptor's application section.
      String packageVersion = jnlpDesc.getApplicationDesc().getPackageVersion(); 
    
    	return packageVersion;
    }
    
}
