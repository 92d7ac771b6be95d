/*
 * Drives an external camera command-line program from a Swing panel: it shows a live preview in a
 * native window, captures stills into a thumbnail list, and saves or mails the selected ones. The
 * preview canvas reports a window id, and that starts the camera. Record runs a numbered capture
 * on a worker thread, reads the resulting JPEG and selects it in the list. The list's selection
 * listener then switches the card panel between the live preview and the chosen still, turning the
 * camera off or back to preview as needed. The fields cameraOn, recordInProgress, currentSelIndex
 * and imageCounter are shared between the event thread and worker threads. Done turns the camera
 * off, releases each photo's resources and disposes the window that makeDialog built.
 */
package com.pelnono.guiutils;

import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.ClientManager;
import com.pelnono.platform.program.CommonStrings;
import com.pelnono.platform.program.actions.FileImporter;
import com.pelnono.platform.program.actions.MailAttachmentsAction;
import com.pelnono.platform.util.Env;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import modelobjects.framework.threads.CancellableThread;
import modelobjects.framework.threads.ThreadEvent;
import modelobjects.framework.threads.ThreadEventListener;
import modelobjects.layout.PartitionLayout;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class contains the code for the camera operations.
 * It consists of a media preview and thumbnail widget.
 */
public class CameraCapturePanel extends JPanel
{

   /**
    * Only some behaviour depends on the mode. VIDEO_MODE adds a row of transport buttons.
    * PHOTO_MODE alone shows selected stills, collects files for Save and Mail, and picks the photo
    * success message.
    */
   public static final int PHOTO_MODE    = 0;
   public static final int VIDEO_MODE    = 1;
   public static final int AUDIO_MODE    = 2;

   /**
    * Replaced by the constructor argument before initUI reads it.
    */
   int mode = PHOTO_MODE;
   
   /**
    * The canvas hosts the native preview; its "windowid" property change is what first starts the
    * camera.
    */
   private PreviewCanvas      previewCanvas = null;
   private JButton            recordButton  = null;
   private JButton            previewButton = null;

   // Video controls
   private JButton rewButton      = null;
   /**
    * These four buttons are created only in VIDEO_MODE and stay null in every other mode.
    */
   private JButton ffButton       = null;
   private JButton playPauseButton= null;
   private JButton stopButton     = null;
   
   // common controls 
   private JButton mailButton     = null;
   /**
    * Save and Mail are driven through their actions, which the selection listener enables only
    * while at least one thumbnail is selected.
    */
   private JButton saveLibraryButton = null;
   private AbstractAction saveAction = null;
   private AbstractAction mailAction = null;
   private JButton doneButton     = null;
   
   /**
    * The model holds Photo objects; the renderer, showSelectedPhoto, the save and mail paths and
    * DoneAction all cast its elements to Photo.
    */
   JList          thumbList       = null;
   DefaultListModel thumbListModel =  null;
   
   // Used to import the selected files
   private FileImporter         importer = null;
   
   /**
    * Shows one of two cards, named by PREVIEW_ID and PHOTO_ID: the native preview canvas or the
    * still image panel.
    */
   private PepperCardPanel      canvasCardPanel = null;

   /**
     * Use CardPanel to show either the preview panel or 
     * the still image panel.
     */
   static final String          PREVIEW_ID  = "previewID";
   /**
    * Compared against getCurrentCardName to tell whether the still is already on screen.
    */
   static final String          PHOTO_ID    = "photoID";

   // Index of the currently selected photo.
   private int currentSelIndex = 0;

   // photo cell layout characteristics
   protected static final int    PHOTO_CELL_BORDER_WIDTH = 2;
   /**
    * Each list cell is fixed at 66 plus the 2-pixel border allowance, that is 68 by 68 pixels.
    */
   protected static final int    PHOTO_CELL_WIDTH        = 66;
   protected static final int    PHOTO_CELL_HEIGHT       = 66;
   /**
    * Used for the selected cell's background and its line border, and for the list background and
    * the unselected cell border.
    */
   protected static final Color  SELECTION_BACKGROUND_COLOR  = new Color(199, 235, 249);
   protected static final Color  SELECTION_BORDER_COLOR      = new Color(86, 139, 204);
   protected static final Color  BACKGROUND_COLOR      = new Color(222,222,222);
   protected static final Color  BORDER_COLOR          = Color.WHITE;

   /**
     * A class reference to the common logging interface.
     */
   protected static Log       log        = LogFactory.getLog("com.pelnono.guiutils");

   // used for the captured image file name
   int imageCounter = 0;

