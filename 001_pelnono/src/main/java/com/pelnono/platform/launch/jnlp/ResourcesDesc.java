/*
 * Collects jar references from a resources element. Each jar child with an href goes into jarList
 * in document order, and any also marked native="true" is copied into nativeResourceList. parse
 * rebuilds both lists, and the getters return them directly.
 */
package com.pelnono.platform.launch.jnlp;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Element;

public class ResourcesDesc
{

    ///////////////////////////////////////////////////////////////////////////////////
    //  PRIVATE INSTANCE DATA
    ///////////////////////////////////////////////////////////////////////////////////

    private ArrayList jarList;
    private ArrayList nativeResourceList;


    ///////////////////////////////////////////////////////////////////////////////////
    //  CONSTRUCTORS
    ///////////////////////////////////////////////////////////////////////////////////

    public ResourcesDesc(Element resourcesElement)
    {
        parse(resourcesElement);
    }



    ///////////////////////////////////////////////////////////////////////////////////
    //  PUBLIC METHODS
    ///////////////////////////////////////////////////////////////////////////////////

    public List getJarList()
    {
        return jarList;
    }



    public List getNativeResourceList()
    {
        return nativeResourceList;
    }



    ///////////////////////////////////////////////////////////////////////////////////
    //  PRIVATE METHODS
    ///////////////////////////////////////////////////////////////////////////////////

    private void parse(Element resourcesElement)
    {
        jarList = new ArrayList();
        nativeResourceList = new ArrayList();

        // Only direct jar children are scanned; other resource entries such as j2se are ignored.
        List jarElements = resourcesElement.getChildren("jar");
        Iterator i = jarElements.iterator();
        while (i.hasNext())
        {
            Element nextElement = (Element) i.next();
            
            Attribute hrefAttr = nextElement.getAttribute("href");
            Attribute nativeAttr = nextElement.getAttribute("native");

            // A jar without an href is skipped entirely, even if it is marked native.
            if (hrefAttr != null)
            {
                jarList.add(hrefAttr.getValue());
            }

            // Check for native flag
            if (hrefAttr != null && nativeAttr != null
                && nativeAttr.getValue().equalsIgnoreCase("true"))
            {
                // The native flag matches case-insensitively, so native="TRUE" counts. A native
                // jar therefore appears in both lists: <jar href="lib.jar" native="true"/> adds
                // "lib.jar" to each.
                nativeResourceList.add(hrefAttr.getValue());
            }
        }
    }
}
