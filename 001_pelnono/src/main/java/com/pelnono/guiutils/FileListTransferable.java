package com.pelnono.guiutils;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.List;

/**
 * This is a simple utility class that can be used to implement a transferable file list.
 */
public class FileListTransferable implements Transferable {
    
    /**
     * Held by reference; later changes to the caller's list show up in the transfer.
     */
    private List fileList = null;

    private DataFlavor myDataFlavor = DataFlavor.javaFileListFlavor;
    
    
    /** Create a new FileListTransferable object.
     * @param fileList a collection of java.io.File objects
     */
    public FileListTransferable(java.util.List fileList) {
        this.fileList = fileList;
    }
    
    
    /** 
     * Return a transfer data flavor that the receiver will support.
     */
    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[] { myDataFlavor };
    }
    
    
    /** 
     * Return a boolean indicating if the receiver will support the requested data transfer flavor.
     */
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        // Only the file list flavor is supported; null is never supported.
        return flavor != null && myDataFlavor.equals(flavor);
    }
    
    
    /** 
     * Return an object that corresponds to the requested flavor.
     * @param flavor a data flavor
     * @return a java.util.List containing java.io.File objects (or <code>null</code>)
     * @throws UnsupportedFlavorException
     * @throws IOException
     */
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
        // Returns the same list instance on every call. Any other flavor throws.
        if (flavor.equals(myDataFlavor)) {
            return fileList;
        }
        throw new UnsupportedFlavorException(myDataFlavor);
    }
    
}
