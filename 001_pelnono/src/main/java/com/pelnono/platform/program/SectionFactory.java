/*
 * Chooses the Section subclass from a type string. "web" builds a WebSection and "java" builds a
 * JavaSection, while null or any other value falls back to a plain Section.
 */
package com.pelnono.platform.program;

public class SectionFactory 
{

    public static Section createSection(String type, Section parentSection, PageMgr pageMgr) 
    {
        Section theSection = null;
        if (type != null && type.equals("web")) 
        {
            theSection = new WebSection(parentSection, pageMgr);
        } 
        else if (type != null && type.equals("java")) 
        {
            theSection = new JavaSection(parentSection, pageMgr);
        } 
        else 
        {
            theSection = new Section(parentSection, pageMgr);
        }
        return theSection;
    }
}
