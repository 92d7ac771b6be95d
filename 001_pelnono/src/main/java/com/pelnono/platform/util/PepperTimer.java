/*
 * Runs a Runnable on a background CancellableThread after a fixed delay, either once or
 * repeatedly. start first calls stop to replace any earlier thread, and restart performs the same
 * pair. running turns true just before the thread starts, and false on stop or when a one-shot run
 * ends.
 */
package com.pelnono.platform.util;

import modelobjects.framework.threads.CancellableThread;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PepperTimer {

  static Log log = LogFactory.getLog("com.pelnono.platform.util");

  CancellableThread timerThread;
  long sleepInterval;
  Runnable runner;
  boolean repeat = true;
  volatile boolean running = false;

  public PepperTimer(long sleepInterval, Runnable runner, boolean repeat) {
    if (sleepInterval <= 0) throw new IllegalArgumentException("sleepInterval must be > 0");
    if (runner == null) throw new IllegalArgumentException("Runnable must not be null");
    this.sleepInterval = sleepInterval;
    this.runner = runner;
    this.repeat = repeat;
  }

  public void start() {
    stop();
    this.timerThread = new CancellableThread(new Runnable() {
      public void run() {
        // Each pass sleeps first, so the first run comes one interval after start. Cancellation is
        // checked on both sides of the sleep, so a stop during the wait skips the run.
        while (true) {
          try {
            // a cancelled thread leaves the running flag to stop()
            if (CancellableThread.isThreadCancelled()) return;
            Thread.sleep(sleepInterval);
            if (CancellableThread.isThreadCancelled()) return;
            runner.run();
            if (!repeat) break;
          }
          catch (Exception e) {
            // Exceptions from runner are swallowed and the loop continues, unless the thread was
            // cancelled or the timer does not repeat.
            if (CancellableThread.isThreadCancelled()) return;
            if (!repeat) break;
          }
        }
        running = false;
      }
    }, "PepperTimer for " + runner.toString());
    // Set before the thread starts, so isRunning() is already true when start returns.
    this.running = true;
    this.timerThread.start();
  }

  public void stop() {
    if (this.timerThread != null) {
      this.timerThread.cancel();
      this.timerThread = null;
    }
    this.running = false;
  }

  public void restart() {
    stop();
    start();
  }

  public boolean isRunning() {
    return this.running;
  }


}
