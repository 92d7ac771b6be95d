/*
 * Serves as a JFileChooser accessory that shows a thumbnail of the currently selected file.
 * propertyChange records the selection and schedules loadImage and repaint on the event thread.
 * loadImage has ImageProcessor downsample the file into preview.jpg in the current program's base
 * directory, then reads that file back through the shared ImageManager. paintComponent draws the
 * result centered, scaling it when it does not fit. The image field is the state shared by loading
 * and painting, and clear empties it.
 */
package com.pelnono.guiutils;

import com.pelnono.platform.image.ImageProcessor;
import com.pelnono.platform.program.ClientManager;
import com.pelnono.platform.util.Env;
import com.pelnono.platform.util.ImageUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ImagePreview extends JComponent implements PropertyChangeListener
{
  static Log log = LogFactory.getLog( "com.pelnono.guiutils" );

  /* The default settings for this component */
  public static final int DEFAULT_WIDTH	=	145;
  public static final int DEFAULT_HEIGHT =	113;
  public static final int LEFT_PADDING = 2;

  /* Image properties */
  private File file;
  private Image image;

  /**
   * Static and shared by every instance; it is also the bounding box paintComponent scales into.
   */
  private static Dimension max = new Dimension(DEFAULT_WIDTH, DEFAULT_HEIGHT);

  /* Temporary file stuff */
  private File tempPreviewFile;
  private String tempPreviewFilePath;
  private URL tempPreviewFileURL;

  /* Image processor for creating a simple preview */
  private ImageProcessor imageProcessor;


  public ImagePreview ()
  {
    super();

    imageProcessor = ImageProcessor.getInstance();

    // Preferred size is 147x113 while minimum, maximum and current size are 145x113.
    setPreferredSize(new Dimension(DEFAULT_WIDTH + 2, DEFAULT_HEIGHT));
    setMinimumSize(max);
    setMaximumSize(max);
    setSize(max);

    /* Set the bg to white */
    setBackground(Color.white);

    // A current program must exist when the preview is built, because its base directory holds the
    // thumbnail file.
    ClientManager clientManager = ClientManager.getInstance();
    /* Create a temp file to store downsized image */
    tempPreviewFile = new File(
        clientManager.getCurrentProgram().getBaseDir(),
        "preview.jpg");

    tempPreviewFilePath = tempPreviewFile.getAbsolutePath();
    try
    {
      // On failure this is only logged, and tempPreviewFileURL stays null.
      tempPreviewFileURL = new URL(Env.getFileURL(tempPreviewFile.getPath()));
    }
    catch (MalformedURLException mue)
    {
      log.debug("Could not create URL to image preview file: "+mue.getMessage());
    }
  }

  public void clear()
  {
    image = null;
  }

  public void propertyChange(PropertyChangeEvent evt)
  {
    if(evt.getPropertyName().equals(JFileChooser.SELECTED_FILE_CHANGED_PROPERTY))
    {
      file = (File)evt.getNewValue();
      // The load runs on the event thread and only while the component is showing, so a selection
      // made while hidden loads nothing until the next change.
      SwingUtilities.invokeLater(new Runnable()
      {
        public void run()
        {
          if(isShowing())
          {
            loadImage();
            repaint();
          }
        }
      });
    }
  }

  public void paintComponent(Graphics g)
  {
    super.paintComponent(g);

    try
    {
      Dimension d = getSize();

      if (image == null) 
      {
        // With no image, only an outline inset by LEFT_PADDING is drawn: at 145x113 that is a
        // rectangle at (2,2), 141 wide and 109 high.
        g.drawRect(LEFT_PADDING, LEFT_PADDING, d.width - 4, d.height - 4);
        return;
      }

      int imgWidth = image.getWidth(null);
      int imgHeight = image.getHeight(null);

      /* Adjusted width */
      int maxWidth = max.width - 10;

      // Images narrower than 135 (max.width - 10) and shorter than 113 are drawn at natural size;
      // anything larger goes through computeAspectRatio against the full 145x113 box.
      if (imgWidth < maxWidth && imgHeight < max.height)
      {
        // At a size of 147x113, a 100x80 image gets xPos 73 - 50 + 2 = 25 and yPos 56 - 40 = 16.
        int xPos = (int)(d.width*0.5) - (int)(imgWidth*0.5);
        int yPos = (int)(d.height*0.5) - (int)(imgHeight*0.5);
        xPos += LEFT_PADDING;

        g.drawImage(image, xPos, yPos, imgWidth, imgHeight, null);
      }
      else 
      {
        Dimension scaled = ImageUtils.computeAspectRatio(max, image);

        int xPos = (int)(d.width*0.5) - (int)(scaled.width*0.5);
        int yPos = (int)(d.height*0.5) - (int)(scaled.height*0.5);
        xPos += LEFT_PADDING;

        g.drawImage(image, xPos, yPos, scaled.width, scaled.height, null);
      }
    }
    catch (Exception e)
    {
      log.error("Error painting component", e);
    }
  }

  public void loadImage()
  {
    try
    {
      /* Don't try to load files that clearly aren't images */
      if (file == null || !file.exists() || file.isDirectory())
      {
        image = null;
        return;
      }

      /* Delete the temporary preview file */
      tempPreviewFile.delete();

      /* Call the image processor to create a new image, downsized
       * to our component size
       */
      imageProcessor.downsample(file.getAbsolutePath(), 
                                tempPreviewFilePath, 
                                DEFAULT_WIDTH);

      ImageManager imageManager = ImageManagerFactory.getImageManager();
      // Caching is off because every selection reuses the same URL; a cached entry would keep
      // returning the first thumbnail.
      image = imageManager.loadImage(tempPreviewFileURL, false);
    }
    catch (Exception e)
    {
      // On failure the preview is cleared.
      image = null;
      log.debug("Exception while loading image preview for file chooser: "+e.getMessage());
    }
  }
}
