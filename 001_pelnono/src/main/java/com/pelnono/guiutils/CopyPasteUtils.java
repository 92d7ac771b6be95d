package com.pelnono.guiutils;

import java.awt.Component;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.util.ArrayList;
import java.util.List;

/**
 * Copy/Paste utilities for pepper components.
 */
public class CopyPasteUtils {

    
    /**
     * Retrieve list of source Pepper Components from the system clipboard.
     *
     * @param comp the pepper component that will be pasted into
     * @return a list of pepper components
     */
    public static List getPepperComponentPasteSources(Component comp) throws Exception{
        // Never returns null; the list is empty when the component, clipboard or contents are
        // missing.
        List retList = new ArrayList();

        if (comp == null) {
            return retList;
        }

        Clipboard clipboard = comp.getToolkit().getSystemClipboard();

        if (clipboard == null) {
            return retList;
        }

        Transferable transferable = clipboard.getContents(comp);

        if (transferable != null) {
            // Retrieve data from clipboard.
            DataFlavor[] dataFlavors = transferable.getTransferDataFlavors();
            // Every flavor is read, so a component offered under several List flavors is added
            // once per flavor. Elements that are not PepperComponents are dropped.
            for (int i=0; i<dataFlavors.length; i++){
            	Object obj = null;
				try {
					obj = transferable.getTransferData(dataFlavors[i]);
					if (obj instanceof List){
						List l = (List)obj;
						for (int j=0; j<l.size(); j++){
							Object lo = l.get(j);
							if (lo instanceof PepperComponent){
								retList.add(lo);
							}
						}
					}
				} catch (Exception e) {
					// flavors that cannot be read are skipped
				}
            

            }
        }
        
        return retList;
    }

}
