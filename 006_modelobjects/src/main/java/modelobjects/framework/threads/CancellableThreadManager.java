package modelobjects.framework.threads;

import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * Makes CancellableThreads and keeps the ones that have not completed, so that one action can
 * cancel them all.
 */
public class CancellableThreadManager
{
   /**
    * Makes a manager whose cancel-all action is a CancelAction; a subclass may put its own into
    * <code>cancelAction</code>.
    */
   public CancellableThreadManager()
   {
      cancelAction = new CancelAction(this);
   }

   /**
    * @return a new thread, not yet started, that the manager keeps until it completes
    */
   public CancellableThread createCancellableThread(Runnable runnable, String name)
   {
      CancellableThread thread = new CancellableThread(runnable, name);
      m_threads.addElement(thread);
      thread.addThreadEventListener(new ThreadEventListener()
         {
            public void threadStarted(ThreadEvent event)
            {
            }

            public void threadCompleted(ThreadEvent event)
            {
               m_threads.removeElement(event.getSource());
            }
         });
      return thread;
   }

   /**
    * @return a new thread as above, with the given priority
    */
   public CancellableThread createCancellableThread(Runnable runnable, String name,
                                                    int threadPriority)
   {
      CancellableThread thread = createCancellableThread(runnable, name);
      thread.setPriority(threadPriority);
      return thread;
   }

   /**
    * @return the action that cancels every thread of this manager that has not completed
    */
   public Action getCancelAllAction()
   {
      return cancelAction;
   }

   /**
    * Cancels every thread of its manager that has not completed, including those not yet
    * started.
    */
   public static class CancelAction extends AbstractAction
   {
      /**
       * @param manager the manager whose threads this action cancels
       */
      public CancelAction(CancellableThreadManager manager)
      {
         super("Stop");
         m_manager = manager;
      }

      /**
       * Cancels the manager's threads.
       */
      public void actionPerformed(ActionEvent event)
      {
         Object[] threads = m_manager.m_threads.toArray();
         for (int i = 0; i < threads.length; i++)
            ((CancellableThread)threads[i]).cancel();
      }

      private CancellableThreadManager m_manager;
   }

   /**
    * The cancel-all action that getCancelAllAction returns.
    */
   protected Action cancelAction;

   private Vector m_threads = new Vector();
}