   private AbstractPepperProgram program      = null;

   // Panel used to show camera snapshot
   private ImagePanel         imagePanel      = null;

   /**
    * Set this flag when the camera has been turned on
    */
   private boolean   cameraOn         = false;

   /**
    * Set on the event thread just before a new capture is selected, so the selection listener
    * returns to the live preview instead of showing the still; the listener clears it.
    */
   boolean recordInProgress = false;

   /**
    * Kept as a field so the button state logic and the default button can refer to the same
    * action.
    */
   private RecordAction recordAction = null;

   /**
    * Kept as a field so the window-closing listener can invoke the same cleanup as the Done
    * button.
    */
   private DoneAction doneAction = null;

/**
 * The dialog may be null; the panel is then built without a default button or a window-closing
 * handler.
 */
public CameraCapturePanel(JDialog dialog, AbstractPepperProgram prog, int mode_, FileImporter importer_) 
{
   super();
   
   program = prog;
   mode = mode_;
   importer = importer_;
   // Must be assigned before initUI, which reads this field to register the default button and the
   // closing listener.
   this.dialog = dialog;

   initUI();
}

/**
 * Builds the whole layout and wires every listener. The actions must exist before any list
 * selection can fire, because the selection listener dereferences saveAction and mailAction.
 */
private void initUI() 
{
   setLayout( new BorderLayout(2, 2) );
   
   // Create Preview/thumbnail panel that will be located at the 
   // middle of the dialog
   JPanel previewPanel = new JPanel();
   previewPanel.setLayout(new PartitionLayout(false, "p,r", 2));

   // Add a panel to contain either the camera preview window or
   // the still image panel
   
   // use a card layout to show the either a simple image view panel or the preview video window
   canvasCardPanel = new PepperCardPanel();
   canvasCardPanel.setBorder(BorderFactory.createRaisedBevelBorder());

   imagePanel = new ImagePanel();
   canvasCardPanel.addPanel(imagePanel, PHOTO_ID);
   previewPanel.add(canvasCardPanel);
   

   // Create preview canvas window
   previewCanvas = new PreviewCanvas();
   // The listener receives every property change of the canvas, so it filters on the name,
   // case-insensitively.
   previewCanvas.addPropertyChangeListener
      (
         new PropertyChangeListener() 
         {
            public void propertyChange(PropertyChangeEvent event) 
            {
               log.debug("got propertyChangeEvent=" + event);
      
               // launch the camera only once and after we get the window id from preview canvas
               if( event.getPropertyName().equalsIgnoreCase("windowid") && !cameraOn ) 
                  launchCamera( (String)event.getNewValue() );
            }
         }
      );

   canvasCardPanel.addPanel(previewCanvas, PREVIEW_ID);

   // Media and record controls
   JPanel previewButtonPanel = new JPanel();
   previewButtonPanel.setLayout(new BorderLayout(2, 2));
   
   // east buttons
   JPanel eastPanel = new JPanel();
   eastPanel.setLayout(new FlowLayout());
      
   // "Preview" button
   previewButton = new JButton(CommonStrings.getInstance().getString("CameraDialog.PreviewButton"));
   // Preview starts disabled because the camera comes up on its own when the window id arrives; it
   // is enabled only while a still is displayed.
   previewButton.setEnabled(false);
   // The camera is off after a still has been shown, so this restarts it with "camera on" and the
   // canvas's stored window id. Otherwise it sends "preview" on a new thread, so the event thread
   // does not wait for the command.
   previewButton.addActionListener
      (
         new ActionListener() 
         {
            public void actionPerformed(ActionEvent e) 
            {
               // show the preview window widget--and launch camera if needed
               canvasCardPanel.showPanel(PREVIEW_ID);
               previewButton.setEnabled(false);
               
               if( !cameraOn ) {
                  log.debug("previewButton, camera is off so turning back on");
                  launchCamera(previewCanvas.getWindowId());
               }
               else
                  launchPreview(true);

            }
         } 
      );

   // "Record" button
   recordAction  = new RecordAction();
   // Record stays disabled until a camera-on or preview command completes and re-enables it on the
   // event thread.
   recordButton = new JButton(recordAction);
   recordButton.setEnabled(false);

   eastPanel.add(previewButton);
   eastPanel.add(recordButton);
   // "East" and "West" are the BorderLayout constraint strings for the right and left sides.
   previewButtonPanel.add(eastPanel, "East");
      
   // video controls
   if( mode == VIDEO_MODE ) {
      JPanel westPanel = new JPanel();
      westPanel.setLayout(new FlowLayout());
      rewButton     = new JButton("<<");
      ffButton      = new JButton(">>");
      playPauseButton     = new JButton("Play");
      stopButton    = new JButton("Stop");

      // add buttons
      westPanel.add(rewButton);
      westPanel.add(ffButton);
      westPanel.add(playPauseButton);
      westPanel.add(stopButton);
      previewButtonPanel.add(westPanel, "West");
   }

   // Add thumb nails to represent all photos taken.
   JPanel thumbPanel = new JPanel();
   thumbPanel.setLayout(new BorderLayout(2, 2));
   thumbPanel.setOpaque(false);
   thumbList = new JList();
   thumbList.setOpaque(false);
   thumbListModel = new DefaultListModel();
   thumbList.setModel(thumbListModel);
   thumbList.setSelectionBackground(SELECTION_BACKGROUND_COLOR);
   thumbList.setCellRenderer(new PhotoCellRenderer());

   thumbList.setBackground(BACKGROUND_COLOR);

   // fixed cell size: photo cell plus room for its border
   thumbList.setFixedCellWidth(PHOTO_CELL_WIDTH + PHOTO_CELL_BORDER_WIDTH);
   thumbList.setFixedCellHeight(PHOTO_CELL_HEIGHT + PHOTO_CELL_BORDER_WIDTH);
   thumbList.setLayoutOrientation(JList.VERTICAL);
   // Pressing the thumbnail that is already selected does not change the selection, so
   // valueChanged never fires. This handler shows the still in that case, but only when the still
   // card is not already visible.
   thumbList.addMouseListener
      (
         new MouseAdapter() 
         {   
            public void mousePressed( MouseEvent e ) 
            {
               // When the same selected image is clicked, we show the image
               if( e.getClickCount() == 1 ) {
                  // locationToIndex returns the nearest cell to the point, not only a cell under
                  // it, and -1 when the list is empty.
                  int index = thumbList.locationToIndex( e.getPoint() );
                  log.debug("mousePressed index=" + index + " currentSelIndex=" + currentSelIndex);

                  if( index == currentSelIndex  
                        && !canvasCardPanel.getCurrentCardName().equals(PHOTO_ID) ) 
                  {
                     log.debug("got mouse click on selected photo, so showing it..");
                     showSelectedPhoto();
                  }
               }
            }
         }
      );

   // Runs on the event thread for each finished selection change; intermediate events fired while
   // a drag is still adjusting are skipped.
   thumbList.addListSelectionListener
      (  
         new ListSelectionListener() 
         {
            public void valueChanged(ListSelectionEvent e) 
            {
               if (e.getValueIsAdjusting() == false) 
               {
                  // An empty selection marks currentSelIndex as -1 and disables Save and Mail,
                  // leaving the current card unchanged.
                  if (thumbList.getSelectedIndex() == -1) 
                  {
                     currentSelIndex = -1;
                     saveAction.setEnabled(false);
                     mailAction.setEnabled(false);
                  }
                  else {
                     saveAction.setEnabled(true);
                     mailAction.setEnabled(true);
                     // Record is disabled here and enabled again only when a preview or camera-on
                     // command completes.
                     recordButton.setEnabled(false);

                     if( mode == PHOTO_MODE ) {
                        // When multiple images selected, we only show the last selected one
                        // View it in the image panel.
                        int lastIndex = thumbList.getMaxSelectionIndex();
                        
                        // With several rows selected, the highest index wins; selecting rows 1 and
                        // 3 displays row 3.
                        currentSelIndex = lastIndex;
                        log.debug("got listSelection event index=" + lastIndex + " showing photo...");
                        
                        Photo photo = (Photo) thumbListModel.getElementAt(lastIndex);
                        imagePanel.setIconImage( photo.getSlideIcon() );

                        // If a capture was just taken, go back to the live preview
                        if( recordInProgress ) {
                           recordInProgress = false;
                           previewButton.setEnabled(false);
                           launchPreview(false);
                        }
                        else {
                           previewButton.setEnabled(true);
                           canvasCardPanel.showPanel(PHOTO_ID);
                           if( cameraOn )
                              launchCameraOff(false);
                        }
                     }
                  }
               }
            }
         }
      );

   JScrollPane scroller = new JScrollPane(thumbList);
   // A 73-pixel viewport holds only one 68-pixel column, and 360 pixels show five full rows (5 ×
   // 68 = 340). The vertical bar is always present so the width never changes.
   scroller.getViewport().setMinimumSize( new Dimension(73, 360) );
   scroller.getViewport().setPreferredSize( new Dimension(73, 360) );
   scroller.getViewport().setMaximumSize( new Dimension(73, 360) );
   scroller.setOpaque(false);
   scroller.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
   scroller.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

   scroller.getViewport().setOpaque(false);
   thumbPanel.add(scroller, "Center");
   previewPanel.add(thumbPanel);

   // Create 'done' button panel that will be located at the 
   // bottom of the dialog by default.
   JPanel buttonPanel = new JPanel();
   buttonPanel.setLayout(new FlowLayout());

   // Both actions start disabled, because nothing is selected until the first capture.
   mailAction = new MailAction(CommonStrings.getInstance().getString("CameraDialog.MailButton") );
   mailAction.setEnabled(false);
   mailButton = new JButton( mailAction );
      

   saveAction = new SaveAction(CommonStrings.getInstance().getString("CameraDialog.SaveButton") );
   saveLibraryButton = new JButton( saveAction );
   saveAction.setEnabled(false);

   doneAction = new DoneAction();
   doneButton = new JButton( doneAction );
   // With this condition the binding fires only while the Done button itself or a descendant has
   // focus, not from elsewhere in the panel.
   doneButton.registerKeyboardAction( doneAction, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false), 
      JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);


