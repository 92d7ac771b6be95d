package com.pelnono.guiutils;

/**
 * Used to determine if an operation was cancelled before completing
 *
 */
public interface Cancelable
{
   /**
    * True when the operation stopped before it completed.
    */
   public boolean wasCancelled();
}
