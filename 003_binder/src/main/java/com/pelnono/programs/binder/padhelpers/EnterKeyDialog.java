/*
 * Asks the user for the key of a given access point and hands it to a WIFIHelper.ConnectAction.
 * The overridden getButtons, getDialogTitle and getMainPanel provide the buttons, title and body,
 * and the connect button, also the root pane's default so Enter triggers it, runs setKey. setKey
 * derives the security type from the access point's WEP or WPA flag, builds an access point with
 * createAccessPoint, and passes the key on and closes only when that returns one.
 */
package com.pelnono.programs.binder.padhelpers;

import com.pelnono.platform.wifi.AccessPoint;
import com.pelnono.programs.binder.BinderProgram;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import modelobjects.layout.PartitionLayout;

public class EnterKeyDialog extends NetworkDialog {
  private static final String TITLE_KEY = "EnterKeyDialog.Title";

  private AccessPoint ap;

  private JLabel keyLabel;
  private JTextField keyField;
  private WIFIHelper.ConnectAction action;

  public EnterKeyDialog (BinderProgram binder, JFrame parent,
      AccessPoint ap, WIFIHelper.ConnectAction action)
  {
    super(binder, parent);
    this.ap = ap;
    this.action = action;
  }

  protected JPanel getButtons() {
    JPanel ret = new JPanel();
    ret.setLayout(new FlowLayout());
    JButton cancelButton = new JButton(cancelText);
    cancelButton.addActionListener(cancelActionListener);
    ret.add(cancelButton);

    JButton connectButton = new JButton(connectText);
    getRootPane().setDefaultButton(connectButton);
    connectButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        setKey();
      }
    });
    ret.add(connectButton);

    return ret;
  }

  protected String getDialogTitle() {
    final String title = binder.getMessage(TITLE_KEY);
    return title;
  }

  protected JPanel getMainPanel() {
    JPanel mainPanel = new JPanel();
    mainPanel.setLayout(new PartitionLayout(true, "p,p", 2, 8, 4, "mainPanel"));
    messageLabel = new JLabel("");
    mainPanel.add(messageLabel);
    mainPanel.add(getTextPanel());
    return mainPanel;
  }

  private JPanel getTextPanel() {
    JPanel ret = new JPanel();
    ret.setLayout(new PartitionLayout(false,"p,r",2));
    keyLabel = new JLabel(keyPassText);
    ret.add(keyLabel);
    keyField = new JTextField(32);
    // The field's document is replaced by a NetworkDialog.ControlTextField built with 64, while
    // the field itself is 32 columns wide.
    NetworkDialog.ControlTextField keyDoc = new NetworkDialog.ControlTextField(64);
    keyField.setDocument(keyDoc);
    ret.add(keyField);
    return ret;
  }
  
  private void setKey () {
    String type;
    // authType is always open; only the key type varies, with WEP checked before WPA.
    String authType = "open";
    String key = keyField.getText();

    if (ap.isWEP()) {
      type = "wep";
    } else if (ap.isWPA()) {
      type = "wpa";
    } else {
      type = "open";
    }
    AccessPoint newAp = createAccessPoint(ap.getESSID(), null, key, type, authType);
    // On a null result the dialog stays open and the action gets no key.
    if (newAp != null) {
      action.setKey(key);
      setVisible(false);
      dispose();
    }
  }

}
