/*
 * Packages one piece of content as two clipboard flavors, an HTML string and a plain-text string,
 * so a paste target can take whichever it understands. getTransferDataFlavors advertises both,
 * isDataFlavorSupported accepts exactly those two, and getTransferData hands back the matching
 * stored string.
 */
package com.pelnono.guiutils;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HTMLTransferable implements Transferable
{
  static Log log = LogFactory.getLog( "com.pelnono.guiutils" );

  private String html;

  private String text;


  /* Actual string data flavor (native) */
  public final static String DATA_FLAVOR = "text/html; charset=unicode; class=java.lang.String";  

  /* Human-readable text */
  public final static String DATA_FLAVOR_HTML = "HTML Text";

  /* Our HTML image flavor */
  public static DataFlavor HTML_FLAVOR = new DataFlavor(DATA_FLAVOR, DATA_FLAVOR_HTML);



  public HTMLTransferable(String html, String text)
  {
    this.html = html;
    this.text = text;
  }

  public DataFlavor[] getTransferDataFlavors()
  {
    // Transferable lists flavors richest first, so HTML_FLAVOR precedes the plain string flavor.
    return new DataFlavor[]{HTML_FLAVOR, DataFlavor.stringFlavor};
  }

  public boolean isDataFlavorSupported(DataFlavor flavor)
  {
    return ((flavor != null) && 
        (HTML_FLAVOR.equals(flavor) || DataFlavor.stringFlavor.equals(flavor)));
  }

  public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException
  {
    // Any flavor other than the two advertised ends in the UnsupportedFlavorException below.
    if (flavor.equals(HTML_FLAVOR))
      return html;
    else if (flavor.equals(DataFlavor.stringFlavor))
      return text;

    throw new UnsupportedFlavorException(flavor);
  }
}
