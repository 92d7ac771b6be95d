package com.pelnono.platform.mdns;

import java.util.List;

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
	 * Test registerService() with plain, escaped and overly long names.
	 */
	public void testRegisterService() throws Exception {

		if (mdns == null) {
			
			System.out.println("mdns is not set!!");
		} else {

			// name collision should get handled by JMDNS and
			// appended to the name if the service already exists.
			mdns.registerService(TEST_NAME1, TEST_TYPE, TEST_DESC, TEST_PORT1);
			// The three names cover a plain name, a dotted name and an over-long name. Results are
			// only printed, never asserted.
			mdns.registerService(TEST_NAME2, TEST_TYPE, TEST_DESC, TEST_PORT2);			
			mdns.registerService(LONG_NAME, TEST_TYPE, TEST_DESC, TEST_PORT3);			
			
			// get a list of services
			List services = mdns.getServiceNames(TEST_TYPE);
			if (services != null) {

				System.out.println("ServiceList is - " + services);				
			}			
		}
	}
	
	/**
	 * Test the extended name class escaping functions.
	 */
	public void testNameEscaping() throws Exception {

		String escapedName1 = MDNSService.escapeName(TEST_NAME2, false);
		String escapedName2 = MDNSService.escapeName(LONG_NAME, false);		
		System.out.println("EscapedName1 is " + escapedName1);
		System.out.println("EscapedName2 is " + escapedName2);

		// Since "Ozzy.Osbourne" is under 50 characters, unescaping should give back the original
		// name exactly.
		String unescapedName1 = MDNSService.unescapeName(escapedName1);
		System.out.println("UnscapedName1 is " + unescapedName1);
	}
}
