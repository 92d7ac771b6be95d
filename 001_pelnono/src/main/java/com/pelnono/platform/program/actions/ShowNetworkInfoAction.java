package com.pelnono.platform.program.actions;

import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.util.Env;
import com.pelnono.platform.util.StdoutToLog;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.security.AccessController;
import java.util.Calendar;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import modelobjects.layout.PartitionLayout;

/**
 * Action to show network diagnostics output and save it to a log file.
 *
 */
public class ShowNetworkInfoAction extends ProgramAbstractAction {
  public static final String ACTION_NAME = "ShowNetworkInfo";
  
  private static final String NEWLINE = System.getProperty("line.separator");
  
  /** 
   * Constructor
   */
  public ShowNetworkInfoAction(AbstractPepperProgram binder) {
    putValue(Action.NAME, binder.getMessage(ACTION_NAME));
  }
   
  /**
   * Builds the window first, then runs the diagnostic commands on a worker thread. Each command's
   * output goes to both the log file and the text area.
   */
  public void actionPerformed(ActionEvent event) {
    // get file name
    final File logFile = new File(StdoutToLog.getLogDir(),getArchiveFileName());
    
    // The same message opens the display and closes the file.
    final String savedToFileMsg = "*** Output is saved to " +
        logFile.getAbsolutePath() + " ***\n\n";

    // Each run has its own worker, writers and display, so a second window leaves the first alone.
    final Thread[] worker = new Thread[1];
    final FileWriter[] fout = new FileWriter[1];
    final BufferedWriter[] bout = new BufferedWriter[1];

    final JFrame f = new JFrame("Network info");
    JPanel panel = new JPanel(new PartitionLayout(true,"p,r",2));
    
    JButton close = new JButton(new AbstractAction("Close") {
      public void actionPerformed(ActionEvent evt) {
        // Close interrupts the worker and closes the file even while commands are still running.
        if (worker[0] != null)
          worker[0].interrupt();
        if (fout[0] != null) {
          try {
            (bout[0] != null ? bout[0] : fout[0]).close();
          } 
          catch (Exception e) {
            log.error(e);
          }
        }
        f.setVisible(false);
      }
    });
    panel.add(close);

    final JTextArea textArea = new JTextArea(savedToFileMsg);
    JScrollPane scroller = new JScrollPane();
    scroller.getViewport().add(textArea);
    scroller.setPreferredSize(new Dimension(400,400));
    panel.add(scroller);
    
    
    f.getContentPane().add(panel);
    f.pack();
    f.show();
    
    // all output is run on separate worker thread
    // so the UI stays responsive while the shell commands run
    
    worker[0] = new Thread(new Runnable() {
      public void run() {
        try {
          fout[0] = new FileWriter(logFile);
          bout[0] = new BufferedWriter(fout[0]);
          
          String[] cmd = null;
          // The wireless tool is run from a different path when Env.isPad2() is true.
          if (Env.isPad2()) {
            cmd = new String[] {"/usr/sbin/iwconfig"};
          }
          else {
            cmd = new String[] {"/sbin/iwconfig"};
          }

          appendCmd(cmd,bout[0],textArea);
          cmd = new String[] {"/sbin/ifconfig"};
          appendCmd(cmd,bout[0],textArea);
          
          // -c 5 sends five pings, and -w 15 ends the command after 15 seconds, so an unreachable
          // host cannot hold the worker indefinitely. The system properties
          // networkinfo.ping.address and networkinfo.ping.host name other hosts to ping.
          cmd = new String[] {"/bin/ping","-c","5","-w","15",
              System.getProperty("networkinfo.ping.address", "203.0.113.23")};
          appendCmd(cmd,bout[0],textArea);
          cmd = new String[] {"/bin/ping","-c","5","-w","15",
              System.getProperty("networkinfo.ping.host", "www.vendor.example")};
          appendCmd(cmd,bout[0],textArea);
          
          // wrap up by adding a blank line then the saved message
          writeSnippet("\n\n" + savedToFileMsg,bout[0],textArea);
          bout[0].close();
        } 
        catch (Exception e) {
          log.error("Error writing to file",e);
        }
      }
    });
 
    // start it up
    worker[0].start();
  }
  
  
  /**
   * Fields are not zero-padded. For example, month 3, day 5 at 14:07:09 gives
   * "NetworkLog_3-5-<year>_14-7-9.log", so these names do not sort by time.
   */
  private static String getArchiveFileName() {
    StringBuffer sb = new StringBuffer();
    Calendar cal = Calendar.getInstance();
    cal.setTime(new Date());
    int year = cal.get(Calendar.YEAR);
    int month = cal.get(Calendar.MONTH)+1;  // jan is 0
    int day = cal.get(Calendar.DAY_OF_MONTH);
    int hour = cal.get(Calendar.HOUR_OF_DAY); // 24 hour time
    int min = cal.get(Calendar.MINUTE);
    int sec = cal.get(Calendar.SECOND);
    
    sb.append("NetworkLog_");
    sb.append(""+month+"-"+day+"-"+year + "_" + hour+"-"+min+"-"+sec+".log");
    
    return sb.toString();
  }
  
  
  /**
   * Writes a header line naming the command, then its output, then a blank line. The doPrivileged
   * result is cast to String.
   */
  private void appendCmd(String[] cmd, BufferedWriter writer, JTextArea textArea) {
    StringBuffer buff = new StringBuffer();
    for (int i=0;i<cmd.length;++i)
      buff.append(cmd[i]+" ");
    buff.append(":\n");
    writeSnippet(buff.toString(),writer,textArea);
    writeSnippet((String)AccessController.doPrivileged(new SecureRuntimeExec(cmd)),writer,textArea);
    
    writeSnippet("\n\n",writer,textArea);
  }
  
  /**
   * A failed file write is logged and the text still reaches the display. The display update is
   * queued to the event thread because this runs on the worker. invokeLater keeps the snippets in
   * order.
   */
  private void writeSnippet(final String str, BufferedWriter writer, final JTextArea textArea) {
    try {
      writer.write(str);  // in file
    } 
    catch (IOException e) {
      log.error("Error writing to log file",e);
    }
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        textArea.setText(textArea.getText() + str);  // in text display
      }
    });
  }
}
