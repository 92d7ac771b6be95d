/*
 * Receives progress updates: a maximum, the current value, and labels.
 */
package com.pelnono.platform.util;

public interface ProgressListener {

    void setMax(long max);
    void setProgress(long progress);   
    void setVerb(String verb);
    void setUnits(String unitName);
    
}
