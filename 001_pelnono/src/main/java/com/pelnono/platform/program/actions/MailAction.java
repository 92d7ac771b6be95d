package com.pelnono.platform.program.actions;

import com.pelnono.guiutils.browser.WebBrowserView;
import com.pelnono.platform.mail.AddressCache;
import com.pelnono.platform.mail.HTMLToPlaintextConverter;
import com.pelnono.platform.mail.MailAccount;
import com.pelnono.platform.mail.MailAccounts;
import com.pelnono.platform.mail.MailException;
import com.pelnono.platform.mail.MailUtils;
import com.pelnono.platform.mail.PepperAddressException;
import com.pelnono.platform.page.Page;
import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.ActionEventWithParams;
import com.pelnono.platform.program.ClientManager;
import com.pelnono.platform.util.GUIDGenerator;
import com.pelnono.platform.util.StringUtils;

import java.awt.event.ActionEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.util.Date;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.URLDataSource;
import javax.mail.AuthenticationFailedException;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.swing.JOptionPane;

import modelobjects.framework.threads.CancellableThread;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * This class is intended to generate and send mail.
 *
 *
 */
public class MailAction extends PageAction {

    private static final String IMAGE_PANEL_CLASS_ID = "com.pelnono.component.ImagePanel";
    private static final String FLASH_CLASS_ID = "clsid:D27CDB6E-AE6D-11cf-96B8-444553540000";
    public static final String MAILBODY_DIV = "MailBody";
    private static final String NO_ADDRESS_TITLE_KEY = "Mail.Title.NoAddress";
    private static final String NO_ADDRESS_MESSAGE_KEY = "Mail.Message.NoAddress";
    private static final String CHECKING_KEY = "Mail.Status.CheckingRecipients";
    private static final String CREATING_KEY = "Mail.Status.Creating";
    private static final String SENDING_KEY = "Mail.Status.Sending";
    private static final String SENT_TO_KEY = "Mail.Status.SentTo";
    private static final String SEND_CANCELLED = "Mail.Status.SendCancelled";
    private static final String BAD_ADDR_TITLE_KEY = "Mail.Title.BadAddress";
    private static final String BAD_ADDR_MESSAGE_KEY = "Mail.Message.BadAddress";
    private static final String BAD_FROM_ADDR_TITLE_KEY = "Mail.Title.BadFromAddress";
    private static final String BAD_FROM_ADDR_MESSAGE_KEY = "Mail.Message.BadFromAddress";
    private static final String SEND_FAILED_KEY = "Mail.Title.SendFailed";
    private AddressCache addressCache;

    private boolean cancellable = true;

    private AbstractPepperProgram theProg = null;

    /**
     * Creates the MailAction Object.
     *
     */
    public MailAction() {
        this(true);
    }

    public MailAction(boolean cancellable) {
        log.debug("MailAction created...");

        this.cancellable = cancellable;
    }

    public void actionPerformed(ActionEvent event) {

        String param = null;

        if (event instanceof ActionEventWithParams) {
            ActionEventWithParams aep = (ActionEventWithParams) event;
            param = aep.getParam();
        }

        final String elementID = (param == null || param.equals("")) ? MAILBODY_DIV : param;

        getProgram().getGSP().showProgressBar(
            new Runnable() { public void run() { sendMessage(elementID); } },
            null, true, cancellable
        );

    }

    protected MimeMessage sendMessage(String elementID) {

        theProg = getProgram();

        Page thePage = theProg.getCurrentPage();

        MailAccounts.reload();

        MailAccount account = MailAccounts.getDefaultAccount();

        try {

            if (CancellableThread.isThreadCancelled()) { return null; }

            Session session = MailUtils.createDefaultSMTPSession();

            if (CancellableThread.isThreadCancelled()) { return null; }

            MimeMessage msg = createMessage(elementID, session);

            if (msg == null || CancellableThread.isThreadCancelled()) { return null; }

            theProg.writeStatus(theProg.getMessage(SENDING_KEY));

            boolean wasSent = MailUtils.sendMessage(session, msg);

            if (wasSent) {

                saveDate(thePage, "date", msg.getSentDate());
                theProg.savePage(thePage, theProg.getCurrentSection(), true);
                theProg.refreshCurrentPage();

                theProg.writeStatus(theProg.getMessageCatalog().
                    getMessage(SENT_TO_KEY, msg.getRecipients(MimeMessage.RecipientType.TO)));
                return msg;

            } else {

                theProg.writeStatus(theProg.getMessageCatalog().
                    getMessage(SEND_CANCELLED, msg.getRecipients(MimeMessage.RecipientType.TO)));
                return null;

            }


        } catch (AuthenticationFailedException e) { MailUtils.handleAuthenticationFailedException(e, account);
        } catch (MailException e) { MailUtils.handleMailException(e, account);
        } catch (SendFailedException e) { MailUtils.handleSendFailedException(e, account);
        } catch (MessagingException e) { MailUtils.handleMessagingException(e, account, false);
        } catch (Exception e) {

            log.error("Mail send failed", e);
            String errmsg = e.getMessage();
            if (errmsg == null) { errmsg = theProg.getMessage("Mail.Message.SendFailed"); }
            JOptionPane.showMessageDialog(theProg.getMainFrame(), errmsg,
                theProg.getMessage(SEND_FAILED_KEY), JOptionPane.ERROR_MESSAGE);

        }

        return null;

    }

