package com.pelnono.quicktime;

/**
*
* QuickTime JAVA Object
*
* Here is the ancestor from which everything in our package descends.
* It holds an int which refers to the corresponding native
* object (which in some cases we don't always use). 
*
*/


public abstract class QTObject
{
	//---------------------------------------Private members
	private int id = 0; 
	
	/**
	 * Each subclass frees its own native resource here.
	 */
	public abstract void disposeQTObject();

	public boolean equals(QTObject obj)
	{
		if (ID(obj) == ID(this)) return true;
		return false;
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof QTObject && equals((QTObject) obj);
	}

	@Override
	public int hashCode()
	{
		return id;
	}

	/**
	 * The Java code shown never assigns id, so it stays 0 unless the native side sets it. A null
	 * argument throws NullPointerException.
	 */
	public static int ID(QTObject object)
	{
		return object.id;
	}

	public abstract String toString();
}
