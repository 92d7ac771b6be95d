/*
 * Keeps the single registry of running processes. startProcess gives out increasing pids, creates
 * each process through the replaceable factory, records it by pid and runs it in its own thread
 * group. Package ids can be mapped to pids afterwards, so a process can also be found by its
 * package. Termination removes a process from both maps and tells listeners it stopped, while
 * start notifications come from the process's own thread. The processMap lock guards both maps.
 */
package com.pelnono.platform.process;

import com.pelnono.platform.launch.Launcher;
import com.pelnono.platform.program.AbstractPepperProgram;
import com.pelnono.platform.program.PepperProgramProcess;
import com.pelnono.platform.util.LightweightEventSupport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>Process Manager</p>
 *
 */
public class ProcessMgr {

    public static final String ARG_BASE_DIR	= "-baseDir";
    public static final String ARG_URL	= "-url";


    public static final String PARAM_SHOW_PROC = "showProcess";
    public static final String PARAM_SHOW_PAGE = "showPage";

    private static ProcessMgr processMgr = null;

    // hashmap<Integer,PepperProcess> processMap contains concurrently running processes
    private HashMap processMap = null;

    // packageIdMap maps lower-cased package ids to pids
    private HashMap packageIdMap = null;
    private ProcessFactory processFactory = null;

    private static int processId = 0;

    /**
     * These strings must match the method names declared in ProcessListener, because
     * fireProcessEvent passes them to choose the callback.
     */
    static String PROCESS_STARTED_METHOD = "processStarted";
    static String PROCESS_STOPPED_METHOD = "processStopped";


    private LightweightEventSupport eventSupport;

    static Log log = LogFactory.getLog("com.pelnono.platform.process");

    /**
     * Resetting the static pid counter here means the first process started afterwards gets pid 0,
     * which PepperProcess treats as the binder pid when security is on.
     */
    private ProcessMgr() {
        processMap = new HashMap();
        packageIdMap = new HashMap();
        processFactory = new PepperProcessFactory_Impl();
        processId = 0;
        eventSupport = new LightweightEventSupport();
    }

    public static ProcessMgr getInstance() {
        if (processMgr == null) {
            processMgr = new ProcessMgr();
        }
        return processMgr;
    }


    /**
     * Only processes started after this call use the new factory.
     */
    public void setProcessFactory(ProcessFactory factory) {
        processFactory = factory;
    }

    public ProcessFactory getProcessFactory() {
        return processFactory;
    }

    private int getPid() {
        return processId;
    }

    public void addProcessListener(ProcessListener listener) {
        eventSupport.addEventListener(listener);
    }

    public void removeProcessListener(ProcessListener listener) {
        eventSupport.removeEventListener(listener);
    }

    /**
     * The listener interface class is looked up once and cached in processListenerClass, then
     * handed to the event support together with the method name to call.
     */
    void fireProcessEvent(ProcessEvent event, String methodName) {
        eventSupport.fireEvent(processListenerClass == null
                               ? (processListenerClass = class$(
                "com.pelnono.platform.process.ProcessListener"))
                               : processListenerClass, methodName, event);
    }

    /**
     * The method lock keeps reading, using and incrementing the pid counter together, so
     * concurrent starts cannot share a pid; three calls in a row give pids 0, 1 and 2.
     */
    public synchronized PepperProcess startProcess(Launcher launcher,
            String packageId, String packageTitle, String classname,
                                                   String[] args,
                                                   List classPathUrls) {

        int thePid = getPid();
        PepperProcess process = processFactory.createProcess(thePid,
                classname, args, classPathUrls);
        process.setLauncher(launcher);
        process.setPackageId(packageId);
        process.setPackageTitle(packageTitle);

        // The process is registered before its thread starts, so code running in the new thread
        // can already find it by pid.
        synchronized (processMap) {
            processMap.put(new Integer(thePid), process);
        }

        // must be started in an isolated thread group
        ThreadGroup threadgroup = new ThreadGroup("PepperProcess:" + thePid);

        // The thread is named after the class and gets the process's loader as its context class
        // loader, so code that loads through the context loader resolves against the process's
        // classpath.
        Thread thread = new Thread(threadgroup, process, classname);

        // here is where we associate the ClassLoader with the thread
        thread.setContextClassLoader(process.getClassLoader());
        thread.start();

        // getPid still returns this process's pid here, because the counter is only incremented on
        // the next line.
        log.debug("adding pid:" + getPid() + " process:" + process);

        processId++;
        return process;

    }

    public PepperProcess getProcess(int pid) {
        synchronized (processMap) {
            return (PepperProcess) processMap.get(new Integer(pid));
        }
    }

    public PepperProcess getProcess(Integer pid) {
        synchronized (processMap) {
            return (PepperProcess) processMap.get(pid);
        }
    }