    public MimeMessage createMessage(String elementID, Session session) {

        theProg = getProgram();

        WebBrowserView browserPanel = theProg.getBrowserContainer().getActiveView();

        if (browserPanel == null) {

            log.warn("can't send mail, browserPanel is null");
            return null;

        }

        MailAccounts.reload();
        String fromAddress = MailAccounts.getDefaultLocalAddress();

        try {

            MailUtils.validateAddress(fromAddress);

        } catch (AddressException e) {

            log.warn("Sender's address is invalid: " + fromAddress);
            JOptionPane.showMessageDialog(
                theProg.getMainFrame(),
                theProg.getMessage(NO_ADDRESS_MESSAGE_KEY),
                theProg.getMessage(NO_ADDRESS_TITLE_KEY),
                JOptionPane.PLAIN_MESSAGE
            );
            return null;

        } catch (PepperAddressException e) {

            log.warn("Sender's address is invalid: " + fromAddress);
            JOptionPane.showMessageDialog(theProg.getMainFrame(),
                theProg.getMessage(e.getKey()),
                theProg.getMessage(NO_ADDRESS_TITLE_KEY),
                JOptionPane.PLAIN_MESSAGE
            );
            return null;

        }

        try {

            if (addressCache == null) {
                addressCache = ClientManager.getInstance().getAddressCache();
            }

            String toRecipients = getComponentText(browserPanel, "mailTo");

            if (toRecipients.indexOf('@') < 0) { throw new AddressException(); }

            String ccRecipients = getComponentText(browserPanel, "mailCC");

            if (ccRecipients != null && !ccRecipients.trim().equals("")) {

                if (ccRecipients.indexOf('@') < 0) { throw new AddressException(); }

            }

            addressCache.add(toRecipients);
            addressCache.add(ccRecipients);

            theProg.saveData(false);
            MimeMessage msg = new MimeMessage(session);

            Date sentDate = new Date();
            msg.setSentDate(sentDate);

            try {

                msg.setFrom(new InternetAddress(fromAddress, MailAccounts.getLocalName()));

            } catch (AddressException e) {

                log.error("Mail send failed due to bad from address", e);
                JOptionPane.showMessageDialog(
                    theProg.getMainFrame(),
                    theProg.getMessage(BAD_FROM_ADDR_MESSAGE_KEY),
                    theProg.getMessage(BAD_FROM_ADDR_TITLE_KEY),
                    JOptionPane.PLAIN_MESSAGE
                );
                return null;

            }

            msg.setSubject(getComponentText(browserPanel, "mailSubject"));

            theProg.writeStatus(theProg.getMessageCatalog().getMessage(CHECKING_KEY,
                new Object[]{ toRecipients }));

            msg.setRecipients(Message.RecipientType.TO, toRecipients);
            msg.addRecipients(Message.RecipientType.CC, ccRecipients);

            theProg.writeStatus(theProg.getMessage(CREATING_KEY));

            // get the message content
            MimeMultipart multipart = getMessageContent(browserPanel, elementID);

            msg.setContent(multipart);

            return msg;

        } catch (AddressException e) {

            log.error("Mail send failed due to bad recipient address", e);
            JOptionPane.showMessageDialog(
                theProg.getMainFrame(),
                theProg.getMessage(BAD_ADDR_MESSAGE_KEY),
                theProg.getMessage(BAD_ADDR_TITLE_KEY),
                JOptionPane.PLAIN_MESSAGE
            );
            return null;

        } catch (Exception e) {

            log.error("Mail send failed", e);
            JOptionPane.showMessageDialog(
                theProg.getMainFrame(),
                e.getMessage(),
                theProg.getMessage(SEND_FAILED_KEY),
                JOptionPane.ERROR_MESSAGE
            );
            return null;

        }

    }

