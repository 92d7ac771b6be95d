package com.pelnono.platform.chat.toc;

import java.util.ArrayList;

import junit.framework.TestCase;

/**
 * Tests for TocSetConfigMsg. DATA2 shows the expected order, with each group line followed by that
 * group's buddy lines.
 */
public class TocSetConfigMsgTest extends TestCase {

	// **************************************************************** CLASS
	// DATA

	private static final byte[] HEADER1 = { 0x2a, 0x02, (byte) 0x01,
			(byte) 0x00, (byte) 0x00, (byte) 0x2d };
	private static final byte[] HEADER2 = { 0x2a, 0x02, (byte) 0x00,
			(byte) 0x0f, (byte) 0x00, (byte) 0x6e };

	/**
	 * GROUPS1 entries pair by position with BUDDIES1, BUDDIES2 and BUDDIES3. For example, "Work"
	 * takes jake, kenny and chef, as in DATA2.
	 */
	private static final String[] GROUPS1 = { "Work", "School", "Friends" };
	private static final String[] BUDDIES1 = { "jake", "kenny", "chef" };
	private static final String[] BUDDIES2 = { "walter", "miles" };
	private static final String[] BUDDIES3 = { "nadia", "petra", "alien" };

	private static final String DATA1 = "toc_set_config {m 1\n"
			+ "g Work\n" + "g School\n" + "g Friends" + "}\0";
	private static final String DATA2 = "toc_set_config {m 1\n"
			+ "g Work\n" + "b jake\n" + "b kenny\n" + "b chef\n"
			+ "g School\n" + "b walter\n" + "b miles\n" + "g Friends\n"
			+ "b nadia\n" + "b petra\n" + "b alien" + "}\0";

	// ********************************************************* PUBLIC INSTANCE
	// METHODS

	/**
	 * Builds up the group list for a config message that contains only the
	 * config mode and groups lists.
	 */
	public void testGroupsOnly() {
		ArrayList groups = null;
		ArrayList userList = null;
		ArrayList permitList = null;
		ArrayList denyList = null;

		// Build up our group list.
		groups = new ArrayList();

		for (int i = 0; i < GROUPS1.length; i++) {
			groups.add(GROUPS1[i]);
		}
	}

	/**
	 * Builds one buddy list per group, in the same order as GROUPS1.
	 */
	public void testGroupsAndBuddies() {
		ArrayList groups = null;
		ArrayList groupUsers = null;
		ArrayList buddies = null;
		ArrayList userList = null;
		ArrayList permitList = null;
		ArrayList denyList = null;
		int i = 0;

		// Build up our group list.
		groups = new ArrayList();

		// These will contain each of the users in each of the respective
		// groups.
		groupUsers = new ArrayList();

		for (i = 0; i < GROUPS1.length; i++) {
			groups.add(GROUPS1[i]);
		}

		// Add our first set of users.
		buddies = new ArrayList();

		for (i = 0; i < BUDDIES1.length; i++) {
			buddies.add(BUDDIES1[i]);
		}

		// The position in groupUsers has to match the group's position in groups, because nothing
		// else links a list to its group.
		groupUsers.add(buddies);

		// Set the next set of buddies.
		buddies = new ArrayList();

		for (i = 0; i < BUDDIES2.length; i++) {
			buddies.add(BUDDIES2[i]);
		}

		groupUsers.add(buddies);

		// Set the last user list.
		buddies = new ArrayList();

		for (i = 0; i < BUDDIES3.length; i++) {
			buddies.add(BUDDIES3[i]);
		}

		groupUsers.add(buddies);
	}

}
