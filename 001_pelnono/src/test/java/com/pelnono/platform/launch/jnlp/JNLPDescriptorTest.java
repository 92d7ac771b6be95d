/*
 * Parses a fixed in-memory descriptor through the Reader constructor and checks the values each
 * descriptor class extracts from it. setUp builds the descriptor before each test method.
 * testHandle then compares the spec version, information texts, icon path, security flags, jar
 * list and main class with what the sample document holds. main runs the case with the JUnit text
 * runner.
 */
package com.pelnono.platform.launch.jnlp;

import java.io.StringReader;

import junit.framework.TestCase;
import junit.textui.TestRunner;

public class JNLPDescriptorTest extends TestCase
{
    /**
     * Fresh for each test method, since JUnit calls setUp before every one.
     */
    private JNLPDescriptor jnlpDescriptor;


    ///////////////////////////////////////////////////////////////////////////////////
    //  CONSTRUCTORS
    ///////////////////////////////////////////////////////////////////////////////////

    public JNLPDescriptorTest(String name)
    {
        super(name);
    }



    ///////////////////////////////////////////////////////////////////////////////////
    //  SETUP AND TEARDOWN METHODS
    ///////////////////////////////////////////////////////////////////////////////////

    protected void setUp()
    {
        System.out.println("JNLPDescriptorTest.setUp()");

        try
        {
            StringReader reader = new StringReader(getTestXMLDocument());

            // A failure is printed, not rethrown, so jnlpDescriptor stays null and testHandle then
            // fails at its first getter call.
            jnlpDescriptor = new JNLPDescriptor(reader);
        }
        catch (Exception jnlpe)
        {
            jnlpe.printStackTrace();
        }
    }



    ///////////////////////////////////////////////////////////////////////////////////
    //  UNITS TESTS
    ///////////////////////////////////////////////////////////////////////////////////

    public void testHandle()
    {
        System.out.println("JNLPDescriptorTest.testHandle()");

        // Spec version...
        assertTrue(jnlpDescriptor.getSpecVersion().equals("1.0+"));


        // Information...
        InformationDesc infoDesc = jnlpDescriptor.getInformationDesc();

        // Title and vendor come from trimmed child text, and the homepage string round-trips
        // through java.net.URL unchanged.
        assertTrue(infoDesc.getTitle().equals("Journal"));
        assertTrue(infoDesc.getVendor().equals("Sample Vendor Ltd."));
        assertTrue(infoDesc.getHomepageHref().toString().equals("http://www.vendor.example/"));

        // The sample has a default description, so both forms of getDescription return it rather
        // than the short text.
        assertTrue(infoDesc.getDescription().equals("A default description of the Journal goes here"));
        assertTrue(infoDesc.getDescription(InformationDesc.DESC_TYPE_DEFAULT).equals("A default description of the Journal goes here"));
        // The short, one-line and tooltip texts are padded with spaces in the XML; these equality
        // checks pass because parsing trims them.
        assertTrue(infoDesc.getDescription(InformationDesc.DESC_TYPE_SHORT).equals("A short description of the Journal goes here"));
        assertTrue(infoDesc.getDescription(InformationDesc.DESC_TYPE_ONE_LINE).equals("A one-line description of the Journal goes here"));
        assertTrue(infoDesc.getDescription(InformationDesc.DESC_TYPE_TOOLTIP).equals("A tooltip description of the Journal goes here"));

        // The icon element has no text, so its href attribute supplies this value instead of the
        // default path.
        assertTrue(infoDesc.getIconHref().equals("images/journal.jpg"));


        // Security...
        SecurityDesc securityDesc = jnlpDescriptor.getSecurityDesc();

        // The sample security element holds only all-permissions, so the second flag must be
        // false.
        assertTrue("all-permissions should be included", securityDesc.isAllPermissions());
        assertTrue("j2ee-application-client-permissions should NOT be included", 
                   !securityDesc.isJ2eeApplicationClientPermissions());


        // Resources...
        ResourcesDesc resourcesDesc = jnlpDescriptor.getResourcesDesc();

        // ArrayList.toString joins the entries in document order; the j2se element is not a jar
        // and is left out.
        assertTrue(resourcesDesc.getJarList().toString().equals("[journal.jar, samples.jar, jep-2.23.jar]"));


        // Application Desc
        ApplicationDesc applicationDesc = jnlpDescriptor.getApplicationDesc();

        // Only the main-class attribute is checked; ApplicationDesc does not read the argument
        // children.
        assertTrue(applicationDesc.getMainClass().equals("com.pelnono.programs.journal.Journal"));
    }

    private String getTestXMLDocument()
    {
        // Several elements here, such as offline-allowed, section, supportedModes and the argument
        // entries, are not read by any descriptor class and have no effect on the assertions.
        String testXMLDocument =
                "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                "<!-- *  JNLPDescriptorTest.xml * " +
                "*  Copyright(c) 2002, Sample Vendor Ltd." +
                " *  All rights reserved. * * " +
                "*  CONFIDENTIAL AND PROPRIETARY PROPERTY OF SAMPLE VENDOR LTD. * * " +
                "*  Test file for use with unit test JNLPDescriptorTest only! *-->" +
                "<jnlp spec=\"1.0+\">" +
                "    <information>" +
                "        <title>Journal</title>" +
                "        <vendor>Sample Vendor Ltd.</vendor>" +
                "        <homepage href=\"http://www.vendor.example/\"/>" +
                "        <description>A default description of the Journal goes here</description>" +
                "        <description kind=\"short\">          A short description of the Journal goes here        " +
                "</description>" +
                "        <description kind=\"one-line\">          A one-line description of the Journal goes here        " +
                "</description>" +
                "        <description kind=\"tooltip\">          A tooltip description of the Journal goes here        " +
                "</description>" +
                "        <icon href=\"images/journal.jpg\"              width=\"150\"              height=\"130\"" +
                "/>" +
                "        <offline-allowed/>" +
                "        <section>Tools</section>" +
                "        <supportedModes>0</supportedModes>" +
                "        <defaultMode>0</defaultMode>" +
                "    </information>" +
                "    <security>        <all-permissions/>    </security>" +
                "    <resources>" +
                "        <j2se version=\"1.3+\"/>" +
                "        <jar href=\"journal.jar\"/>" +
                "        <jar href=\"samples.jar\"/>" +
                "        <jar href=\"jep-2.23.jar\"/>" +
                "    </resources>" +
                "    <application-desc main-class=\"com.pelnono.programs.journal.Journal\">" +
                "        <argument>-version</argument>" +
                "        <argument>1.0</argument>" +
                "    </application-desc>" +
                "</jnlp>";

        return testXMLDocument;
    }


    ///////////////////////////////////////////////////////////////////////////////////
    //  MAIN TEST EXECUTION
    ///////////////////////////////////////////////////////////////////////////////////

    public static void main(String[] args)
    {
        TestCase testCase = new JNLPDescriptorTest("JNLPDescriptorTest");

        TestRunner.run(testCase);
    }
}