   buttonPanel.add(mailButton);
   buttonPanel.add(saveLibraryButton);
   buttonPanel.add(doneButton);
      
   JPanel allButtonsPanel = new JPanel();
   allButtonsPanel.setLayout(new BorderLayout(2, 2));
   allButtonsPanel.add(buttonPanel, "East");
   allButtonsPanel.add(previewButtonPanel, "West");
   
   add(previewPanel, "Center");
   add(allButtonsPanel, "South");

   // make record button default
   if( dialog != null ) {
      log.debug("setting record button as default button");
      // Pressing Enter in the dialog triggers Record.
      dialog.getRootPane().setDefaultButton(recordButton);
      // makeDialog sets DO_NOTHING_ON_CLOSE, so closing the window does nothing by itself; this
      // handler routes it through Done, which turns the camera off, releases the photos and
      // disposes the window. The null event is never read by DoneAction.
      dialog.addWindowListener
         (
            new WindowAdapter() 
            {
               public void windowClosing(WindowEvent event) 
               {
                  log.debug("got window closing...");
                  doneAction.actionPerformed(null);
               }
            }
         );
   }

} // initUI


/**
 * Requires at least one selected row; the highest selected index is displayed. Save and Mail call
 * it only after finding selected files, and the mouse handler only for the current selection. The
 * camera-off command runs on the calling thread.
 */
