/*
 * Reads the whole log file through LogUtils.readLogFile on each call and shows it in a new window,
 * with a Close button above a scrolling text area; each call opens another window.
 */
package com.pelnono.platform.program.actions;

import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.util.LogUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Action to show the system log file dialog.
 *
 */
public class ShowLogAction extends ProgramAbstractAction {
  public static final String ACTION_NAME = "ShowLog";
  
  public ShowLogAction(AbstractPepperProgram binder) {
    putValue(Action.NAME, binder.getMessage(ACTION_NAME));
  }
   
  /**
   * Reads the whole log file on every call and shows it in a new window. Close disposes the
   * window.
   */
  public void actionPerformed(ActionEvent event) {
    StringBuffer buff = LogUtils.readLogFile();

    final JFrame f = new JFrame("Log file");
    f.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    JPanel panel = new JPanel(new BorderLayout());
    
    // Close disposes this frame, just as the window's close box does.
    JButton close = new JButton(new AbstractAction("Close") {
      public void actionPerformed(ActionEvent evt) {
        f.dispose();
      }
    });
    panel.add(close,BorderLayout.NORTH);

    // The length is taken from the buffer so the caret can be placed at the end of the text, which
    // makes the scroll pane open on the newest entries.
    int len = buff.length();
    JTextArea text = new JTextArea(buff.toString());
    JScrollPane scroller = new JScrollPane();
    scroller.getViewport().add(text);
    scroller.setPreferredSize(new Dimension(740,410));
    panel.add(scroller,BorderLayout.CENTER);
    
    // scroll to end
    text.setCaretPosition(len);
    
    f.getContentPane().add(panel);
    f.pack();
    f.show();
  }
}