    /**
     * Gathers and returns the HTML content inside the named element as a MimeMultipart object.
     * If the named element is not found, an exception is thrown.
     *
     * @param browserPanel WebBrowserComponent from which to extract message content
     * @param elementID String specifying ID of the element to build message content from
     * @return javax.mail.internet.MimeMultipart
     * @exception javax.mail.MessagingException
     * @exception java.lang.Exception
     */
    protected MimeMultipart getMessageContent(WebBrowserView browserPanel, String elementID) throws MessagingException, Exception {

        MimeMultipart multipart = getHTMLAndFileParts(browserPanel, elementID);

        return multipart;

    }

    /**
     * Builds a MIME multipart containing HTML with attached files if necessary.
     * Takes the content inside the HTML element named by the elementID parameter;
     * throws an exception if the document or the element is unavailable.
     *
     * @param browserPanel WebBrowserComponent from which to extract message content
     * @param elementID String specifying ID of the element to build message content from
     * @return javax.mail.internet.MimeMultipart
     * @exception javax.mail.MessagingException
     * @exception java.lang.Exception
     */
    private MimeMultipart getHTMLAndFileParts(WebBrowserView browserPanel, String elementID) throws MessagingException, Exception {

        Document document = browserPanel.getDOM();

        if (document != null) {

            // start by getting the element for the HTML portion of the message
            Element element = document.getElementById(elementID);

            if (element != null) {

                // create the mime multipart object
                MimeMultipart altPart = new MimeMultipart("alternative");

                // create mime body parts for each portion of the message
                BodyPart plainBodyPart = new MimeBodyPart();
                altPart.addBodyPart(plainBodyPart);

                BodyPart relatedBodyPart = new MimeBodyPart();
                MimeMultipart relPart = new MimeMultipart("related");
                relatedBodyPart.setContent(relPart);
                altPart.addBodyPart(relatedBodyPart);

                BodyPart htmlBodyPart = new MimeBodyPart();
                relPart.addBodyPart(htmlBodyPart);

                // clone the html
                Element subtree = (Element) element.cloneNode(true);

                // attach embedded pictures or objects and point them at their content ids
                fixupImgsAndObjects(browserPanel, document, subtree, relPart);

                // then add the html
                StringBuffer htmlBuffer = new StringBuffer("<html><head></head><body>");
                StringBuffer formattedBuffer = new StringBuffer();
                formatHTML(subtree, 1, formattedBuffer);
                htmlBuffer.append(formattedBuffer.toString());
                htmlBuffer.append("</body></html>");
                htmlBodyPart.setContent(htmlBuffer.toString(), "text/html");

                // and set the text
                String plainText = HTMLToPlaintextConverter.htmlToPlaintext(formattedBuffer.toString());

                plainBodyPart.setContent(plainText, "text/plain");

                return altPart;

            } else {

                throw new Exception("No HTML element with ID " + elementID + " found in page");

            }

        } else {

            throw new Exception("No content found");

        }

    }

    /**
     * Formats the DOM segment whose root is specified by the e element
     */
    private void formatHTML(Element e, int tab, StringBuffer htmlBuffer) {

        StringBuffer buf = new StringBuffer();

        for (int i = 0; i < tab; i++) { buf.append(" "); }

        String indent = buf.toString();

        String nodeName = e.getNodeName();

        /* add the node name */

        if (nodeName.equals("IFRAME")) {

            nodeName = "EMBED"; // enable flash support

        }

        String attr = "";

        NamedNodeMap map = e.getAttributes();

        for (int i = 0; i < map.getLength(); i++) {

            Attr a = (Attr) map.item(i);

            attr = attr + " " + a.getName() + "=\"" + a.getValue() + "\"";

        }

        /* add the open character and name */
        htmlBuffer.append(indent + "<" + nodeName + attr + ">\n");

        /* add the children */

        Node node = e.getFirstChild();

        String textVal = null;

        while (node != null) {

            if (node instanceof Element) { formatHTML((Element) node, tab + 1, htmlBuffer);
            } else if (node instanceof Text) {

                textVal = ( (Text) node).getNodeValue();

                if (textVal.trim().length() > 0) {

                    htmlBuffer.append(indent + " " + textVal + "\n");

                }

            }

            node = node.getNextSibling();

        }

        /* add the close character and name */

        htmlBuffer.append(indent + "</" + nodeName + ">\n");

    }

