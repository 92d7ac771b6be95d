/*
 * Records which permission requests a security element makes, as two booleans fixed at
 * construction.
 */
package com.pelnono.platform.launch.jnlp;

import org.jdom.Element;

public class SecurityDesc
{

    ///////////////////////////////////////////////////////////////////////////////////
    //  PRIVATE INSTANCE DATA
    ///////////////////////////////////////////////////////////////////////////////////

    private boolean allPermissions = false;
    private boolean j2eeApplicationClientPermissions = false;



    ///////////////////////////////////////////////////////////////////////////////////
    //  CONSTRUCTORS
    ///////////////////////////////////////////////////////////////////////////////////

    public SecurityDesc(Element securityElement)
    {
        // Runs parse immediately; there are no setters, so the flags never change afterwards.
        parse(securityElement);
    }



    ///////////////////////////////////////////////////////////////////////////////////
    //  PUBLIC METHODS
    ///////////////////////////////////////////////////////////////////////////////////

    public boolean isAllPermissions()
    {
        return allPermissions;
    }



    public boolean isJ2eeApplicationClientPermissions()
    {
        return j2eeApplicationClientPermissions;
    }



    ///////////////////////////////////////////////////////////////////////////////////
    //  PRIVATE METHODS
    ///////////////////////////////////////////////////////////////////////////////////

    private void parse(Element securityElement)
    {
        // Presence alone decides each flag, so an empty <all-permissions/> child sets
        // allPermissions and content or attributes are not read. The element must be non-null, and
        // each flag is false when its child is absent.
        allPermissions = securityElement.getChild("all-permissions") != null;
        j2eeApplicationClientPermissions = securityElement.getChild("j2ee-application-client-permissions") != null;
    }
}
