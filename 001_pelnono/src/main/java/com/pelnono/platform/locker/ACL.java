package com.pelnono.platform.locker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Permissions are keyed by username, at most one per user. Iteration order follows HashMap and is
 * unspecified.
 */
public class ACL {
	
	private HashMap aclHash = new HashMap();
	
	
	/**
	 * Add/modify an ACLEntry in the ACL. If this entry
	 * already exists, it will be replaced with the
	 * the new ACLEntry.
	 */
	public void add(ACLEntry entry) {
		// Only the username and permission value are kept. A second add for the same user replaces
		// the first.
		aclHash.put(entry.getUsername(), new Integer(entry.getPermissions()));
	}
	
	
	/**
	 * Remove an ACLEntry from the ACL (ie. set permissions
	 * for a user to "none").
	 */
	public void remove(ACLEntry entry) {
		// Matches on username alone; the entry's permission value is ignored.
		aclHash.remove(entry.getUsername());
	}
	
	
	/**
	 * Iterate over the ACL, returning ACLEntries for
	 * each user. This iterator implementation supports
	 * calling <code>remove</code>, which will cause
	 * the corresponding user's permission to be set
	 * as "none" in the ACL.
	 */
	public Iterator iterator() {
		return new ACLIterator(aclHash.entrySet().iterator());
	}
	
	
	/**
	 * Get a list of users who have exactly the provided
	 * permission value.
	 */
	public String[] getUsers(int permission) {
		ArrayList userArr = new ArrayList();
		Iterator iter = iterator();
		while (iter.hasNext()) {
			ACLEntry entry = (ACLEntry)iter.next();
			// Exact equality, not a bit test.
			if (entry.getPermissions() == permission) {
				userArr.add(entry.getUsername());
			}
		}
		
		String[] ret = (String[])userArr.toArray(new String[0]);
		return ret;
	}
	
	
	/**
	 * Get a list of all users in the ACL.
	 */
	public String[] getUsers() {
		String[] ret = new String [aclHash.size()];
		Iterator iter = iterator();
		int i = 0;
		while (iter.hasNext()) {
			ACLEntry entry = (ACLEntry)iter.next();
			ret[i] = entry.getUsername();
			i++;
		}
		return ret;
	}
	
	
	/**
	 * Get an ACLEntry for the given username. If that
	 * user is not in the ACL, check for a user named "everybody".
	 * If that user doesn't exist, return a new ACLEntry with
	 * permission set to 0.
	 */
	public ACLEntry getACLEntry(String username) {
		// Used only when neither the user nor "everybody" is listed, so this method never returns
		// null. An exact match wins even if "everybody" was seen first.
		ACLEntry ret = new ACLEntry(username, 0);
		Iterator iter = iterator();
		while (iter.hasNext()) {
			ACLEntry entry = (ACLEntry)iter.next();
			if (entry.getUsername().equals(username)) {
				return entry;
			}
			if (entry.getUsername().equals("everybody")) {
				ret = entry;
			}
		}
		return ret;
	}
	
	
	/**
	 * Shortcut to get the permission bits for the provided
	 * username.
	 *
	 * @see #getACLEntry(String username)
	 */
	public int getPermissions(String username) {
		return getACLEntry(username).getPermissions();
	}
	
	
	/**
	 * Returns the ACLEntries in string form, each
	 * in brackets, delimited by spaces.
	 */
	public String toString() {
		StringBuffer buff = new StringBuffer();
		Iterator iter = iterator();
		while (iter.hasNext()) {
			buff.append("[" + (ACLEntry)iter.next() + "] ");
		}
		return buff.toString();
	}
	
	
	private class ACLIterator implements Iterator {
		private Iterator hashIter;
		private ACLIterator(Iterator iter) {
			hashIter = iter;
		}
		public boolean hasNext() {
			return hashIter.hasNext();
		}
		/**
		 * Builds a new ACLEntry on each call, so the ACL keeps no reference to the entries it
		 * hands out.
		 */
		public Object next() {
			Map.Entry mapEntry = (Map.Entry)hashIter.next();
			ACLEntry ret = new ACLEntry((String)mapEntry.getKey(), ((Integer)mapEntry.getValue()).intValue());
			return ret;
		}
		public void remove() {
			// Removes the underlying map entry, with the same effect as remove(ACLEntry).
			hashIter.remove();
		}
	}
	
	
}
