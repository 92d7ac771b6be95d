package com.pelnono.platform.xml;

import org.jdom.Text;
import org.jdom.filter.Filter;

/**
 * Filter out invalid content: newline chars and those with no text content
 *
 */
public class ElementWSFilter implements Filter {
    public ElementWSFilter() {
    }

    /**
     * Only Text nodes whose normalized text is empty or a single space are rejected, so
     * whitespace-only text drops out. Every other content type matches.
     */
    public boolean matches(Object o) {
        if (o instanceof Text) {
            String s = ((Text)o).getTextNormalize();  // normalized text, whitespace collapsed
            if (s.length() == 0 || s.equals(" ")) {
                return false;
            }
        }
        return true;
    }

    public boolean equals(Object obj) {
        return this == obj;
    }

    public boolean canAdd(Object o) {
        return true;
    }

    public boolean canRemove(Object o) {
        return true;
    }
}
