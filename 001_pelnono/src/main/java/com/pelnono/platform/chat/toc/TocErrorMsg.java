package com.pelnono.platform.chat.toc;

import com.pelnono.platform.program.CommonStrings;

import java.util.HashMap;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Incoming ASCII TOC error message.
 * <p>
 * The data payload holds colon separated fields: the message type, the
 * error code and an optional argument.
 */

class TocErrorMsg extends TocMessage {

    /***********************************************************************
     * Some common error messages that we may encounter.
     **********************************************************************/
 
    /**
     * Minimum field tokens.
     */

    private static int MSG_TOKENS_MIN = 2;

    /**
     * Maximum field tokens.
     */

    private static int MSG_TOKENS_MAX = 3;

    /**
     * The service is temporarily unavailable.
     */

    static String UNAVAIL_ERR = "901";

    /**
     * Invalid account.
     */

    static String INVALID_ACCOUNT = "912";

    /**
     * Your message has not been sent.
     */

    static String PROCESSING_ERR = "913";

    /**
     * Your client does not support the service you just selected.
     */

    static String SERVICE_UNAVAIL_ERR = "914";

    /**
     * Chat in XXX is not available
     */

    static String UNAVAIL_CHAT_ERR = "950";

    /**
     * You are sending messages too fast to YYY.
     */

    static String TOO_FAST_ERR = "960";

    /**
     * You missed the last IM from ZZZ because it was too big.
     */

    static String MISSED_BIG_IM_ERR = "961";

    /**
     * You missed the last IM from ZZZ because it was sent too fast.
     */

    static String MISSED_FAST_IM_ERR = "962";

    /**
     * Failed to authenticate your account.
     */

    static String BAD_USER_INFO_ERR = "980";

    /**
     * The service is temporarily unavailable.  Please try again later.
     */

    static String TMP_UNAVAIL_ERR = "981";

    /**
     * Warning level is too high to log in at this time.
     */

    static String WARNING_TOO_HIGH_ERR = "982";

    /**
     * You have been connecting and disconnecting too frequently.
     */

    static String TOO_FREQ_ERR = "983";

    /**
     * Unknown signon error.
     */

    static String SIGNON_ERR = "989";

    /***********************************************************************
     * Error code to error message map.
     **********************************************************************/

    private static HashMap errorMsgs = new HashMap();

    /**
     * Logger for this class.
     */
    
    private static Log log = LogFactory.getLog("com.pelnono.platform.chat");

    /**
     * Instance of the common strings class.
     */

    private static CommonStrings commonStrings = CommonStrings.getInstance();

    /**
     * Initialize error code map of strings.
     */

    static {
        // Keys must match the codes exactly as they arrive in the second field. Codes missing here
        // fall back to the 913 key in getMessage.
        errorMsgs.put("901", "Chat.TOC.901_NotAvail");
        errorMsgs.put("902", "Chat.TOC.902_WarningNotAvail");
        errorMsgs.put("903", "Chat.TOC.903_SpeedLimit");
        errorMsgs.put("911", "Chat.TOC.911_InvalidInput");
        errorMsgs.put("912", "Chat.TOC.912_InvalidAccount");
        errorMsgs.put("913", "Chat.TOC.913_Error");
        errorMsgs.put("914", "Chat.TOC.914_ServiceUnavail");
        errorMsgs.put("950", "Chat.TOC.950_ChatUnavail");
        errorMsgs.put("960", "Chat.TOC.960_TooFast");
        errorMsgs.put("961", "Chat.TOC.961_IMTooBig");
        errorMsgs.put("962", "Chat.TOC.962_IMTooFast");
        errorMsgs.put("970", "Chat.TOC.970_Failure");
        errorMsgs.put("971", "Chat.TOC.971_TooMany");
        errorMsgs.put("972", "Chat.TOC.972_NeedMore");
        errorMsgs.put("973", "Chat.TOC.973_NoDirService");
        errorMsgs.put("974", "Chat.TOC.974_LookupRestricted");
        errorMsgs.put("975", "Chat.TOC.975_KeywordIgnored");
        errorMsgs.put("976", "Chat.TOC.976_NoKeywords");
        errorMsgs.put("977", "Chat.TOC.977_LangNotSupported");
        errorMsgs.put("978", "Chat.TOC.978_CountryNotSupported");
        errorMsgs.put("979", "Chat.TOC.979_UnknownFailure");
        errorMsgs.put("980", "Chat.TOC.980_AuthFailure");
        errorMsgs.put("981", "Chat.TOC.981_TempUnavail");
        errorMsgs.put("982", "Chat.TOC.982_WarningTooHigh");
        errorMsgs.put("983", "Chat.TOC.983_TooManyConnects");
        errorMsgs.put("989", "Chat.TOC.989_UnknownSignonErr");
    }

    /**
     * The error code.
     */

    private String errorVal = null;

    /**
     * The optional error argument.
     */

    private String argVal = null;

    /**
     * Constructs an instance of this class from a FLAP header and data payload.
     * 
     * @param header - the FLAP header
     * @param data - the data payload
     * @throws BadTocMessageException When a parse error occurs.
     */

    TocErrorMsg(FlapHeader header, String data) throws BadTocMessageException {
        this.header = header;
        this.data = data;

        // Unpack data fields. Check that count falls within range.
        StringTokenizer tk = new StringTokenizer(data, ":");
        // StringTokenizer skips empty fields, so "ERROR::901" counts as two tokens. An argument
        // that itself holds a colon makes four tokens and is rejected.
        int numTokens = tk.countTokens();
        // Two or three fields are accepted, such as "ERROR:901" or "ERROR:950:room". The first
        // field is skipped without checking its text.
        if (numTokens >= TocErrorMsg.MSG_TOKENS_MIN && 
            numTokens <= TocErrorMsg.MSG_TOKENS_MAX) { 

            // Skip type, get error code and argument if present.
            tk.nextToken();
            errorVal = tk.nextToken();
            if (numTokens == TocErrorMsg.MSG_TOKENS_MAX) {
                // argVal stays null when only two fields arrive.
                argVal = tk.nextToken();
            }
            // type is set only when parsing succeeds. Otherwise the constructor throws.
            this.type = ERROR;
        } else {
            throw new BadTocMessageException(
                INVALID_MESSAGE +
                data);
        }
    }    

    /**
     * Accessor for the error argument.
     */

    String getArgVal() {
        return argVal;
    }

    /**
     * Accessor for error code.
     */

    String getError() {
        // This is never null after construction, since the constructor throws unless a code was
        // read.
        return errorVal;
    }

    /**
     * Accessor for error message.
     */

    String getMessage() {
        // An unknown code is logged and reported with the generic 913 text instead of failing.
        String msgKey = (String) errorMsgs.get(errorVal);
        String errMsg = null;
        if (msgKey == null) {
            msgKey = "Chat.TOC.913_Error";
            log.error("No msgKey for incoming error - " + errorVal);
        }        
        // A null or empty argument uses the plain string lookup. Otherwise the argument is passed
        // along with the key.
        if (argVal != null && argVal.length() > 0) {
            errMsg = commonStrings.getMessage(msgKey, argVal);
        } else {
            errMsg = commonStrings.getString(msgKey);
        }
        return errMsg;
    }

    /**
     * Makes data payload from this message's fields.
     * 
     * @return Data payload.
     */
    
    private String makeData() {
        StringBuffer outStr = new StringBuffer();
        outStr.append(ERROR_CMD);
        outStr.append(":");
        outStr.append(errorVal);
        return outStr.toString();
    }
}
