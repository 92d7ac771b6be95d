package modelobjects.framework.threads;

import modelobjects.util.CommonEventSupport;

/**
 * A thread that runs a Runnable and can be asked to stop. Cancelling sets a flag and interrupts
 * the thread; the runnable polls the flag with the static isThreadCancelled(). Listeners hear
 * when the thread starts and when it completes, and the completed event carries a text the work
 * may leave for them with setThreadCompletedText.
 */
public class CancellableThread extends Thread
{
   /**
    * @param runnable the work to run
    * @param name the thread's name
    */
   public CancellableThread(Runnable runnable, String name)
   {
      super(name);
      m_innerRunnable = runnable;
      m_eventSupport = new ThreadEventSupport(this);
   }

   /**
    * @return true if the calling thread is a CancellableThread that was cancelled
    */
   public static boolean isThreadCancelled()
   {
      Thread current = Thread.currentThread();
      return (current instanceof CancellableThread)
         && ((CancellableThread)current).m_cancelled;
   }

   /**
    * Marks the thread cancelled and interrupts it, so a blocking wait or sleep ends too.
    */
   public void cancel()
   {
      m_cancelled = true;
      interrupt();
   }

   /**
    * Cancels the thread and waits at most <code>millis</code> milliseconds for it to end.
    */
   public void terminate(int millis)
   {
      cancel();
      if (Thread.currentThread() != this)
      {
         try
         {
            join(millis);
         }
         catch (InterruptedException e)
         {
            // keep the caller's own interrupt for it to see
            Thread.currentThread().interrupt();
         }
      }
   }

   /**
    * @return the Runnable this thread runs
    */
   public Runnable getInnerRunnable()
   {
      return m_innerRunnable;
   }

   /**
    * Sets the text handed to listeners with the completed event, e.g. a closing status message.
    */
   public void setThreadCompletedText(String text)
   {
      m_completedText = text;
   }

   /**
    * Adds a listener for the started and completed events.
    */
   public void addThreadEventListener(ThreadEventListener listener)
   {
      m_eventSupport.addListener(listener);
   }

   /**
    * Fires the started event, runs the runnable, and fires the completed event however the
    * runnable ends.
    */
   public void run()
   {
      m_eventSupport.fire("threadStarted", new ThreadEvent(this, null));
      try
      {
         if (m_innerRunnable != null)
            m_innerRunnable.run();
      }
      finally
      {
         m_eventSupport.fire("threadCompleted",
                             new ThreadEvent(this, m_completedText));
      }
   }

   /**
    * Delivers the thread events; a listener's exception is reported and does not reach the
    * thread.
    */
   static class ThreadEventSupport extends CommonEventSupport
   {
      ThreadEventSupport(Object source)
      {
         super(source);
      }

      void addListener(ThreadEventListener listener)
      {
         addEventListener(listener);
      }

      void fire(String method, ThreadEvent event)
      {
         fireEvent(ThreadEventListener.class, method, event);
      }
   }

   private Runnable m_innerRunnable;
   private volatile boolean m_cancelled;
   private volatile String m_completedText;
   private ThreadEventSupport m_eventSupport;
}
