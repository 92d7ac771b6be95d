package com.pelnono.platform.mail;

import com.pelnono.guiutils.GuiServicesProvider;
import com.pelnono.platform.i18n.MessageCatalog;
import com.pelnono.platform.program.ClientManager;
import com.pelnono.platform.util.InetUtils;
import com.pelnono.platform.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.AuthenticationFailedException;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import modelobjects.framework.threads.CancellableThread;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MailUtils {

    public static final String BAD_LOGIN_KEY = "Mail.BadLogin";
    public static final String BAD_LOGIN_AOL_KEY = "Mail.AOLBadLogin";
    public static final String ERROR_TITLE_KEY = "Mail.Title.Error";
    public static final String INFO_TITLE_KEY = "Mail.Title.Info";
    public static final String CONNECTION_OK_KEY = "Mail.ConnectionOK";
    public static final String CONNECTION_ERROR_KEY = "Mail.ConnectionFailed";
    public static final String NO_SETTINGS_MSG_KEY = "Mail.NoSettings";
    public static final String NO_SETTINGS_TITLE_KEY = "Mail.Title.NoSettings";
    public static final String SETTINGS_INCOMPLETE_KEY = "Mail.SettingsIncomplete";
    public static final String UNABLE_TO_CONNECT_KEY = "Mail.UnableToConnect";
    public static final String TESTING_CONNECTION_KEY = "Mail.TestingConnection";
    public static final String INCOMING_UNKNOWN_HOST_KEY = "Mail.Incoming.UnknownHost";
    public static final String INCOMING_MISSING_HOST_KEY = "Mail.Incoming.MissingHost";
    public static final String INCOMING_INVALID_HOST_KEY = "Mail.Incoming.InvalidHost";
    public static final String INCOMING_INVALID_PORT_KEY = "Mail.Incoming.InvalidPort";
    public static final String OUTGOING_UNKNOWN_HOST_KEY = "Mail.Outgoing.UnknownHost";
    public static final String OUTGOING_MISSING_HOST_KEY = "Mail.Outgoing.MissingHost";
    public static final String OUTGOING_INVALID_HOST_KEY = "Mail.Outgoing.InvalidHost";
    public static final String OUTGOING_INVALID_PORT_KEY = "Mail.Outgoing.InvalidPort";
    public static final String NO_ISP_KEY = "Mail.NoISPSelected";
    public static final String MISSING_USER_KEY = "Mail.MissingUser";
    public static final String MISSING_PASS_KEY = "Mail.MissingPassword";
    public static final String MISSING_EMAIL_ADDRESS_KEY = "Mail.MissingEmailAddress";
    public static final String INVALID_FROM_ADDRESS_KEY = "Mail.InvalidFromAddress";
    public static final String INVALID_FROM_ADDRESS_IN_SETTINGS_KEY = "Mail.InvalidFromAddressInSettings";
    public static final String BOX_LOCKED_KEY = "Mail.BoxLocked";
    public static final String SMTP_TEST_SUBJECT_KEY = "Mail.SMTPTestSubject";
    public static final String SMTP_TEST_BODY_KEY = "Mail.SMTPTestBody";
    public static final String INVALID_RECIPIENT_KEY = "Mail.InvalidRecipient";
    public static final String RELAYING_DENIED_KEY = "Mail.RelayingDenied";

    static final String BLANK_ADDRESS = "Mail.AVE.BlankAddress";
    static final String NO_AT_IN_ADDRESS = "Mail.AVE.NoAtInAddress";
    static final String BLANK_DOMAIN = "Mail.AVE.BlankDomain";
    static final String WHITESPACE_IN_DOMAIN = "Mail.AVE.WhitespaceInDomain";
    static final String INVALID_HYPHEN = "Mail.AVE.InvalidHyphenInDomain";
    static final String DOT_BEGINS_DOMAIN = "Mail.AVE.DotBeginsDomain";
    static final String DOT_ENDS_DOMAIN = "Mail.AVE.DotEndsDomain";
    static final String CONSECUTIVE_DOTS = "Mail.AVE.ConsecutiveDotsInDomain";
    static final String TLD_TOO_SHORT = "Mail.AVE.TLDTooShort";
    static final String ILLEGAL_CHARACTER = "Mail.AVE.IllegalCharacterInDomain";
    static final String NO_DOT_IN_DOMAIN = "Mail.AVE.NoDotInDomain";
    static final String GENERIC_ADDRESS_ERROR = "Mail.AVE.GenericAddressError";

    static final String NO_INCOMING_SERVER = "Mail.AVE.NoIncomingServer";
    static final String NO_OUTGOING_SERVER = "Mail.AVE.NoOutgoingServer";

    /**
     * This charset is used only when the default Java charset maps to Cp1252.
     */
    private static final String MIME_CHARSET = "ISO-8859-1";

    static Log log = LogFactory.getLog("com.pelnono.platform.mail");
    private static MessageCatalog catalog;

    /**
     * The catalog is static and must be set before any dialog method or createTestMessage is
     * called, since they all read from it.
     */
    public static void setMessageCatalog(MessageCatalog msgCatalog) {
        catalog = msgCatalog;
    }

    /**
     * Parse the given comma-separated address string and validate each address in it.
     * In this case, "validate" consists of checking for a <code>null</code>
     * or empty string, then validating each parsed address.
     */
    public static InternetAddress [] validateAddresses(String addressString)
                throws AddressException, PepperAddressException {

        if (StringUtils.isBlank(addressString))
            throw new PepperAddressException(BLANK_ADDRESS, addressString);

        // Each parsed entry is checked by its bare address only, so display names are not
        // validated. The array returned still carries them.
        InternetAddress [] addresses = InternetAddress.parse(addressString);
        int size = addresses.length;
        for (int i = 0; i < size; i++) {
            String theAddress = addresses[i].getAddress();

            // Do any additional validation after basic address check
            validateAddress(theAddress);
        }
        return addresses;
    }


    /**
     * Validate each <code>String</code> in the given <code>List</code> of addresses.
     * In this case, "validate" consists of checking for a <code>null</code>
     * or empty string, an "@" sign in each address, and non-empty addresses
     * both before and after that sign.
     */
    public static void validateAddresses(List recipList) throws AddressException, PepperAddressException {

        // An empty list counts as blank. Every element must be a String, and checking stops at the
        // first invalid one.
        if (recipList == null || recipList.size() == 0)
            throw new PepperAddressException(BLANK_ADDRESS);

        for (int i=0; i < recipList.size(); i++)
            validateAddress((String) recipList.get(i));

    }


    /**
     * Validate a single address.  Throws a <code>PepperAddressException</code>
     * if the address string parameter is invalid.  In this case, "validate"
     * consists of checking for a <code>null</code> or empty string, an "@" sign in
     * the address, non-empty addresses both before and after that sign, that
     * the domain after the "@" must end with ".xx" or ".yyy" where "xx" or "yyy"
     * is a country code or top level domain specifier of at least 2 chars.
     * This method also performs several other local sanity checks for domain strings.
     */
    public static void validateAddress(String address) throws AddressException, PepperAddressException {

        if (StringUtils.isBlank(address))
            throw new PepperAddressException(BLANK_ADDRESS);

        // Trimming happens after the blank check, so surrounding spaces are tolerated but never
        // reach the domain checks.
        address = address.trim();

        int atIndex = address.indexOf('@');

        // These two checks run before JavaMail parsing, so these cases get their own catalog keys
        // instead of a generic AddressException.
        if (atIndex < 0)
            throw new PepperAddressException(NO_AT_IN_ADDRESS, address);
        if (atIndex == address.length() - 1)
            throw new PepperAddressException(BLANK_DOMAIN, address);

        // Ask JavaMail to parse and validate the address.
        InternetAddress addr = new InternetAddress(address);
        addr.validate();

        // Domain string starts with first char after '@' sign.
        String domain = address.substring(atIndex + 1);
        validateDomain(domain, address);

    }


    /**
     * Create a new SMTP Session based on the default mail account.
     */
    public static Session createDefaultSMTPSession() throws MessagingException {
        // Reload first so that the most recently saved default account is used.
        MailAccounts.reload();
        return createSMTPSession(MailAccounts.getDefaultAccount());
    }


    /**
     * Create a new SMTP Session based on the supplied mail account.
     */
    public static Session createSMTPSession(MailAccount account) throws MessagingException {

        // The account is validated before any server field is read, so incomplete settings fail as
        // a validation exception rather than partway through.
        account.validate(2);
        ServerInfo info = account.getOutgoingServer();

        // Useful outgoing mail server properties.
        String smtpHost = info.getHost();
        String smtpUser = info.getUsername();
        String smtpType = info.getType();
        String smtpAuth = info.getAuth();
        int smtpPort = info.getPort();

        boolean useAuth = false;
        // Only the exact, case-sensitive value "password" turns on SMTP authentication. Any other
        // value sends without credentials.
        if (smtpAuth.equals("password"))
            useAuth = true;

        // Set up the mime-charset property based on the default java encoding
        String charSet = MimeUtility.mimeCharset(MimeUtility.getDefaultJavaCharset());
        // This sets a JVM-wide system property, so it affects every later Session in the process,
        // not just this one. It applies only when the platform default maps to Cp1252.
        if (charSet.equals("Cp1252"))
            System.setProperty("mail.mime.charset", getMimeCharset());

        Properties sessionProps = new Properties();
        // The transport reads its own keys: mail.smtp.* for smtp, mail.smtps.* for smtps.
        String prefix = "mail." + smtpType + ".";
        sessionProps.put(prefix + "host", smtpHost);
        // Property values are kept as strings, so the port and the auth flag are converted to
        // text.
        sessionProps.put(prefix + "port", smtpPort + "");
        sessionProps.put("mail.transport.protocol", smtpType);
        sessionProps.put(prefix + "auth", new Boolean(useAuth).toString());
        if (useAuth)
            sessionProps.put(prefix + "user", smtpUser);
        sessionProps.put("mail.from", account.getAddress());

        // Resolve our local host name.
        sessionProps.put(prefix + "localhost", InetUtils.getLocalHost().getHostName());

        Session session;
        if (useAuth) {
            Authenticator auth = new PepperAuthenticator(smtpUser, info.getPassword());
            session = Session.getInstance(sessionProps, auth);
        } else
            session = Session.getInstance(sessionProps);

        return session;
    }


    /**
     * Send a mime message, saving its changes (sent date, message-ID, etc.) first.
     */
    public static boolean sendMessage(Session session, MimeMessage msg) throws MessagingException {

        // Create a transport for sending the message.
        Transport transport = session.getTransport();
        // Cancellation is checked only after the connect and after saveChanges. A cancel that
        // arrives during transport.sendMessage does not stop the send.
        transport.connect();

        // Disconnect from the transport and quit if cancelled.
        if (CancellableThread.isThreadCancelled()) {
            transport.close();
            // Returns false only on cancellation. Connection and send failures are thrown instead.
            return false;
        }

        try {
            // Update the sent date, message-ID, etc.
            msg.saveChanges();

            // Disconnect from the transport and quit if cancelled.
            if (CancellableThread.isThreadCancelled()) {
                transport.close();
                return false;
            }

            transport.sendMessage(msg, msg.getAllRecipients());
            transport.close();
        } catch (MessagingException e) {
            try {
                transport.close();
            } catch (MessagingException ce) {
                log.warn("Couldn't close transport", ce);
            }
            throw e;
        }

        return true;
    }


    /**
     * Get a connection to the given account's incoming mail server.
     */
    public static Store connectToIncoming(MailAccount account) throws MessagingException {

        account.validate(1);
        ServerInfo info = account.getIncomingServer();

        Store store = null;

        String host = info.getHost();
        int port = info.getPort();
        String username = info.getUsername();
        String password = info.getPassword();
        String type = info.getType();

        Properties props = new Properties();
        props.setProperty("mail.pop3.apop.enable", "true");
        Session session = Session.getInstance(props, null);

        // Connect.  If authentication fails on the first try, try it again with a new
        // Session that doesn't have the "apop.enable" property set.
        try {
            // The first attempt enables APOP. An AuthenticationFailedException triggers one retry
            // with a plain Session, and if that retry fails the exception propagates to the
            // caller.
            store = session.getStore(type);
            store.connect(host, port, username, password);
        } catch (NoSuchProviderException e) {
            // A missing provider is logged but not thrown, so this method can return null. Callers
            // must check for it, as testIncomingConnection does.
            log.error("Couldn't find mail provider for " + account, e);
        } catch (AuthenticationFailedException e) {
            session = Session.getInstance(new Properties(), null);
            try {
                store = session.getStore(type);
                store.connect(host, port, username, password);
            } catch (NoSuchProviderException nspe) {
                log.error("Couldn't find mail provider for " + account, nspe);
            }
        }

        return store;
    }


    /**
     * Get a connection to the given account's SMTP server.
     */
    public static Transport connectToOutgoing(MailAccount account) throws MessagingException {

        Transport transport = null;

        // Create a mail session for the given mail account.
        Session session = createSMTPSession(account);

        try {
            // A missing provider is logged and null is returned. Connection failures propagate.
            transport = session.getTransport();
            transport.connect();

        } catch (NoSuchProviderException e) {
            log.error("Couldn't find mail provider for " + account, e);
        }

        return transport;
    }


    /**
     * Test the account's incoming mail server connection by connecting and disconnecting.
     */
    public static boolean testIncomingConnection(MailAccount account) throws MessagingException {

        // Returns false when no provider was found or the store did not connect. Authentication
        // and connection errors propagate as exceptions.
        Store store = connectToIncoming(account);

        if (store != null && store.isConnected()) {
            store.close();
            return true;
        }

        return false;
    }

    /**
     *  Throws a MessagingException if the connection fails.
     */
    public static boolean testOutgoingConnection(MailAccount account) throws MessagingException {

        Session session = createSMTPSession(account);
        MimeMessage msg = createTestMessage(account, session);
        // This sends a real message to the account's own address. The boolean result of
        // sendMessage is not checked, and failures surface only as exceptions.
        sendMessage(session, msg);

        return true;
    }


    /**
     * A string describing the mime (IANA) character set used by Pepper.
     */
    public static String getMimeCharset() {
        return MIME_CHARSET;
    }


    /**
     *  Pop up a bad login message.  Different dialog for AOL.
     */
    public static void displayBadLoginDialog(MailAccount account) {

        String msgKey;

        // The ISP match is exact and case-sensitive.
        if (account.getIsp().equals("AOL") || account.getIsp().equals("AIM"))
            msgKey = BAD_LOGIN_AOL_KEY;
        else
            msgKey = BAD_LOGIN_KEY;

        showMessageDialog(catalog.getString(msgKey), catalog.getString(ERROR_TITLE_KEY));

    }


    /**
     * Handle the given <code>MessagingException</code> by extracting its
     * chained exception and displaying a dialog describing the error.
     */
    public static void handleMessagingException(MessagingException e, MailAccount account, boolean incoming) {

        Exception next = e.getNextException();

        if (next != null) {

            // The order of these checks matters. MailException and SendFailedException are
            // MessagingException subtypes, so they must be tested before the generic recursive
            // branch below, or they would be unwrapped instead of handled.
            if (next instanceof UnknownHostException) {

                handleUnknownHostException((UnknownHostException) next, account, incoming);

            } else if (next instanceof ConnectException) {

                handleConnectException((ConnectException) next, account);

            } else if (next instanceof MailException) { // our own exceptions

                handleMailException((MailException) next, account);

            } else if (next instanceof SendFailedException) {

                handleSendFailedException((SendFailedException) next, account);

            } else if (next instanceof MessagingException) {

                // Recurse into the chained exception.
                handleMessagingException((MessagingException) next, account, incoming);

            } else {
                log.error("Caught MessagingException with unexpected chained exception", e);
                genericConnectionFailed(account);
            }
        } else {
            // Couldn't get chained exception
            if (e instanceof MailException) {
                handleMailException((MailException) e, account);
            } else {
                log.error("Caught MessagingException with no chained exception", e);
                genericConnectionFailed(account);
            }
        }
    }


    /**
     * Handle the <code>AuthenticationFailedException</code> exception.
     * This kind of exception is thrown when login fails.
     */
    public static void handleAuthenticationFailedException(AuthenticationFailedException e, MailAccount account) {

        String msg = e.getMessage();

        log.info("AuthenticationFailedException: " + msg);

        // The message can be null, so it is guarded before the lockout text is checked. Anything
        // that is not a lockout is treated as a bad login.
        if (msg != null && isBoxLocked(msg))
            MailUtils.showMessageDialog(catalog.getString(BOX_LOCKED_KEY), catalog.getString(ERROR_TITLE_KEY));
        else
            MailUtils.displayBadLoginDialog(account);
    }


    /**
     * Handle an <code> java.net.UnknownHostException</code>.
     */
    public static void handleUnknownHostException(UnknownHostException e, MailAccount account, boolean incoming) {
        String key = incoming ? INCOMING_UNKNOWN_HOST_KEY : OUTGOING_UNKNOWN_HOST_KEY;
        MailUtils.showMessageDialog(catalog.getString(key), catalog.getString(ERROR_TITLE_KEY));
    }


    /**
     * Handle an <code> java.net.ConnectException</code>.
     */
    public static void handleConnectException(ConnectException e, MailAccount account) {
        String msg = e.getMessage();

        // Both branches are empty. Refused and timed-out connections get the same dialog as any
        // other ConnectException.
        if (msg != null && msg.indexOf("refused") > -1) {
            // Connection refused means you got to the server, but there is nothing
            // running on that port.
        } else if (msg != null && msg.indexOf("timeout") > -1) {
            // Connection timeout
        }

        // Log the exception.
        log.error("Couldn't connect to " + account, e);
        MailUtils.showMessageDialog(catalog.getString(UNABLE_TO_CONNECT_KEY), catalog.getString(ERROR_TITLE_KEY));

    }


    /**
     * Handle a <code> javax.mail.SendFailedException</code>.
     */
    public static void handleSendFailedException(SendFailedException e, MailAccount account) {

        String errMsg = e.getMessage();

        // Did we get an invalid sender address error?  If so, bring up an
        // invalid sender error message.
        if (errMsg != null && isBadSenderAddress(errMsg)) {
            MailUtils.showMessageDialog(catalog.getString(INVALID_FROM_ADDRESS_IN_SETTINGS_KEY),
                                        catalog.getString(ERROR_TITLE_KEY));
        } else {

            Address[] invalidAddrs = e.getInvalidAddresses();

            // A non-empty invalid-address list means the failure concerns recipients. A relaying
            // refusal is then told apart from a bad recipient by the chained message.
            if (invalidAddrs != null && invalidAddrs.length != 0) {

                Exception next = e.getNextException();
                String msg;

                if (next != null) {
                    msg = next.getMessage();

                    if (msg != null && isRelayingDenied(msg)) {
                        MailUtils.showMessageDialog(catalog.getString(RELAYING_DENIED_KEY),
                                catalog.getString(ERROR_TITLE_KEY));
                    } else {
                        // Normal send failed exception.
                        log.error("Caught SendFailedException", e);
                        MailUtils.showMessageDialog(catalog.getString(INVALID_RECIPIENT_KEY),
                                                    catalog.getString(ERROR_TITLE_KEY));
                    }
                } else {
                    // Didn't get chained exception.  Log the top level exception.
                    log.error("Caught SendFailedException", e);
                    MailUtils.showMessageDialog(catalog.getString(INVALID_RECIPIENT_KEY),
                                                catalog.getString(ERROR_TITLE_KEY));
                }
            } else {
                // A generic SendFailedException.
                Exception next = e.getNextException();

                if (next != null) {
                    String msg = next.getMessage();

                    if (msg != null && isBadSenderAddress(msg)) {
                        MailUtils.showMessageDialog(catalog.getString(INVALID_FROM_ADDRESS_IN_SETTINGS_KEY),
                                                    catalog.getString(ERROR_TITLE_KEY));
                    } else {
                        log.error("Caught SendFailedException", e);
                        MailUtils.showMessageDialog(catalog.getString(UNABLE_TO_CONNECT_KEY),
                                                    catalog.getString(ERROR_TITLE_KEY));
                    }
                } else {
                    log.error("Caught SendFailedException", e);
                    MailUtils.showMessageDialog(catalog.getString(UNABLE_TO_CONNECT_KEY),
                                                catalog.getString(ERROR_TITLE_KEY));
                }
            }
        }
    }


    /**
     * Handle a standard <code>MailException</code>.
     */
    public static void handleMailException(MailException e, MailAccount account) {

        if (e instanceof AccountValidationException) {
            handleAccountValidationException((AccountValidationException) e, account);
        } else if (e instanceof ServerInfoValidationException) {
            // Usually wrapped in an AccountValidationException.
            log.warn("Caught unwrapped ServerInfoValidationException", e);
            // The unwrapped case is always reported as incoming, since the exception carries no
            // direction.
            handleServerInfoValidationException((ServerInfoValidationException) e, account, true);
        } else {
            // Catchall
            log.error("Couldn't connect to " + account, e);
            MailUtils.showMessageDialog(catalog.getString(UNABLE_TO_CONNECT_KEY), catalog.getString(ERROR_TITLE_KEY));
        }
    }


    /**
     * Handle a standard <code>AccountValidationException</code>.
     */
    public static void handleAccountValidationException(AccountValidationException e, MailAccount account) {

        // Get errors back as a list of error codes so we can look at them here.
        List errors = e.getErrorCodes();

        // Show the first error, if any.
        if (errors.size() > 0) {
            // These account-level error codes are catalog keys (Strings), whereas
            // ServerInfoValidationException codes are Integers. Only the first error is shown.
            String errorKey = (String) errors.get(0);
            MailUtils.showMessageDialog(catalog.getString(errorKey), catalog.getString(MailUtils.ERROR_TITLE_KEY));
        } else if (e.getIncomingValidation() != null) {
            handleServerInfoValidationException(e.getIncomingValidation(), account, true);
        } else if (e.getOutgoingValidation() != null) {
            handleServerInfoValidationException(e.getOutgoingValidation(), account, false);
        } else {
            // Default message
            log.error("Couldn't connect to " + account, e);
            MailUtils.showMessageDialog(catalog.getString(UNABLE_TO_CONNECT_KEY), catalog.getString(ERROR_TITLE_KEY));
        }
    }


    /**
     * Handle a <code>ServerInfoValidationException</code>.
     */
    public static void handleServerInfoValidationException(ServerInfoValidationException e, MailAccount account, boolean incoming) {

        // Get errors and handle the first one we find.
        List errors = e.getErrorCodes();

        if (errors.size() > 0) {
            // Only the first code is acted on. Codes other than the ones below are logged and
            // produce no dialog at all.
            int errorCode = ((Integer) errors.get(0)).intValue();
            String key;

            switch (errorCode) {

                case ServerInfoValidationException.MISSING_HOST: // missing host
                    key = incoming ? INCOMING_MISSING_HOST_KEY : OUTGOING_MISSING_HOST_KEY;
                    MailUtils.showMessageDialog(catalog.getString(key), catalog.getString(ERROR_TITLE_KEY));
                    break;

                case ServerInfoValidationException.INVALID_HOST: // invalid host

                    key = incoming ? INCOMING_INVALID_HOST_KEY : OUTGOING_INVALID_HOST_KEY;
                    MailUtils.showMessageDialog(catalog.getString(key), catalog.getString(ERROR_TITLE_KEY));
                    break;

                case ServerInfoValidationException.INVALID_PORT: // invalid port
                    key = incoming ? INCOMING_INVALID_PORT_KEY : OUTGOING_INVALID_PORT_KEY;
                    MailUtils.showMessageDialog(catalog.getString(key), catalog.getString(ERROR_TITLE_KEY));
                    break;

                case ServerInfoValidationException.MISSING_USER: // missing user name
                    MailUtils.showMessageDialog(catalog.getString(MISSING_USER_KEY), catalog.getString(ERROR_TITLE_KEY));
                    break;

                case ServerInfoValidationException.MISSING_PASS: // missing password
                    MailUtils.showMessageDialog(catalog.getString(MISSING_PASS_KEY), catalog.getString(ERROR_TITLE_KEY));
                    break;

                default:
                    log.error("Unknown ServerInfoValidationException error code: " + errorCode);
            }

        } else {
            // Just log a warning that we got no error codes.
            log.warn("Ignoring ServerInfoValidationException with no error codes");
        }
    }


    /**
     * Show a generic error message when given an account and no other information
     * about the error.  This method exists only to ensure that at least some dialog
     * is brought up to inform the user about the error.
     */
    public static void genericConnectionFailed(MailAccount account) {

        log.error("Connection failed for account " + account + " but no error information is available");

        // As a fallback, come up with an error message
        MailUtils.showMessageDialog(catalog.getString(MailUtils.CONNECTION_ERROR_KEY),
                                    catalog.getString(MailUtils.ERROR_TITLE_KEY));
    }


    /**
     * Display the given message in a dialog on the main frame.  Display
     * the dialog on the EDT.
     * @param message the string message to display
     */
    public static void showMessageDialog(final String message, final String title) {

        // Display the dialog on the EDT
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // This runs later on the EDT, so the method returns immediately and can be called
                // from worker threads. The status line is cleared before the dialog appears, and
                // the dialog always uses the error icon.
                GuiServicesProvider gsp = ClientManager.getInstance().getGuiServicesProvider();
                gsp.writeStatus("");
                JOptionPane.showMessageDialog(gsp.getMainFrame(), message, title, JOptionPane.ERROR_MESSAGE);
            }
        });
    }


    /**
     *  Internal helper to validate the domain of an address.  Used only if
     *  javax.mail didn't already flag the address.  The given <code>errorContext</code>
     *  parameter is used only if an exception is thrown.  As a minimum,
     *  the following conditions must be met, or an exception is thrown,
     *  as follows:
     *
     * (1) Domain cannot be blank.
     * (2) Dot ('.') cannot start or end domain, or be adjacent to another dot.
     * (3) The domain must not have embedded whitespace.
     * (4) Each domain level must start with a letter or number.
     * (5) Domain can have hyphens as long as there's no dot on either side of them.
     * (6) Must have atleast one dot between start of domain and the final TLD (top level domain).
     */
    public static void validateDomain(String domain, String errorContext) throws PepperAddressException {

        // Any failure is reported with errorContext (usually the full address), not the domain
        // alone. The first offending character stops the scan.
        if (StringUtils.isBlank(domain))
            throw new PepperAddressException(BLANK_DOMAIN, errorContext);

        int lastDot = -1;
        int length = domain.length();

        for (int i = 0; i < length; i++) {

            char c = domain.charAt(i);

            // No whitespace chars in domain name.
            if (Character.isWhitespace(c))
                throw new PepperAddressException(WHITESPACE_IN_DOMAIN, errorContext);

            else if (c == '-') {

                // Hyphen is invalid at the start of a level, at the end, or if followed by dot.
                if (i == (lastDot + 1) || i == (length - 1) || domain.charAt(i + 1) == '.')
                    throw new PepperAddressException(GENERIC_ADDRESS_ERROR, errorContext);

            } else if (c == '.') {

                if (i == 0)
                    throw new PepperAddressException(GENERIC_ADDRESS_ERROR, errorContext);
                else if (i == (length - 1))
                    throw new PepperAddressException(GENERIC_ADDRESS_ERROR, errorContext);
                else if (i == (lastDot + 1))
                    throw new PepperAddressException(GENERIC_ADDRESS_ERROR, errorContext);
                else if (i >= (length - 2))
                    throw new PepperAddressException(GENERIC_ADDRESS_ERROR, errorContext);

                // Tracks the previous dot so the next level's first character can be checked. It
                // stays -1 when the domain has no dot at all.
                lastDot = i;

            } else if (!Character.isLetterOrDigit(c))
                throw new PepperAddressException(GENERIC_ADDRESS_ERROR, errorContext);
        }

        // Must have atleast one dot within domain.
        if (lastDot == -1)
            throw new PepperAddressException(NO_DOT_IN_DOMAIN, errorContext);

    }


    /**
     * Build a new test message for the given account and session.
     */
    protected static MimeMessage createTestMessage(MailAccount account, Session session) throws MessagingException {

        MimeMessage msg = new MimeMessage(session);
        InternetAddress fromAddr = null;

        // Create the fromAddr
        try {
            // If the display name cannot be encoded, the address is used without it. The message
            // is addressed to the sender itself.
            fromAddr = new InternetAddress(account.getAddress(), account.getDisplayName());
        } catch (UnsupportedEncodingException e) {
            log.error(e);
            fromAddr = new InternetAddress(account.getAddress());
        }

        // saveChanges in sendMessage runs after this and may update the headers.
        msg.setSentDate(new Date());
        msg.setFrom(fromAddr);
        msg.setSubject(catalog.getString(SMTP_TEST_SUBJECT_KEY));
        msg.setRecipient(Message.RecipientType.TO, fromAddr);
        msg.setText(catalog.getString(SMTP_TEST_BODY_KEY));

        return msg;
    }


    /**
     * Return true if the error message is due to an invalid or bad sender email address.
     */
    protected static boolean isBadSenderAddress(String errMsg) {

        // Matching is by substring and is case-sensitive except for the lowercased check. Any
        // message containing "does not exist" returns true.
        if (errMsg.indexOf("requires valid sender domain") > -1)
            return true;
        else if (errMsg.indexOf("Domain of sender address") > -1 &&
                 errMsg.indexOf("does not exist") > 1)
            return true;
        else if (errMsg.toLowerCase().indexOf("sender domain must exist") > -1)
            return true;
        else if (errMsg.indexOf("does not exist") > -1)
            return true;
        else
            return false;
    }


    /**
     * Return true if the given error string indicates the server used in sending is denying
     * permission to use it as a relay OR is denying recipients not in the local domain.
     */
    protected static boolean isRelayingDenied(String errMsg) {

        // The first rule needs both phrases with exact case. The second is matched
        // case-insensitively.
        if (errMsg.indexOf("relaying mail") > -1 && errMsg.indexOf("not allowed") > -1)
            return true;
        else if (errMsg.toLowerCase().indexOf("relaying denied") > -1)
            return true;
        else
            return false;
    }


    /**
     * Return true if the given error string indicates the server reports that the "user's
     * mailbox appears to be locked by another POP or IMAP session."
     */
    protected static boolean isBoxLocked(String errMsg) {

        // Matching is by exact, case-sensitive substring against known server lockout texts.
        if (errMsg.indexOf("box locked") > -1)
            return true;
        else if (errMsg.indexOf("[IN-USE] account is locked by another session or for maintenance, try again.") > -1)
            return true;
        else if (errMsg.indexOf("Can't get lock.  Mailbox in use") > -1)
            return true;
        else
            return false;
    }

}
