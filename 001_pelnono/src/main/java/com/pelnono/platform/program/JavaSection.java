/*
 * A Section subclass that adds no behaviour; it forwards both constructor arguments.
 */
package com.pelnono.platform.program;

public class JavaSection extends Section {
    
    public JavaSection(Section parentSection, PageMgr pageMgr) {
        super(parentSection, pageMgr);
    }
    
    
}
