package com.pelnono.platform.security;

import com.pelnono.platform.process.PepperClassLoader;
import com.pelnono.platform.program.ClientManager;

import java.awt.AWTPermission;
import java.io.File;
import java.io.FilePermission;
import java.net.SocketPermission;
import java.net.URL;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.Policy;
import java.security.cert.Certificate;
import java.util.List;
import java.util.PropertyPermission;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class loader of a package other than the binder when the Keeper runs with
 * <code>pepper.security</code>. Code loaded from inside the Pepper home directory may read the
 * Pepper home, read, write and delete in its own package directory, read system properties, use
 * the window system and open connections; anything else gets only the default policy's global
 * permissions. The binder's broader set is in {@link BinderClassLoader}.
 */
public class PackageClassLoader extends PepperClassLoader {
    static Log log = LogFactory.getLog("com.pelnono.platform.security");

    /**
     * Creates a new <code>PackageClassLoader</code>.
     *
     * @param urlList list of URLs to search for .jar or .class files; the first is the package's
     *                base directory
     * @param parent  the parent class loader for delegation
     */
    public PackageClassLoader(List urlList, ClassLoader parent) {
        super(urlList, parent);
    }

    /* (non-Javadoc)
     * @see java.security.SecureClassLoader#getPermissions(java.security.CodeSource)
     */
    protected final PermissionCollection getPermissions(CodeSource codesource) {
        log.debug("Called getPermissions() on PackageClassLoader: " + toString()
                + " with CodeSource: " + codesource);

        if (!BinderClassLoader.isInsidePepperHome(codesource.getLocation())) {
            log.info("PackageClassLoader codesource was not verified, assigning limited default global permissions: "
                    + codesource.getLocation());
            return Policy.getPolicy().getPermissions(new CodeSource((URL) null, (Certificate[]) null));
        }

        Permissions perms = new Permissions();
        String pepperHome = ClientManager.getInstance().getPepperHome();
        // read access below the Pepper home, and to the home itself (without its trailing separator)
        perms.add(new FilePermission(pepperHome + "-", "read"));
        perms.add(new FilePermission(pepperHome.substring(0, pepperHome.length() - 1), "read"));

        String baseDir = getBaseDirPath();
        if (baseDir != null) {
            // full access inside the package's own directory
            String dir = new File(baseDir).getAbsolutePath();
            perms.add(new FilePermission(dir + File.separator + "-", "read,write,delete"));
            perms.add(new FilePermission(dir, "read,write,delete"));
        }

        perms.add(new PropertyPermission("*", "read"));
        perms.add(new AWTPermission("*"));
        perms.add(new SocketPermission("*", "connect,resolve"));

        log.debug(">> Returning permissions: " + perms);
        return perms;
    }
}
