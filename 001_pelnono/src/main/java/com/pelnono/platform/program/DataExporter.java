package com.pelnono.platform.program;

import java.util.List;

/**
 * This interface defins a method for returning files associated with identifiable datums.
 * For example, this interface can be used to return documents for the selected notes
 * or the selected clips.
 */
public interface DataExporter {
    /**
     * The returned List is untyped, so callers cast its elements.
     */
    public List getExportFiles(String[] ids);
}
