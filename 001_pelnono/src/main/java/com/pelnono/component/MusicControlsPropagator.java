/*
 * Links property-sheet edits back to the MusicControls panel being edited. It casts each adapter's
 * model object to MusicControls, so an adapter for any other class fails with ClassCastException.
 * Creation and deletion events are accepted but do nothing.
 */
package com.pelnono.component;

import modelobjects.framework.model.ModelObjectAdapter;
import modelobjects.framework.model.ModelObjectPropagator;
import modelobjects.framework.model.ModelPropagationException;

/**
 * Propagates edits of {@link com.pelnono.component.MusicControls MusicControls}
 * model objects by refreshing the component and firing a change event.
 */
public class MusicControlsPropagator implements ModelObjectPropagator {

    public void propagateModelEdit(ModelObjectAdapter modelObjectAdapter) throws ModelPropagationException {
        MusicControls controls = (MusicControls)modelObjectAdapter.getModelObject();
        // Invalidating before validate forces the layout to be redone for changed label text;
        // repaint then draws the result.
        controls.invalidate();
        controls.validate();
        controls.repaint();
        controls.fireComponentChangedEvent();
    }

    public void propagateModelCreation(ModelObjectAdapter modelObjectAdapter) throws ModelPropagationException {
    }

    public void propagateModelDeletion(ModelObjectAdapter modelObjectAdapter) throws ModelPropagationException {
    }
}