private void showSelectedPhoto()
{
   recordButton.setEnabled(false);
   previewButton.setEnabled(true);
         
   // When multiple images selected, we only show the last selected one
   // View it in the image panel.
   int lastIndex = thumbList.getMaxSelectionIndex();
                        
   log.debug("showSelectedPhoto event index=" + lastIndex + " showing photo...");
                        
   Photo photo = (Photo) thumbListModel.getElementAt(lastIndex);
   imagePanel.setIconImage( photo.getSlideIcon() );

   canvasCardPanel.showPanel(PHOTO_ID);
   if( cameraOn )
      launchCameraOff(false);
}

/**
 * Sets and starts the camera.
 */
private void launchCamera(final String windowId) 
{
   // Runs on its own thread because the exec waits for the command to exit. A null window id is
   // logged and the camera stays off with Record disabled. Otherwise cameraOn becomes true once
   // the command returns, whatever its exit status. The button updates are then posted to the
   // event thread.
   Thread t = new Thread()
      { 
         public void run() 
         {
            if( windowId == null ) {
               log.error("canvas windowId is null");
               return;
            }

            log.debug("execing camera on windowId=" + windowId);
            String[] cmd = {"/usr/bin/camera", "on", windowId};
            // The exec runs inside doPrivileged with wait set, so this thread blocks until the
            // camera command exits.
            AccessController.doPrivileged(new SecureRuntimeExec(cmd, true));

            cameraOn = true;
            log.debug("execing camera on complete windowId=" + windowId);
               
            // update the buttons on the event dispatching thread
            SwingUtilities.invokeLater
               ( 
                  new Runnable() 
                  {
                     public void run() 
                     {
                        recordButton.setEnabled(true);
                        doneButton.setEnabled(true);
                        previewButton.setEnabled(false);
                     }
                  }
               );
            
         }
      };
      
   t.start();
}

/**
  * Launch preview
  */
