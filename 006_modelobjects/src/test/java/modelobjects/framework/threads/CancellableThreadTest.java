/*
 * Tests that a CancellableThread's runnable can see that it was cancelled, and that its listeners
 * hear a started event and then a completed event. The completed event carries whatever text the
 * runnable left on its thread. The threads are cancelled one at a time with terminate, or all
 * together through the manager's cancel-all action. Worker loops until the static
 * isThreadCancelled check turns true. Recorder turns each event into a string so that a whole run
 * can be compared at once.
 */
package modelobjects.framework.threads;

import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

/**
 * Cancelling CancellableThreads, one at a time and through the manager's cancel-all action.
 */
public class CancellableThreadTest extends TestCase
{
   /** Runs until its thread is cancelled, then leaves a completed text. */
   static class Worker implements Runnable
   {
      public void run()
      {
         // The check is static and answers for the calling thread: the test thread asks it too and
         // expects false.
         while (!CancellableThread.isThreadCancelled())
         {
            try
            {
               // The long sleep means only an interrupt wakes the worker in time; the empty catch
               // then falls through to the next cancellation check.
               Thread.sleep(10000);
            }
            catch (InterruptedException e)
            {
            }
         }
         ((CancellableThread)Thread.currentThread()).setThreadCompletedText("stopped");
      }
   }

   /** Records the events it hears. */
   static class Recorder implements ThreadEventListener
   {
      /**
       * Events are kept in the order they arrive, so the list's toString shows their sequence.
       */
      List m_events = new ArrayList();

      public void threadStarted(ThreadEvent event)
      {
         m_events.add("started " + ((Thread)event.getSource()).getName());
      }

      public void threadCompleted(ThreadEvent event)
      {
         // The text is null when the runnable never set one, as the throwing runnable shows.
         m_events.add("completed " + event.getThreadCompeletedText());
      }
   }

   public void testCancelledThreadSeesCancelAndFiresCompleted() throws Exception
   {
      Recorder recorder = new Recorder();
      CancellableThread thread = new CancellableThread(new Worker(), "w");
      thread.addThreadEventListener(recorder);
      thread.start();
      // This gives the thread time to start and fire its started event before the checks.
      Thread.sleep(100);
      assertTrue(thread.isAlive());
      assertFalse(CancellableThread.isThreadCancelled());

      // The assertions after this expect the thread to be dead and both events recorded by the
      // time terminate returns.
      thread.terminate(5000);
      assertFalse(thread.isAlive());
      assertEquals("[started w, completed stopped]", recorder.m_events.toString());
   }

   public void testCompletedFiredWhenRunnableThrows() throws Exception
   {
      Recorder recorder = new Recorder();
      CancellableThread thread = new CancellableThread(new Runnable()
         {
            public void run()
            {
               // Even though the runnable throws, the completed event must still fire, with null
               // text since none was set.
               throw new IllegalStateException("expected by the test");
            }
         }, "t");
      // The empty handler stops the expected exception from being printed by the default handler.
      thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
         {
            public void uncaughtException(Thread t, Throwable e)
            {
            }
         });
      thread.addThreadEventListener(recorder);
      thread.start();
      thread.join(5000);
      assertEquals("[started t, completed null]", recorder.m_events.toString());
   }

   public void testCancelAllActionCancelsEveryLiveThread() throws Exception
   {
      CancellableThreadManager manager = new CancellableThreadManager();
      Recorder recorder = new Recorder();
      CancellableThread running = manager.createCancellableThread(new Worker(), "a");
      CancellableThread notStarted = manager.createCancellableThread(new Worker(), "b", 3);
      running.addThreadEventListener(recorder);
      notStarted.addThreadEventListener(recorder);
      running.start();
      Thread.sleep(100);

      // The action is fired with a null event.
      manager.getCancelAllAction().actionPerformed(null);
      running.join(5000);
      assertFalse(running.isAlive());
      // a thread cancelled before it starts ends at once
      notStarted.start();
      notStarted.join(5000);
      assertFalse(notStarted.isAlive());
      // There are two events for each thread: started and completed.
      assertEquals(4, recorder.m_events.size());
   }
}
