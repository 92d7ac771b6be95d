/*
 * Registers a ReCalibrate action with the binder, and when it fires, runs the pad's recalibrate
 * program through ExecProcess. Off the pad OS it does nothing. The action only forwards to the
 * helper, and errors from running the program are logged, not thrown.
 */
package com.pelnono.programs.binder.padhelpers;

import com.pelnono.platform.program.actions.ProgramAbstractAction;
import com.pelnono.platform.util.Env;
import com.pelnono.programs.binder.BinderProgram;

import java.awt.event.ActionEvent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs the pad's recalibrate command.
 */
public class ReCalibrateHelper {

    static Log log = LogFactory.getLog("com.pelnono.programs.binder.padhelpers");

    public static final String ACTION_RECALIBRATE = "ReCalibrate";

    public ReCalibrateHelper(BinderProgram binder) {

        binder.registerAction(ACTION_RECALIBRATE, new ReCalibrateAction(this));
    }

    /**
     * Returns at once unless Env.isPadOS(); the command array holds only the program path, so the
     * program runs with no arguments.
     */
    public void recalibrate() {

        if (!Env.isPadOS()) {
            return;
        }

        try {
            ExecProcess.exec(new String[] { Pad.RECALIBRATE });
        } catch (Exception e) {
            log.error("Couldn't recalibrate", e);
        }

    }

    static class ReCalibrateAction extends ProgramAbstractAction {

        private final ReCalibrateHelper helper;

        public ReCalibrateAction(ReCalibrateHelper helper) {
            this.helper = helper;
        }

        public void actionPerformed(ActionEvent event) {
            helper.recalibrate();
        }

    }

}
