/*
 * Runnable that is given the files to import, either as an array or as a list.
 */
package com.pelnono.platform.program.actions;

import java.io.File;
import java.util.List;

public interface FileImporter extends Runnable
{
    public void setFileArray(File[] files);
    public void setFileList(List files);
}
