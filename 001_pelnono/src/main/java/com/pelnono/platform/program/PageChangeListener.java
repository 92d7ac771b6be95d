/*
 * Callbacks a listener receives for page lifecycle changes: creation, modification, removal,
 * moving between sections, reordering and display. There is also one callback for reporting
 * exceptions.
 */
package com.pelnono.platform.program;

import java.util.EventListener;

/**
 * Receives notifications about changes to pages.
 */
public interface PageChangeListener extends EventListener {
    public void pageCreated(PageChangeEvent event);

    public void pageModified(PageChangeEvent event);
    
    public void pageRemoved(PageChangeEvent event);
    
    public void pageMoved(PageChangeEvent event);
    
    public void pageDisplayed(PageChangeEvent event);
    
    public void pageReordered(PageChangeEvent event);
    
    public void errorOccurred(Exception e);
}
