package com.pelnono.platform.launch.cache;

/**
 * An update policy that always reports an update as due.
 *
 * @see com.pelnono.platform.launch.cache.UpdatePolicy
 */

public class AlwaysUpdatePolicy implements UpdatePolicy {

  /**
   * This implementation always returns true.
   *
   * @param resource  The Resource that validity will be determined against.
   */
  public boolean isUpdateDue(Resource resource) {
    // The resource is never read, so this returns true even for a null argument.
    return true;
  }
}
