package com.pelnono.platform.locker;

/**
 * One user's permission on a locker file, as kept in an {@link ACL}.
 * The permission is 0 = none, 1 = read, 2 = write, 3 = all; the user
 * name "everybody" stands for all users.
 */
public class ACLEntry {

	/** Names of the permission values, indexed by permission (0..3). */
	public static final String[] ACCESS_STRS = { "none", "read", "write", "all" };

	private String username;
	private int permissions;

	/**
	 * @param username the user this entry is for ("everybody" for all users)
	 * @param permissions 0 = none, 1 = read, 2 = write, 3 = all
	 */
	public ACLEntry(String username, int permissions) {
		this.username = username;
		this.permissions = permissions;
	}

	/**
	 * @return the user this entry is for
	 */
	public String getUsername() {
		return username;
	}

	/**
	 * @return the permission value, 0 = none, 1 = read, 2 = write, 3 = all
	 */
	public int getPermissions() {
		return permissions;
	}

	public String toString() {
		return username + ": " + ACCESS_STRS[permissions];
	}
}
