/*
 * Build logger that collects each logged message containing the text "warning" and turns an
 * otherwise successful build into a failure that lists them. Its log override records messages
 * into a list rather than writing them. buildFinished then attaches the list as the build's
 * exception before DefaultLogger reports the end of the build.
 */
package com.pelnono.ant;

import java.util.ArrayList;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DefaultLogger;

/**
 * logger that list warning messages and throws a buildexception 
 * at the end.
 * 
 *
 */

public class WarningStringLogger extends DefaultLogger {
    
// **************************************************
//  instance variables
// **************************************************
    
    private String	badStrings[] = {
	"warning"
		};
    
    private ArrayList errorList = new ArrayList();
    
// **************************************************
//  buildFinished()
// **************************************************
    
    public void buildFinished(BuildEvent event) {
        // An exception already present is kept, so a build that failed for another reason reports
        // its own error instead of the warning list.
        if ( errorList.size() > 0 && event.getException() == null ) {
            // list errors
            event.setException(new BuildException(
                "Warnings found in build output!\n" + listErrors()));
        }
        // Called after the exception is set, so the default end-of-build report shows a failure
        // carrying the warning list.
        super.buildFinished(event);
    }
    
// **************************************************
//  log()
// **************************************************
    
    protected void log(String message) {
        for ( int i = 0; i < badStrings.length; i++ ) {
            // Matching is case-sensitive, so "Warning" is not caught, and a message that matches
            // several bad strings adds one entry for each.
            if ( message.indexOf(badStrings[i]) > -1 ) {
                errorList.add("Found string \"" + badStrings[i]  + 
                        "\" in message: " + message);
            }
        }
    }
    
// **************************************************
//  listErrors()
// **************************************************
    
    protected String listErrors() {
        StringBuffer buff = new StringBuffer();
        for ( int i = 0; i < errorList.size(); i++ ) {
            String msg = (String) errorList.get(i);
            buff.append(msg + "\n");
        }
        return buff.toString();
    }
}
