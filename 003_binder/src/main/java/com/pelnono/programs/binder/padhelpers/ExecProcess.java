/*
 * Runs external commands inside AccessController.doPrivileged via SecureRuntimeExec; the string
 * and array-only overloads don't wait, the others pass wait on and cast the result to String or
 * int.
 */
package com.pelnono.programs.binder.padhelpers;

import java.security.AccessController;

class ExecProcess {

  static void exec(String cmdstr) {
    exec(new String[] { cmdstr }, false);
  }

  static void exec(String[] cmd) {
    AccessController.doPrivileged(new SecureRuntimeExec(cmd, false));
  }

  static String exec(String[] cmd, boolean wait) {
    Object ret = AccessController.doPrivileged(new SecureRuntimeExec(cmd, wait));
    return (String) ret;
  }

  static int exec(String[] cmd, boolean wait, boolean exitStatus) {
    Object ret = AccessController.doPrivileged(new SecureRuntimeExec(cmd, wait, exitStatus));
    return ((Integer) ret).intValue();
  }

}
