package com.pelnono.platform.launch;

import java.util.EventObject;
import java.util.List;

/**
 * UpdatesFoundEvent is fired by objects that provide applications with a list of
 * specific applications that have updates available.
 *
 */
public class UpdatesFoundEvent extends EventObject
{
	// codes to specify type of updates found
	public static final int KEEPER_UPDATE 			= 0;
	public static final int PAD_UPDATE 				= 1;
	public static final int PACKAGE_UPDATE 			= 2;
	public static final int COULD_NOT_REACH_SERVER 	= 3;
	public static final int PAD_NOT_PLUGGED_IN 		= 4;
	public static final int UPDATE_CHECK_ERROR 		= 5;
	
    private int updateType;
    private List packageUpdatesList;
	
    public UpdatesFoundEvent(Object source, int updateType, List packageUpdatesList)
    {
		super(source);
		this.updateType = updateType;
		this.packageUpdatesList = packageUpdatesList;
    }
	
	public int getUpdateType() 
	{
		return updateType;
	}

	public List getPackageUpdatesList() 
	{
		return packageUpdatesList;
	}
}
