/*
 * Lazily creates one shared catalog of message strings from the resources.catalog.CommonStrings
 * bundle, loaded through this class's own class loader, and hands it out through getInstance.
 */
package com.pelnono.platform.program;

import com.pelnono.platform.i18n.MessageCatalog;

import java.util.MissingResourceException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** This class holds strings that get used in more than one place in
 *  the code, primarily for message strings . */
public class CommonStrings extends MessageCatalog
{
  private final static String LOG_NAME =
   "com.pelnono.platform.program";

  private static CommonStrings commonStrings = null;

  private static Log log =
        LogFactory.getLog(LOG_NAME);

  /**
   * Builds the catalog on the first call only. If the bundle is missing, the failure is logged as
   * fatal and null is returned, and the field stays null, so a later call tries again.
   */
  public static CommonStrings getInstance()
  {
	if (commonStrings == null)
	{
		ClassLoader classLoader = CommonStrings.class.getClassLoader();
		try
		{
			commonStrings = new CommonStrings("resources.catalog.CommonStrings", classLoader);
		}
		catch (MissingResourceException m)
		{
			log.fatal("CommonStrings.properties not found by ClassLoader - " + classLoader);
		}
	}

	return commonStrings;
  }

  /**
   * Private, so instances come only from getInstance, which catches the declared
   * MissingResourceException.
   */
  private CommonStrings(String baseName, ClassLoader classLoader)
   throws MissingResourceException
  {
    super(baseName, classLoader);
  }
}
