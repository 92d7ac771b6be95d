package com.pelnono.platform.program;

import java.util.EventObject;

/**
 * Event to indicate a section change event.
 */
public class SectionEvent extends EventObject
{

    private Section m_prevSection;
    private Section m_newSection;

    /**
     * Constructs a section event given the current section and
     * previous section.
     *
     * @param source The object originating the event.
     * @param prevSection The section that is being left.
     * @param newSection The section that is being entered (or is now active).
     */
    public SectionEvent(Object source, Section prevSection, Section newSection)
    {
        // EventObject rejects a null source with IllegalArgumentException.
        super(source);
        // Both sections are stored as given; neither is checked for null.
        m_prevSection = prevSection;
        m_newSection = newSection;
    } // CONSTRUCTOR


    /**
     * The section that is being left.
     */
    public Section getPreviousSection()
    {
        return(m_prevSection);
    } // getPreviousSection


    /**
     * The section that is being entered (or is now active).
     */
    public Section getNewSection()
    {
        return(m_newSection);
    } // getNewSection

} // SectionEvent
