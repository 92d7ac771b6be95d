/*
 * Creates a SharingTransport by reflection from a class name given at run time, using that class's
 * no-argument constructor.
 */
package com.pelnono.platform.sharing;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SharingTransportFactory
{
    static Log log = LogFactory.getLog("com.pelnono.platform.sharing");

    public static SharingTransport getTransport(String implClassName)
    {
        // Stays null when the class cannot be found, accessed or instantiated; each case is only
        // logged, so callers must check the result for null.
        SharingTransport ret = null;

        try
        {
            Class clazz = Class.forName(implClassName);
            ret = (SharingTransport) clazz.newInstance();
        }
        catch (ClassNotFoundException e)
        {
            log.error("Couldn't load class " + implClassName, e);
        }
        catch (IllegalAccessException e)
        {
            log.error("Couldn't access class " + implClassName, e);
        }
        catch (InstantiationException e)
        {
            log.error("Couldn't instantiate class " + implClassName, e);
        }

        return ret;
    }
}
