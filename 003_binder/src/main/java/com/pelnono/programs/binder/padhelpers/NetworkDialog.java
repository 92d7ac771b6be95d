package com.pelnono.programs.binder.padhelpers;

import com.pelnono.platform.wifi.AccessPoint;
import com.pelnono.platform.wifi.BadESSIDException;
import com.pelnono.platform.wifi.KeyHexException;
import com.pelnono.platform.wifi.KeyLengthException;
import com.pelnono.programs.binder.BinderProgram;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import modelobjects.layout.PartitionLayout;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base of the modal Wi-Fi dialogs: a subclass gives the title, the main panel (holding
 * messageLabel) and the buttons; this class holds the shared texts, the Cancel listener and the
 * check that turns the entered values into an AccessPoint. The content is built when the dialog
 * is first shown, so the subclass's own fields are set by then.
 */
public abstract class NetworkDialog extends JDialog {
    private static final String CANCEL_KEY = "Dialog.Cancel";
    private static final String CONNECT_KEY = "NetworkDialog.Connect";
    private static final String KEY_PASS_KEY = "NetworkDialog.KeyPass";
    private static final String BAD_ESSID_KEY = "Wifi.Message.BadESSID";
    private static final String NO_ESSID_KEY = "Wifi.Message.NoESSID";
    private static final String BAD_WEP_KEY_LEN_KEY = "Wifi.Message.BadWEPKeyLen";
    private static final String BAD_WPA_KEY_LEN_KEY = "Wifi.Message.BadWPAKeyLen";
    private static final String BAD_KEY_HEX_KEY = "Wifi.Message.BadKeyHex";

    static Log log = LogFactory.getLog("com.pelnono.programs.binder.padhelpers");

    protected BinderProgram binder;
    protected JFrame parentFrame;
    protected String cancelText;
    protected String connectText;
    protected String keyPassText;
    /**
     * Shows what is wrong with the entered values; the subclass adds it to its main panel.
     */
    protected JLabel messageLabel = new JLabel("");
    protected ActionListener cancelActionListener;
    private boolean built = false;

    /**
     * Creates the modal dialog over the given frame.
     */
    public NetworkDialog(BinderProgram binder, JFrame parent) {
        super(parent, true);
        this.binder = binder;
        this.parentFrame = parent;
        cancelText = binder.getMessage(CANCEL_KEY);
        connectText = binder.getMessage(CONNECT_KEY);
        keyPassText = binder.getMessage(KEY_PASS_KEY);
        cancelActionListener = new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                NetworkDialog.this.dispose();
            }
        };
        getRootPane().registerKeyboardAction(cancelActionListener,
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false),
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    }

    /**
     * The dialog's title.
     */
    protected abstract String getDialogTitle();

    /**
     * The panel of texts and fields, holding messageLabel.
     */
    protected abstract JPanel getMainPanel();

    /**
     * The row of buttons under the main panel.
     */
    protected abstract JPanel getButtons();

    /**
     * Builds the content the first time the dialog is shown.
     */
    public void setVisible(boolean visible) {
        if (visible && !built) {
            built = true;
            setTitle(getDialogTitle());
            getContentPane().setLayout(new PartitionLayout(true, "p,p", 3));
            getContentPane().add(getMainPanel());
            getContentPane().add(getButtons());
            pack();
            setLocationRelativeTo(parentFrame);
        }
        super.setVisible(visible);
    }

    /**
     * Makes an access point of the entered values: type is "open", "wep" or "wpa", auth "open"
     * or "shared" (WEP only); an empty bssid is left unset. Returns null, with the reason in
     * messageLabel, when a value is not valid.
     */
    protected AccessPoint createAccessPoint(String essid, String bssid, String key, String type,
            String auth) {
        String error = null;
        AccessPoint ap = null;
        if (essid == null || essid.trim().length() == 0) {
            error = binder.getMessage(NO_ESSID_KEY);
        } else {
            try {
                ap = new AccessPoint(essid);
                if ("wep".equals(type)) {
                    ap.setWEP(true);
                    ap.setKey(key);
                    ap.setSharedKeyAuth("shared".equals(auth));
                } else if ("wpa".equals(type)) {
                    ap.setWPA(true);
                    ap.setKey(key);
                }
                if (bssid != null && bssid.trim().length() > 0) {
                    ap.setBSSID(bssid.trim().toUpperCase());
                }
            } catch (BadESSIDException e) {
                error = binder.getMessage(BAD_ESSID_KEY);
            } catch (KeyLengthException e) {
                error = binder.getMessage("wep".equals(type) ? BAD_WEP_KEY_LEN_KEY
                        : BAD_WPA_KEY_LEN_KEY);
            } catch (KeyHexException e) {
                error = binder.getMessage(BAD_KEY_HEX_KEY);
            }
        }
        if (error != null) {
            log.debug("invalid network values: " + error);
            messageLabel.setText(error);
            pack();
            return null;
        }
        return ap;
    }

    /**
     * A text document that holds at most a given number of characters; a longer insert keeps
     * only what fits.
     */
    static class ControlTextField extends PlainDocument {
        private int max;

        ControlTextField(int max) {
            this.max = max;
        }

        /**
         * Inserts as much of str as the limit leaves room for.
         */
        public void insertString(int offs, String str, AttributeSet a)
                throws BadLocationException {
            if (str == null) {
                return;
            }
            int room = max - getLength();
            if (room <= 0) {
                return;
            }
            super.insertString(offs, str.length() > room ? str.substring(0, room) : str, a);
        }
    }
}