private void launchPreview(boolean doThread) 
{
   // The Preview button passes true to keep the event thread free; the selection listener passes
   // false and runs the command on the event thread.
   if( doThread ) {
      Thread t = new Thread()
         { 
            public void run() 
            {
               launchPreviewImpl();
            }
         };
      
      t.start();
   }
   else 
      launchPreviewImpl();
}

/**
  * Launch the actual preview
  */
private void launchPreviewImpl() 
{
   // Unlike launchCamera this leaves the Preview button alone; both callers disable it before
   // starting the preview.
   log.debug("execing camera preview back on");
   String[] cmd = {"/usr/bin/camera", "preview"};
   AccessController.doPrivileged(new SecureRuntimeExec(cmd, true));
   log.debug("execing camera preview complete");
   cameraOn = true;

   // update the buttons on the event dispatching thread
   SwingUtilities.invokeLater
      ( 
         new Runnable() 
         {
            public void run() 
            {
               recordButton.setEnabled(true);
               doneButton.setEnabled(true);
            }
         }
      );
            
}

/**
  * Launch camera off
  */
private void launchCameraOff(boolean doThread) 
{
   // Each caller in this class passes false, so the off command runs on the calling event thread.
   if( doThread ) {
      Thread t = new Thread()
         { 
            public void run() 
            {
               launchCameraOffImpl();
            }
         };
      
      t.start();
   }
   else 
      launchCameraOffImpl();
}

/**
  * Turns the camera off.
  */
private void launchCameraOffImpl() 
{
   log.debug("execing camera off..");
   String[] cmd1 = {"/usr/bin/camera", "off"};
   AccessController.doPrivileged(new SecureRuntimeExec(cmd1, true));
   log.debug("execing camera off complete");
   // With cameraOn false, the next Preview press sends "camera on" with the stored window id
   // instead of "preview".
   cameraOn = false;
            
}

/**
 * Never returns null; an empty selection yields a new empty list. Only PHOTO_MODE adds files, so
 * other modes return an empty list even with a selection, and Save and Mail then only log. Two
 * selected photos give their two files in ascending row order.
 */
List getSelectedFiles() {
   Object[] objs = thumbList.getSelectedValues();
   if( objs != null && objs.length > 0 ) {
      List fileList = new ArrayList(objs.length);
      
      for( int i = 0; i < objs.length; i++) {
         Object obj = objs[i];
         if( mode == PHOTO_MODE ) 
            fileList.add  ( ((Photo)obj).getPhotoFile() );
      }
      
      return fileList;
   }
   else return new ArrayList();
}

/**
 * Get a list of selected model object instances that correspond to the
 * user selections in the photo library.
 */
List getSelectedObjects() 
{
   // Unlike getSelectedFiles this copies every selected element, whatever the mode.
   Object[] objs = thumbList.getSelectedValues();
   if( objs != null && objs.length > 0 ) {
      List fileList = new ArrayList(objs.length);
      
      for( int i = 0; i < objs.length; i++) {
         fileList.add(objs[i]);
      }
      
      return fileList;
   }
   else return new ArrayList();
}

/**
 * This class is used to actually save selected media
 */
class SaveAction extends AbstractAction 
{
   public SaveAction(String name)
   {
      super(name);
   } 

   /**
    * Hands the selected photo files to the importer and runs it under the program's progress bar.
    * A success dialog is posted once the import thread reports completion.
    */
   public void actionPerformed(ActionEvent event)
   {
      // The standalone main passes no importer, so Save there only logs.
      if( importer == null ) {
         log.error("No importer specified");
         return;
      }

      List fileList = getSelectedFiles();
         
      if ( fileList != null && fileList.size() > 0 ) 
      {
         // this will ensure that selected image is correct when user
         // returns to this dialog
         showSelectedPhoto();
         
         // The import is tied to whichever program is visible now, not to the program passed to
         // the constructor.
         AbstractPepperProgram prog = ClientManager.
            getInstance().getGuiServicesProvider().getVisibleProgram();
         // The file list must be set before showProgressBar starts the importer.
         importer.setFileList(fileList);
      
         // show progress bar while importing
         prog.getGSP().setProgressBarIndeterminate(false);
         prog.getGSP().setProgressBarValue(0);
         CancellableThread ct = prog.getGSP().showProgressBar
            (importer, prog.getMessage("ImportFiles.ProgressTitle"), true, true);

         ct.addThreadEventListener
            (
               new ThreadEventListener()
               {
                  public void threadStarted( ThreadEvent evt ){;}
               
                  // The message box is posted to the event thread from a fresh thread. In
                  // AUDIO_MODE neither branch matches and msg stays null.
                  public void threadCompleted( ThreadEvent evt )
                  {
                     Thread t = new Thread()
                        {           
                           public void run() 
                           {
                              SwingUtilities.invokeLater
                                 (
                                    new Runnable()
                                    {
                                       public void run()                         
                                       {
                                          String msg = null;
                                    
                                          if( mode == PHOTO_MODE ) 
                                             msg = "Saved photos in PhotoLibrary";
                                          else
                                          if( mode == VIDEO_MODE ) 
                                             msg = "Saved videos in VideoLibrary";

                                          JOptionPane.showMessageDialog
                                             (
                                                prog.getMainFrame(),
                                                msg,
                                                "Success", 
                                                JOptionPane.INFORMATION_MESSAGE
                                             );
                                       }
                                    }
                                 );
                           }
                        };
                     
                     t.start();
                  }
               }
            );
         }
      else
         log.error("No files selected to import");
   }
}

