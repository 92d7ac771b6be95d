package com.pelnono.platform.mdns;

import com.pelnono.platform.util.Env;

import junit.framework.TestCase;

public final class MDNSServiceTest extends TestCase {

	// local service test data
	public static final String TEST_NAME1 = "Ted Nugent";
	/**
	 * The dot exercises escaping on registration and the round trip in testNameEscaping().
	 */
	public static final String TEST_NAME2 = "Ozzy.Osbourne";	
	/**
	 * The length exceeds MAX_INSTANCE_NAME_LEN of 50, so escapeName() truncates it.
	 */
	public static final String LONG_NAME = "This is a really long instance name that will get truncated by the escapeInstanceName() method";
	public static final String TEST_TYPE = "_pepper._tcp.local.";	
	public static final String TEST_DESC = "Pepper Service description";
	public static final int TEST_PORT1 = 2112;
	public static final int TEST_PORT2 = 5150;
	public static final int TEST_PORT3 = 31337;
	
	// instance of the mDNS service to test
	private static MDNSService mdns = null;

	/**
	 * Private empty constructor for creating the MDNSServiceTest class.
	 */
	private MDNSServiceTest() {
	}

	/**
	 * Constructor for instantiating an MDNSServiceTest class.
	 * @param name The name of the test.
	 */
	public MDNSServiceTest(String name) throws Exception {

		super(name);
		
		System.out.println("name ctor called");
		
		// get a singleton instance of an MDNS service
		if (mdns == null)
			mdns = MDNSService.getInstance();
	}

	/**
	 * Test registerService() with plain, escaped and overly long names. It needs a non-loopback
	 * IPv4 interface and sends mDNS multicast on it, so the build leaves it out (see README,
	 * "Left out of the build").
	 */
	public void testRegisterService() throws Exception {

		Env.initialize();
		assertTrue("no IPv4 interface for mDNS", mdns.init());
		try {
			// name collision should get handled by JMDNS and
			// appended to the name if the service already exists.
			// The three names cover a plain name, a dotted name and an over-long name.
			String name = mdns.registerService(TEST_NAME1, TEST_TYPE, TEST_DESC, TEST_PORT1);
			assertTrue(name, name.startsWith(TEST_NAME1));
			name = mdns.registerService(TEST_NAME2, TEST_TYPE, TEST_DESC, TEST_PORT2);
			assertTrue(name, name.startsWith("Ozzy\\.Osbourne"));
			name = mdns.registerService(LONG_NAME, TEST_TYPE, TEST_DESC, TEST_PORT3);
			assertTrue(name, name.startsWith("This is a really long instance name that will get "));
		} finally {
			mdns.shutdown();
		}
	}
	
	/**
	 * Test the extended name class escaping functions.
	 */
	public void testNameEscaping() throws Exception {

		String escapedName1 = MDNSService.escapeName(TEST_NAME2, false);
		String escapedName2 = MDNSService.escapeName(LONG_NAME, false);		
		assertEquals("Ozzy\\.Osbourne", escapedName1);
		// cut to its first 50 characters
		assertEquals("This is a really long instance name that will get ", escapedName2);

		// Since "Ozzy.Osbourne" is under 50 characters, unescaping should give back the original
		// name exactly.
		String unescapedName1 = MDNSService.unescapeName(escapedName1);
		assertEquals(TEST_NAME2, unescapedName1);
	}
}
