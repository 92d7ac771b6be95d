package com.pelnono.platform.program;

/** 
        Signals that a program has thrown an exception
*/

public class PepperProgramException extends Exception 
{  

	/** constructor of a program exception
            params: message - a string describing the  error
	*/
    public PepperProgramException(String message) 
    {
        // The message becomes getMessage() for callers that log or show the failure.
        super(message);
    }

	/** constructor of a program exception
            params: exception - the exception raised
	*/
    public PepperProgramException(Exception exception) 
    {
         
    }
    
}