    /**
     * Replaces images and other embedded resources with pointers to same resource in MIME
     */
    private void fixupImgsAndObjects(WebBrowserView browserPanel, Document document, Element e, MimeMultipart multipart) throws MessagingException, Exception {

        // if e is an img node, fixup its src link
        String nodeName = e.getNodeName();

        if (!nodeName.equals("IMG") && !nodeName.equals("EMBED") && !nodeName.equals("IFRAME")) {

            if (nodeName.equals("DIV") && e.getAttribute("id").equals(MAILBODY_DIV)) {

                // we found the div that the user edits. we need to read from the
                // jtextfield, not the dom
                String bodyText = getComponentText(browserPanel, "composetext");

                // attach any images to the mail
                bodyText = attachImages(bodyText, multipart);

                int index = bodyText.indexOf("<body");

                if (index > -1) {

                    index = bodyText.indexOf(">", index) + 1;
                    bodyText = bodyText.substring(index);

                }

                index = bodyText.indexOf("</body>");

                if (index > -1) { bodyText = bodyText.substring(0, index);}

                // remove any closing BR tags
                bodyText = StringUtils.replace(bodyText, "</BR>", "");

                // create a text node add it to the div
                Text text = document.createTextNode(bodyText);

                Node kid = e.getFirstChild();
                Node next = null;

                while (kid != null) {

                    next = kid.getNextSibling();
                    e.removeChild(kid);
                    kid = next;

                }

                e.appendChild(text);

            } else if (nodeName.equals("OBJECT")) {

                // make it into an <img> or other node
                String clsid = e.getAttribute("classid");

                if (clsid.equalsIgnoreCase(IMAGE_PANEL_CLASS_ID)) {

                    Element img = document.createElement("img");

                    Element el = nextElementFrom(e.getFirstChild());

                    while (el != null) {

                        if (el.getNodeName().equalsIgnoreCase("param")) {

                            if (el.getAttribute("name").equalsIgnoreCase("imagepath")) {

                                // get the image path
                                String imageURL = el.getAttribute("value");

                                // and attach it if necessary
                                String imageCID = attachFile(imageURL, multipart);

                                if (imageCID != null) {

                                    img.setAttribute("src", imageCID);

                                }

                            } else if (el.getAttribute("name").equalsIgnoreCase("borderThickness")) {

                                img.setAttribute("border", el.getAttribute("value"));

                            }

                        }

                        el = nextElementFrom(el.getNextSibling());

                    }

                    // copy size and style attributes from the object node
                    NamedNodeMap map = e.getAttributes();

                    for (int i = 0; i < map.getLength(); i++) {

                        Attr a = (Attr) map.item(i);
                        String aName = a.getName();

                        if (aName.equalsIgnoreCase("height") ||
                            aName.equalsIgnoreCase("width") ||
                            aName.equalsIgnoreCase("style") ||
                            aName.equalsIgnoreCase("class")) {

                            img.setAttribute(aName, a.getValue());

                        }

                    }

                    // replace this node with this <img>
                    e.getParentNode().replaceChild(img, e);

                    // set the img back to e so flash can be embedded inside imagepanel
                    e = img;

                }

                if (clsid.equalsIgnoreCase(FLASH_CLASS_ID)) {

                    Element el = nextElementFrom(e.getFirstChild());

                    while (el != null) {

                        if (el.getNodeName().equalsIgnoreCase("param") &&
                            el.getAttribute("name").equalsIgnoreCase("movie")) {

                            // get the movie path
                            String movieURL = el.getAttribute("value");

                            // and attach it if necessary
                            String movieCID = attachFile(movieURL, multipart);

                            if (movieCID != null) {

                                el.setAttribute("value", movieCID);

                            }

                        } else {

                            // not a movie param, so fixup its children
                            fixupImgsAndObjects(browserPanel, document, el, multipart);

                        }

                        el = nextElementFrom(el.getNextSibling());

                    }

                }

            } else {

                Attr background = e.getAttributeNode("background");

                // check for a background attr
                if (background != null) {

                    String backgroundURL = background.getValue();

                    // and attach it if necessary
                    String backgroundCID = attachFile(backgroundURL, multipart);

                    if (backgroundCID != null) {

                        background.setValue(backgroundCID);

                    }

                }

                Node node = e.getFirstChild();
                Node next = null;

                while (node != null) {

                    next = node.getNextSibling();

                    if (node instanceof Element) {

                        fixupImgsAndObjects(browserPanel, document, (Element) node, multipart);

                    }

                    node = next;

                }

            }

        } else {

            Attr src = e.getAttributeNode("src");

            // check for src attr
            if (src != null) {

                String srcURL = src.getValue();

                // and attach it if necessary
                String srcCID = attachFile(srcURL, multipart);

                if (srcCID != null) {

                    src.setValue(srcCID);

                }

            }

        }

    }

