package com.pelnono.platform.launch.cache;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An update policy that looks at the last modified date on the remote resource to
 * determine if the cached resource should be used or downloaded again from the
 * network.
 *
 * @see com.pelnono.platform.launch.cache.UpdatePolicy
 */

public class LastModifiedUpdatePolicy implements UpdatePolicy {
  
  /** Logger object used throughout this package  */
  protected static Log log = LogFactory.getLog("com.pelnono.platform.launch");

  
  /**
   * Constructor takes no parameters.
   */
  public LastModifiedUpdatePolicy() {
  }


  /**
   * Implementation of this method compares the results of the
   * getCacheLastModified and getRemoteLastModified methods on the
   * Resource class.
   *
   * @param resource  The Resource that validity will be determined against.
   * @return boolean  True if the cached copy is older than the remote one;
   *                  false as well when the remote resource can't be reached.
   */
  public boolean isUpdateDue(Resource resource) {
    try {
      // Both timestamps must be non-null, since compareTo throws on null.
      Long cacheLastModified = resource.getCacheLastModified();
      Long remoteLastModified = resource.getRemoteLastModified();

      // Equal timestamps count as up to date; only a strictly newer remote copy makes an update
      // due.
      boolean results = (cacheLastModified.compareTo(remoteLastModified) < 0);
      log.debug("updateDue is " + results + " for " + resource.getResourceName());
      return results;
      
    } catch (IOException ioe) {

      String msg = "Network problem encountered when checking remote resource" +
        " for updating.  Update will not be performed at this time.";
      log.info(msg);
      // A network failure keeps the cached copy in use rather than blocking the launch.
      return false;
    }
  }
}
