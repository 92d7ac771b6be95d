/*
 * Collects what is needed to mail one or more photos: it shows the sender and takes a
 * comma-separated recipient list, a subject prefilled from the sender and the image count, a
 * comment prefilled with the caption, and an image size picked from a list of Resolution entries.
 * The outer dialog builds an inner MailPanel in init and forwards its getters to that panel's
 * fields. OKAction parses the recipients and stores them through setTo, then clears the cancelled
 * flag and disposes. CancelAction, bound to its button, Escape and, on macOS, Cmd-period, disposes
 * with cancelled left true. Callers read wasCancelled, getTo and the other getters once the dialog
 * has closed.
 */
package com.pelnono.guiutils;

import com.pelnono.platform.i18n.MessageCatalog;
import com.pelnono.platform.mail.MailUtils;
import com.pelnono.platform.util.Env;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.mail.internet.InternetAddress;
import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import modelobjects.layout.PartitionLayout;

public class MailImageDialog extends JDialog
{
    public static final String RES_320_240_KEY = "MailImageDialog.Resolution.320x240";
    public static final String RES_640_480_KEY = "MailImageDialog.Resolution.640x480";
    public static final String RES_800_600_KEY = "MailImageDialog.Resolution.800x600";
    public static final String RES_1280_960_KEY = "MailImageDialog.Resolution.1280x960";
    public static final String RES_FULL_SIZE_KEY = "MailImageDialog.Resolution.FullSize";
    public static final String FROM_KEY = "MailImageDialog.Label.From";
    public static final String TO_KEY = "MailImageDialog.Label.To";
    public static final String COMMA_SEP_LIST_KEY = "MailImageDialog.Message.CommaSepList";
    public static final String SUBJECT_KEY = "MailImageDialog.Label.Subject";
    public static final String PHOTO_FROM_KEY = "MailImageDialog.Subject.PhotoFrom";
    public static final String PHOTOS_FROM_KEY = "MailImageDialog.Subject.PhotosFrom";
    public static final String IMAGE_SIZE_KEY = "MailImageDialog.Label.ImageSize";
    public static final String COMMENTS_KEY = "MailImageDialog.Label.Comments";
    public static final String OK_KEY = "MailImageDialog.OK";
    public static final String CANCEL_KEY = "MailImageDialog.Cancel";
    public static final String ADDRESS_ERROR_KEY = "MailImageDialog.Message.AddressError";
    public static final String ADDRESS_ERROR_TITLE_KEY = "MailImageDialog.Title.AddressError";

    /**
     * Catalog keys for the built-in size list that init uses when scaling is allowed and no list
     * is given; entry i pairs with IMAGE_RES_DIM[i], so both arrays must keep the same length and
     * order.
     */
    public static final String[] IMAGE_RES_LABEL =
    {
        RES_320_240_KEY,
        RES_640_480_KEY,
        RES_1280_960_KEY,
        RES_FULL_SIZE_KEY
    };

    /**
     * Pixel sizes matching IMAGE_RES_LABEL by index; the last entry, 0 by 0, is the one init flags
     * as full size, so callers must check getFullSize rather than use this size.
     */
    public static final Dimension[] IMAGE_RES_DIM =
    {
        new Dimension(320, 240),
        new Dimension(640, 480),
        new Dimension(1280, 960),
        new Dimension(0, 0)
    };

    //Must be an index to a value in IMAGE_RES_LABEL
    private int defaultImageResIndex = 1;


    /**
     * Created in init from the constructor; it owns the input fields that the dialog's getters
     * read.
     */
    private MailPanel mailPanel = null;


    /**
     * Set by OKAction and CancelAction just before the dialog is disposed; a dialog closed by its
     * window's close box stays cancelled.
     */
    private boolean cancelled = true;
    protected String defaultRes = RES_640_480_KEY;
    protected String fromName, fromAddress;
    protected String photoCaption;
    protected int imageCount = 1;
    /**
     * Stays null until OKAction's address check succeeds or a caller uses setTo, so getTo on a
     * cancelled dialog gives null unless it was set from outside.
     */
    protected InternetAddress[] toAddresses;
    protected MessageCatalog catalog;
    /**
     * Resolution entries shown in the size combo; init replaces them with the built-in list only
     * when allowScaling is true and the given list is null or empty.
     */
    Vector resList = null;
    boolean allowScaling = false;

