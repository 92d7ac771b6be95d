/*
 * Pushes an applied balloon-settings edit out to the live display by redrawing the balloon panel
 * attached to the edited settings and then notifying an optional Pepper component. The component
 * is set through setPepperComponent, and only a PepperPanel receives the change event. Creation
 * and deletion do nothing.
 */
package com.pelnono.guiutils.propsheets;

import com.pelnono.guiutils.BalloonBorderSettings;
import com.pelnono.guiutils.BalloonPanel;
import com.pelnono.guiutils.PepperComponent;
import com.pelnono.guiutils.PepperPanel;

import modelobjects.framework.model.ModelObjectAdapter;
import modelobjects.framework.model.ModelObjectPropagator;
import modelobjects.framework.model.ModelPropagationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BalloonSettingsPropagator implements ModelObjectPropagator {

    static Log log = LogFactory.getLog("com.pelnono.guiutils.propsheets");

    PepperComponent pepperComponent = null;

    public void setPepperComponent(PepperComponent pepperComponent) {
        this.pepperComponent = pepperComponent;
    }

    public PepperComponent getPepperComponent() {
        return this.pepperComponent;
    }



    /**
     * The model object must be a BalloonBorderSettings, or the cast throws ClassCastException. A
     * changed balloon type needs a new border built from the settings, while any other change only
     * lays out the existing panel again. Both paths repaint. With no panel attached, only the
     * event step runs.
     */
    public void propagateModelEdit(ModelObjectAdapter objAdapt) throws ModelPropagationException {

        BalloonBorderSettings bbNew = (BalloonBorderSettings)objAdapt.getModelObject();

        BalloonPanel balloonPanel = bbNew.getBalloonPanel();
        if (balloonPanel != null) {
            if (!balloonPanel.getCurrentBalloonType().equals(bbNew.getBalloonType())) {
                balloonPanel.createBorder(bbNew);
            }
            else {
                balloonPanel.invalidate();
                balloonPanel.validate();
            }
            balloonPanel.repaint();
		}


        if (pepperComponent != null && pepperComponent instanceof PepperPanel) {
            log.debug("firing component changed..");
            ((PepperPanel)pepperComponent).fireComponentChangedEvent();
        }
    }


    public void propagateModelCreation(ModelObjectAdapter objAdapt) throws ModelPropagationException {
    }
    public void propagateModelDeletion(ModelObjectAdapter objAdapt) throws ModelPropagationException {
    }

}
