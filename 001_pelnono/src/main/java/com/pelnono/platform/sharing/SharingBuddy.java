package com.pelnono.platform.sharing;

/**
 * A SharingBuddy is someone a package is shared with. Its info is either a chat
 * <code>BuddyInfo</code> (an IM or LAN buddy) or a String (an e-mail address or a
 * raw buddy ID); see {@link BuddyUtils#getBuddyID(SharingBuddy)}.
 */
public class SharingBuddy {

	private Object info;

	/**
	 * Get the buddy's info.
	 *
	 * @return a BuddyInfo or a String, or null if none was set
	 */
	public Object getInfo() {
		return info;
	}

	/**
	 * Set the buddy's info.
	 *
	 * @param info a BuddyInfo or a String (e-mail address or buddy ID)
	 */
	public void setInfo(Object info) {
		this.info = info;
	}
}