    public MailImageDialog(
        InternetAddress fromAddress,
        String photoCaption,
        Frame owner,
        String title,
        int imageCount,
        boolean modal,
        boolean allowScaling,
        Vector resolutionList,
        MessageCatalog catalog)
    {
        super(owner, title, modal);
        // getPersonal gives the display name, which may be null; initUI then falls back to the
        // bare address in the From label.
        fromName = fromAddress.getPersonal();
        this.fromAddress = fromAddress.getAddress();
        this.photoCaption = photoCaption;
        this.imageCount = imageCount;
        this.catalog = catalog;
        this.allowScaling = allowScaling;
        this.resList = resolutionList;
        // init runs last because it reads allowScaling, resList and catalog, which the lines above
        // set.
        init();
    }

    protected void init()
    {
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        if ((allowScaling) && ((resList == null) || (resList.size() == 0)))
        {
            resList = new Vector(IMAGE_RES_LABEL.length);
            for (int i = 0; i < IMAGE_RES_LABEL.length; i++)
            {
                // With the built-in arrays this yields four entries: for i = 1 the 640 by 480
                // entry is marked default, and for i = 3, the last index, the 0 by 0 entry is
                // marked full size.
                resList.add(new Resolution(IMAGE_RES_DIM[i], catalog.getString(IMAGE_RES_LABEL[i]),
                    (i == IMAGE_RES_LABEL.length - 1), (i == defaultImageResIndex)));
            }
        }
        mailPanel = new MailPanel();
        getContentPane().add(mailPanel);
        // Makes Enter press OK; this has to follow the MailPanel constructor, since the OK button
        // is created inside initUI.
        getRootPane().setDefaultButton(mailPanel.getOKButton());
    }

    public boolean wasCancelled()
    {
        return cancelled;
    }

    void setCancelled(boolean state)
    {
        cancelled = state;
    }

    /**
     * Returns the chosen entry's size, which for the built-in full-size entry is 0 by 0.
     */
    public Dimension getResolution()
    {
        return mailPanel.getResolution();
    }

    public boolean getFullSize()
    {
        return mailPanel.getFullSize();
    }

    public String getToString()
    {
        return mailPanel.getToString();
    }

    public InternetAddress[] getTo()
    {
        return toAddresses;
    }

    public void setTo(InternetAddress[] address)
    {
        toAddresses = address;
    }

    public String getSubject()
    {
        return mailPanel.getSubject();
    }

    public String getMessage()
    {
        return mailPanel.getMessage();
    }

    /**
     * As an inner class it reads the dialog's resList, catalog, sender fields, caption and image
     * count while building itself, so those must be set before it is constructed.
     */
    class MailPanel extends JPanel
    {
        private JTextField toField;
        private JTextField subjectField;
        private JTextField messageField;
        private JComboBox imageResCombo;
        private JButton okButton;

        public MailPanel()
        {
            initUI();
        }

        private void initUI()
        {
            setLayout(new PartitionLayout(true, "p,p", 2));
            JPanel mainPanel = new JPanel();
            mainPanel.setLayout(new PartitionLayout(false, "p,r", 5));

            imageResCombo = new JComboBox(resList);
            imageResCombo.setEditable(false);

            // Selects the first entry flagged as default and stops; if none is flagged, the combo
            // keeps its initial selection.
            for (int i = 0; i < resList.size(); i++)
            {
                Resolution res = (Resolution) resList.get(i);
                if (res.isDefault())
                {
                    imageResCombo.setSelectedItem(res);
                    break;
                }
            }

            mainPanel.add(new JLabel(catalog.getString(FROM_KEY)));
            // Shows the name followed by the address in parentheses only when the personal name
            // has non-blank text; a null or blank name leaves just the address.
            if (fromName != null && fromName.trim().length() > 0)
            {
                mainPanel.add(new JLabel(fromName + " (" + fromAddress + ")"));
            }
            else
            {
                mainPanel.add(new JLabel(fromAddress));
            }
            mainPanel.add(new JLabel(catalog.getString(TO_KEY)));

            toField = new JTextField(40);
            toField.setToolTipText(catalog.getString(COMMA_SEP_LIST_KEY));
            mainPanel.add(toField);
            mainPanel.add(new JLabel(catalog.getString(SUBJECT_KEY)));

            // The subject key is picked by count: exactly one image uses the singular message and
            // any other count the plural; both get the name, or the address when the name is null.
            if (imageCount == 1)
            {
                subjectField = new JTextField(catalog.getMessage(PHOTO_FROM_KEY, (fromName != null ? fromName : fromAddress)));
            }
            else
            {
                subjectField = new JTextField(catalog.getMessage(PHOTOS_FROM_KEY, (fromName != null ? fromName : fromAddress)));
            }
            mainPanel.add(subjectField);
            mainPanel.add(new JLabel(catalog.getString(IMAGE_SIZE_KEY)));
            mainPanel.add(imageResCombo);
            mainPanel.add(new JLabel(catalog.getString(COMMENTS_KEY)));
            messageField = new JTextField(photoCaption);
            mainPanel.add(messageField);

            JPanel buttonPanel = new JPanel();
            buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
            okButton = new JButton(new OKAction(catalog.getString(OK_KEY)));
            CancelAction cancelAction = new CancelAction(catalog.getString(CANCEL_KEY));
            JButton cancelButton = new JButton(cancelAction);
            buttonPanel.add(okButton);
            buttonPanel.add(cancelButton);

            //Register something to do when the ESC key is pressed.
            registerKeyboardAction(cancelAction, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false),
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

            //On OS X, Cmd-period also cancels the dialog.
            if (Env.isMacOS())
            {
                // Bound on the cancel button with WHEN_IN_FOCUSED_WINDOW, so the shortcut works
                // wherever focus is in the dialog, while the Escape binding above needs focus
                // inside this panel.
                cancelButton.registerKeyboardAction(
                    cancelAction,
                    KeyStroke.getKeyStroke(KeyEvent.VK_PERIOD, ActionEvent.META_MASK),
                    JComponent.WHEN_IN_FOCUSED_WINDOW);
            }

            add(mainPanel);
            add(buttonPanel);
        }

