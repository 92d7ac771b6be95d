/*
 * Lets the user enter a network by hand and connect to it. Each field sits in a labelled row.
 * Connect runs addNetwork, which checks the values through createAccessPoint and then hands the
 * AccessPoint to WIFIHelper. On success the dialog closes; on any refusal the reason goes into
 * messageLabel and the dialog stays open. The fields are created in getMainPanel, which the base
 * class calls on the first setVisible(true), so they are null before then.
 */
package com.pelnono.programs.binder.padhelpers;

import com.pelnono.platform.wifi.AccessPoint;
import com.pelnono.programs.binder.BinderProgram;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import modelobjects.layout.PartitionLayout;

/**
 * Adds a network by hand (one that may not broadcast its name): ESSID, optional BSSID,
 * security, key and authentication. Connect saves it through WIFIHelper.addNetwork and connects
 * to it; the dialog stays open with the reason when the values or the network are refused.
 */
public class AddNetworkDialog extends NetworkDialog {
    private static final String TITLE_KEY = "AddNetworkDialog.Title";
    private static final String ESSID_KEY = "AddNetworkDialog.ESSID";
    private static final String BSSID_KEY = "AddNetworkDialog.BSSID";
    private static final String SECURITY_KEY = "AddNetworkDialog.Security";
    private static final String AUTH_KEY = "AddNetworkDialog.Auth";
    /**
     * This one text is shown for both NonUniqueNetException and AddNetException.
     */
    private static final String NETWORK_EXISTS_KEY = "Wifi.Message.NetworkExists";
    /**
     * Security types, as createAccessPoint takes them; WPA2 is not offered, as ConnectAction
     * refuses it.
     */
    private static final String[] SECURITY_TYPES = { "open", "wep", "wpa" };
    /**
     * The chosen auth type only matters for WEP; createAccessPoint ignores it for open and WPA.
     */
    private static final String[] AUTH_TYPES = { "open", "shared" };

    private JTextField essidField;
    private JTextField bssidField;
    private JComboBox securityBox;
    private JTextField keyField;
    private JComboBox authBox;

    /**
     * Creates the dialog over the given frame.
     */
    public AddNetworkDialog(BinderProgram binder, JFrame parent) {
        super(binder, parent);
    }

    protected String getDialogTitle() {
        return binder.getMessage(TITLE_KEY);
    }

    protected JPanel getMainPanel() {
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new PartitionLayout(true, "p,p", 2, 8, 4, "mainPanel"));
        // messageLabel is added first, above the fields, so the reasons set by createAccessPoint
        // or addNetwork show at the top.
        mainPanel.add(messageLabel);

        JPanel fields = new JPanel();
        fields.setLayout(new PartitionLayout(true, "p,p,p,p,p", 2));
        essidField = new JTextField(32);
        // The field's columns only set its width; the ControlTextField document is what caps the
        // ESSID at 32 characters, cutting a longer paste to fit.
        essidField.setDocument(new NetworkDialog.ControlTextField(32));
        fields.add(makeRow(binder.getMessage(ESSID_KEY), essidField));
        bssidField = new JTextField(17);
        // A limit of 17 fits a colon-separated MAC such as 00:11:22:33:44:55; createAccessPoint
        // trims and upper-cases it.
        bssidField.setDocument(new NetworkDialog.ControlTextField(17));
        fields.add(makeRow(binder.getMessage(BSSID_KEY), bssidField));
        securityBox = new JComboBox(SECURITY_TYPES);
        fields.add(makeRow(binder.getMessage(SECURITY_KEY), securityBox));
        keyField = new JTextField(32);
        // The field shows 32 columns but accepts up to 64 characters.
        keyField.setDocument(new NetworkDialog.ControlTextField(64));
        fields.add(makeRow(keyPassText, keyField));
        authBox = new JComboBox(AUTH_TYPES);
        fields.add(makeRow(binder.getMessage(AUTH_KEY), authBox));
        mainPanel.add(fields);
        return mainPanel;
    }

    private JPanel makeRow(String label, Component field) {
        JPanel row = new JPanel();
        row.setLayout(new PartitionLayout(false, "p,r", 2));
        row.add(new JLabel(label));
        row.add(field);
        return row;
    }

    protected JPanel getButtons() {
        JPanel ret = new JPanel();
        ret.setLayout(new FlowLayout());
        JButton cancelButton = new JButton(cancelText);
        cancelButton.addActionListener(cancelActionListener);
        ret.add(cancelButton);

        JButton connectButton = new JButton(connectText);
        // Enter in any field presses Connect; Escape is bound to the cancel listener by the base
        // constructor.
        getRootPane().setDefaultButton(connectButton);
        connectButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                addNetwork();
            }
        });
        ret.add(connectButton);
        return ret;
    }

    /**
     * Saves and connects to the entered network, or shows why it can't.
     */
    private void addNetwork() {
        // Both combo boxes are filled only from the String arrays above, so the casts hold.
        AccessPoint ap = createAccessPoint(essidField.getText(), bssidField.getText(),
                keyField.getText(), (String) securityBox.getSelectedItem(),
                (String) authBox.getSelectedItem());
        // A null result means createAccessPoint has already shown the reason and repacked, so the
        // dialog just stays open.
        if (ap == null) {
            return;
        }
        String error = null;
        try {
            WIFIHelper.getInstance(binder).addNetwork(ap, true);
        } catch (NetworkExistsException e) {
            // This exception's own message is shown as is; the two cases below are logged and
            // replaced by the generic network-exists text.
            error = e.getMessage();
        } catch (NonUniqueNetException e) {
            log.info(e.getMessage());
            error = binder.getMessage(NETWORK_EXISTS_KEY);
        } catch (AddNetException e) {
            log.info(e.getMessage());
            error = binder.getMessage(NETWORK_EXISTS_KEY);
        }
        if (error != null) {
            messageLabel.setText(error);
            // Repacking lets the dialog grow to fit a longer message.
            pack();
            return;
        }
        // The dialog is hidden and disposed only when the network was added without an exception.
        setVisible(false);
        dispose();
    }
}
