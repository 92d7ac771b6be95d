/*
 * Runs one program class as a numbered process. The constructor picks a class loader for the
 * classpath URLs, and run loads the class through it and calls the class's constructor that takes
 * the pid. terminate interrupts and then stops the threads of the thread group that run executed
 * in. run reports success or failure to the optional launcher, and on success it also sends a
 * started event through ProcessMgr. The launcher, package id and title must be set before run for
 * them to reach the launch events.
 */
package com.pelnono.platform.process;

import com.pelnono.platform.launch.LaunchEvent;
import com.pelnono.platform.launch.Launcher;
import com.pelnono.platform.security.BinderClassLoader;
import com.pelnono.platform.security.PackageClassLoader;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>Runs a program class in its own thread group and class loader.</p>
 */

public class PepperProcess   implements Runnable, Serializable  {
    private String theClassName;
    private String[] theStartupArguments;
    private ThreadGroup threadGroup;
    private Object theObject = null;
    private int pid = 0;
    private PepperClassLoader pepperClassLoader = null;
    private Launcher launcher = null;
    private String packageId = null;
    private String packageTitle = null;
    private static int BINDER_PID = 0;   // binder process is pid 0


    protected boolean initFailed = false;

    static Log log = LogFactory.getLog("com.pelnono.platform.process");


    public PepperProcess(int pid, String classname, String[] args, List classPathUrls) {
        this.pid = pid;
        theClassName = classname;
        theStartupArguments = args;
        // When the pepper.security system property has any value, pid 0 gets a BinderClassLoader
        // and every other pid gets a PackageClassLoader. Otherwise a plain PepperClassLoader is
        // used, and in every case the parent is this class's own loader.
        if (System.getProperty("pepper.security") != null) {
            if (pid == BINDER_PID) {
                pepperClassLoader = new BinderClassLoader(classPathUrls,
                        getClass().getClassLoader());
            }
            else {
                pepperClassLoader = new PackageClassLoader(classPathUrls,
                        getClass().getClassLoader());
            }

        }
        else {
            pepperClassLoader = new PepperClassLoader(classPathUrls,
                    getClass().getClassLoader());
        }

    }

    protected void setLauncher(Launcher launcher) {
        this.launcher = launcher;
    }

    protected void setPackageId(String packageId) {
        this.packageId = packageId;
    }


    protected void setPackageTitle(String packageTitle) {
        this.packageTitle = packageTitle;
    }


    public PepperClassLoader getClassLoader() {
        return pepperClassLoader;
    }

    public int getPid() {
        return pid;
    }

    public String[] getArgs() {
        return theStartupArguments;
    }


    public void run() {

        // The thread group is taken from the running thread, so terminate and
        // getProcessThreadGroup depend on run having started; ProcessMgr runs it in a group named
        // after the pid.
        threadGroup = Thread.currentThread().getThreadGroup();

        try {
            initFailed = false;
            constructClass();

            ProcessEvent event = new ProcessEvent(this);

            if (launcher != null) {
                launcher.fireLaunchCompleted(new LaunchEvent(launcher,
                        packageId, packageTitle, this));
            }

            ProcessMgr.getInstance().fireProcessEvent(event,
                    ProcessMgr.PROCESS_STARTED_METHOD);
        }
        catch (Exception e) {
            // An exception from loading or constructing the class, or from the completion
            // notifications, sets initFailed, and ProcessMgr then skips the stopped event for this
            // process.
            initFailed = true;
            log.error("Exception while starting process", e);
            if (launcher != null) {
                launcher.fireLaunchFailed(new LaunchEvent(launcher, packageId,
                        packageTitle, this));
            }
        }
    }

    public boolean getInitFailed() {
        return initFailed;
    }

    public Object getTheObject() {
        return theObject;
    }

    public void setTheObject(Object theObject) {
        this.theObject = theObject;
    }



    public void terminate() throws Exception {
        pepperClassLoader = null;

        // The array is twice the active count because activeCount is only an estimate and
        // enumerate drops threads that do not fit. enumerate also includes threads of subgroups.
        Thread[] threads = new Thread[ (threadGroup.activeCount() * 2)];
        int nthreads = threadGroup.enumerate(threads);
        for (int i = 0; i < nthreads; i++) {
            log.debug("calling interrupt on thread:" + threads[i]);
            threads[i].interrupt();
        }
        // The yield gives interrupted threads a chance to finish on their own, and any thread
        // still found on the second enumeration is stopped.
        Thread.currentThread().yield();
        nthreads = threadGroup.enumerate(threads);
        for (int i = 0; i < nthreads; i++) {
            log.debug("calling stop on thread:" + threads[i]);
            // stop the thread in case it is still running
            threads[i].stop();
        }
    }

    public ThreadGroup getProcessThreadGroup() {
        return threadGroup;
    }

    public Object constructClass() throws Exception {

        Class classObject = pepperClassLoader.loadClass(theClassName);

        // The parameter type is java.lang.Integer, so the class needs a public constructor
        // declared with an Integer parameter. One taking a primitive int is not found, and
        // getConstructor throws NoSuchMethodException.
        Class[] intParamType = {
                integerClass == null
                ? (integerClass = class$("java.lang.Integer")) : integerClass};

        Constructor ctor = classObject.getConstructor(intParamType);
        Object mainObject = ctor.newInstance(new Object[] {
                new Integer(pid)});

        return mainObject;


    }

    static Class integerClass;

    /**
     * Loads a class by name for the cached class field, turning ClassNotFoundException into
     * NoClassDefFoundError with the original exception as its cause.
     */
    static Class class$(String className)
    {
      try
      {
        return java.lang.Class.forName(className);
      }
      catch (ClassNotFoundException e)
      {
        throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
      }
    }
}
