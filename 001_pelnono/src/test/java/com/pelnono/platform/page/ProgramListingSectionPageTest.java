package com.pelnono.platform.page;

import junit.framework.TestCase;

/**
 * A program listing's program, as makeProgramElement writes it, found and removed by its display
 * name.
 */
public class ProgramListingSectionPageTest extends TestCase
{
    public void testAProgramIsFoundAndRemovedByItsDisplayName() throws Exception
    {
        ProgramListingSectionPage programs = new ProgramListingSectionPage("data/programs", null);
        assertEquals("WebBrowser-1",
            programs.getProgramFromDisplayName("web browser").getAttributeValue("packageId"));

        programs.removeProgramFromDisplayName("Web Browser");
        assertNull(programs.getProgram("WebBrowser-1"));
    }
}
