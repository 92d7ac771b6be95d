/*
 * Wraps one Image for clipboard or drag transfer under a single flavor built in the constructor,
 * and accepts only flavors equal to it in isDataFlavorSupported and getTransferData.
 */
package com.pelnono.guiutils;

import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

public class ImageTransferable implements Transferable
{
  private Image image;
  private DataFlavor imageFlavor;

  /* Actual string data flavor (native) */
  public final static String DATA_FLAVOR = "image/x-java-image; class=java.awt.Image";  

  /* Human-readable text */
  public final static String DATA_FLAVOR_IMAGE = "Image";


  public ImageTransferable(Image image)
  {
    this.image = image;

    /* Create the data flavor */
    imageFlavor = new DataFlavor(DATA_FLAVOR, DATA_FLAVOR_IMAGE);
  }

  public DataFlavor[] getTransferDataFlavors()
  {
    return new DataFlavor[]{imageFlavor};
  }

  public boolean isDataFlavorSupported(DataFlavor flavor)
  {
    return ((flavor != null) && imageFlavor.equals(flavor));
  }

  public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException
  {
    // The exception carries this object's own flavor rather than the requested one.
    if (flavor.equals(imageFlavor))
      return image;
    else
      throw new UnsupportedFlavorException(imageFlavor);
  }
}