class MailAction extends AbstractAction 
{
   public MailAction(String name) 
   {
      super(name);
   }

   /**
    * Builds two size choices, 320×240 and 640×480, and delegates to MailAttachmentsAction with the
    * program's package id, the selected files, the mode and that list. The same event is forwarded
    * to it.
    */
   public void actionPerformed(ActionEvent event) 
   {
      List fileList = getSelectedFiles();
         
      if ( fileList != null && fileList.size() > 0 ) 
      {
         // this will ensure that selected image is correct when user
         // returns to this dialog
         showSelectedPhoto();
         
         AbstractPepperProgram prog = ClientManager.
            getInstance().getGuiServicesProvider().getVisibleProgram();

         // build resolutions Vector
         Vector resolutions = new Vector(2);
         
         // Medium (320x240)
         resolutions.add
            (
               new MailImageDialog.Resolution
                  (
                     new Dimension(320,240), 
                     "Medium (320x240)",
                     false, 
                     false
                  ) 
            );
         
         resolutions.add
            (
               new MailImageDialog.Resolution
                  (
                     new Dimension(640,480), 
                     "Full Size (640x480)",
                     true, 
                     true
                  ) 
            );

         // pass the mode and the resolution choices to the mail action
         Action action = new MailAttachmentsAction(prog.getPackageId(), fileList, mode, resolutions);

         action.actionPerformed(event);
      }
      else
         log.error("No files selected to mail");
   }
}


/**
 * Image panel to display selected image.
 */
class ImagePanel extends JPanel {

   JLabel label = null;

   /**
    * Displays one icon centred in a label; a border layout lets the label fill the panel.
    */
   public ImagePanel()
   { 
      setLayout( new BorderLayout(2,2 ) );
      setOpaque(true);
    
      //
      // create centered label in the middle of the border layout
      //
      label = new JLabel();
      label.setHorizontalAlignment(JLabel.CENTER);
      add(label, BorderLayout.CENTER);
   }

   public void setIconImage(ImageIcon icon)
   {
      // A null icon clears the display.
      label.setIcon(icon);
   }
} 


class RecordAction extends AbstractAction {

   public RecordAction() {
      super( CommonStrings.getInstance().getString("CameraDialog.RecordPhotoButton") );
   }

