package com.pelnono.platform.xml;

/**
 * Handles any errors encountered during the page generation process
 *
 */
public class GeneratorException extends Exception {
    /**
     * Keeps only the message; no cause is chained.
     */
    public GeneratorException(String m) {
        super(m);
    }
}
