/*
 * Manages the shared Tasking.tasker thread: addMovieAndStart finishes any current thread and
 * starts a new one, and removeMovie finishes it and sets it to null.
 */
package com.pelnono.quicktime;

public class TaskAllMovies extends Tasking 
{

	public static void addMovieAndStart()
	{
		if (tasker != null) tasker.finish();
		tasker = new TaskThread("QTP TaskThread");
		tasker.start();
	}

	public static int currentMovieCount()
	{
	return 0;
	}

	public static void removeMovie()
	{
		if (tasker != null) {
			tasker.finish();
			tasker = null;
		}
	}
	
	public void task() throws QTException
	{

	}
}