   public void actionPerformed(ActionEvent e) 
   {
      // Record and Done stay disabled while the capture runs. Record is enabled again when a
      // camera-on or preview command completes, which the new photo's selection triggers, or
      // when the capture yields no photo.
      recordButton.setEnabled(false);
      doneButton.setEnabled(false);
      // The busy animation started here is always stopped in the worker thread's finally block.
      ClientManager.getInstance().getGuiServicesProvider().animate(true, true);

      // The capture runs off the event thread because the exec blocks until the camera command
      // exits. Any exception is logged, and the finally block restores the buttons when no photo
      // was posted.
      Thread t = new Thread()
         { 
            public void run() 
            {
               boolean photoPosted = false;
               try {
                  log.debug("execing camera capture imageCounter=" + imageCounter);
                  // The counter names the output. The first press runs "capture 0" and expects
                  // capture-0.jpeg in the camera directory.
                  String[] cmd = {"/usr/bin/camera", "capture", Integer.toString(imageCounter)};
                  AccessController.doPrivileged(new SecureRuntimeExec(cmd, true));
                  log.debug("execing camera capture complete for imageCounter=" + imageCounter);

                  String cameraDir = null;
                  // The camera directory is /tmp when Env reports the pad OS, and a fixed local
                  // directory otherwise.
                  if( Env.isPadOS() ) cameraDir = "/tmp";
                  else
                     cameraDir = "c:\\dvlp.pepper.mainline\\pepper\\runtime\\camera";
               
                  File file = new File( cameraDir, "capture-" + imageCounter + ".jpeg" );
               
                  // increment for next photo
                  imageCounter++;
                
                  if( file.exists() ) 
                  {
                     log.debug("File " + file.getPath()+ " was created");
                     final Photo photo = new Photo(file, cameraDir);
                     // Marking the photo posted stops the finally block from re-enabling the
                     // buttons. The new selection's return to preview re-enables them instead.
                     photoPosted = true;
                  
                     // Swing components may only be updated on the
                     // event dispatching thread.
                     SwingUtilities.invokeLater
                        ( 
                           new Runnable() 
                           {
                              public void run() 
                              {
                                 // add to the thumbnailList
                                 log.debug("Adding to the thumbnailList");
                                 thumbListModel.addElement(photo);
                                 // The flag must be set before setSelectedValue, because the
                                 // selection listener reads it synchronously during that call. The
                                 // true argument scrolls the new thumbnail into view.
                                 recordInProgress = true;
                                 thumbList.setSelectedValue(photo, true);
                                 thumbList.requestFocusInWindow();
                              }
                           }
                        );
                  }
               }
               catch( Exception ex ) {
                  log.error(ex);
               }
               finally {
                  // Runs after success, a missing file or an exception, so the animation always
                  // stops.
                  ClientManager.getInstance().getGuiServicesProvider().animate(false, false);
                  if( !photoPosted ) {
                     SwingUtilities.invokeLater
                        ( 
                           new Runnable() 
                           {
                              public void run() 
                              {
                                 recordButton.setEnabled(true);
                                 doneButton.setEnabled(true);
                              }
                           }
                        );
                  }
               }
            }
         };
      
         t.start();
         
   }
}

class DoneAction extends AbstractAction {

   public DoneAction() {
      super( CommonStrings.getInstance().getString("CameraDialog.DoneButton") );
   }

   /**
    * Sends "camera off" synchronously whether or not the camera is on. It then flushes caches and
    * deletes temp files for every photo in the list, saved or not, and hides and disposes the
    * enclosing window. The event may be null when called from the window-closing handler.
    */
   public void actionPerformed(ActionEvent e) 
   {  
      String[] cmd = {"/usr/bin/camera", "off"};
      AccessController.doPrivileged(new SecureRuntimeExec(cmd, true));
      
      // do the following to cleanup any resources related to the media file
      int size = thumbListModel.getSize();
      Photo photo = null;
      for( int i = 0; i < size; i++ ) {
         photo = (Photo)thumbListModel.elementAt(i);
         photo.flushCaches();
         photo.deleteTempFiles();
      }

      // getWindowAncestor returns null when the panel is not inside a window, and then nothing is
      // hidden.
      Window window = SwingUtilities.getWindowAncestor(CameraCapturePanel.this);
      if (window != null) {
         window.setVisible(false);
         window.dispose();
      }
   }
}

/*
 * Execution facilities
 */
class SecureRuntimeExec implements PrivilegedAction {
      
   /**
    * The command and its arguments, passed to exec as separate strings so no shell parsing
    * happens.
    */
   String[] cmd;
   boolean wait = false;

   /**
    * Every use in this class passes wait as true, so the calling thread always blocks until the
    * command exits.
    */
   SecureRuntimeExec(String[] cmd, boolean wait) {
      this.cmd = cmd;
      this.wait = wait;
   }
      
   /**
    * Set only after waitFor returns, so run returns an exit code only when the process was waited
    * for.
    */
   private boolean exitStatus = false;

   /**
    * Runs the command with the environment from Env.getEnv(). When waiting, it returns the exit
    * code as an Integer, for example 0 for a successful "camera off". It returns null when not
    * waiting, when exec throws IOException (which is logged), or when the wait is interrupted. No
    * caller here reads the result.
    */
   public Object run() {
      String result = null;
      int status = 1;

      try {
         StringBuffer cmdStr = new StringBuffer();
         for(int i = 0; i < cmd.length;i++)
            cmdStr.append(cmd[i] + " " );

         log.debug("Calling exec: " + cmdStr.toString());
         final Process process = Runtime.getRuntime().exec(cmd, com.pelnono.platform.util.Env.getEnv() );
         log.debug("Returned from exec");
         
         // Destroying the finished process releases its handles. In the no-wait case a reaper
         // thread does the same after the process exits.
         if( wait ) {
            log.debug("waiting for process..");
            status = process.waitFor();
            exitStatus = true;
            process.destroy();
         }
         else {
            Thread reaper = new Thread(new Runnable() {
               public void run() {
                  try {
                     process.waitFor();
                  } catch (InterruptedException ex) {
                  }
                  process.destroy();
               }}, "FD Reaper");
            reaper.start();
         }
      } catch (IOException ioe) {
         log.error("IOException encountered when executing: " + Arrays.toString(cmd), ioe);
      } catch (InterruptedException ie) {
       }

       // return the exit status when the process was waited for
       if( exitStatus )
         return new Integer(status);
      else
         return result;
   }

}


