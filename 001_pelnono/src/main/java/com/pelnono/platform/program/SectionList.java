/*
 * Keeps sections in LinkedList order and mirrors them in a HashMap keyed by section id. Lookups by
 * id go straight to the map, while lookups by name or position scan the list. Each add override
 * hands the section this list's PageMgr and records its id. Each remove, and clear, also drops the
 * matching map entry. contains consults only the map, so the two views must stay in step.
 */
package com.pelnono.platform.program;

import java.util.HashMap;
import java.util.LinkedList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Ordered list of sections, also indexed by section id.
 */

public class SectionList extends LinkedList {

    static Log log = LogFactory.getLog("com.pelnono.platform.program");

    /**
     * Passed to every added section through setPageMgr. It stays null when the no-argument
     * constructor is used.
     */
    PageMgr pageMgr = null;

    /** a hashmap containing all the sections having sectionID as key */
    HashMap sectionMap = new HashMap();

    /** Constructor. */
    public SectionList()
    {
    }

    public SectionList(PageMgr pageMgr) 
    {
        this.pageMgr = pageMgr;
    }

    public Section getSection(int index) {
        return (Section)super.get(index);
    }

    public Section getSection(String sectionId) {
        return (Section)sectionMap.get(sectionId);
    }

    /**
     * Returns the first section in list order whose name equals sectionName, or null when none
     * does.
     */
    public Section getSectionByName(String sectionName) 
    {
        int size = size();
        Section section = null;
        for (int i=0; i < size; i++) 
        {
            section = getSection(i);
            if (section.getName().equals(sectionName)) {
                return section;
            }
        }
        return null;
    }

    /**
     * Scans the list in order. An unknown id logs an error and returns 0, which looks the same as
     * a match at the first position.
     */
    public int getIndex(String sectionId) 
    {
        int size = size();
        Section section = null;
        for (int i=0; i < size; i++)
        {
            section = getSection(i);
            if (section.getId().equals(sectionId)) 
            {
                return i;
            }
        }
        log.error("SHOULDN'T BE HERE!!!! SectionList");
        return 0;
    }

    /**
     * The section's PageMgr is set and its id registered before it goes into the list.
     */
    public boolean add(Object section) {
        Section theSection = (Section) section;
        theSection.setPageMgr(pageMgr);
        // A second section with the same id replaces the first in the map, but both stay in the
        // list.
        sectionMap.put(theSection.getId(), theSection);
        return super.add(theSection);
    }

    public void add(int index, Object section) {
        Section theSection = (Section) section;
        theSection.setPageMgr(pageMgr);
        sectionMap.put(theSection.getId(), theSection);
        super.add(index, section);
    }

    public void addFirst(Object section) {
        Section theSection = (Section) section;
        theSection.setPageMgr(pageMgr);
        sectionMap.put(theSection.getId(), theSection);
        super.addFirst(section);
    }

    public void addLast(Object section) {
        Section theSection = (Section) section;
        theSection.setPageMgr(pageMgr);
        sectionMap.put(theSection.getId(), theSection);
        super.addLast(section);
    }

    /**
     * Each section's own toString output, followed by a blank line.
     */
    public String toString()
    {
        StringBuffer outBuffer = new StringBuffer();
        for (int i=0; i < size(); i++)
        {
            Section section = getSection(i);
            outBuffer.append(section.toString());
            outBuffer.append("\n\n");
        }
        return outBuffer.toString();
    } // toString


    public void clear() {
        super.clear();
        sectionMap.clear();
    }

    /**
     * The map entry is dropped using the id of the section actually removed from that position.
     */
    public Object remove(int index) {
        Section section = (Section)super.remove(index);
        if (section != null) {
            sectionMap.remove(section.getId());
        }
        return section;
    }

    /**
     * The id leaves the map only when the list really held the object.
     */
    public boolean remove(Object object) {
        boolean results = super.remove(object);
        if (results) {
            sectionMap.remove(((Section)object).getId());
        }
        return results;
    }

    public Object removeFirst() 
    {
        Section section = (Section)super.removeFirst();
        if (section != null) 
        {
            sectionMap.remove(section.getId());
        }
        return section;
    }

    public Object removeLast() 
    {
        Section section = (Section)super.removeLast();
        if (section != null) 
        {
            sectionMap.remove(section.getId());
        }
        return section;
    }

    /**
     * Membership is decided by id through the map, so any Section whose id is registered counts as
     * contained. Objects that are not Sections never do.
     */
    public boolean contains(Object object)
    {
        if (object instanceof Section) 
        {
            Object value = sectionMap.get(((Section)object).getId());
            return value != null;
        }
        return false;
    }
}
