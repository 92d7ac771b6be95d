package com.pelnono.guiutils;

import junit.framework.TestCase;

/**
 * Tabs added after removeAll: the one added selected is the group's selection, and the removed
 * ones are free of the group.
 */
public class TabButtonGroupTest extends TestCase
{
    public void testRemoveAllLetsGoOfTheSelectionAndTheButtons()
    {
        TabButtonGroup group = new TabButtonGroup();
        TabButton old = new TabButton("Old");
        old.setSelected(true);
        group.add(old, 0);
        group.removeAll();

        TabButton first = new TabButton("First");
        TabButton second = new TabButton("Second");
        second.setSelected(true);
        group.add(first, 0);
        group.add(second, 1);
        assertTrue(second.isSelected());
        assertEquals(1, group.getSelectedIndex());

        // the removed tab no longer deselects the group's tabs
        old.setSelected(true);
        assertTrue(second.isSelected());
    }
}
