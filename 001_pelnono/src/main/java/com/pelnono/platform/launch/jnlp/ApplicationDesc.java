/*
 * Reads one application-desc element into three strings when the object is built: the main-class
 * attribute and the trimmed text of the packageVersion and requiredKeeperVersion children. Each
 * value stays null when its attribute or child is absent, and the getters return only what parse
 * stored.
 */
package com.pelnono.platform.launch.jnlp;

import org.jdom.Attribute;
import org.jdom.Element;

public class ApplicationDesc
{
    ///////////////////////////////////////////////////////////////////////////////////
    //  PRIVATE INSTANCE DATA
    ///////////////////////////////////////////////////////////////////////////////////

    private String mainClass = null;
    private String packageVersion = null;
    private String requiredKeeperVersion = null;



    ///////////////////////////////////////////////////////////////////////////////////
    //  CONSTRUCTORS
    ///////////////////////////////////////////////////////////////////////////////////

    public ApplicationDesc(Element applicationDescElement)
    {
        // The element must be non-null, since parse reads from it directly; there are no setters,
        // so the values are fixed after this call.
        parse(applicationDescElement);
    }



    ///////////////////////////////////////////////////////////////////////////////////
    //  PUBLIC METHODS
    ///////////////////////////////////////////////////////////////////////////////////

    public String getMainClass()
    {
        return mainClass;
    }



    public String getPackageVersion()
    {
        return packageVersion;
    }

    public String getRequiredKeeperVersion()
    {
        return requiredKeeperVersion;
    }



    ///////////////////////////////////////////////////////////////////////////////////
    //  PRIVATE METHODS
    ///////////////////////////////////////////////////////////////////////////////////

    private void parse(Element applicationDescElement)
    {
        Attribute mainClassAttr = applicationDescElement.getAttribute("main-class");
        if (mainClassAttr != null)
        {
            mainClass = mainClassAttr.getValue();
        }

        // getChildTextTrim reads a direct child only and trims surrounding whitespace, so
        // <packageVersion> 2.1 </packageVersion> gives "2.1".
        packageVersion = applicationDescElement.getChildTextTrim("packageVersion");
        requiredKeeperVersion = applicationDescElement.getChildTextTrim("requiredKeeperVersion");
    }
}
