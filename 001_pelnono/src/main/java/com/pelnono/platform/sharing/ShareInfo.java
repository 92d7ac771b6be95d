package com.pelnono.platform.sharing;

/**
 * A ShareInfo object contains information about one package being shared, including
 * the packageID and the address of the person being shared with.
 * <code>
 * packageID - The ID of the shared package
 *
 * localUserID - The local userID
 * 
 * remoteUserID - The remote userID(s)
 * 
 * lastSendTime - The last time the package was sent
 *</code>
 */

public class ShareInfo {
	
	private String packageID = "";
	private String localUserID = "";
	private String remoteUserID = "";
	private long lastSendTime = 0;
	
	public String getPackageID() {
		return packageID;
	}
	
	public void setPackageID(String packageID) {
		if (packageID == null) {
			throw new IllegalArgumentException("Cannot add null packageID to snapshot");
		}
		this.packageID = packageID;
	}

	public String getLocalUserID() {
		return localUserID;
	}
	
	public void setLocalUserID(String localUserID) {
		if (localUserID == null) {
			throw new IllegalArgumentException("Cannot add null localUserID to snapshot");
		}
		this.localUserID = localUserID;
	}
	
	public String getRemoteUserID() {
		return remoteUserID;
	}
	
	public void setRemoteUserID(String remoteUserID) {
		if (remoteUserID == null) {
			throw new IllegalArgumentException("Cannot add null remoteUserID to snapshot");
		}
		this.remoteUserID = remoteUserID;
	}
	
	public long getLastSendTime() {
		return lastSendTime;
	}
	
	public void setLastSendTime(long lastSendTime) {
		if (lastSendTime < 0) {
			throw new IllegalArgumentException("cannot add negative timestamp to snapshot");
		}
		this.lastSendTime = lastSendTime;
	}

	public String toString() {
		String ret = "packageID:" + packageID
						+",localUserID:" + localUserID
						+",remoteUserID:" + remoteUserID
						+",lastSendTime:" + lastSendTime;
		return ret;
	}
}
