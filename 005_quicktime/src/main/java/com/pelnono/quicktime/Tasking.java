package com.pelnono.quicktime;

/*
*	This class is for JVM and QuickTime
* 	interoperability. The idea is to 
* 	create within the JVM (which QTJ always lives)
* 	a thread of execution that goes out to
* 	call on through the JNI stuff a native 
* 	QTMoviesTask() to make sure that the QT
*	stuff has processor time.
*
*/
public abstract class Tasking 
{
	// Private constants ---------------------------------
	private static final String DEFAULT_TASKER = "QTJ Default Tasker";
	
	//---------- Public members ---------------------------
	public static TaskThread tasker = null;

	public void addedToTasker(TaskThread thread)
	{

	}

	// Public methods --------------------------------------
	public TaskThread getDefaultTasker()
	{
		// May return null when no tasker is running.
		return tasker;
	}

	public TaskThread getTasker()
	{
		TaskThread ret = null;
		return ret;
	}


	public void removedFromTasker()
	{ 

	}

	public void setDefaultTasker(TaskThread tasker)
	{

	}

	public void startTasking()
	{
 
	}

	public void stopTasking()
	{

	}

	public void task() throws QTException
	{
	}

}
