package com.pelnono.guiutils;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.List;

/**
 * A java.awt.datatransfer.Transferable object that offers dragged media
 * either as a list of files or as a list of media objects.
 */
public class MediaListTransferable implements Transferable
{
    /** The data returned for FILE_LIST_FLAVOR. */
    private List fileList = null;
    /** The data returned for MEDIA_LIST_FLAVOR. */
    private List mediaList = null;

    /**
     * The media flavor uses the JVM-local object-reference MIME type, so the list is handed over
     * by reference and only within the same JVM.
     */
    public static DataFlavor FILE_LIST_FLAVOR = DataFlavor.javaFileListFlavor;
    public static DataFlavor MEDIA_LIST_FLAVOR = new DataFlavor(
            "application/x-java-jvm-local-objectref;class=java.util.List","List of Pepper Media Objects");

    /**
     * supported flavors
     */
    private DataFlavor flavors[] = null;

    public MediaListTransferable(List fileList, List mediaList)
    {
        this.fileList = fileList;
        this.mediaList = mediaList;
        // The file list is offered first, as the preferred flavor.
        flavors = new DataFlavor[] {FILE_LIST_FLAVOR, MEDIA_LIST_FLAVOR};
    }

    /**
     * Returns an array of DataFlavor objects indicating the flavors the data
     * can be provided in.  The array should be ordered according to preference
     * for providing the data (from most richly descriptive to least descriptive).
     * @return an array of data flavors in which this data can be transferred
     */
    public DataFlavor[] getTransferDataFlavors()
    {
        // This returns the instance's own array, not a copy.
        return flavors;
    }

    /**
     * Returns whether or not the specified data flavor is supported for
     * this object.
     * @param flavor the requested flavor for the data
     * @return boolean indicating whether or not the data flavor is supported
     */
    public boolean isDataFlavorSupported(DataFlavor flavor)
    {
        // A null flavor reports unsupported instead of throwing.
        if (flavor == null)
            return false;

        int size = flavors.length;
        for ( int i=0;i<size;i++ )
        {
            if ( flavors[i].equals( flavor ) )
                return true;
        }

        return false;
    }

    /**
     * Returns an object which represents the data to be transferred.  The class
     * of the object returned is defined by the representation class of the flavor.
     *
     * @param flavor the requested flavor for the data
     *
     * @see DataFlavor#getRepresentationClass
     */
    public Object getTransferData(DataFlavor flavor)
            throws UnsupportedFlavorException, IOException
    {
        // Each list is returned exactly as passed to the constructor, including null.
        if ( flavor.equals(FILE_LIST_FLAVOR) )
                return fileList;
        if ( flavor.equals(MEDIA_LIST_FLAVOR) )
                return mediaList;
        throw new UnsupportedFlavorException( flavor );
    }
}
