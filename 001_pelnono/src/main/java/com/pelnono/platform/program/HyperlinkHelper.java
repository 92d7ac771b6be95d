/*
 * Resolves pepper-protocol links to pages of a program and launches packages that links point to,
 * keeping a process-wide record of which package ids are mid-launch. getPage looks a page id up in
 * the program's page index and loads that section's pages once on a miss. handlePPLDLink checks
 * the launch record and the process manager before it starts a launcher. setLaunchInProgress lets
 * callers set or clear the record.
 */
package com.pelnono.platform.program;

import com.pelnono.guiutils.GuiServicesProvider;
import com.pelnono.platform.launch.Launcher;
import com.pelnono.platform.page.PageInfo;
import com.pelnono.platform.process.PepperProcess;
import com.pelnono.platform.process.ProcessMgr;
import com.pelnono.platform.util.URLUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HyperlinkHelper {

	
	static Log log = LogFactory.getLog("com.pelnono.platform.program");
	private AbstractPepperProgram prog = null;
	public final static String PEPPER_PROTOCOL = "pepper";
	/**
	 * Shared by all callers and used as a set, with each key mapped to itself. A package id stays
	 * here from the start of a launch until setLaunchInProgress(id, false) or a launch failure
	 * removes it.
	 */
	private static HashMap inProgressMap = new HashMap();
	
	public HyperlinkHelper(AbstractPepperProgram prog) {
		this.prog = prog;
	}
	
	public static PageInfo getPage(AbstractPepperProgram prog, URL pepperURL) {
		if (!pepperURL.getProtocol().equalsIgnoreCase(PEPPER_PROTOCOL)) {
			return null;
		}
		
		// Drops the leading slash of the URL path, so a path of "/intro" gives page id "intro".
		String pageId = pepperURL.getPath().substring(1);     
		PageIndex pageIndex = prog.getPageIndex();                   
		PageIndex.PageInfo tempPageInfo = pageIndex.getPageInfo(pageId);      
		if (tempPageInfo == null) {                                     
			// On a miss, loads the pages of the section the URL points to and looks up once more;
			// a second miss is logged and yields null.
			prog.initPagesInSection(pepperURL);          
			tempPageInfo = pageIndex.getPageInfo(pageId);               
		}                                                               
		if (tempPageInfo != null) {                                             
			SectionPageMgr sectionPageMgr =                                         
				prog.getSectionMgr().getSectionPageMgr(tempPageInfo.getSection());
			PageInfo pageInfo = new PageInfo(                                       
					sectionPageMgr, tempPageInfo.getPage(), tempPageInfo.getIndex());
			pageInfo.setURL(pepperURL);              
			return pageInfo;                                                                          
		} else {                                                                        
			log.error("Could not find page for:" + pepperURL.toString());     
			return null;
		}
		
	}
	
	public static void setLaunchInProgress(String packageId, boolean state) {
		if (!state) {
			inProgressMap.remove(packageId);
		} else {
			inProgressMap.put(packageId, packageId);
		}
	}
	
	public static boolean isLaunchInProgress(String packageId) {
		if (inProgressMap != null) {
			return inProgressMap.containsKey(packageId);
		} else {
			return false;
		}
	}
	
	public static PepperProcess handlePPLDLink(URL theURL, String packageId,
			   String destSectionId, boolean fork) throws MalformedURLException {
		// look it up in process map, if it is already running then just assume the program will
		// take care of the link, if it is not running then launch it.
	    if (inProgressMap.get(packageId) !=null) {
	    	log.info(packageId + " launching in progress, can't launch again");
	    	return null;
	    }
	    GuiServicesProvider gsp = ClientManager.getInstance().getGuiServicesProvider();   
	    if (packageId != null) {
	    	// A package that is already running is returned as it is, after the busy animation
	    	// stops, instead of being launched a second time.
	    	PepperProgramProcess process = ProcessMgr.getInstance().getProcess(packageId);
	    	if (process != null) {
	    		log.info("package: " + packageId + " is already running and will not be launched");
	    		if (gsp != null) {
	    			gsp.animate(false);
	    		}
	    		return process;
	    	}
	    }
	    try {
	    	if (gsp != null) {
	    		gsp.animate(true, false);
	    	}
	    	// Marked before the launcher runs, so a second link for the same package that arrives
	    	// meanwhile returns null at the check above. On success nothing in this method removes
	    	// the mark.
	    	inProgressMap.put(packageId, packageId);
	    	Launcher launcher = ClientManager.getInstance().getPackageLauncher();
	    	launcher.setJnlpURL(theURL);
	    	launcher.setDestSectionId(destSectionId);
	    	launcher.setPackageId(packageId);
	    	// With fork the launch runs on its own thread and null comes back at once, so the
	    	// caller gets no process; without it doRun blocks and its process is returned.
	    	if (fork) {
	    		Thread launcherThread = new Thread(launcher);   
	    		launcherThread.start();
	    		return null;
	    	} else {
	    		PepperProcess theProcess = launcher.doRun();
	    		return theProcess;
	    	}
	    } catch (Exception le) {
	    	// Any failure while setting up or running the launcher clears the mark and stops the
	    	// animation, so a later link can try again; the method then returns null.
	    	log.error("Couldn't create launcher thread", le);
	    	inProgressMap.remove(packageId);
	    	if (gsp != null) {
	    		gsp.animate(false);                                       
	    	}
	    }
	    return null;
	}

    /**
     * Does basic validation of the supplied URL
     * @param theURL
     * @throws MalformedURLException
     */
    public static void validatePPLDURL(URL theURL)
            throws MalformedURLException {
        String errorMsg = "The ppldURL "
            + theURL.toString() + " must contain a queryString with packageId";
        HashMap map = URLUtils.parseQueryString(theURL);
        // An empty query and a packageId that is missing, empty or only whitespace all fail with
        // the same message.
        if (map == null || map.size() == 0) {
            throw new MalformedURLException(errorMsg);
        }
        String packageId = (String)map.get("packageId");
        if (packageId == null || packageId.trim().equals("")) {
            throw new MalformedURLException(errorMsg);
        }
    }           
	
	/**
	 * Encodes a sample pageId as a query string and runs it through URLUtils.parseQueryString
	 * without keeping the result.
	 */
	public static void main(String[] args) {   
        String queryString = "pageId=" + URLEncoder.encode("data/pages/Winter_1");     
        URLUtils.parseQueryString(queryString);
	}
}