/**
 * Cell renderer to present photo as a thumbnail.
 */
class PhotoCellRenderer extends DefaultListCellRenderer
{
   /**
    * A 1-pixel line with 2 pixels of padding on each side. The two borders differ only in line
    * colour, so a cell does not shift when selected.
    */
   private Border  unselectedBorder = BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(BORDER_COLOR),
            BorderFactory.createEmptyBorder(PHOTO_CELL_BORDER_WIDTH,PHOTO_CELL_BORDER_WIDTH,PHOTO_CELL_BORDER_WIDTH,PHOTO_CELL_BORDER_WIDTH)
   );
 
   private Border  selectedBorder = BorderFactory.createCompoundBorder(
               BorderFactory.createLineBorder(SELECTION_BORDER_COLOR),
               BorderFactory.createEmptyBorder(PHOTO_CELL_BORDER_WIDTH,PHOTO_CELL_BORDER_WIDTH,PHOTO_CELL_BORDER_WIDTH,PHOTO_CELL_BORDER_WIDTH)
   );                
            
   public PhotoCellRenderer() {
     setOpaque(true);
     setBorder(unselectedBorder);
     // Each renderer cell prefers 66 by 66 pixels; the list's fixed cell size adds the 2-pixel
     // allowance.
     setPreferredSize( new Dimension(PHOTO_CELL_WIDTH, PHOTO_CELL_HEIGHT) );
     setHorizontalAlignment(CENTER);
   }
   
   /**
    * A single label is reused for every cell, so every property it sets must be reset on each
    * call, including the border and the colours.
    */
   public Component getListCellRendererComponent(
               JList list,
               Object value,
               int index,
               boolean isSelected,
               boolean hasFocus) {
   
      // A null value renders as a blank, unselected cell.
      if( value == null ) {
         // this helps to get rid of errant cells
         setIcon(null);
         setBorder(unselectedBorder);
         super.setForeground(list.getForeground());
         super.setBackground(list.getBackground());
         return this;
      }
      
      
      // Non-null values must be Photo objects; the small thumbnail icon is shown here, while the
      // image panel uses the slide icon.
      ImageIcon photoIcon = ((Photo)value).getThumbnailIcon();
      setIcon( photoIcon );

      // Set the border according to selection state
      if (isSelected) {
         setBorder(selectedBorder);
         // The list's selection background was set to SELECTION_BACKGROUND_COLOR in initUI, so
         // selected cells use that light blue.
         super.setForeground(list.getSelectionForeground());
         super.setBackground(list.getSelectionBackground());
      }
      else {
         setBorder(unselectedBorder);
         super.setForeground(list.getForeground());
         super.setBackground(list.getBackground());
      }

      setFont(list.getFont());

      return this;
   }
}

/**
 * Builds a modal, non-resizable dialog, owned by the program's main frame when a program is given
 * and unowned otherwise. The dialog is neither packed nor shown; the caller must do both, as main
 * does.
 */
public static JDialog makeDialog
(
   AbstractPepperProgram prog, 
   int mode, 
   FileImporter importer 
)
{
   JDialog dialog = null;
   
   if( prog != null )
      dialog = new JDialog(prog.getMainFrame(), true);
   else {
      dialog = new JDialog();
      dialog.setModal(true);
   }

   dialog.setTitle( CommonStrings.getInstance().getString("CameraDialog.Title") );
   // The panel receives the dialog so it can set Record as the default button and route window
   // closing to Done.
   dialog.getContentPane().add( new CameraCapturePanel( dialog, prog, mode, importer ) );
   // Closing is left to the panel's window listener, which runs DoneAction.
   dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
   dialog.setResizable(false);
   return dialog;
}

/**
 * Field initializers run before the constructor body, so this null does not overwrite the dialog
 * assigned in the constructor.
 */
private JDialog dialog = null;

/**
 * Runs the panel standalone in photo mode, with no program and no importer; Save then only logs.
 */
public static void main(String args[]) {
   JDialog dialog = CameraCapturePanel.makeDialog( null, PHOTO_MODE, null );
   dialog.pack();
   dialog.setVisible(true);
}

}