        public String getToString()
        {
            return toField.getText();
        }

        public String getSubject()
        {
            return subjectField.getText();
        }

        public String getMessage()
        {
            return messageField.getText();
        }

        public Dimension getResolution()
        {
            // Casts the combo's selection back to Resolution; the combo is not editable, so the
            // selection is one of the list entries.
            Resolution selectedItem = (Resolution) imageResCombo.getSelectedItem();
            return selectedItem.getDimension();
        }

        public boolean getFullSize()
        {
            Resolution selectedItem = (Resolution) imageResCombo.getSelectedItem();
            return selectedItem.isFullSize();
        }

        public JButton getOKButton()
        {
            return okButton;
        }
    }

    /**  Validates the recipient addresses and closes the dialog. */
    class OKAction extends AbstractAction
    {
        public OKAction(String name)
        {
            super(name);
        }

        /**
         * On any exception from address parsing, an error box is shown over the owner window and
         * the method returns, leaving the dialog open with its fields as typed so the user can
         * correct them.
         */
        public void actionPerformed(ActionEvent event)
        {
            try
            {
                setTo(MailUtils.validateAddresses(getToString()));
            }
            catch (Exception e)
            {
                JOptionPane.showMessageDialog(getOwner(),
                    catalog.getString(ADDRESS_ERROR_KEY),
                    catalog.getString(ADDRESS_ERROR_TITLE_KEY),
                    JOptionPane.ERROR_MESSAGE);
                return;
            }
            //at this point we're good to go.
            setCancelled(false);
            // The flag is set before hiding, so a caller blocked on a modal dialog already sees
            // false when setVisible returns control to it.
            setVisible(false);
            dispose();
        }
    }

    class CancelAction extends AbstractAction
    {
        public CancelAction(String name)
        {
            super(name);
        }

        public void actionPerformed(ActionEvent event)
        {
            // Addresses stored earlier by setTo are not cleared here, so callers should check
            // wasCancelled before using getTo.
            setCancelled(true);
            setVisible(false);
            dispose();
        }
    }

    /**
     * Pairs a size with its display label and two flags; toString returns the label, which is what
     * the combo box shows.
     */
    public static class Resolution
    {
        Dimension dim = null;
        String label = null;
        boolean fullSize = false;
        boolean isDefault = false;

        public Resolution(Dimension dim, String label, boolean isFullSize, boolean isDefault)
        {
            this.dim = dim;
            this.label = label;
            this.fullSize = isFullSize;
            this.isDefault = isDefault;
        }

        public String getLabel()
        {
            return label;
        }

        public String toString()
        {
            return label;
        }

        public Dimension getDimension()
        {
            return dim;
        }

        public boolean isFullSize()
        {
            return fullSize;
        }

        public boolean isDefault()
        {
            return isDefault;
        }
    }
}
