package com.pelnono.platform.program.actions;

import com.pelnono.platform.mail.MailAccount;
import com.pelnono.platform.mail.MailAccounts;
import com.pelnono.platform.mail.MailException;
import com.pelnono.platform.mail.MailUtils;

import java.awt.event.ActionEvent;

import javax.mail.AuthenticationFailedException;
import javax.mail.MessagingException;
import javax.mail.SendFailedException;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * A class designed for testing a particular set of mail settings
 */

public class TestMailSettingsAction extends ProgramAbstractAction {

    /*
     * Create a progress dialog which then executes
     * testConnection() to test the current mail settings
     */
    public void actionPerformed(ActionEvent e) {
        // The test runs inside the progress bar's runnable, and any exception is logged here
        // rather than reaching the caller.
        getGSP().showProgressBar(new Runnable(){
            public void run(){
                try {
                    testConnection();
                } catch (Exception e) {
                    log.error("Couldn't test connection", e);
                }
            }
        }, getProgram().getMessage("Mail.TestingConnection"), true);        
     }

    /*
     * Save the mail settings page, reload the mail accounts and try
     * to connect to an inbox and to establish smtp outbound connectivity
     * with the first account
     */
    public void testConnection() {
        // A failed save is only logged, and the test goes on with whatever settings the reload
        // finds.
        try {
            // save data from the mail page
            getProgram().saveData(false);
        } catch (Exception ex) {
            log.error("Couldn't save mail settings page", ex);
        }
        
        MailAccounts.reload();        
        // Only the first account is ever tested. With no accounts, the user is told the settings
        // are incomplete.
        if (MailAccounts.size() == 0) {
            // no settings specified
            CommonActionHelper.showInfoMessage(getProgram(), getProgram().getMessage("Mail.SettingsIncomplete"), getProgram().getMessage("Mail.Title.NoSettings"));
            return;
        }
        
        // get the current mail settings (just saved data)
        MailAccount account = MailAccounts.getAccount(0);
        
        // test connection
        boolean success = false;
        // && short-circuits, so the outgoing server is tried only after the incoming one succeeds,
        // and at most one failure dialog appears.
        if (checkIncomingConnection(account) && checkOutgoingConnection(account)) {
            success = true;
        }

        // if connection test succeeded, inform user
        if (success){
            // show the message later on the event dispatch thread
            SwingUtilities.invokeLater(new Runnable(){
                public void run() {
                    JOptionPane.showMessageDialog(getProgram().getMainFrame(),
                            getProgram().getMessage("Mail.ConnectionOK"), 
                            getProgram().getMessage("Mail.Title.Info"),
                            JOptionPane.INFORMATION_MESSAGE);   
                }
            });
        }
    }         

    /**
     * Check whether we can connect to the account's incoming mail server
     * 
     * @param account
     * @return connection was established
     */
    public boolean checkIncomingConnection(MailAccount account) {
        // Any caught exception leaves ret false. The MailUtils handlers report the failure, so
        // callers only need the boolean.
        boolean ret = false;
        // AuthenticationFailedException must be caught before MessagingException, its superclass,
        // or its own handler would never run. The flag passed to handleMessagingException is true
        // here and false in the outgoing check.
        try {
            ret = MailUtils.testIncomingConnection(account);
            if (!ret) {
                MailUtils.genericConnectionFailed(account);
            }
        } catch (AuthenticationFailedException e) {
            MailUtils.handleAuthenticationFailedException(e, account);
        } catch (MailException e) {
            MailUtils.handleMailException(e, account);
        } catch (MessagingException e) {
            MailUtils.handleMessagingException(e, account, true);
        }
        return ret;
    }    

    /**
     * Try to establish an SMTP connection to the account's outgoing mail server
     * to check whether we can send mail
     *
     * @param account
     * @return connection was established
     */
    public boolean checkOutgoingConnection(MailAccount account) {
        boolean ret = false;
        // SendFailedException is also a MessagingException subclass, so it must stay above that
        // catch.
        try {
            ret = MailUtils.testOutgoingConnection(account);
            if (!ret) {
                MailUtils.genericConnectionFailed(account);
            }
        } catch (AuthenticationFailedException e) {
            MailUtils.handleAuthenticationFailedException(e, account);
        } catch (MailException e) {
            MailUtils.handleMailException(e, account);
        } catch (SendFailedException e) {
            handleSendFailedException(e, account);
        } catch (MessagingException e) {
            MailUtils.handleMessagingException(e, account, false);
        }
        return ret;
    }
    
    /**
     * Handle a sendfailed exception, returned when someone puts something like
     * foo@foo into the email adress field.
     * 
     * @param e
     * @param account
     */
    protected void handleSendFailedException(SendFailedException e, MailAccount account) {
        // Logs the account and shows an invalid from-address error, while the connection result
        // stays false.
        log.error("Couldn't connect to " + account, e);
        MailUtils.showMessageDialog(getProgram().getMessage("Mail.InvalidFromAddress"),
                getProgram().getMessage("Mail.Title.Error"));
    }        
}
