/*
 * Holds one tracked page element's xpath identity and a modified flag; FormElementManager creates
 * it unmodified and sets it modified when a DOM event reports a change.
 */
package com.pelnono.guiutils.browser;

public class ElementInfo 
{
    private String xPath = null;
    private boolean modified = false;
    
    public ElementInfo(String xPath, boolean modified)
    {
        this.xPath = xPath;
        this.modified = modified;
    }
    
    public boolean getModified() {
        return modified;
    }
    public void setModified(boolean modified) {
        this.modified = modified;
    }
    
    public String getXPath() {
        return xPath;
    }
 
    public String toString()
    {
        return "xPath:"+xPath+",modified:"+modified;
    }
}
