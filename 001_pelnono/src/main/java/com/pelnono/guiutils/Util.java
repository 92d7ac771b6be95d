/*
 * Builds and shows JDialogs that wrap one component. The launchDialog and makeDialog overloads
 * fill in defaults (zero minimum size, POS_RELATIVE, makeCurrent false) and all end in the
 * nine-argument makeDialog, which sizes the dialog from the component's preferred size, positions
 * it and, for a FormPropSheet, marks the sheet cancelled when the user closes the window.
 * launchDialog also makes the sheet's default button the dialog's default and then shows the
 * dialog. A separate check reports whether the macOS grow box is turned on by a system property.
 */
package com.pelnono.guiutils;

import com.pelnono.guiutils.propsheets.FormPropSheet;
import com.pelnono.platform.util.Env;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;

public class Util {
  
  /**
   * Position codes for makeDialog: POS_RELATIVE uses setLocationRelativeTo, and POS_CENTER
   * computes the centre itself; any other value leaves the location unset.
   */
  public final static int POS_RELATIVE = 0;
  public final static int POS_CENTER = 1;

  public static void launchPropSheet( JFrame frame, 
                                      final FormPropSheet sheet, 
                                      String title ) throws Exception
  {
    // A property sheet opens modal and resizable, with no minimum size and relative positioning.
    launchDialog( frame, sheet, title, true, true, 0, 0,false );
  }

  public static void launchDialog( JFrame frame,
                                   JComponent comp,
                                   String title,
                                   boolean modal,
                                   boolean resizable )
  {
    launchDialog( frame, comp, title, modal, resizable, 0, 0,false );
  }

  public static void launchDialog( JFrame frame,
                                   JComponent comp,
                                   String title,
                                   boolean modal,
                                   boolean resizable,
                                   int minW,
                                   int minH, 
                                   boolean makeCurrent)
  {
	  launchDialog(  frame,comp, title, modal, resizable, minW, minH, POS_RELATIVE, makeCurrent);
  }
  
  public static void launchDialog( JFrame frame,
	      JComponent comp,
	      String title,
	      boolean modal,
	      boolean resizable,
	      int minW,
	      int minH, 
	      int position,
	      boolean makeCurrent)
  {
	// The default button is set once the dialog exists, so Enter triggers the sheet's button; for
	// a modal dialog setVisible then blocks until the dialog closes.
	JDialog dlg = makeDialog(frame, comp, title, modal, resizable, minW, minH , position, makeCurrent); 
	if (comp instanceof FormPropSheet) {
		FormPropSheet propSheet = (FormPropSheet) comp;
		if (propSheet.getDefaultButton() != null) {
			dlg.getRootPane().setDefaultButton(propSheet.getDefaultButton());
		}
	}
	dlg.setVisible( true );
  }

  public static JDialog makeDialog( JFrame frame,
                                  final JComponent comp,
                                  String title,
                                  boolean modal,
                                  boolean resizable )
 {
	  return makeDialog(frame, comp, title, modal, resizable, 0,0, false);
 }

  public static JDialog makeDialog( JFrame frame,
                                    final JComponent comp,
                                    String title,
                                    boolean modal,
                                    boolean resizable,
                                    int position)
  {
  		return makeDialog( frame, comp, title, modal, resizable, 0, 0, position, false);
  }
  
  public static JDialog makeDialog( JFrame frame,
                                    final JComponent comp,
                                    String title,
                                    boolean modal,
                                    boolean resizable,
                                    int minW,
                                    int minH, 
                                    boolean makeCurrent)
  {
	  return makeDialog( frame, comp, title, modal, resizable, minW, minH, POS_RELATIVE, makeCurrent);
  }
  
  public static JDialog makeDialog( JFrame frame,
                                    final JComponent comp,
                                    String title,
                                    boolean modal,
                                    boolean resizable,
                                    int minW,
                                    int minH,
                                    int position, 
                                    boolean makeCurrent)
  {
    JDialog dlg = new JDialog( frame, title, modal );
    dlg.getContentPane().add( comp, java.awt.BorderLayout.CENTER );
    dlg.setResizable( resizable );

    dlg.addNotify(); // create the peer so the insets below are valid

    Dimension size = comp.getPreferredSize();
    Insets insets = dlg.getInsets();
    // The preferred size is raised to the minimums and then padded by the window insets; for
    // example, preferred 300x200, minW 400, minH 0, and insets of 5 on each side with 25 on top
    // give 410x230.
    size.width = Math.max(minW, size.width) + (insets.left + insets.right);
    size.height = Math.max(minH, size.height) + (insets.top + insets.bottom);
    
    dlg.setSize( size );

    // With a null frame, setLocationRelativeTo centres the dialog on the screen.
    if (position == POS_RELATIVE) {
    		// center relative to the parent
    		dlg.setLocationRelativeTo(frame);
    } else if (position == POS_CENTER) {
    		// center on the screen
    		if (frame == null) {
    			// not relative to any parent
    			Toolkit tool = Toolkit.getDefaultToolkit();
    			Dimension screen = tool.getScreenSize();
            // Integer centring on the screen: a 410x230 dialog on a 1280x800 screen lands at (435,
            // 285); a dialog larger than the screen gets negative coordinates.
            dlg.setLocation(
                    (screen.width - size.width) / 2,
                    (screen.height - size.height) / 2
                    );
        } else {
        	Dimension parentSize = frame.getSize();
        	Point parentLoc = frame.getLocation();
            // Centres within the parent's bounds, then shifts by the parent's screen location.
            dlg.setLocation(
                   (parentSize.width - size.width) / 2 + parentLoc.x,
                   (parentSize.height - size.height) / 2+ parentLoc.y);        	
        } 	
      }
    if (comp instanceof FormPropSheet) {
      // Fires only when the user asks to close the window, so a dialog disposed by code does not
      // mark the sheet cancelled.
      dlg.addWindowListener( new WindowAdapter() {
        public void windowClosing( WindowEvent e ) {
          ((FormPropSheet) comp).setCancelled( true );
        }
      } );
    }
    return dlg;
  }

  

  
  /**
   * True only on macOS when apple.awt.showGrowBox equals "true", ignoring case; a missing property
   * counts as false.
   */
  public static boolean isGrowBoxVisible() {
      if (Env.isMacOS()) {
        String value = System.getProperty("apple.awt.showGrowBox");
        if (value!=null && value.equalsIgnoreCase("true")) {
          return true;
        } else {
          return false;
          }
      } else {
          return false;
      }    
  }

}
