// Stand-in for the browser engine's Java API (org.mozilla.jrex): a plain replacement, not a browser engine.
package org.mozilla.jrex.selection;

/**
 * The selection of a browser view, taken when it is asked for.
 */
public class JRexSelection {

    private String text;

    /**
     * Creates a selection holding the selected text.
     *
     * @param text the selected text, or null for none
     */
    public JRexSelection(String text) {
        this.text = text;
    }

    /**
     * Returns the selected text ("" when nothing is selected).
     *
     * @return the selected text
     */
    public String toString() {
        return text == null ? "" : text;
    }
}
