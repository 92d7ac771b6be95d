package modelobjects.framework.threads;

import java.util.EventObject;

/**
 * Tells a ThreadEventListener that a CancellableThread started or completed. The source is the
 * thread.
 */
public class ThreadEvent extends EventObject
{
   /**
    * @param thread the thread that started or completed
    * @param completedText the thread's completed text, or null
    */
   public ThreadEvent(CancellableThread thread, String completedText)
   {
      super(thread);
      m_completedText = completedText;
   }

   /**
    * @return the text the thread's work set with setThreadCompletedText, or null if none was set
    */
   public String getThreadCompeletedText()
   {
      return m_completedText;
   }

   private String m_completedText;
}
