/*
 * Finds an IPv4 address for the local machine. When Env.isPadOS() is true, the address string from
 * NetConfig is resolved. Otherwise the network interfaces are scanned in the order the platform
 * lists them, and the first non-loopback Inet4Address wins. InetAddress.getLocalHost() is used
 * only when the interface scan throws.
 */
package com.pelnono.platform.util;

import com.pelnono.platform.wifi.NetConfig;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Enumeration;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class InetUtils {

    static Log log = LogFactory.getLog("com.pelnono.platform.util");

    /**
     * @return the local IPv4 address, or null if none could be found
     */
    public static InetAddress getLocalHost() {
        InetAddress addr = null;
        if (Env.isPadOS()) {
            // on Pad, always use the WiFi IP addr
            String ipAddr = NetConfig.getInstance().getIPAddress();
            try {
                addr = InetAddress.getByName(ipAddr);
            }
            catch (UnknownHostException e) {
                // A failed lookup is logged, and null is returned.
                log.error("Couldn't get local IP address for - " + ipAddr);
            }
        }
        else {
            try {
                // A scan that finds only loopback or IPv6 addresses ends with addr still null, and
                // null is then returned without trying the getLocalHost fallback.
                Enumeration eni = NetworkInterface.getNetworkInterfaces();
                Enumeration eia = null;
                NetworkInterface ni = null;
                InetAddress ia = null;
                while (eni.hasMoreElements()) {
                    ni = (NetworkInterface) eni.nextElement();
                    eia = ni.getInetAddresses();
                    while (eia.hasMoreElements()) {
                        ia = (InetAddress) eia.nextElement();
                        if (ia.isLoopbackAddress()) {
                            continue;
                        }

                        log.debug("InetUtils.getLocalHost() found non-loopback address - " + ia);
                        if (ia instanceof Inet4Address) { // we want 4, not 6
                            addr = ia;
                            // This break leaves only the inner loop; the check below then returns
                            // from the outer loop.
                            break;
                        }
                    }
                    if (addr != null) {
                        return addr;
                    }
                }
            }
            catch (Exception e) {
                // Any exception from the scan lands here, such as a SocketException from listing
                // the interfaces.
                log.error("InetUtils.getLocalHost() couldn't get ip addr - " + e);
                try {
                    addr = InetAddress.getLocalHost();
                }
                catch (UnknownHostException uhe) {
                    log.error("InetUtils.getLocalHost() - " + uhe);
                }
            }
        }
        return addr;
    }

}
