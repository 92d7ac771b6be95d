package com.pelnono.guiutils;

import java.awt.Font;
import java.util.Locale;

import junit.framework.TestCase;

/**
 * A style map's font under a Korean default locale: the stored font's style and size in SansSerif,
 * or null when none is stored, as in other locales.
 */
public class StyleMapTest extends TestCase
{
    public void testAKoreanLocaleKeepsStyleAndSizeAndAMissingFontIsNull()
    {
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.KOREAN);
        try {
            StyleMap styles = new StyleMap();
            assertNull(styles.getFont());
            styles.setFont(new Font("Serif", Font.BOLD, 14));
            assertEquals(new Font("SansSerif", Font.BOLD, 14), styles.getFont());
        } finally {
            Locale.setDefault(before);
        }
    }
}
