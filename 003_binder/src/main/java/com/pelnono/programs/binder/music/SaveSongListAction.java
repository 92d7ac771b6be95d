/*
 * Wraps a download action as a save command for a song list or radio station. Callers set the
 * target URL and the radio or music mode; on invocation the stored download action is given that
 * URL, told not to show its download page, and run.
 */
package com.pelnono.programs.binder.music;

import com.pelnono.platform.program.actions.DownloadTargetAction;
import com.pelnono.programs.binder.BinderProgram;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class SaveSongListAction extends AbstractAction {
    private DownloadTargetAction dta;
    private String targetURL;
    private BinderProgram binder;
    
    public static String ACTION_KEY = "SavePlayList";
    
    /**
     * The passed action must be a DownloadTargetAction, or the cast throws ClassCastException.
     */
    public SaveSongListAction(BinderProgram binder, Action dta) {
        super(binder.getMessage(ACTION_KEY));
        this.binder = binder;
        this.dta = (DownloadTargetAction)dta;
    }
    
    public void setTargetURL(String targetURL) {
        this.targetURL = targetURL;
    }

    
    /**
     * Changes the label and the package type together so the menu text matches what is saved.
     */
    public void setIsRadio(boolean isRadio){
        if(isRadio){
            putValue(NAME, binder.getMessage("SaveStation"));
            dta.setPackageType("radio");
        }else{
            putValue(NAME, binder.getMessage("SavePlayList"));
            dta.setPackageType("music");
        }
    }
    
    public void actionPerformed(ActionEvent e) {
        if(dta != null) {
            dta.setShowDownloadPage(false);
            dta.setTargetURL(targetURL);
            dta.actionPerformed(e);
        }
    }

}
