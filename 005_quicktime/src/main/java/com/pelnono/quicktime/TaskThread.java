package com.pelnono.quicktime;

/**
 * TaskThread extends Thread. 
 * It repeatedly calls the native movies task
 * until it is finished.
 *
 */
public class TaskThread extends Thread {
    // Private ------------------------------------
private boolean done = false;
 
    // Private Native -----------------------------
private static native void moviesTask(int movie, int time) throws QTException;

    // Public -------------------------------------
public TaskThread(String name) 
{
	super(name);
}

public synchronized boolean isDone() 
{
	return done;
}

public void run()
{
	do 
	{
		try 
		{
			// One native pass every 300 ms, so at most about three passes a second.
			moviesTask(0, 0);
			Thread.sleep(300);
	 	}
		catch (QTException e)
		{
			// Any native error ends the thread for good; done is set so isDone reports true.
			System.out.println("TaskThread - movieTask error - " + e);
			done = true;
			return;
		}
		catch (InterruptedException ie)
		{
			// An interrupt without finish() only cuts the sleep short, and the loop carries on.
			if (done) return;
		}
		if (done) return;
	} while (true);
}

public void finish() 
{
	done = true;
	// wake the thread if it is sleeping between tasks
	interrupt(); 
}

public String toString()
{
return null;
}
}
