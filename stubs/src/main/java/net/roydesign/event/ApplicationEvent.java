/*
 * Stand-in for MRJAdapter's ApplicationEvent (net.roydesign), which no registry serves.
 */
package net.roydesign.event;

import java.awt.event.ActionEvent;
import java.io.File;

/**
 * A Mac application event, such as a request to open a document.
 */
public class ApplicationEvent extends ActionEvent {

    private final File file;

    /**
     * Creates the event.
     *
     * @param source the application
     * @param file the document the event is about, or null
     */
    public ApplicationEvent(Object source, File file) {
        super(source, ACTION_PERFORMED, null);
        this.file = file;
    }

    /**
     * @return the document the event is about, or null
     */
    public File getFile() {
        return file;
    }
}
