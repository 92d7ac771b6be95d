package com.pelnono.platform.util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Obfuscates password components with a simple algorithm.
 * This is a reversible process, just like roasting a coffee bean.
 * In this class, passwd components are xored with a list of roast bytes.
 *
 */
public class Roaster {

    private static final String ASCII_ZERO = "0";
    private static final String HEX_PREFIX = "0x";
    private static final byte[] ROAST_BYTES = {(byte)Character.codePointAt( "K",0),
            (byte)Character.codePointAt( "E",0),
            (byte)Character.codePointAt( "Y",0),
            (byte)Character.codePointAt( "_",0),
            (byte)Character.codePointAt( "P",0),
            (byte)Character.codePointAt( "H",0),
            (byte)Character.codePointAt( "D",0)};

     static Log log = LogFactory.getLog("com.pelnono.platform.util");       


    /**
     * Roasts a password string using a fixed byte array (ROAST_BYTES).
     * roast bytes are xored against bytes of the raw password
     * @param password
     * @return roasted password
     */
    public static String roast(String  password )	{

    	StringBuffer result = new StringBuffer(password.length()*2+2);
        byte[] passwd = password.getBytes();
    	result.append(HEX_PREFIX);
    	for (int i=0; i < passwd.length; i++)	{

            int roastIndex = i % ROAST_BYTES.length;
    	  	String hexChar = AsciiHex.toAsciiHex(passwd[i] ^ ROAST_BYTES[roastIndex]);
      	  	result.append(hexChar);
    	}
    	return result.toString();
    }



    /**
     *
     * @param password
     * @return the unroasted password
     */
    public static String unRoast(String password )	{
        if (password == null || password.trim().equals("")) {
            return "";
        } else {
            String passwordHex = password.substring(HEX_PREFIX.length()); //lop off the hex prefix
            byte[] passwordBytes = AsciiHex.convertHexStringToBytes(passwordHex);


            //xor
            for (int i=0; i < passwordBytes.length; i++) {

                int roastIndex = i % ROAST_BYTES.length;           	

                passwordBytes[i] =(byte) (passwordBytes[i] ^ ROAST_BYTES[roastIndex]);
            }

            //convert roasted string back to string value
            String result = new String(passwordBytes);
            log.debug("password unroasted");
            return result; 
        }
    }

}
