/*
 * A thread that reads an input stream to its end, one line at a time, into a buffer and then
 * closes the stream. getResult returns whatever has been collected so far, so the full text is
 * only available once run has finished, for example after join.
 */
package com.pelnono.platform.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StreamReader extends Thread {
    static Log log =LogFactory.getLog("com.pelnono.platform.util");

    private InputStream is;
    /**
     * A StringBuffer is synchronized, so getResult may be called safely from another thread while
     * reading is still going on, and then sees partial text.
     */
    private StringBuffer result;
    String identifier;

    public StreamReader(InputStream is, String identifier) {
        this.is=is;
        this.identifier=identifier;
        result = new StringBuffer();
    }
    
    public void run() {
        try {
            InputStreamReader isr=new InputStreamReader(is);
            BufferedReader br=new BufferedReader(isr);
            String line=null;
            while ( (line = br.readLine()) != null) {
                // readLine strips line terminators, and each line gets "\n" back, so "a\r\nb"
                // becomes "a\nb\n", including a final newline the input may not have had.
                result.append(line+"\n");                    
            }

        } catch (Exception e) {
            log.error("Error reading from process stream (id='"+identifier+"')", e);
        }
        try {
            is.close();
        } catch (IOException ioe) {
            log.error("Error closing stream (id="+identifier+")", ioe);
        }
    }

    public String getResult() {
        return result.toString();
    }
}
