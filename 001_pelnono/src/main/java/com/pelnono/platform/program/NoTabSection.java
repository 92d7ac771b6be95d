package com.pelnono.platform.program;

/**
 * A section without a tab that functions as a grouping device.
 */
public class NoTabSection extends Section {

    public NoTabSection(Section parentSection, PageMgr pageMgr) {
        super(parentSection, pageMgr);
    }

    /**
     * Top-level form with no parent section.
     */
    public NoTabSection(PageMgr pageMgr) {
        super(null, pageMgr);
    }

}
