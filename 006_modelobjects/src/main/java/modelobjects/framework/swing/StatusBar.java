/*
 * Shows a status bar: a read-only message field, a row of optional fixed-width label fields, an
 * optional cancel button on the left and an optional progress bar. All text updates go through
 * updateText, which defers them to the Swing event thread with invokeLater. Timers drive a
 * once-a-second clock in one of the label fields. Both timers are stopped and dropped in
 * removeNotify. When tracking is turned on, changes to the cancel button's enabled state switch
 * the progress bar's "Working..." text on and off.
 */
package modelobjects.framework.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.Border;

import modelobjects.layout.PartitionLayout;

public class StatusBar extends JPanel
                       implements ActionListener, PropertyChangeListener
{
   public StatusBar()
   {
      // The cast chooses the JButton constructor. Even the no-argument form gets a default
      // progress bar, so it ends up with ten label fields.
      this((JButton)null);
   }

   public StatusBar(JButton cancelButton)
   {
      // With a default progress bar, buildComponents makes ten label fields, numbered 0 to 9, and
      // the clock uses index 9.
      this(cancelButton, makeDefaultProgressBar());
   }

   public StatusBar(JButton cancelButton, JProgressBar progressBar)
   {
      m_cancelButton = cancelButton;
      m_progressBar = progressBar;
      // Both fields must be set before this call, since buildComponents uses them to decide which
      // children to add and how many label fields to make.
      buildComponents();
   }

   public JProgressBar getProgressBar()
   {
      return m_progressBar;
   }

   public JButton getCancelButton()
   {
      return m_cancelButton;
   }

   public static JProgressBar makeDefaultProgressBar()
   {
      // The range is 0 to 8. The "Working..." text only appears once monitorProgress turns string
      // painting on.
      JProgressBar progressBar = new JProgressBar(0, 8);
      progressBar.setBorder(BorderFactory.createLoweredBevelBorder());
      progressBar.setString("Working...");

      return progressBar;
   }

   public boolean getProgressBarTracksCancelButton()
   {
      return m_progressBarTracksCancelButton;
   }

   public void setProgressBarTracksCancelButton(boolean val)
   {
      if (m_progressBarTracksCancelButton != val)
      {
         m_progressBarTracksCancelButton = val;

         // The listener is only added or removed when both the button and the bar exist at the
         // time of this call. If either is null, only the flag changes.
         if ((m_cancelButton != null) && (m_progressBar != null))
         {
            if (val)
               m_cancelButton.addPropertyChangeListener(this);
            else
               m_cancelButton.removePropertyChangeListener(this);
         }
      }
   }

   public void showStatusMessage(String msg)
   {
      // Null is changed to an empty string, so the message field is cleared and never given null.
      if (msg == null)
         msg = "";

      updateText(m_statusArea, msg);
   }

   public void setStatusFieldSizeInChars(int index, int chars)
   {
      // This 40 by 16 size is used when chars is zero or less, or when no font or metrics are
      // available. For example, with 'N' 8 pixels wide and chars 4, the width is 32 plus the left
      // and right insets.
      Dimension d = new Dimension(40, 16);
      JLabel l = m_extras[index];
      Insets insets = l.getInsets();
      
      if (chars > 0)
      {
         Font f = l.getFont();
         if (f != null)
         {
            FontMetrics metrics = getFontMetrics(f);
            if (metrics != null)
            {
               d = new Dimension(metrics.charWidth('N') * chars,
                                 metrics.getHeight());
            }
         }
      }

      d.width += insets.left + insets.right;
      d.height += insets.top + insets.bottom;

      l.setPreferredSize(d);

      // A count of zero or less hides the field but still sets its preferred size. This is how
      // showTimeOfDay(false) removes the clock.
      l.setVisible(chars > 0);

      // The bar lays itself out again right away, so a field that becomes visible or changes size
      // takes its new space at once.
      invalidate();
      validate();
   }

   public String getStatusField(int index)
   {
      // This reads the label directly, so it shows only updates the event thread has already run.
      // An index at or past the number of label fields throws ArrayIndexOutOfBoundsException.
      return m_extras[index].getText();
   }

   public void setStatusField(int index, String msg)
   {
      updateText(m_extras[index], msg);
   }

   public void showTimeOfDay(boolean state)
   {
      if (state)
      {
         m_extras[m_timeFieldIndex].setHorizontalAlignment(JLabel.CENTER);
         setStatusFieldSizeInChars(m_timeFieldIndex, 10);

         // The single timer is reused between calls. It is only made again after removeNotify has
         // set it to null.
         if (m_wallclockTimer == null)
         {
            m_wallclockTimer = new Timer(1000, this);
            m_wallclockTimer.setRepeats(true);
         }

         m_wallclockTimer.start();
      }
      else
      {
         if (m_wallclockTimer != null)
            m_wallclockTimer.stop();
         setStatusFieldSizeInChars(m_timeFieldIndex, 0);
      }
   }

   public void removeNotify()
   {
      // Stopping and dropping the timers when the bar leaves its container stops their callbacks.
      // It also lets showTimeOfDay start a new clock if the bar is added again.
      if (m_progressTimer != null)
      {
         m_progressTimer.stop();
         m_progressTimer = null;
      }

      if (m_wallclockTimer != null)
      {
         m_wallclockTimer.stop();
         m_wallclockTimer = null;
      }

      super.removeNotify();
   }

   protected void updateText(JComponent component, String text)
   {
      TextUpdater updater = new TextUpdater(component, text);
      // Going through invokeLater makes it possible to call from any thread. Even calls made on
      // the event thread are deferred, so the text changes after the current event finishes.
      SwingUtilities.invokeLater(updater);
   }

   static class TextUpdater implements Runnable
   {
      private Component m_comp;
      private String m_text;

      public TextUpdater(JComponent comp, String text)
      {
         m_comp = comp;
         m_text = text;
      }

      public void run()
      {
         // Only JTextField and JLabel targets are updated. Text for any other component type is
         // dropped without an error.
         if (m_comp instanceof JTextField)
            ((JTextField)m_comp).setText(m_text);
         else if (m_comp instanceof JLabel)
            ((JLabel)m_comp).setText(m_text);
      }
   }

   public synchronized void monitorProgress(boolean active)
   {
      if (active)
      {
         // This only switches the "Working..." text on or off. The bar's value changes only when
         // the progress timer fires.
         m_progressBar.setStringPainted(true);
      }
      else
      {
         m_progressBar.setStringPainted(false);
      }
   }

   //----------------------------------------------------------------------
   // PropertyChangeListener interface methods
   //----------------------------------------------------------------------

   public void propertyChange(PropertyChangeEvent e)
   {
      // Only a change to the cancel button's "enabled" property is handled, and the bar shows its
      // text exactly while the button is enabled.
      if ((m_cancelButton != null) && (m_progressBar != null) &&
          (e.getSource() == m_cancelButton) &&
          (e.getPropertyName().equals("enabled")))
      {
         monitorProgress(m_cancelButton.isEnabled());
      }
   }


   //----------------------------------------------------------------------
   // ActionListener interface methods
   //----------------------------------------------------------------------

   public void actionPerformed(ActionEvent e)
   {
      if (e.getSource() == m_wallclockTimer)
      {
         DateFormat fmt = DateFormat.getTimeInstance(DateFormat.MEDIUM);
         fmt.setTimeZone(TimeZone.getDefault());
         String time = fmt.format(new Date());

         // The time is formatted at MEDIUM length in the default zone. It is written only when it
         // differs from what the label holds, so most ticks queue no update.
         if (!getStatusField(m_timeFieldIndex).equals(time))
            setStatusField(m_timeFieldIndex, time);
      }
      else if (e.getSource() == m_progressTimer)
      {
         // Each tick moves the bar up by one until it reaches the maximum, then back to 0. With
         // the default 0 to 8 range that cycle is nine ticks.
         if (m_progressBar.getValue() < m_progressBar.getMaximum())
            m_progressBar.setValue(m_progressBar.getValue() + 1);
         else
            m_progressBar.setValue(0);
      }
   }


   private void buildComponents()
   {
      setLayout(new BorderLayout(2,2));

      // make a panel to hold the various status items
      JPanel statusPanel = new JPanel();
      // Twelve children always go into this panel: the message field plus eleven label fields, or
      // the message field, ten labels and the progress bar.
      statusPanel.setLayout(
            new PartitionLayout(false,
                                "Rppppppppppp", 
                                2, 
                                1, 1, "status"));
      // The cancel button, if there is one, goes in the West region next to this panel.
      add(statusPanel, "Center");

      // make the message field on the left
      m_statusArea = new JTextField("");
      m_statusArea.setEditable(false);
      m_statusArea.setOpaque(true);
      m_statusArea.setBackground(Color.white);
      m_statusArea.setBorder(STATUS_FIELD_BORDER);

      // add the cancel button, if any
      if (m_cancelButton != null)
         add(m_cancelButton, "West");

      // add the message field
      statusPanel.add(m_statusArea);

      // prepare the misc. status items

      if (m_progressBar != null)
      {
         // I reference the last two entries in the array below,
         // so I need to adjust the values if the last entry will
         // be replaced by a progress bar.
         m_numExtras--;
         // With a progress bar taking the last slot, the label count drops from 11 to 10 and the
         // clock moves from index 10 to index 9, so it stays the last label.
         m_timeFieldIndex--;
      }

      m_extras = new JLabel[m_numExtras];
      for (int i=0; i < m_numExtras; i++)
      {
         JLabel lab = new JLabel();
         lab.setBorder(STATUS_FIELD_BORDER);
         // Labels start hidden and appear only after setStatusFieldSizeInChars gives them a
         // positive width.
         lab.setVisible(false);
         m_extras[i] = lab;
         statusPanel.add(lab);
      }

      // The bar is added after the labels, so it sits in the last slot of the panel.
      if (m_progressBar != null)
         statusPanel.add(m_progressBar);
   }


   /**
    * These defaults hold only until buildComponents runs. With a progress bar, both are reduced by
    * one.
    */
   private int m_numExtras = 11;
   private int m_timeFieldIndex = 10;

   /**
    * The timers are transient and are not saved if the bar is serialized.
    */
   private transient Timer m_wallclockTimer;
   private transient Timer m_progressTimer;

   private JTextField m_statusArea;

   private JLabel m_extras[];

   private JButton m_cancelButton;
   private JProgressBar m_progressBar;
   /**
    * This is only a record of the state; the listener itself is attached or removed in
    * setProgressBarTracksCancelButton.
    */
   private boolean m_progressBarTracksCancelButton;

   /**
    * One border object is shared by the message field and every label field. It is a lowered bevel
    * with 2 pixels of padding on the left and right.
    */
   private static Border STATUS_FIELD_BORDER
                            = BorderFactory.createCompoundBorder(
                                 BorderFactory.createLoweredBevelBorder(), 
                                 BorderFactory.createEmptyBorder(0, 2, 0, 2));


   public static void main(String[] args)
   {
      JFrame frame = new JFrame("StatusBar Test");
      frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
      frame.setBounds(300, 300, 700, 400);

      JButton cancelButton = new JButton("Cancel");
      // This constructor creates a default progress bar, so label fields 0 to 3 here are separate
      // from the clock at index 9.
      final StatusBar statusBar = new StatusBar(cancelButton);
      // Each field is sized in units of the width of 'N', and the demo fills fields 0 to 2 with
      // that many 'N's to show the fit.
      statusBar.setStatusFieldSizeInChars(0, 2);
      statusBar.setStatusFieldSizeInChars(1, 4);
      statusBar.setStatusFieldSizeInChars(2, 6);
      statusBar.setStatusFieldSizeInChars(3, 8);
      statusBar.setStatusField(0, "NN");
      statusBar.setStatusField(1, "NNNN");
      statusBar.setStatusField(2, "NNNNNN");
      statusBar.setStatusField(3, "Whassup?");
      statusBar.showTimeOfDay(true);
      cancelButton.addActionListener(new ActionListener()
                                        {
                                           boolean m_running;
                                           public void actionPerformed(
                                                                 ActionEvent e)
                                           {
                                              // Each click flips the state, so the "Working..."
                                              // text is switched on and off in turn.
                                              m_running = !m_running;
                                              statusBar.monitorProgress(
                                                                   m_running);
                                           }
                                        });

      frame.getContentPane().add(statusBar, "South");

      frame.setVisible(true);
   }
}
