package com.pelnono.platform.launch;

/**
 * Represents an exception that occurs when the installed version of a pepper
 * package is out of date relative to a reqested version.
 *
 */
public class PackageOutOfDateException extends Exception {

    /**
     * These "" initial values are always replaced by the constructor, so each getter returns
     * exactly what the caller passed, null included.
     */
    private String packageID               = "";
    private String packageName             = "";
    private String packageType             = "";
    private String packageVersion          = "";
    private String requiredPackageVersion  = "";

    /**
     * Creates a new PackageOutOfDateException with the given message and info on the package
     *
     * @param message The exception message
     * @param packageID The package ID
     * @param packageName The package name
     * @param packageType The package type
     * @param packageVersion The currently installed package version
     * @param requestedVerion The requested package version
     */
    public PackageOutOfDateException (String message, String packageID, String packageName,
                                      String packageType, String packageVersion, String requestedVerion) {
        super (message);
        this.packageID              = packageID;
        this.packageName            = packageName;
        this.packageType            = packageType;
        this.packageVersion         = packageVersion;
        // The parameter named requestedVerion is what getRequiredPackageVersion returns.
        this.requiredPackageVersion = requestedVerion;
    }

    /**
     * Gets the package ID
     *
     * @return The package ID
     */
    public String getPackageID() {
        return packageID;
    }

    /**
     * Gets the package name
     *
     * @return The package name
     */
    public String getPackageName() {
        return packageName;
    }

    /**
     * Gets the package type
     *
     * @return The package type
     */
    public String getPackageType() {
        return packageType;
    }

    /**
     * Gets the currently-installed package version
     *
     * @return The currently-installed package version
     */
    public String getPackageVersion() {
        return packageVersion;
    }

    /**
     * Gets the requested package version
     *
     * @return The requested package version
     */
    public String getRequiredPackageVersion() {
        return requiredPackageVersion;
    }
}
