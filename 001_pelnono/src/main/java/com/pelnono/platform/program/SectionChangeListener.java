/*
 * Listener interface with two callbacks, each receiving a SectionEvent about a section change.
 */
package com.pelnono.platform.program;

import java.util.EventListener;

public interface SectionChangeListener extends EventListener 
{
    public void sectionChanging(SectionEvent event);
    public void sectionChanged(SectionEvent event);
}
