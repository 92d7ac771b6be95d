package com.pelnono.platform.launch;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Contains information found in the XML document that specifies update URLs for the pad2 or pad3
 * repository and also the version of the XML document.
 * 
 */
public class RepositoryInfo {
	private static final String VERSION_EL = "version";
	private static final String UPDATER_URLS_EL = "updaterURLs";
	private static final String PAD2_EL = "pad2";
	private static final String PAD3_EL = "pad3";
	private static final String NEXT_REPO_EL = "nextRepository";
	private static final String PUP_CONF_EL = "pupConf";
	private static final String YUM_CONF_EL = "yumConf";
	private static final String YUM_UPDATE_EL = "yumUpdatesConf";

	String version = "";
	String pad2NextRepository = "";
	String pad2PupConf = "";
	String pad3NextRepository = "";
	String pad3PupConf = "";
	String pad3YumConf = "";
	String pad3YumUpdatesConf = "";

	/**
	 * Constructor
	 * 
	 * @param doc the Document that's to be parsed
	 */
	public RepositoryInfo(Document doc) {

		// Each field stays "" only when its parent element is absent. getChildText returns null
		// for a missing child, so a missing version, or a present pad element lacking a child,
		// leaves null.
		Element root = doc.getRootElement();
		version = root.getChildText(VERSION_EL);
		Element temp = root.getChild(UPDATER_URLS_EL);

		// Without updaterURLs, every URL field keeps "".
		if (temp != null) {
			Element pad2 = temp.getChild(PAD2_EL);

			if (pad2 != null) {
				pad2NextRepository = pad2.getChildText(NEXT_REPO_EL);
				pad2PupConf = pad2.getChildText(PUP_CONF_EL);
			}

			Element pad3 = temp.getChild(PAD3_EL);

			if (pad3 != null) {
				pad3NextRepository = pad3.getChildText(NEXT_REPO_EL);
				pad3PupConf = pad3.getChildText(PUP_CONF_EL);
				pad3YumConf = pad3.getChildText(YUM_CONF_EL);
				pad3YumUpdatesConf = pad3.getChildText(YUM_UPDATE_EL);
			}
		}
	}
}
