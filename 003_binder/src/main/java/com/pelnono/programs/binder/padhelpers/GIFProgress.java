/*
 * Ends all running gifview processes via killall, without waiting.
 */
package com.pelnono.programs.binder.padhelpers;

public class GIFProgress {
  public static void stop () {
    String gifCmd[] = {"/usr/bin/killall", "gifview" };
    ExecProcess.exec(gifCmd);
  }
}
