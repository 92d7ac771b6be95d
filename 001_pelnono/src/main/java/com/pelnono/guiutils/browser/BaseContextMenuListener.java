package com.pelnono.guiutils.browser;

import com.pelnono.guiutils.GuiServicesProvider;
import com.pelnono.platform.process.ProcessMgr;
import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.ClientManager;
import com.pelnono.platform.program.actions.CommonActionMgr;
import com.pelnono.platform.program.actions.DownloadTargetAction;
import com.pelnono.platform.program.actions.OpenLinkAction;
import com.pelnono.platform.program.actions.SaveAttachmentsAction;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.URL;
import java.net.URLDecoder;

import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.mozilla.jrex.event.context.ContextMenuEventConstants;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.html.HTMLImageElement;

public class BaseContextMenuListener implements PepperContextMenuListener,
		ActionListener, ContextMenuEventConstants {

  
  
  private static final String className = BaseContextMenuListener.class.getName();
  /**
   * Supplies the visible program, whose messages give the localized menu labels.
   */
  protected GuiServicesProvider gsp = null;

  /**
   * A single popup is reused; showContextMenu ignores new events while it is still visible.
   */
  private JPopupMenu mainPopup = new JPopupMenu(
      "Context Menu");

  private String packageId = null;

  public BaseContextMenuListener(String packageId) {
    super();
    this.packageId = packageId;
    gsp = ClientManager.getInstance().getGuiServicesProvider();
  }

  /**
   * The package is looked up by id on every call rather than held.
   */
  AbstractPepperProgram getProgram() {
    return ProcessMgr.getInstance().getPackage(
        this.packageId);
  }

  protected WebBrowserView getView( String viewId ) {
    return ( ProcessMgr.getInstance().getPackage( packageId )
          .getWebBrowserContainer().getView( viewId ) );
  }

  private final JMenuItem createMenuItem(String itemCmd) {
    JMenuItem menuItem = new JMenuItem(itemCmd);
    menuItem.addActionListener(this);
    return (menuItem);
  }

  /**
   * Link beats image, and image beats document, so a linked image gets the link menu with an image
   * download entry.
   */
  private void makePopup(PepperContextMenuEvent ce) {
    int ctxtFlags = ce.getContextFlags();
    boolean isImage = false;
    boolean isLink = false;
    boolean isDocument = false;
    // context flag bits: 1 link, 2 image, 4 document, 16 background image
    if ((ctxtFlags & 2) == 2) {
      isImage = true;
    }
    if ((ctxtFlags & 1) == 1) {
      isLink = true;
    }
    if ((ctxtFlags & 4) == 4) {
      isDocument = true;
    }
    // A background image is treated like a plain document click.
    if ((ctxtFlags & 0x10) == 0x10) {
      isDocument = true;
    }

    if (isLink) {
      addLinkPopupMenu(ce, isImage);
    } else if (isImage) {
      addImagePopupMenu(ce);
    } else if (isDocument) {
      addDocumentPopupMenu(isImage, ce);
    }

  }

  private final void addLinkPopupMenu(PepperContextMenuEvent ce, boolean isImage) {
    String uri = ce.getURI();

    // Internal pepper links get no entries.
    if (uri.startsWith("pepper://"))
     return;
   
    // A new action is built for each link, while the image-only menu reuses the shared "Download"
    // action and overwrites its name and target.
    DownloadTargetAction downloadAction = new DownloadTargetAction();
    if (!isImage)
      {
        downloadAction.putValue(Action.NAME, gsp.getVisibleProgram().getMessage(
          "Download.link.contents"));
        downloadAction.setTargetURL(uri);
        downloadAction.setEnabled(this.shouldEnableDownload(uri));
      }
      else
      {
        downloadAction.putValue(Action.NAME, gsp.getVisibleProgram().getMessage(
          "Download.image"));
        downloadAction.setTargetURL(ce.getImageURI());
        downloadAction.setEnabled(true);
      }
    // These shared actions keep the URL of the most recent right-click until the next one
    // overwrites it.
    OpenLinkAction openNewTab = (OpenLinkAction)
                                    CommonActionMgr.getInstance().getAction("OpenLinkNewTab");
    openNewTab.setURL(uri);
    OpenLinkAction openNewWindow = (OpenLinkAction)
                                    CommonActionMgr.getInstance().getAction("OpenLinkNewWindow");
    openNewWindow.setURL(uri);
    if(!isImage)
      {
        mainPopup.add(openNewWindow);
        mainPopup.add(openNewTab);
        mainPopup.add(downloadAction);
      }
    else
      {
        mainPopup.add(openNewWindow);
        mainPopup.add(openNewTab);
        mainPopup.add(downloadAction);
      }
      return;
  }

  private final void addImagePopupMenu(PepperContextMenuEvent ce) {
      DownloadTargetAction downloadAction = (DownloadTargetAction)CommonActionMgr.getInstance().getAction("Download");
      downloadAction.putValue(Action.NAME, gsp.getVisibleProgram().getMessage(
          "Download.image"));
      downloadAction.setTargetURL(ce.getImageURI());
      downloadAction.setEnabled(true);
      mainPopup.add(downloadAction);
  }

  private final void makeSaveAttachmentPopup(PepperContextMenuEvent ce,
      String theURL) {

    try {
      // The path is decoded after parsing so escapes become real characters before the File is built. Only
      // file: URLs add an entry.
      URL url = new URL(theURL);
      if (url.getProtocol().equalsIgnoreCase("file")) {
        // Plus signs are escaped first because URLDecoder turns "+" into a space: "/tmp/a+b.txt"
        // becomes "/tmp/a%2Bb.txt" and decodes back to "/tmp/a+b.txt".
        String thePath = URLDecoder.decode(url.getPath().replace("+", "%2B"));
        File file = new File(thePath);
        String destPackageId = SaveAttachmentsAction.getApplication(file);
        // With no application to receive the file, an item with no listener is added, so it only
        // shows the message.
        if (destPackageId == null) {
          mainPopup.add(new JMenuItem(getProgram().getMessage(
              "Keep.notSupported")));
        } else {
          mainPopup.add(new SaveAttachmentsAction(getProgram(), file, 
          				destPackageId, true));
        }
      }
    } catch (Exception e) {
      // Any failure, such as a malformed URL, is printed and leaves the menu as it was.
      e.printStackTrace();
    }
  }

  private boolean shouldEnableDownload(String uri)
  {
    if(uri != null)
      {
        if (uri.endsWith("/") ||  uri.indexOf("?packageId") != -1 ||  uri.indexOf("?sectionId") != -1)
         {
            return  false;
        }
        return true;
      }
      return false;
  }


  private final void addDocumentPopupMenu(final boolean isBGImg, final PepperContextMenuEvent ce) {
    mainPopup.add(CommonActionMgr.getInstance().getAction("Back"));
    mainPopup.add(CommonActionMgr.getInstance().getAction("Forward"));
    mainPopup.add(CommonActionMgr.getInstance().getAction("Refresh"));
  }

  private final void addTextAreaPopupMenu() {
  }



  public void showContextMenu(final PepperContextMenuEvent ce) {
    int ctxtFlags = ce.getContextFlags();
    // While the popup is open, a new event is ignored rather than rebuilding the menu under it.
    if (!this.mainPopup.isVisible())
     {
        // Flags of 0 mean no recognised context, so no menu is built.
        if (ctxtFlags != 0) {
          boolean disableMenu = false;
          WebBrowserView view = ProcessMgr.getInstance().getPackage( this.packageId ).getWebBrowserContainer().getActiveView();
          if(view != null)
            {
            String uri = view.getCurrentURL();
            if(uri != null)
              {
                if(uri.startsWith("pepper://"))
                  disableMenu = true;
              }
            }

          boolean imgURIMenu = false;
          boolean uriMenu = false;
          String menu = null;

          // The node type is checked so the cast to Element below cannot fail.
          if (disableMenu && ce.getNodeType() == Node.ELEMENT_NODE) {
            Node node = ce.getTargetNode();
            Element el = (Element) node;
            menu = el.getAttribute("menu");

            // A marked image saves its image URI; any other marked element, or an element under a
            // marked parent, saves the link URI.
            if ((menu != null && menu.trim().equalsIgnoreCase("true"))) {
              if (node instanceof HTMLImageElement) {
                imgURIMenu = true;
              } else {
                uriMenu = true;
              }

            } else {
              Node parentNode = node.getParentNode();
              if (parentNode != null && parentNode instanceof Element) {
                Element pel = (Element) parentNode;

                if (pel.hasAttributes()) {
                  menu = pel.getAttribute("menu");
                  if (menu != null && menu.trim().equalsIgnoreCase("true")) {
                    uriMenu = true;
                  }
                }

              }

            }

          }
          // On a pepper page with no marked element, the method returns before removeAll, so no
          // menu is built or shown.
          if (!imgURIMenu && !uriMenu) {
            if (disableMenu) {
              return;
            } 
          }
          mainPopup.removeAll();

          if (imgURIMenu) {
            makeSaveAttachmentPopup(ce, ce.getImageURI());
          } else if (uriMenu) {
            makeSaveAttachmentPopup(ce, ce.getURI());
          } else {
            makePopup(ce);
          }
          // Showing is deferred to the event queue, and the view is looked up again by the event's
          // view id, so a view closed in between shows nothing.
          EventQueue.invokeLater( new Runnable()
            {
                public void run()
                {
                  WebBrowserView view = getView( ce.getViewID() );
                    if ( view != null )
                    {
                        Component comp = view.getUIComponent();
                        Point loc = new Point( ce.getScreenX(), ce.getScreenY() );

                        // The event gives screen coordinates, but show takes coordinates relative
                        // to the component, so the point is converted first.
                        SwingUtilities.convertPointFromScreen( loc, comp );

                        mainPopup.show( comp, loc.x, loc.y );
                    }
                }
            }
          );
        }
      }
  }

  public void actionPerformed(ActionEvent ae) {
  }


}
