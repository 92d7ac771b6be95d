package com.pelnono.platform.program;

import java.util.List;

/*
 * Adds objects to the current page.
 */
public interface ObjectAdder {

    /*
     * Adds objects for the given selector to the page list.
     */
    public void addToCurrentPage(final Object selector, List pageList);
}