    /**
     * Finds file specified by fileURL and inserts it into the multipart, returning its content-id (cid:...)
     * @param fileURLString String
     * @return String
     * @param multipart MimeMultipart
     * @exception javax.mail.MessagingException
     * @exception java.lang.Exception
     */
    protected String attachFile(String fileURLString, MimeMultipart multipart) throws MessagingException, Exception {

        fileURLString = URLDecoder.decode(fileURLString);

        URL fileURL = genFileURL(fileURLString);

        if (fileURL == null) { return null; }

        String protocol = fileURL.getProtocol();

        // if it starts with http, don't attach it
        if (protocol.toLowerCase().startsWith("http")) { return null;}

        /* Check for pepper protocol */
        if (protocol.toLowerCase().equals("pepper")) {

            int startPath = fileURLString.indexOf("data");
            fileURLString = fileURLString.substring(startPath);
            fileURL = genFileURL(fileURLString);

        }

        /* Attach the file and return content-id */

        /* generate a unique file ID */

        String contentID = GUIDGenerator.generateGUID();

        /* insert the file name in the cid */
        int filenameIndex = fileURLString.lastIndexOf('/');

        String fileName = null;

        if (filenameIndex > 0) {

            fileName = fileURLString.substring(filenameIndex + 1);

            contentID += ("-" + fileName);

        }

        /* setup the body part for the file */

        MimeBodyPart messageBodyPart = new MimeBodyPart();

        DataSource fds = new URLDataSource(fileURL);
        messageBodyPart.setDataHandler(new DataHandler(fds));

        messageBodyPart.setHeader("Content-ID", "<" + contentID + ">");

        if (fileName != null) { messageBodyPart.setFileName(fileName); }

        /* add the body part */
        multipart.addBodyPart(messageBodyPart);

        return "cid:" + contentID;

    }

    protected String attachImages(String html, MimeMultipart multipart) throws MessagingException, Exception {

        int start = 0;

        for (int imgIndex = 0; imgIndex > -1; ) {

            // get the <img if any
            imgIndex = html.indexOf("<img", start);

            if (imgIndex > -1) {

                // now get src= if any
                String lookfor = "src=\"";
                int srcIndex = html.indexOf(lookfor, imgIndex);

                if (srcIndex > -1) {

                    // get the url and attach it
                    int srcEnd = srcIndex + lookfor.length();
                    int quoteIndex = html.indexOf("\"", srcEnd);
                    String srcURL = html.substring(srcEnd, quoteIndex);

                    // and attach it if necessary
                    String srcCID = attachFile(srcURL, multipart);

                    if (srcCID != null) {

                        html = StringUtils.replace(html, srcURL, srcCID);
                        start = srcIndex + srcCID.length() + 1;

                    } else {

                        start = quoteIndex;

                    }

                } else {

                    // no quoted src after this tag; move past it
                    start = imgIndex + 1;

                }

            }

        }

        return html;

    }

    protected URL genFileURL(String path) throws Exception {

        try {

            return new URL(path);

        } catch (MalformedURLException ex) {

            URL url = null;

            try {

                ClassLoader classLoader = theProg.getClass().getClassLoader();

                if (classLoader != null) {
                    url = classLoader.getResource(path);
                } else {
                    url = Thread.currentThread().getContextClassLoader().getResource(path);
                }

                return url;

            } catch (Exception e) {

                return null;

            }

        }

    }

    /**
     * Returns the text in the child JTextComponent identified by id
     * @param browserPanel
     * @param id
     */
    private String getComponentText(WebBrowserView browserPanel, String id) {
        return browserPanel.getElementManager().getValue(id);
    }

    /**
     * Returns the given node or the first following sibling that is an Element, or null
     */
    private static Element nextElementFrom(Node node) {
        while (node != null && !(node instanceof Element)) {
            node = node.getNextSibling();
        }
        return (Element) node;
    }

    /**
     * saves the specified date into the given page, updating the page
     *
     * @param page com.pelnono.platform.page.Page
     * @param name String
     * @param date java.util.Date
     */
    private void saveDate(Page page, String name, Date date) {

        org.jdom.Document theDoc = page.getPageData();

        synchronized (theDoc) {

            org.jdom.Element rootEl = theDoc.getRootElement();

            if (rootEl != null) {

                org.jdom.Element element = rootEl.getChild(name);

                if (element == null) {

                    element = new org.jdom.Element(name);
                    rootEl.getChildren().add(element);

                }

                DateFormat df = DateFormat.getDateTimeInstance(
                    DateFormat.MEDIUM, DateFormat.MEDIUM);

                element.setText(df.format(date));

            }

        }

    }

}