    /**
     * Ids are lower-cased, so package lookups ignore case; this map shares the processMap lock
     * with the pid map.
     */
    public void addPackageId(String packageId, Integer pid) {
        synchronized (processMap) {
            packageIdMap.put(packageId.toLowerCase(), pid);
        }
    }

    /**
     * Returns the process registered for the package id
     * @param packageId String
     */
    public PepperProgramProcess getProcess(String packageId) {
        // The process registered under the mapped pid must be a PepperProgramProcess for this cast
        // to succeed, and an unmapped id gives null.
        Integer pid = (Integer) packageIdMap.get(packageId.toLowerCase());
        if (pid != null) {
            return (PepperProgramProcess) getProcess(pid.intValue());
        } else {
            return null;
        }
    }

    /**
     * @param packageId String
     * @return PepperProgram
     */
    public AbstractPepperProgram getPackage(String packageId) {
        Integer pid = (Integer) packageIdMap.get(packageId.toLowerCase());
        if (pid != null) {
            return ( (PepperProgramProcess) getProcess(pid.intValue())).
                    getProgram();
        } else {
            return null;
        }
    }

    /**
     * @param pid Integer
     * @return PepperProgram
     */
    public AbstractPepperProgram getPackage(Integer pid) {
        // A pid with no process casts null and returns null, but a process of another type throws
        // ClassCastException.
        PepperProgramProcess proc = (PepperProgramProcess) getProcess(pid.
                intValue());
        if (proc != null) {
            return proc.getProgram();
        } else {
            return null;
        }

    }

    /**
     * Copies the values under the lock, so callers iterate a snapshot that later starts and
     * terminations do not change.
     */
    public Iterator getProcessEntries() {
        ArrayList list = new ArrayList();
        synchronized (processMap) {
            Iterator iter = processMap.values().iterator();
            while (iter.hasNext()) {
                list.add(iter.next());
            }
        }
        return list.iterator();
    }

    public Iterator getProcessIds() {
        ArrayList list = new ArrayList();
        synchronized (processMap) {
            Iterator iter = processMap.keySet().iterator();
            while (iter.hasNext()) {
                list.add(iter.next());
            }
        }
        return list.iterator();
    }

    /**
     * The finally block removes the process from the maps and notifies listeners even when
     * terminate throws, and the exception still propagates afterwards.
     */
    public void terminateProcess(PepperProcess process) throws Exception {

        int thePid = process.getPid();
        try {
            process.terminate();

        } finally {
            log.debug("removing pid:" + process.getPid() + " process:" +
                      process);

            Integer pid = new Integer(thePid);

            synchronized (processMap) {
                processMap.remove(pid);

                //Find packageId for pid
                Iterator iter = packageIdMap.keySet().iterator();
                String thePackageId = null;
                boolean found = false;
                while (iter.hasNext()) {
                    thePackageId = (String) iter.next();
                    Integer foundPid = (Integer) packageIdMap.get(
                            thePackageId);
                    if (foundPid.equals(pid)) {
                        found = true;
                        break;
                    }
                }
                if (found) {
                    packageIdMap.remove(thePackageId);
                }
            }
            // A process whose run failed never announced a start, so no stopped event is sent for
            // it.
            if (!process.getInitFailed()) {
                ProcessEvent event = new ProcessEvent(process);
                fireProcessEvent(event, PROCESS_STOPPED_METHOD);
            }
        }
    }

    public void terminateProcess(int pid) throws Exception {

        PepperProcess process = (PepperProcess) processMap.get(new Integer(pid));
        terminateProcess(process);
    }

    public void terminateProcess(ThreadGroup threadGroup) throws Exception {
        //if this is the case, we don't know the process
        //id so we must do this search

        log.debug("trying to terminate threadGroup:" + threadGroup);
        // Matches each process's captured thread group by identity, for callers that only know a
        // thread group.
        boolean found = false;
        PepperProcess process = null;
        synchronized (processMap) {
            Iterator iter = processMap.values().iterator();
            while (iter.hasNext()) {
                process = (PepperProcess) iter.next();

                ThreadGroup processThreadGroup = process.
                                                 getProcessThreadGroup();

                log.debug("Running Process ThreadGroup:" + processThreadGroup);

                // list prints each checked group and its threads to standard output.
                processThreadGroup.list();
                if (processThreadGroup == threadGroup) {
                    log.debug("Found a thread group match");
                    found = true;
                    break;
                }
            }
        }
        // With no match, nothing is terminated and no exception is raised.
        if (found) {
            log.debug("About to kill process:" + process);
            terminateProcess(process);
        }
    }

    static Class processListenerClass;

    /**
     * The same name-to-class helper as in PepperProcess, wrapping ClassNotFoundException in
     * NoClassDefFoundError.
     */
    static Class class$(String className)
    {
      try
      {
        return Class.forName(className);
      }
      catch (ClassNotFoundException e)
      {
        throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
      }
    }
}
