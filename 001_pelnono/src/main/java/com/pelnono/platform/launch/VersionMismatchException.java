/*
 * Exception that carries, besides its message, a package's id, name, type and version and its
 * requiredKeeperVersion, each returned unchanged by a getter.
 */
package com.pelnono.platform.launch;

public class VersionMismatchException extends Exception 
{
	private String					packageID = "";
	private String 					packageName = "";
	private String					packageType = "";
	private String					packageVersion	 = "";
    private String					requiredKeeperVersion = "";

    /**
     * The constructor always replaces the "" field defaults, so a getter returns null when the
     * matching argument was null.
     */
    public VersionMismatchException(String message, 
									String packageID, 
									String packageName,
									String packageType,
                                    String packageVersion, 
									String requiredKeeperVersion) 
	{
		super(message);
		this.packageID = packageID;
		this.packageName = packageName;
		this.packageType = packageType;
        this.packageVersion = packageVersion;
        this.requiredKeeperVersion = requiredKeeperVersion;
    }
 
	public String getPackageID() 
	{
		return packageID;
	}

	public String getPackageName() 
	{
		return packageName;
	}

	public String getPackageType() 
	{
		return packageType;
	}

	public String getPackageVersion() 
	{
        return packageVersion;
    }

	public String getRequiredKeeperVersion()
	{
		return requiredKeeperVersion;
	}
}
