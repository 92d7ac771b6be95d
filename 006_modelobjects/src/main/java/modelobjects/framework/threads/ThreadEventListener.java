package modelobjects.framework.threads;

import java.util.EventListener;

/**
 * Hears when a CancellableThread starts and completes. Both methods are called on the thread
 * itself, not on the event dispatching thread.
 */
public interface ThreadEventListener extends EventListener
{
   /**
    * Called when the thread starts, before its runnable runs.
    */
   public void threadStarted(ThreadEvent event);

   /**
    * Called when the thread's runnable has ended, normally, by an exception or after a cancel.
    */
   public void threadCompleted(ThreadEvent event);
}
