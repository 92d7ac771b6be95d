package com.pelnono.platform.security;

import com.pelnono.platform.process.PepperClassLoader;
import com.pelnono.platform.program.ClientManager;
import com.pelnono.platform.util.Env;

import java.awt.AWTPermission;
import java.io.File;
import java.io.FilePermission;
import java.io.IOException;
import java.io.SerializablePermission;
import java.lang.reflect.ReflectPermission;
import java.net.NetPermission;
import java.net.SocketPermission;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.Policy;
import java.security.SecurityPermission;
import java.security.cert.Certificate;
import java.util.List;
import java.util.PropertyPermission;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Grants a broad permission set to code loaded from inside the Pepper home directory, and only the
 * default policy's global permissions to anything else.
 */
public class BinderClassLoader extends PepperClassLoader {
    static Log log = LogFactory.getLog("com.pelnono.platform.security");

    /**
     * Creates a new <code>BinderClassLoader</code> instance.
     * 
     * @param urlList
     *                list of URLs to search for .jar or .class files
     * @param parent
     *                the parent class loader for delegation
     */
    public BinderClassLoader(List urlList, ClassLoader parent) {
        super(urlList, parent);
    }

    /* (non-Javadoc)
     * @see java.security.SecureClassLoader#getPermissions(java.security.CodeSource)
     */
    protected final PermissionCollection getPermissions(CodeSource codesource) {
        // Final, so subclasses cannot change which code receives the broad grant.
        log.debug("Called getPermissions() on BinderClassLoader: " + toString());
        log.debug("   ...with CodeSource: " + codesource.toString());

        URL codebase = codesource.getLocation();
        boolean codebaseVerified = false;

        // Verify that we haven't altered the Codebase to point to
        // somewhere other than within the Pepper Home directory.
        codebaseVerified = isInsidePepperHome(codebase);

        Permissions perms = new Permissions();

        if (codebaseVerified) {
            // CodeSource is inside the Pepper Home directory; give it all necessary permissions.
            log.debug("BinderClassLoader codesource was verified, assigning normal permissions");

            // Read and execute apply to every file. Write and delete are limited to home and, on
            // padOS, the listed paths.
            perms.add(new FilePermission("<<ALL FILES>>", "read, execute" ));
        	
            String pepperHome = ClientManager.getInstance().getPepperHome();

            // give it full access to everything below home, and to home itself
            // without its last character (presumably a trailing path separator)
            perms.add(new FilePermission(
                    pepperHome + "-", "read,write,delete,execute"));
            // A "-" permission covers everything below a directory but not the directory itself,
            // which needs this second entry.
            perms.add(new FilePermission(pepperHome.substring(0, pepperHome.length() - 1), "read,write,delete,execute"));

            if (Env.isPadOS()) {
                // give it access to common padOS-specific folders
                perms.add(new FilePermission("/opt/Pictures/-", "read,write,delete"));
                perms.add(new FilePermission("/opt/Pictures", "read,write,delete"));
                perms.add(new FilePermission("/opt/Music/-", "read,write,delete"));
                perms.add(new FilePermission("/opt/Music", "read,write,delete"));
                perms.add(new FilePermission("/opt/Video/-", "read,write,delete"));
                perms.add(new FilePermission("/opt/Video", "read,write,delete"));
                perms.add(new FilePermission("/opt/Downloads/-", "read,write,delete"));
                perms.add(new FilePermission("/opt/Downloads", "read,write,delete"));
                // give it read/write access to /dev/pepperIR
                perms.add(new FilePermission("/dev/pepperIR", "read,write"));
                // give it read/write access to /etc/pup/pup.conf
                perms.add(new FilePermission("/etc/pup/pup.conf", "read,write"));
                // give it read/write access to /etc/yum.repos.d/pepperpad.repo
                perms.add(new FilePermission("/etc/yum.repos.d/pepperpad.repo", "read,write"));
                // give it read/write access to /etc/yum.repos.d/pepperpad-updates.repo
                perms.add(new FilePermission("/etc/yum.repos.d/pepperpad-updates.repo", "read,write"));
                // give it read write to /etc/pad-sleep.conf
                perms.add(new FilePermission("/etc/pad-sleep.conf", "read,write"));
                // give it read write to /etc/resolv.conf
                perms.add(new FilePermission("/etc/resolv.conf", "read,write"));
            }

            // give it access to all system properties
            perms.add(new PropertyPermission("*", "read,write"));
            // give it access to all runtime actions
            perms.add(new RuntimePermission("*"));
            // give it access to all properties relating to the Abstract Windowing Toolkit
            perms.add(new AWTPermission("*"));
            // give it arbitrary permission relating to the security infrastructure
            perms.add(new SecurityPermission("*"));
            // give it access to open all sockets
            perms.add(new SocketPermission("*:1-", "accept,listen,connect,resolve"));
            // give it socket access to all hosts
            perms.add(new SocketPermission("*", "accept,listen,connect,resolve"));
            // give it all network permissions
            perms.add(new NetPermission("*") );
            // give it all serialization permissions
            perms.add(new SerializablePermission("*") );
            // give it all reflection permissions
            perms.add(new ReflectPermission("*") );

        } else {
            // CodeSource is outside of Pepper Home; give it only the default policy permissions.
            log.info("BinderClassLoader codesource was not verified, assigning limited default global permissions");
            log.info("  ...codesource.getLocation(): " + codesource.getLocation());
            log.info("  ...codebase.getProtocol(): " + codebase.getProtocol());
            log.info("  ...codebase.getPath(): " + codebase.getPath());

            Policy defaultPolicy = Policy.getPolicy();
            // A CodeSource with no location and no certificates gets only what the policy grants
            // to all code.
            CodeSource admincodesource = new CodeSource((URL) null,
                    (Certificate[]) null);
            perms = (Permissions) defaultPolicy
                    .getPermissions(admincodesource);
        }

        log.debug(">> Returning permissions: " + perms);
        return perms;
    }

    /**
     * Both plain file URLs and jar URLs are accepted. For "jar:file:/opt/app/lib/x.jar!/" the path
     * is "file:/opt/app/lib/x.jar!/", which is cut at "!/" to the jar's own file URL. Any other
     * protocol counts as outside.
     */
    static boolean isInsidePepperHome(URL codebase) {
        try {
            URL location = codebase;
            if ("jar".equals(location.getProtocol())) {
                String spec = location.getPath();
                int sep = spec.indexOf("!/");
                if (sep != -1)
                    spec = spec.substring(0, sep);
                location = new URL(spec);
            }
            if (!"file".equals(location.getProtocol()))
                return false;
            File file;
            try {
                // toURI decodes escapes such as %20. If the URL isn't a valid URI, the raw path is
                // used instead.
                file = new File(location.toURI());
            } catch (URISyntaxException e) {
                file = new File(location.getPath());
            } catch (IllegalArgumentException e) {
                file = new File(location.getPath());
            }
            // Canonical paths resolve ".." and symbolic links, so "/opt/app/../other/x.jar" is not
            // taken as inside "/opt/app".
            String home = new File(ClientManager.getInstance().getPepperHome()).getCanonicalPath();
            String path = file.getCanonicalPath();
            // A separator is added before the prefix test, so with home "/opt/app" the path
            // "/opt/app2/x.jar" does not match.
            return path.equals(home) || path.startsWith(home.endsWith(File.separator) ? home : home + File.separator);
        } catch (IOException e) {
            return false;
        }
    }
}
